/*
 * Copies a local file into a content URI, returning bytes copied; a null output stream throws
 * IllegalStateException.
 */
package com.ralvalin.app

import android.content.Context
import android.net.Uri

import java.io.File

internal fun mediaViewerCopyToUri(
    context: Context,
    uri: Uri,
    original: File
): Long = checkNotNull(context.contentResolver.openOutputStream(uri)) {
    "无法保存文件"
}.use { output ->
    original.inputStream().use { input -> input.copyTo(output) }
}
