/*
 * Queues picked files and recordings for chunked, resumable upload and tracks each one as a JSON
 * job record. stage and stageRecording copy the bytes into the uploads directory under a random
 * id, add hashes them and appends a queued job, and schedule enqueues a per-user WorkManager
 * request. runAll takes the jobs under a mutex and drives each through upload: create the upload,
 * send missing parts, complete it, then poll the asset until it is ready. Every change goes
 * through update, which rewrites the in-memory list and persists it, and all work is bound to the
 * api.uid current when it started.
 */
package com.ralvalin.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class UploadManager(private val context: Context, private val api: ApiClient) {
    /**
     * Job records carry localId, filename, mime, bytes, sha256, purpose, state and progress, and
     * later uploadId, assetId, asset, error and retryAsset; state moves through queued, uploading,
     * processing, ready, failed, paused or cancelled.
     */
    val jobs = MutableStateFlow<List<JSONObject>>(emptyList())
    /**
     * Serialises runAll so two worker runs never send the same job's parts at once.
     */
    private val lock = Mutex()

    fun load() {
        // A blank uid yields an empty list, so no stored jobs are exposed while signed out.
        jobs.value = if (api.uid.isBlank()) emptyList() else api.local.read("uploads")?.array("items")?.objects() ?: emptyList()
    }

    @Synchronized
    private fun persist() {
        api.local.write("uploads", obj("items" to JSONArray(jobs.value)))
    }

    private fun update(id: String, change: (JSONObject) -> Unit) {
        // Records that don't match keep their identity; an unknown id changes nothing but still
        // persists the list.
        // Atomic, so a pause made from the screen and the worker's progress don't overwrite each other.
        jobs.update { list -> list.map { if (it.s("localId") == id) it.copyJson().also(change) else it } }
        persist()
    }

    suspend fun stage(uri: Uri, purpose: String): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        var name = "media"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // The name stays "media" when the provider returns no row or a null name.
            if (it.moveToFirst()) name = it.getString(0) ?: name
        }
        val id = UUID.randomUUID().toString()
        val file = File(api.local.directory("uploads"), id)
        // The random id names both the job and its file; the output file is only opened once an
        // input stream exists.
        resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: error("无法读取所选文件")
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        add(id, name, mime, file, purpose)
        id
    }

    suspend fun stageRecording(file: File, purpose: String): String = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val target = File(api.local.directory("uploads"), id)
        // The source recording is removed after the copy, so only the uploads directory keeps its
        // bytes.
        file.copyTo(target, overwrite = true)
        file.delete()
        add(id, "录音.m4a", "audio/mp4", target, purpose)
        id
    }

    private fun add(id: String, name: String, mime: String, file: File, purpose: String) {
        // Reloading an empty list first keeps the append from overwriting jobs persisted on disk
        // with a one-item list.
        if (jobs.value.isEmpty()) load()
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the hash is 64
        // characters.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        jobs.update { it + obj(
            "localId" to id,
            "filename" to name,
            "mime" to mime,
            "bytes" to file.length(),
            "sha256" to hash,
            "purpose" to purpose,
            "state" to "queued",
            "progress" to 0,
        ) }
        persist()
        // Persisting before scheduling lets the worker's run load the new job from storage.
        schedule()
    }

    fun schedule(policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
        // Without a uid nothing is enqueued and the job stays queued until a later schedule call.
        if (api.uid.isEmpty()) return
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putString("userId", api.uid).build())
            .build()
        // One unique chain per user; APPEND_OR_REPLACE runs this request after pending work, or
        // replaces a chain that failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "uploads_${api.uid}",
            policy,
            request,
        )
    }

    suspend fun runAll() {
        lock.withLock {
            load()
            // Failed jobs are retried along with queued and unfinished ones; jobs added after load
            // wait for the next scheduled run.
            jobs.value.filter { it.s("state") !in setOf("ready", "cancelled", "paused") }.forEach { job ->
                val localId = job.s("localId")
                try {
                    upload(job)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // With a blank uid the failure is not recorded.
                    if (api.uid.isNotBlank()) update(localId) {
                        it.put("state", "failed")
                        it.put("error", error.message ?: "上传失败")
                    }
                }
            }
        }
    }

    /**
     * Each stage is skipped when its result, uploadId or assetId, is already on the record, so a
     * rerun resumes where the last one stopped.
     */
    private suspend fun upload(original: JSONObject) {
        val uid = api.uid
        val localId = original.s("localId")
        val file = File(api.local.directory("uploads"), localId)
        var uploadId = original.s("uploadId")
        if (uploadId.isEmpty()) {
            // localId is passed as localKey, so every attempt for this job uses the same key.
            val created = api.request(
                "POST", "/v1/uploads", obj(
                    "filename" to original.s("filename"),
                    "mime" to original.s("mime"),
                    "bytes" to original.getLong("bytes"),
                    "sha256" to original.s("sha256"),
                    "purpose" to original.s("purpose"),
                ), localKey = localId,
            )
            uploadId = created.s("id")
            // Saved at once, so a later failure resumes this upload instead of creating another.
            update(localId) { it.put("uploadId", uploadId) }
        }

        val status = api.request("GET", "/v1/uploads/$uploadId")
        // The server may only lower the part size: 5 MiB gives 5 MiB, 16 MiB or a missing value
        // gives 8 MiB.
        val partSize = maxPartSize.coerceAtMost(status.optInt("partSize", maxPartSize))
        val uploaded = status.array("parts").let { parts -> (0 until parts.length()).map(parts::getInt).toSet() }
        var assetId = status.s("assetId")
        if (assetId.isEmpty()) {
            RandomAccessFile(file, "r").use { reader ->
                val total = ((reader.length() + partSize - 1L) / partSize).toInt()
                for (index in 0 until total) {
                    requireOwner(uid)
                    // Stop quietly when the job was paused, cancelled or removed in the meantime
                    val state = jobs.value.firstOrNull { it.s("localId") == localId }?.s("state")
                    // Returning leaves state as set; the server's parts list lets a later run skip
                    // what was sent.
                    if (state == null || state == "paused" || state == "cancelled") return
                    if (index !in uploaded) {
                        reader.seek(index.toLong() * partSize)
                        // Only the last part is short: index 2 of a 20 MiB file starts at 16 MiB
                        // and reads 4 MiB.
                        val data = ByteArray(minOf(partSize.toLong(), reader.length() - reader.filePointer).toInt())
                        reader.readFully(data)
                        api.putPart(uploadId, index, data)
                    }
                    // Runs for skipped parts too; progress counts through the end of this part,
                    // e.g. index 2 of 20 MiB gives min(24, 20) = 20 MiB.
                    update(localId) {
                        // A pause or cancel made while the part was on its way stays, so the next
                        // check stops.
                        if (it.s("state") !in setOf("paused", "cancelled")) it.put("state", "uploading")
                        it.put("progress", ((index + 1L) * partSize).coerceAtMost(file.length()))
                        it.remove("error")
                    }
                }
            }
            val created = api.request("POST", "/v1/uploads/$uploadId/complete", localKey = "complete-$localId")
            assetId = created.s("id")
            update(localId) { it.put("assetId", assetId); it.put("state", "processing") }
        }

        // Reads the record as loaded for this run, so it sees a retry made before the run began.
        if (original.optBoolean("retryAsset")) {
            val current = api.request("GET", "/v1/assets/$assetId")
            if (current.s("state") == "failed") api.request("POST", "/v1/assets/$assetId/retry")
            update(localId) { it.remove("retryAsset") }
        }

        // Poll the server until the asset has been processed
        for (attempt in 0 until 120) {
            // Pause and cancel are not checked while polling; only an account change or coroutine
            // cancellation stops it.
            requireOwner(uid)
            val asset = api.request("GET", "/v1/assets/$assetId")
            when (asset.s("state")) {
                "ready" -> {
                    update(localId) {
                        it.put("state", "ready")
                        it.put("asset", asset)
                        it.put("assetId", assetId)
                        it.put("progress", original.getLong("bytes"))
                    }
                    return
                }
                "failed" -> error(asset.s("error", "服务器处理失败"))
            }
            // 120 attempts three seconds apart allow about six minutes plus request time before
            // giving up.
            delay(3_000)
        }
        error("媒体仍在处理，请稍后重试查询")
    }

    /**
     * Cancellation surfaces as CancellationException, which runAll rethrows; an account change
     * throws IllegalStateException, which runAll records as failed.
     */
    private suspend fun requireOwner(uid: String) {
        currentCoroutineContext().ensureActive()
        if (uid.isBlank() || api.uid != uid) throw IllegalStateException("账号已切换，上传已停止")
    }

    fun pause(id: String) = update(id) { it.put("state", "paused") }

    fun retry(id: String) {
        // retryAsset makes the next upload ask the server to retry processing if the asset had
        // failed.
        update(id) { it.put("state", "queued"); it.put("retryAsset", true); it.remove("error") }
        // A run that failed left the chain waiting out WorkManager's backoff (Result.retry), and an
        // appended request would wait behind it: replace the chain so the retry runs now.
        schedule(ExistingWorkPolicy.REPLACE)
    }

    suspend fun cancel(id: String) {
        // An unknown id does nothing.
        val job = jobs.value.firstOrNull { it.s("localId") == id } ?: return
        // Marked cancelled before the server call so a running part loop stops at its next check;
        // if DELETE throws, the record stays cancelled and the file remains.
        update(id) { it.put("state", "cancelled") }
        if (job.s("uploadId").isNotEmpty()) api.request("DELETE", "/v1/uploads/${job.s("uploadId")}")
        File(api.local.directory("uploads"), id).delete()
        jobs.update { list -> list.filterNot { it.s("localId") == id } }
        persist()
    }

    /**
     * Drops the given jobs and their files locally without any server request.
     */
    fun consume(localIds: List<String>) {
        localIds.forEach { File(api.local.directory("uploads"), it).delete() }
        jobs.update { list -> list.filterNot { it.s("localId") in localIds } }
        persist()
    }

    /**
     * 8 MiB, 8,388,608 bytes, the upper bound for a part.
     */
    private companion object { const val maxPartSize = 8 * 1024 * 1024 }
}
