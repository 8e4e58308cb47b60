/*
 * At startup, clears leftover playback and recording files from the cache, then builds the
 * app-wide stores and clients in dependency order: secure store, local store, API client, uploads.
 */
package com.ralvalin.app

import android.app.Application

class RalvaLinApp : Application() {
    lateinit var vault: SecureStore
    lateinit var local: LocalStore
    lateinit var api: ApiClient
    lateinit var uploads: UploadManager

    override fun onCreate() {
        super.onCreate()
        cacheDir.listFiles()?.filter { it.name.startsWith("playback_") || it.name.startsWith("recording-") }?.forEach { it.delete() }
        vault = SecureStore(this)
        local = LocalStore(this, vault)
        api = ApiClient(this, vault, local)
        uploads = UploadManager(this, api)
    }
}
