/*
 * Renders the profile avatar and a button that opens the system photo picker for images only. If
 * an upload is pending, it is listed with a cancel action. The avatar state holds that upload's
 * id, with the empty string meaning no upload, and cancelling resets it to empty.
 */
package com.ralvalin.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProfileAvatarItem(
    model: AppModel,
    user: JSONObject?,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    avatar: MutableState<String>
) {
    // Throws if user is null, so this item is only usable once a user object is loaded.
    ProfileAvatar(model, user!!)
    TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("换头像") }
    val uploadId = avatar.value
    // Shows the pending avatar upload, which can be cancelled
    if (uploadId.isNotEmpty()) {
        UploadRows(model, listOf(uploadId)) { id -> model.run { cancelAvatarUpload(model, id, avatar) } }
    }
}
