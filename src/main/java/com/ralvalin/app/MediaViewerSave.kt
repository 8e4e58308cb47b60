/*
 * Saves an asset's original to a user-chosen URI: fetches the file, copies it on the IO
 * dispatcher, then reports success through the model.
 */
package com.ralvalin.app

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun mediaViewerSave(
    model: AppModel,
    asset: JSONObject,
    context: Context,
    uri: Uri
) {
    val original = model.api.media(asset, "original")
    try {
        withContext(Dispatchers.IO) {
            mediaViewerCopyToUri(context, uri, original)
        }
        // Reached only when the copy succeeds; a failure propagates after cleanup.
        model.inform("原件已保存至所选位置")
    } finally {
        // Downloaded copies kept in the cache directory are removed after use
        if (original.parentFile == context.cacheDir) original.delete()
    }
}
