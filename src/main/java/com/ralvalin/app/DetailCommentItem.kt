/*
 * Renders one comment row of a lazy list: an optional quote of the parent comment, the body or a
 * deletion placeholder, a shortened timestamp, and reply and delete buttons. The parent is found
 * by searching the loaded comments in commentsState for a matching id on every recomposition.
 * Reply passes the item and the shared replyingState to ReplyAction, and Delete goes to
 * DeleteCommentAction.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class DetailCommentItem(
    private val items: List<JSONObject>,
    private val commentsState: State<Loaded>,
    private val model: AppModel,
    private val replyingState: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    Column {
      // A reply quotes the start of its parent comment, if that one still exists
      if (item.s("parentId").isNotEmpty()) {
        // This search runs over the whole loaded list and gives null while data is not loaded or
        // the parent is gone; that case shows the same placeholder as a deleted parent, and a live
        // parent is quoted to at most 50 characters.
        val parent =
            commentsState.value.data?.array("items")?.objects()?.firstOrNull { it.s("id") == item.s("parentId") }
        Text(text = "回复 · " + if (parent != null && !parent.optBoolean("deleted")) parent.s("body").take(50) else "原评论已删除", fontSize = 12.sp)
      }
      Text(text = if (!item.optBoolean("deleted")) item.s("body") else "原评论已删除")
      // Replacing T and keeping 16 characters turns a stamp shaped like yyyy-MM-ddTHH:mm:ss into
      // yyyy-MM-dd HH:mm, dropping the seconds and anything after them.
      Text(text = item.s("createdAt").replace('T', ' ').take(16), fontSize = 11.sp)
      Row {
        if (!item.optBoolean("deleted")) {
          TextButton(onClick = remember(item) { ReplyAction(item, replyingState) }) {
            Text("回复")
          }
        }
        // Delete shows only when the comment's authorId equals the uid held by model.api and the
        // comment is not already deleted.
        if (item.s("authorId") == model.api.uid && !item.optBoolean("deleted")) {
          TextButton(onClick = remember(model, item) { DeleteCommentAction(model, item) }) {
            Text("删除")
          }
        }
      }
    }
  }
}
