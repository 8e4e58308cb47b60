/*
 * Shows three full-width outlined text fields inside a lazy list item, for the start date, the
 * title and the time zone. Each field reads its text from a MutableState owned by the caller and
 * writes each edit straight back to it, so any other holder of the same state objects sees the
 * change.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileFields(
    private val startState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val timeZoneState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Nothing is trimmed or validated here, so blank or malformed text is stored exactly as
        // typed.
        OutlinedTextField(startState.value, { it: String ->
            startState.value = it
        }, Modifier.fillMaxWidth(), label = { Text("结识日期") })
        // The 14 dp top padding on the second and third fields spaces each one below the field
        // before it.
        OutlinedTextField(titleState.value, { it: String ->
            titleState.value = it
        }, Modifier.fillMaxWidth().padding(top = 14.dp), label = { Text("空间名称") })
        OutlinedTextField(timeZoneState.value, { it: String ->
            timeZoneState.value = it
        }, Modifier.fillMaxWidth().padding(top = 14.dp), label = { Text("IANA 时区") })
    }
}
