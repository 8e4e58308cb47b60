package com.ralvalin.app

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.io.File

internal class RecorderButtonRecorderCleanup(
    private val scope: DisposableEffectScope,
    private val recorderState: MutableState<MediaRecorder?>,
    private val fileState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        // stop() throws if the recorder never started; failures are ignored
        runCatching {
            recorderState.value?.stop()
            recorderState.value?.release()
        }
        // Runs even when stop or release threw, so any recording file left in state is deleted.
        fileState.value?.delete()
    }
}
