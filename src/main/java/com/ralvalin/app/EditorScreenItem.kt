/*
 * Draws the editor's two action buttons side by side in a lazy list item. The left one keeps a
 * local copy for a published source and otherwise submits a draft. The right one submits as
 * published, or for letters only raises the seal flag. Both are enabled only when ready is true,
 * busy is false and initialization is done.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Most parameters are state holders read inside the click handlers, so each click sees current
 * values; ready, type, assets and id are fixed when the item is built.
 */
internal class EditorScreenItem(
    private val ready: Boolean,
    private val model: AppModel,
    private val key: String,
    private val type: String,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val moodState: MutableState<String>,
    private val speakerState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val unlockState: MutableState<String>,
    private val assets: List<JSONObject>,
    private val id: String,
    private val committed: AtomicBoolean,
    private val nav: NavHostController,
    private val busyState: State<Boolean>,
    private val initializedState: MutableState<Boolean>,
    private val sourceStatusState: MutableState<String>,
    private val versionState: MutableIntState,
    private val existingState: MutableState<List<JSONObject>>,
    private val uploadIdsState: MutableState<List<String>>,
    private val layoutState: MutableState<JSONObject>,
    private val savedState: MutableState<String>,
    private val conflictState: MutableState<JSONObject?>,
    private val sealState: MutableState<Boolean>,
) {
    /**
     * Declared on LazyItemScope, so it can only be called from a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content(
        ) {
            // The 12dp gap plus weight(1f) on both buttons split the remaining width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // For a published source this only stores the snapshot locally and sets the saved
                // message; it never calls editorSubmit.
                OutlinedButton(
                    onClick = {
                        // Published entries keep a local edit copy instead of being resubmitted as a draft
                        if (sourceStatusState.value == "published") {
                            // The snapshot is built from the same state holders editorSubmit
                            // receives, and stored under the key that editorSubmit is also given.
                            model.local.write(key, editorScreenSnapshot(type,titleState,bodyState,moodState,speakerState,dateState,unlockState,versionState,existingState,uploadIdsState,layoutState,sourceStatusState))
                            // Only the message changes here; committed, version and conflict state
                            // are left as they are.
                            savedState.value = "本机编辑副本已保存"
                        } else {
                            // The last argument, "draft", is the only one that differs from the
                            // publish call below.
                            editorSubmit(model,ready,type,assets,id,committed,key,nav,dateState,titleState,bodyState,moodState,speakerState,layoutState,unlockState,versionState,initializedState,uploadIdsState,existingState,conflictState,sourceStatusState,savedState,"draft")
                        }
                    },
                    enabled = ready && !busyState.value && initializedState.value,
                    modifier = Modifier.weight(1f),
                ) { SourceStatusLabel(sourceStatusState) }
                // For type "letter" the click only sets sealState to true and does not reach
                // editorSubmit.
                Button(
                    onClick = {
                        // Letters are sealed first rather than published directly
                        if (type == "letter") sealState.value = true else {
                            // Unlike the left button, this path ignores sourceStatusState, so a
                            // published source is submitted again with "published".
                            editorSubmit(model,ready,type,assets,id,committed,key,nav,dateState,titleState,bodyState,moodState,speakerState,layoutState,unlockState,versionState,initializedState,uploadIdsState,existingState,conflictState,sourceStatusState,savedState,"published")
                        }
                    },
                    enabled = ready && !busyState.value && initializedState.value,
                    modifier = Modifier.weight(1f),
                ) { ButtonTypeLabel(type) }
            }
    }
}
