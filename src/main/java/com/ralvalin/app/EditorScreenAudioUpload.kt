package com.ralvalin.app

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun editorScreenAudioUpload(model: AppModel, uri: Uri, purpose: String, uploadIds: MutableState<List<String>>) {
    val current = uploadIds.value
    // Whatever stage returns is appended after the ids already in the list.
    val prepared = model.uploads.stage(uri, purpose)
        uploadIds.value = current + prepared
}
