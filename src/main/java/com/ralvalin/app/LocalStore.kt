/*
 * Keeps per-user JSON records as encrypted files in a folder named by userId under the app's files
 * directory, with media and other subfolders beside them. Every record passes through SecureStore,
 * and every file method needs userId set first, because root() rejects a blank one.
 */
package com.ralvalin.app

import android.content.Context
import java.io.File
import org.json.JSONObject

class LocalStore(private val context: Context, private val vault: SecureStore) {
    var userId: String = ""

    private fun root(): File {
        check(userId.isNotBlank())
        return File(context.filesDir, "users/$userId").apply { mkdirs() }
    }

    fun directory(name: String): File = File(root(), name).apply { mkdirs() }

    @Synchronized
    fun write(name: String, value: JSONObject) {
        // Writing a .tmp sibling and renaming it over the target means readers see a whole file,
        // old or new. check throws if the rename fails.
        val file = File(root(), "$name.enc")
        val temporary = File(file.path + ".tmp")
        temporary.writeBytes(vault.encrypt(value.toString()))
        check(temporary.renameTo(file))
    }

    @Synchronized
    fun read(name: String): JSONObject? = runCatching {
        JSONObject(vault.decrypt(File(root(), "$name.enc").readBytes()))
    }.getOrNull()

    fun delete(name: String) {
        File(root(), "$name.enc").delete()
    }

    /**
     * Names come from the path's hashCode, so "a" maps to 97 and the file cache_97.enc.
     * purgeSnapshots removes these files by their prefix.
     */
    fun cached(path: String): JSONObject? = read("cache_${path.hashCode()}")

    fun cache(path: String, value: JSONObject) {
        write("cache_${path.hashCode()}", value)
    }

    fun purgeSnapshots() {
        root().listFiles()?.filter { it.name.startsWith("cache_") }?.forEach { it.delete() }
    }

    @Volatile
    var mediaEpoch: Long = 0
        private set

    fun clearMedia() {
        mediaEpoch += 1
        directory("media").listFiles()?.forEach { it.delete() }
    }

    fun bytes(kind: String): Long = directory(kind).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Deletes the oldest-modified files first until the total fits. Files of 40, 30 and 50 bytes
     * against a max of 60 lose the first two, which leaves 50.
     */
    fun trim(max: Long) {
        var current = bytes("media")
        directory("media").listFiles()?.sortedBy { it.lastModified() }?.forEach {
            if (current > max) {
                current -= it.length()
                it.delete()
            }
        }
    }

    fun removeAsset(assetId: String) {
        directory("media").listFiles()?.filter { it.name.startsWith("${assetId}_") }?.forEach { it.delete() }
    }

    fun exit(keepDrafts: Boolean) {
        clearMedia()
        purgeSnapshots()
        if (!keepDrafts) root().deleteRecursively()
    }
}
