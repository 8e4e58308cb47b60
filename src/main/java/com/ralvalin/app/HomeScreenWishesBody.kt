/*
 * Lists at most three wishes, each marked with a check or a circle by its done flag, or shows a
 * prompt when the wishes array is empty.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.HomeScreenWishesBody(data: JSONObject) {
    val wishes = data.array("wishes").objects().take(3)
    for (w in wishes) Text("${if (w.optBoolean("done")) "✓" else "○"} ${s(w, "title")}")
    if (data.array("wishes").length() == 0) Text("写下第一件共同愿望。")
}
