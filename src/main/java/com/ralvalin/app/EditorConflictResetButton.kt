/*
 * Resolves an editor conflict in favour of the server copy held in latest by writing into the
 * version and conflict states it shares with the editor.
 */
package com.ralvalin.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class EditorConflictResetButton(
    private val latest: JSONObject,
    private val versionState: MutableIntState,
    private val conflictState: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke() {
    // Takes over the server's version and dismisses the conflict
    val onClick: () -> Unit = remember(latest) {
      {
        // optInt gives 0 when latest has no numeric version field, so the editor's version then
        // resets to 0.
        versionState.intValue = latest.optInt("version")
        conflictState.value = null
      }
    }
    TextButton(onClick = onClick) {
      Text("\u91c7\u7528\u670d\u52a1\u7aef")
    }
  }
}
