/*
 * Cancels an avatar upload through the model, then clears the stored upload id.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState

internal suspend fun cancelAvatarUpload(model: AppModel, uploadId: String, avatar: MutableState<String>) {
    model.uploads.cancel(uploadId)
    avatar.value = ""
}
