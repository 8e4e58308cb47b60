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
        // stop() throws if the recorder never started or recorded nothing; failures are ignored,
        // and release runs either way
        runCatching {
            recorderState.value?.stop()
        }
        runCatching { recorderState.value?.release() }
        // Runs even when stop or release threw, so any recording file left in state is deleted.
        fileState.value?.delete()
    }
}
