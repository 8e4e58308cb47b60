/*
 * Builds the row content for a lazy list of games, where each row shows the game's name and a
 * Chinese status label. Tapping a row writes its JSON object into the shared selected state and
 * increments the replay counter.
 */
package com.ralvalin.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

// 游戏状态显示文字：进行中 / 已结束 / 已取消 / 等待接受，其余为暂停中
private fun gameStatusLabel(status: String): String = when (status) {
    "active" -> "进行中"
    "finished" -> "已结束"
    "cancelled" -> "已取消"
    "invited" -> "等待接受"
    else -> "暂停中"
}

/**
 * Each element of items must be a JSONObject, because the cast fails for any other type.
 */
fun gameItemContent(
    items: List<Any>,
    selected: MutableState<JSONObject?>,
    replay: MutableIntState,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i] as JSONObject
    val onClick = remember(item) {
        {
            // The click lambda is remembered with the item as its key, so it is rebuilt only when
            // that row's item changes.
            selected.value = item
            // The counter changes on every tap, even when the same game is tapped again, so
            // readers of replay see each tap.
            replay.intValue += 1
        }
    }
    ListItem(
        headlineContent = { Text(item.s("name")) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(gameStatusLabel(item.s("status"))) },
    )
}
