/*
 * Provides the editor's publish button: a click clears sealState and then calls editorSubmit with
 * every editor input and state holder, plus the status "published". The class only carries these
 * inputs and holders and passes them on to editorSubmit in that function's own parameter order.
 * The click handler is cached with remember, so it is not rebuilt on every recomposition.
 */
package com.ralvalin.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class EditorPublishButton(
    private val model: AppModel,
    private val ready: Boolean,
    private val dateState: MutableState<String>,
    private val type: String,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val moodState: MutableState<String>,
    private val speakerState: MutableState<String>,
    private val assets: List<JSONObject>,
    private val unlockState: MutableState<String>,
    private val id: String,
    private val committed: AtomicBoolean,
    private val key: String,
    private val nav: NavHostController,
    private val sealState: MutableState<Boolean>,
    private val layoutState: MutableState<JSONObject>,
    private val versionState: MutableIntState,
    private val initializedState: MutableState<Boolean>,
    private val uploadIdsState: MutableState<List<String>>,
    private val existingState: MutableState<List<JSONObject>>,
    private val conflictState: MutableState<JSONObject?>,
    private val sourceStatusState: MutableState<String>,
    private val savedState: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // The states are MutableState holders read when the click runs. So the cached lambda still
    // submits the current title, body and other fields.
    val onClick: () -> Unit = remember(model, ready, dateState, type, titleState, bodyState, moodState, speakerState, assets, unlockState, id, committed, key, nav) {
      {
        // sealState is cleared before the submit call, so anything that reads it while this click
        // is being handled sees false.
        sealState.value = false
        // The argument order differs from the constructor: dateState comes after nav, and
        // layoutState sits between speakerState and unlockState. The final argument picks the
        // publish status.
        editorSubmit(model, ready, type, assets, id, committed, key, nav, dateState, titleState, bodyState, moodState, speakerState, layoutState, unlockState, versionState, initializedState, uploadIdsState, existingState, conflictState, sourceStatusState, savedState, "published")
      }
    }
    TextButton(onClick = onClick) {
      Text("\u53d1\u5e03")
    }
  }
}
