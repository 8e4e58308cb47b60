/*
 * Labels the save action: a local-copy caption when the status is "published", otherwise a
 * private-draft sync caption.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SourceStatusLabel(sourceStatus: MutableState<String>) {
    Text(if (sourceStatus.value == "published") "保存本机副本" else "同步私密草稿")
}
