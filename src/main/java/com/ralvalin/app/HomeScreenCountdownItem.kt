/*
 * Renders the home header: today's date, a heading, then either the days-together count or a link
 * to set it, and an offline notice when flagged. The date comes from LocalDate.now(), so it
 * follows the device clock and time zone.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun LazyItemScope.HomeScreenCountdownItem(data: JSONObject, nav: NavHostController) {
    // Turns LocalDate's ISO yyyy-MM-dd text into dot-separated yyyy.MM.dd.
    Text(LocalDate.now().toString().replace('-', '.'), fontSize = 12.sp, letterSpacing = 3.sp)
    Spacer(Modifier.height(20.dp))
    Text("一起走过的", fontFamily = FontFamily.Serif, style = MaterialTheme.typography.headlineSmall)
    // isNull is true both for a missing key and for a JSON null, so either case shows the button
    // to the profile route instead of the large number.
    if (data.isNull("daysTogether")) TextButton({ nav.navigate("profile") }) { Text("去设置") } else Row(verticalAlignment = Alignment.Bottom) { Text(s(data, "daysTogether"), fontSize = 76.sp, fontFamily = FontFamily.Serif); Text("  天", Modifier.padding(bottom = 18.dp)) }
    // optBoolean gives false when _offline is absent, so the notice appears only when the flag
    // reads as true.
    if (data.optBoolean("_offline")) Text("离线内容 · 尚未更新", fontSize = 12.sp)
}
