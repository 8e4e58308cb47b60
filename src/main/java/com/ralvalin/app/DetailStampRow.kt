/*
 * Shows a stamp button for an entry: its icon reflects whether the current user has already
 * stamped it, and its label counts every stamp. Clicking sends a PUT that sets the stamp to the
 * opposite of the rendered state, then calls model.refresh.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.json.JSONObject

internal class DetailStampRow(
    private val entry: JSONObject,
    private val model: AppModel,
    private val id: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Whether the current user has already stamped this entry
        val active =
            objects(entry.array("stamps")).any { s(it, "userId") == model.api.uid }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            OutlinedButton(onClick = {
                model.run {
                    model.api.request(
                        "PUT",
                        "/v1/entries/$id/stamp",
                        obj("active" to !active)
                    )
                    model.refresh()
                }
            }) { Icon(if (active) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, null); Text(" 印章 ${entry.array("stamps").length()}") }

        }
    }
}
