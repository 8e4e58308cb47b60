/*
 * Renders the top of an entry's detail view: a small line joining the entry's occurredOn value and
 * its type label with a spaced slash, then the title as a large serif headline. Both texts go into
 * whatever layout the caller places this in.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class DetailHeader(private val entry: JSONObject) {
    @Composable()
    operator fun invoke() {
        Text(s(entry, "occurredOn") + "  /  " + entryLabel(s(entry, "type")), fontSize = 12.sp)
        Text(s(entry, "title"), Modifier.padding(top = 14.dp), fontFamily = FontFamily.Serif, style = MaterialTheme.typography.headlineLarge)
    }
}
