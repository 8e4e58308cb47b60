/*
 * Shows one line from the date's daysUntil count, which optInt turns to 0 when missing, and its
 * nextDate text.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.HomeScreenAnniversaryBody(date: JSONObject) {
    Text("还有 ${date.optInt("daysUntil")} 天 · ${s(date, "nextDate")}")
}
