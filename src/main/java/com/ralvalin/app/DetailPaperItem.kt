/*
 * Shows a sealed entry as a locked Paper card with its unlock time and, when the entry is flagged
 * offline, an extra note.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class DetailPaperItem(private val entry: JSONObject) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Paper("这一封，留给未来的我们。", "", null) {
            Icon(Icons.Outlined.Lock, null)
            // Replacing T with a space and keeping 16 characters turns an ISO-style timestamp into
            // date plus hours and minutes.
            Text("双方都要等到 ${s(entry, "unlockAt").replace('T', ' ').take(16)}。开启时间由服务器确认。")
            // optBoolean yields false when the flag is absent.
            if (entry.optBoolean("_offline")) Text("离线期间保持封存，联网确认后开启。")
        }
    }
}
