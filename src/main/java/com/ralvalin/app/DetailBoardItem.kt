/*
 * Renders an entry's layout and assets through BoardPreview.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class DetailBoardItem(private val model: AppModel, private val entry: JSONObject) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A missing or non-object layout becomes an empty JSONObject instead of null.
        BoardPreview(
            model,
            entry.optJSONObject("layout") ?: JSONObject(),
            objects(entry.array("assets"))
        )
    }
}
