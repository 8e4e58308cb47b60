package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Renders one entry of the settings list as a ListItem with headline, supporting and trailing slots.
class SettingsItemContent(
    private val items: List<JSONObject>,
    private val revoke: MutableState<JSONObject?>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException
        // instead of rendering an empty row.
        val json = items[index]
        // Every row receives the same revoke state, passed only to the trailing slot.
        ListItem(
            headlineContent = { settingsHeadline(json) },
            supportingContent = { settingsSupporting(json) },
            trailingContent = { settingsTrailing(json, revoke) },
        )
    }
}
