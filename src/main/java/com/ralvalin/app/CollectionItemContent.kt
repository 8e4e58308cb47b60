/*
 * Renders one entry of a collection (wishes, milestones or anniversaries) inside a lazy list. The
 * top-level composable picks the item at the index, builds a subtitle for its collection, and
 * wraps a Paper whose body is drawn by invoking a CollectionItemContent instance with the column
 * scope. That instance shows the body text, extras for the collection and a row of actions. The
 * edit and delete buttons only set the shared editing and deleting states, so whatever observes
 * those states acts on them. A wish's completion is sent straight to the API with the item's
 * version, and a 409 conflict triggers a refresh and a notice instead of a retry.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Every branch below compares collection with a fixed string, so any other value gets only the
 * body text and the action row.
 */
class CollectionItemContent(
    private val item: JSONObject,
    private val collection: String,
    private val model: AppModel,
    private val editing: MutableState<JSONObject?>,
    private val deleting: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            item.s("body").takeIf { it.isNotEmpty() }?.let { Text(it) }
            if (collection == "milestones") {
                MediaStrip(model, item.array("assets").objects())
                MilestoneComments(model, item.s("id"))
            }
            if (collection == "anniversaries") {
                Text(
                    if (item.optBoolean("yearly")) "每年纪念 · 2月29日在非闰年按2月28日" else "仅这一天",
                    fontSize = 12.sp
                )
            }
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                if (collection == "wishes") {
                    val done = item.optBoolean("done")
                    Checkbox(done, { checked ->
                        model.run {
                            try {
                                // expectedVersion lets the server reject a stale change. The
                                // checkbox shows the stored done value, so it only changes after
                                // refresh reloads the item.
                                model.api.request(
                                    "PATCH",
                                    "/v1/wishes/" + item.s("id"),
                                    obj("done" to checked, "expectedVersion" to item.optInt("version"))
                                )
                                model.refresh()
                            } catch (error: ApiError) {
                                // 409: the wish was changed elsewhere, so reload instead of overwriting
                                if (error.status == 409) {
                                    model.refresh()
                                    model.inform("愿望已有新状态，已重新读取。你的本次操作尚未提交。")
                                } else throw error
                            }
                        }
                    })
                    // A completedBy equal to the signed-in uid is labelled as done by me, and any
                    // other value as done by the other person.
                    Text(
                        if (item.optBoolean("done")) "已完成 · ${if (item.s("completedBy") == model.api.uid) "我" else "对方"}" else "一起去完成",
                        Modifier.weight(1f)
                    )
                }
                // Either user can edit a wish, but other items only by their author. Deletion is
                // limited to the author in every collection.
                if (collection == "wishes" || item.s("authorId") == model.api.uid) {
                    TextButton({ editing.value = item }) { Text("编辑") }
                }
                if (item.s("authorId") == model.api.uid) {
                    TextButton({ deleting.value = item }) { Text("—") }
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.CollectionItemContent(
    items: List<JSONObject>,
    index: Int,
    collection: String,
    model: AppModel,
    editing: MutableState<JSONObject?>,
    deleting: MutableState<JSONObject?>
) {
    val item = items[index]
    val title = s(item, "title")
    // Only the fallback branch substitutes a no-deadline label when targetDate is empty. An
    // anniversary shows nextDate followed by the daysUntil count.
    val subtitle = when (collection) {
        "anniversaries" -> "${s(item, "nextDate")} · 还有 ${item.optInt("daysUntil")} 天"
        "milestones" -> s(item, "date")
        else -> s(item, "targetDate").ifEmpty { "没有截止日期" }
    }
    Paper(title, subtitle) {
        // A new instance is built on each composition and called with the Paper's column scope as
        // its receiver.
        CollectionItemContent(item, collection, model, editing, deleting)(this)
    }
}
