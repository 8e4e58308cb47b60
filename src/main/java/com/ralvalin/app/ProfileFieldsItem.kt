/*
 * Renders two full-width outlined text fields for the display name and bio, each keystroke writing
 * straight back into the caller's MutableState.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ProfileFieldsItem(
    name: MutableState<String>,
    bio: MutableState<String>
) {
    OutlinedTextField(
        name.value,
        { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("显示名") }
    )
    // A 14dp top padding spaces the bio field below the name field.
    OutlinedTextField(
        bio.value,
        { bio.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        label = { Text("个人简介") }
    )
}
