/*
 * Renders a comment composer for an entry's detail list, made of an optional reply banner, a text
 * field and a post button. The draft text and the reply target live in MutableStates owned by the
 * caller, so a successful post resets both before refreshing the model.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun LazyItemScope.DetailCommentsItem(comment: MutableState<String>, model: AppModel, id: String, replying: MutableState<JSONObject?>) {
        HorizontalDivider()
        Text("留一句话", Modifier.padding(top = 18.dp), style = MaterialTheme.typography.titleMedium)
        // The banner shows only while a reply target is set; it previews at most 40 characters of
        // its body, and cancel clears the target.
        replying.value?.let {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("回复：" + s(it, "body").take(40), Modifier.weight(1f), fontSize = 12.sp)
                        TextButton({ replying.value = null }) { BodyText("取消") }
                }
        }
        OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { BodyText("写下留言") })
        // The button is disabled while the text is empty or whitespace only, so blank comments
        // can't be sent from here.
        Button({
                model.run {
                        val body = obj("body" to comment.value)
                        // When a reply target is set, its id goes into the request body as
                        // parentId.
                        replying.value?.let { body.put("parentId", s(it, "id")) }
                        model.api.request("POST", "/v1/entries/$id/comments", body)
                        // The draft and reply target are cleared only after the request call
                        // returns, so the next comment starts empty and top-level.
                        comment.value = ""
                        replying.value = null
                        model.refresh()
                }
        }, enabled = comment.value.isNotBlank(), content = { BodyText("发布") })
}
