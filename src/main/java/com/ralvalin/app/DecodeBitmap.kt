/*
 * Decodes an image file by path, giving null when BitmapFactory cannot decode it.
 */
package com.ralvalin.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

internal fun decodeBitmap(file: File): Bitmap? {
    return BitmapFactory.decodeFile(file.path)
}
