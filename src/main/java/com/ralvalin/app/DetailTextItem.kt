/*
 * Renders a text entry's body, adding a large opening quote mark for quote entries and optional
 * speaker and mood lines.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class DetailTextItem(private val entry: JSONObject) {
    @Composable
    operator fun LazyItemScope.invoke() {
        if (s(entry, "type") == "quote") Text("“", fontSize = 70.sp, fontFamily = FontFamily.Serif)
        // The body is always shown, even when it is empty.
        Text(s(entry, "body"), fontSize = 18.sp, lineHeight = 32.sp)
        // Speaker and mood lines are skipped when s returns an empty string for them.
        if (s(entry, "speaker").isNotEmpty()) Text("—— ${s(entry, "speaker")}")
        if (s(entry, "mood").isNotEmpty()) Text("心情 · ${s(entry, "mood")}", Modifier.padding(top = 12.dp), fontSize = 12.sp)
    }
}
