/*
 * Points the player at a local file and prepares it synchronously, blocking the calling thread.
 */
package com.ralvalin.app

import android.media.MediaPlayer

import java.io.File

internal fun prepareAudio(player: MediaPlayer, file: File): Unit {
    player.setDataSource(file.path)
    player.prepare()
}
