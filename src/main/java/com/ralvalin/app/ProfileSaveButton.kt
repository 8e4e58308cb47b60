/*
 * On click, sends the edited nickname and bio as a PATCH, together with the user's last-seen
 * version. When an avatar is selected, it also attaches that avatar's asset, then stores a fresh
 * GET of the profile and refreshes the model. The steps run in order, so a throw at any step stops
 * every step after it. The button is enabled only while the name is non-blank and nothing is busy.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ProfileSaveButton(
    private val model: AppModel,
    private val nameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val user: JSONObject,
    private val jobsState: State<List<JSONObject>>,
    private val busyState: State<Boolean>,
    private val avatarState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Button({
            model.run {
                val body = obj(
                    "nickname" to nameState.value,
                    "bio" to bioState.value,
                    "expectedVersion" to user.optInt("version")
                )
                if (avatarState.value.isNotEmpty()) {
                    // The chosen avatar can only be attached once its upload job is ready.
                    val picked = jobsState.value.firstOrNull { it.s("localId") == avatarState.value }
                    // If no job has that localId, picked is null and the comparison fails, so
                    // require throws with its message. This means the !! below only runs on a job
                    // that was found and is ready, and no request is sent otherwise.
                    require(picked?.s("state") == "ready") { "头像仍在上传或处理" }
                    body.put("avatarAssetId", picked!!.s("assetId"))
                }
                model.api.request("PATCH", "/v1/me", body)
                // Upload jobs are consumed and the selection is cleared only after the PATCH
                // returns. A failed request therefore leaves the chosen avatar in place for
                // another try.
                if (avatarState.value.isNotEmpty()) {
                    model.uploads.consume(listOf(avatarState.value))
                    avatarState.value = ""
                }
                model.me.value = model.api.request("GET", "/v1/me")
                model.refresh()
                model.inform("个人资料已同步")
            }
        }, Modifier.fillMaxWidth(), nameState.value.isNotBlank() && !busyState.value) { Text("保存") }
    }
}
