/*
 * Renders an entry's asset objects as a MediaStrip, passing the app model along.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class DetailMediaItem(private val model: AppModel, private val entry: JSONObject) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MediaStrip(model, objects(entry.array("assets")))
    }
}
