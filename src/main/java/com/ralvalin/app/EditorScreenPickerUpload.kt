package com.ralvalin.app

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun editorScreenPickerUpload(uris: List<Uri>, model: AppModel, purpose: String, uploadIds: MutableState<List<String>>) {
    // Stages the picked files one after another
    uris.forEach { uri ->
    // Each uri is staged only after the previous one finishes, so ids are appended in pick order,
    // to the list as it is then.
    val prepared = model.uploads.stage(uri, purpose)
    uploadIds.value = uploadIds.value + prepared
    }
}
