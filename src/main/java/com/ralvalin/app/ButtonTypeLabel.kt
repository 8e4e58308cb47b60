/*
 * Shows the letter-sending caption only when type equals "letter", else the publish caption.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ButtonTypeLabel(type: String) {
    Text(if (type == "letter") "发送信件" else "发布")
}
