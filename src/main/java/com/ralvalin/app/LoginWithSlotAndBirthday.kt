/*
 * Logs in, clears the entered birthday once login succeeds, then starts the model.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState

suspend fun loginWithSlotAndBirthday(
    model: AppModel,
    slot: MutableState<String>,
    birthday: MutableState<String>,
) {
    model.api.login(slot.value, birthday.value)
    birthday.value = ""
    model.start()
}
