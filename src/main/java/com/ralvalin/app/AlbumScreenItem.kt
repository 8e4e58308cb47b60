/*
 * Renders one album grid cell from a list of JSON items: a square image plus the first ten
 * characters of the item's createdAt value. Tapping the cell writes that item into the shared
 * selected state, so other code reading that state sees the choice. It is built once and invoked
 * per index.
 */
package com.ralvalin.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class AlbumScreenItem(
    private val items: List<JSONObject>,
    private val selected: MutableState<JSONObject?>,
    private val model: AppModel,
    
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must be within the items list, or List.get throws IndexOutOfBoundsException.
        val item = items[index]
        Column(
            Modifier.clickable { selected.value = item },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AssetImage(
                model,
                item,
                Modifier.aspectRatio(1f),
                if (s(item, "kind") == "video") "poster" else "thumb"
            )
            Text(s(item, "createdAt").take(10), fontSize = 10.sp)
        }
    }
}
