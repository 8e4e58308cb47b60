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

/**
 * Publish action. All editor state goes to editorSubmit with the final argument set to
 * "published".
 */
class EditorPublishButton(
    private val model: AppModel,
    private val ready: Boolean,
    private val dateDelegate: MutableState<String>,
    private val type: String,
    private val titleDelegate: MutableState<String>,
    private val bodyDelegate: MutableState<String>,
    private val moodDelegate: MutableState<String>,
    private val speakerDelegate: MutableState<String>,
    private val assets: List<JSONObject>,
    private val unlockDelegate: MutableState<String>,
    private val id: String,
    private val committed: AtomicBoolean,
    private val key: String,
    private val nav: NavHostController,
    private val sealDelegate: MutableState<Boolean>,
    private val layoutDelegate: MutableState<JSONObject>,
    private val versionDelegate: MutableIntState,
    private val initializedDelegate: MutableState<Boolean>,
    private val uploadIdsDelegate: MutableState<List<String>>,
    private val existingDelegate: MutableState<List<JSONObject>>,
    private val conflictDelegate: MutableState<JSONObject?>,
    private val sourceStatusDelegate: MutableState<String>,
    private val savedDelegate: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // The delegates are MutableState holders read when the click runs. So the cached lambda still
    // submits the current title, body and other fields.
    val onClick: () -> Unit = remember(model, ready, dateDelegate, type, titleDelegate, bodyDelegate, moodDelegate, speakerDelegate, assets, unlockDelegate, id, committed, key, nav) {
      {
        // The seal flag is cleared before submitting, so this button never publishes with it still
        // set.
        sealDelegate.value = false
        editorSubmit(model, ready, type, assets, id, committed, key, nav, dateDelegate, titleDelegate, bodyDelegate, moodDelegate, speakerDelegate, layoutDelegate, unlockDelegate, versionDelegate, initializedDelegate, uploadIdsDelegate, existingDelegate, conflictDelegate, sourceStatusDelegate, savedDelegate, "published")
      }
    }
    TextButton(onClick = onClick) {
      Text("\u53d1\u5e03")
    }
  }
}
