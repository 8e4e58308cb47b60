/*
 * Decodes the viewer's file on the IO dispatcher and stores the result in the bitmap state.
 */
package com.ralvalin.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mediaViewerLoadBitmap(
    fileState: MutableState<File?>,
    bitmapState: MutableState<Bitmap?>
) {
    val bitmap = withContext(Dispatchers.IO) {
        // The file state must already be set.
        val file = fileState.value!!
        BitmapFactory.decodeFile(file.path)
    }
    // A failed decode stores null.
    bitmapState.value = bitmap
}
