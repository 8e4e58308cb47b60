/*
 * Builds the DisposableEffect cleanup that releases the given MediaPlayer when the effect leaves
 * composition.
 */
package com.ralvalin.app

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

internal fun AudioPlayerDisposable(player: MediaPlayer): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            player.release()
        }


    }
}
