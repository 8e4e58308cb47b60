/*
 * Saves the newest editor snapshot under key to local storage when the effect is disposed, reading
 * each State only at that moment.
 */
package com.ralvalin.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EditorScreenDisposable(
    private val committed: AtomicBoolean,
    private val model: AppModel,
    private val key: String,
    private val initialized: State<Boolean>,
    private val latestSnapshot: State<JSONObject>,
) : DisposableEffectResult {
    // Keeps unsaved edits locally when the editor leaves without committing
    override fun dispose() {
            // Skipped once committed, before initialization, or while the api uid is blank.
            if (!committed.get() && initialized.value && model.api.uid.isNotBlank()) model.local.write(key,latestSnapshot.value)
    }
}
