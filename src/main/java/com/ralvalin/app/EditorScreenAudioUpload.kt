package com.ralvalin.app

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun editorScreenAudioUpload(model: AppModel, uri: Uri, purpose: String, uploadIds: MutableState<List<String>>) {
    // Whatever stage returns is appended after the ids in the list once it is staged, so ids added
    // or removed meanwhile stay as they are.
    val prepared = model.uploads.stage(uri, purpose)
        uploadIds.value = uploadIds.value + prepared
}
