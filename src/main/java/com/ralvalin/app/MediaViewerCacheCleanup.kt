/*
 * Serves as a Compose effect's dispose result, deleting the viewer's current file when the effect
 * leaves composition.
 */
package com.ralvalin.app

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

internal class MediaViewerCacheCleanup(
    private val fileState: MutableState<File?>,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // Read when disposing, so the latest file is checked.
        val file = fileState.value
        // Only temporary copies in the cache directory are removed
        if (file != null && file.parentFile == context.cacheDir) file.delete()
    }
}
