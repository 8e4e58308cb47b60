package com.ralvalin.app

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun editorScreenPickerUpload(uris: List<Uri>, model: AppModel, purpose: String, uploadIds: MutableState<List<String>>) {
    // Stages the picked files one after another
    uris.forEach { uri ->
    val current = uploadIds.value
    // Each uri is staged only after the previous one finishes, so ids are appended in pick order.
    val prepared = model.uploads.stage(uri, purpose)
    uploadIds.value = current + prepared
    }
}
