/*
 * Holds the app's shared screen state as flows and reacts to live sync events. Each event from
 * SyncConnection bumps revision so screens reload. Depending on its type, an event also refetches
 * the profile, reschedules reminders, sends a delivery receipt and flushes the outbox, or seals a
 * locked entry by dropping its draft and media. The session collector restores sealed entries and
 * the outbox when a user signs in, and clears in-memory state when they sign out. Outgoing
 * messages are persisted in the outbox and sent one at a time under a mutex.
 */
package com.ralvalin.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val app = application as RalvaLinApp
    val api = app.api
    val local = app.local
    val uploads = app.uploads
    /**
     * Counter that refresh and every sync event increment; screens reload when it changes.
     */
    val revision = MutableStateFlow(0)
    /**
     * inform uses tryEmit, which drops the text rather than suspending when the five-slot buffer
     * is full.
     */
    val notice = MutableSharedFlow<String>(extraBufferCapacity = 5)
    val busy = MutableStateFlow(false)
    val me = MutableStateFlow<JSONObject?>(null)
    val outbox = MutableStateFlow(listOf<JSONObject>())
    /**
     * Ids of entries seen locked; persisted under "sealed_entries" and reloaded on sign-in.
     */
    val sealedEntries = MutableStateFlow(setOf<String>())
    /**
     * Serializes flushMessages so an enqueue and a sync event cannot post the same outbox message
     * at once.
     */
    private val sending = Mutex()
    val sync = SyncConnection(api, viewModelScope) { event ->
        val type = event.s("type")
        if (type == "entry.changed") {
            val entryId = event.s("resourceId")
            // Failures are swallowed so the revision bump below still happens.
            runCatching {
                val entry = api.request("GET", "/v1/entries/$entryId")
                // A locked entry can no longer be edited: drop its local draft and its media (the
                // draft's kept assets and those of its uploads), leaving other entries' media cached.
                if (entry.optBoolean("locked")) {
                    val draftKey = "draft_$entryId"
                    val draft = local.read(draftKey)
                    val ids = draft?.array("localUploads")?.let { array ->
                        (0 until array.length()).map { array.getString(it) }
                    }.orEmpty()
                    // Example: a draft with existing [a1] and localUploads [u1], where job u1 has
                    // assetId a2, yields [a1, a2]. The ids are read before consume removes those
                    // jobs from the jobs list.
                    val assetIds = draft?.array("existing")?.objects().orEmpty().map { it.s("id") } + uploads.jobs.value.filter { it.s("localId") in ids }.map { it.s("assetId") }
                    uploads.consume(ids)
                    local.delete(draftKey)
                    assetIds.filter { it.isNotEmpty() }.forEach { local.removeAsset(it) }
                    sealedEntries.value = sealedEntries.value + entryId
                    local.write("sealed_entries", obj("items" to JSONArray(sealedEntries.value.toList())))
                }
            }
        }
        // Only a 401 ApiError from the profile probe forgets the session; other failures are
        // ignored.
        if (type == "device.revoked") runCatching { api.request("GET", "/v1/me") }.onFailure { if (it is ApiError && it.status == 401) api.forget() }
        // A completed sync run (pages pulled after ready) is the last successful sync.
        if (type == "connected") local.write("lastSuccessfulSyncAt", obj("value" to LocalDateTime.now().toString().replace('T', ' ').take(16)))
        revision.value += 1
        // This refetch finishes before scheduleReminders below, so the reminder time zone comes
        // from the updated profile.
        if (type in listOf("profile.changed", "space.changed", "connected")) runCatching { me.value = api.fetch("/v1/me") }
        if (type in listOf("anniversary.changed", "space.changed", "connected")) scheduleReminders()
        if (type in listOf("connected", "message.changed")) {
            runCatching {
                // Acknowledges only the last of the latest 50 messages; an empty list or a missing
                // seq sends no receipt.
                val latest = api.request("GET", "/v1/messages?limit=50").array("items").objects().lastOrNull()
                val seq = latest?.s("seq")
                if (latest != null && seq != null)
                    api.request("POST", "/v1/messages/receipt", obj("deliveredSeq" to seq))
            }
            // Runs outside runCatching, so the outbox is flushed even when the receipt request
            // fails.
            flushMessages()
        }
    }
    init {
        viewModelScope.launch {
            // Sign-out clears only the in-memory outbox; the persisted copy is left as it is.
            api.session.collect { if (it == null) { sync.stop(); me.value = null; outbox.value = emptyList() } else {
                uploads.load()
                sealedEntries.value = local.read("sealed_entries")?.array("items")?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }.orEmpty()
                outbox.value = local.read("outbox")?.array("items")?.objects().orEmpty()
                // A failed profile fetch is ignored, and upload scheduling runs regardless.
                runCatching { me.value = api.fetch("/v1/me") }; uploads.schedule()
            } }
        }
    }
    fun refresh() { revision.value += 1 }; fun inform(text: String) { notice.tryEmit(text) }
    /**
     * Does nothing until the profile's space has a timeZone.
     */
    fun scheduleReminders() { viewModelScope.launch { runCatching { val zone = me.value?.optJSONObject("space")?.s("timeZone") ?: return@runCatching; ReminderScheduler.update(app, api.fetch("/v1/anniversaries").array("items").objects(), zone) } } }
    fun start() { if (api.uid.isNotBlank()) sync.start() }; fun stop() = sync.stop()
    /**
     * 立即同步: restarts the live connection, which pulls every missed event again.
     */
    fun background() = start()
    /**
     * A request, then a refresh so every screen reloads. idempotent keeps the fingerprint key that
     * a retry reuses; false sends each call with a fresh key.
     */
    suspend fun mutation(method: String, path: String, body: JSONObject? = null, idempotent: Boolean = true): JSONObject =
        api.request(method, path, body, localKey = if (idempotent) null else UUID.randomUUID().toString()).also { refresh() }
    /**
     * Stages a picked file or a recording, runs the upload to the end and hands back the finished job
     * record (uploadId, assetId, asset). The job is consumed, so callers see its id leave the jobs
     * list; a failed upload gives null and its error as a notice.
     */
    suspend fun upload(purpose: String, uri: Uri?, recording: File?): JSONObject? {
        // Exactly one source is expected: a recording takes precedence, and a null uri without a
        // recording throws.
        val localId = if (recording != null) uploads.stageRecording(recording, purpose) else uploads.stage(uri!!, purpose)
        uploads.runAll()
        // Looked up before consume, which removes the job from the list.
        val job = uploads.jobs.value.firstOrNull { it.s("localId") == localId }
        uploads.consume(listOf(localId))
        // Anything but state "ready" returns null and emits the job's error, or a fallback text.
        return job?.takeIf { it.s("state") == "ready" } ?: null.also { inform(job?.s("error").orEmpty().ifEmpty { "上传失败" }) }
    }
    fun enqueueMessage(body: String, assetIds: JSONArray) {
        // The clientMessageId is generated once and reused as the request key on every retry.
        outbox.value = outbox.value + obj("clientMessageId" to UUID.randomUUID().toString(), "body" to body, "assetIds" to assetIds, "state" to "queued")
        persistOutbox(); viewModelScope.launch { flushMessages() }
    }
    private fun persistOutbox() { if (api.uid.isNotBlank()) local.write("outbox", obj("items" to JSONArray(outbox.value))) }
    fun removePending(id: String) { outbox.value = outbox.value.filterNot { it.s("clientMessageId") == id }; persistOutbox() }
    fun retryMessages() { viewModelScope.launch { flushMessages() } }
    /**
     * Iterates over a snapshot and stops at the first failure, so later messages stay queued in
     * their original order.
     */
    suspend fun flushMessages() { sending.withLock { if (api.uid.isBlank()) return; for (message in outbox.value.toList()) {
        val clientId = message.s("clientMessageId")
        // On failure, the message is marked "failed" with the error text, the outbox is persisted,
        // and the flush ends.
        try { api.request("POST", "/v1/messages", obj("clientMessageId" to clientId, "body" to message.s("body"), "assetIds" to message.array("assetIds")), localKey = clientId); removePending(clientId); refresh() }
        catch (err: Exception) { outbox.value = outbox.value.map { if (it.s("clientMessageId") == clientId) it.copyJson().put("state", "failed").put("error", err.message) else it }; persistOutbox(); return }
    } } }
    /**
     * If the logout request throws, sync and the local session are left untouched.
     */
    suspend fun logout(keepDrafts: Boolean) { api.request("POST", "/v1/auth/logout"); sync.stop(); api.forget(keepDrafts) }
    /**
     * Cancellation is rethrown rather than shown; other errors become a notice, and busy is reset
     * either way.
     */
    fun run(block: suspend () -> Unit) { viewModelScope.launch { busy.value = true; try { block() } catch (err: CancellationException) { throw err } catch (err: Exception) { notice.emit(err.message ?: "操作失败，输入仍已保留") } finally { busy.value = false } } }
    /**
     * Stops the live connection when the ViewModel is destroyed.
     */
    override fun onCleared() { sync.stop(); super.onCleared() }
}
