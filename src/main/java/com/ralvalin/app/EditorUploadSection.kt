/*
 * Shows pending uploads and any earlier attachments; removing a pending row drops its id from
 * uploadIds and cancels it in model.uploads, while the clear button empties the existing
 * attachments.
 */
package com.ralvalin.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.collections.minus
import kotlin.collections.emptyList

import org.json.JSONObject

@Composable
internal fun EditorUploadSection(
    model: AppModel,
    uploadIds: MutableState<List<String>>,
    existing: MutableState<List<JSONObject>>,
) {
    UploadRows(model, uploadIds.value) { localId ->
        uploadIds.value = uploadIds.value - localId
        model.run { model.uploads.cancel(localId) }
    }
    // The strip and its clear button appear only while earlier attachments remain.
    if (existing.value.isNotEmpty()) {
        MediaStrip(model, existing.value)
        TextButton(onClick = { existing.value = emptyList() }) { Text("清除原附件") }
    }
}
