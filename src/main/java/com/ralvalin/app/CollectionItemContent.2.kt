package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
    // Anniversaries show the next date and days remaining, and milestones their date. Other
    // collections show the target date, or a fallback label when it is empty.
    val subtitle = when (collection) {
        "anniversaries" -> "${s(item, "nextDate")} · 还有 ${item.optInt("daysUntil")} 天"
        "milestones" -> s(item, "date")
        else -> s(item, "targetDate").ifEmpty { "没有截止日期" }
    }
    Paper(title, subtitle) {
        CollectionDetailContent(item, collection, model, editing, deleting)
    }
}
