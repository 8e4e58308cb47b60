/*
 * Lays out a horizontally scrollable row of three media sources for the editor: a gallery picker,
 * a recorder and an audio file picker. The gallery and audio buttons only launch the caller's
 * launchers, so their results arrive through those launchers' callbacks elsewhere. The recorder
 * instead appends each new local id to uploadIds itself.
 */
package com.ralvalin.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EditorPickerRow(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    model: AppModel,
    purpose: String,
    audio: ManagedActivityResultLauncher<Array<String>, Uri?>,
    uploadIds: MutableState<List<String>>,
) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) { Text("相册") }
        // Appending builds a new list, so assigning it changes the state and redraws whatever
        // reads the upload ids.
        RecorderButton(model, purpose) { localId -> uploadIds.value = uploadIds.value + localId }
        OutlinedButton(onClick = { audio.launch(arrayOf("audio/*")) }) { Text("音频") }
    }
}
