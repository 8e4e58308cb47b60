/*
 * Keeps a live WebSocket sync with the server in one coroutine, reconnecting with growing delays
 * until stopped or the user id is empty. Each attempt reads the stored cursor, authenticates,
 * pages through missed events once the server reports ready, then handles pushed events and
 * presence lists. Events pass through dispatch, which drops repeated ids before calling the
 * changed callback. The cursor is persisted under the "sync" key so a later attempt resumes from
 * it.
 */
package com.ralvalin.app

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SyncConnection(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val changed: suspend (JSONObject) -> Unit
) {
    private var job: Job? = null
    private var socket: WebSocket? = null
    /**
     * Event ids already dispatched; stop does not clear it, so duplicates are still dropped across
     * reconnects and restarts.
     */
    private val seen = mutableSetOf<String>()
    val online = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Cancelling the job and closing the socket first keeps a stale loop from writing status or
     * the online set after the reset.
     */
    fun stop() { job?.cancel(); socket?.close(1000, "background"); socket = null; online.value = emptySet(); api.connectivity.value = "未连接" }

    fun start() {
        // Only one loop may run, because all attempts share the socket and cursor fields.
        stop()
        job = scope.launch {
            var backoff = 1000L
            while (isActive && api.uid.isNotEmpty()) {
                // Each attempt needs a new channel because a closed one cannot be reused; being
                // unlimited, trySend fails only once the channel is closed.
                val inbox = Channel<JSONObject>(Channel.UNLIMITED)
                try {
                    api.refresh()
                    // A missing stored cursor starts from "0", meaning the full history.
                    var seq = api.local.read("sync")?.let { s(it, "seq", "0") } ?: "0"
                    api.connectivity.value = "正在连接"
                    socket = api.http.newWebSocket(Request.Builder().url(api.base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/v1/ws").build(), object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // The lambda reads seq when the socket opens, which is the stored
                            // value, since paging starts only after ready.
                            webSocket.send(obj("type" to "auth", "accessToken" to api.session.value?.let { s(it, "accessToken") }, "lastSeq" to seq).toString())
                        }
                        // Text that is not valid JSON is dropped quietly, as is a send to a closed
                        // inbox.
                        override fun onMessage(webSocket: WebSocket, text: String) { runCatching { inbox.trySend(JSONObject(text)) } }
                        // Closing with the throwable makes the for loop throw it, which reaches
                        // the offline branch.
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { inbox.close(t) }
                        // A close from the server ends the inbox with an error first (answering it lets onClosed
                        // run at once on the writer's thread), so the loop goes offline and reconnects.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { inbox.close(IOException("实时连接已关闭 ($code)")); webSocket.close(1000, null) }
                        // A clean close ends the for loop without error, so the loop reconnects
                        // without showing the offline status.
                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { inbox.close() }
                    })
                    // A child of the job, so it also stops when the job is cancelled.
                    val heartbeat = launch { while (isActive) { delay(25_000); socket?.send("""{"type":"ping"}""") } }
                    try {
                        for (message in inbox) {
                            when (s(message, "type")) {
                                "ready" -> {
                                    api.connectivity.value = "已连接"
                                    // Only a ready message resets the delay, so attempts that fail
                                    // before ready keep doubling it.
                                    backoff = 1000
                                    updateOnline(message)
                                    var hasMore = true
                                    while (hasMore) {
                                        val page = api.request("GET", "/v1/sync?after=$seq&limit=100")
                                        for (event in objects(page.array("items"))) dispatch(event)
                                        seq = s(page, "nextCursor", seq)
                                        // Saving after each page means a failure partway resumes
                                        // after the last finished page.
                                        api.local.write("sync", obj("seq" to seq))
                                        hasMore = page.optBoolean("hasMore")
                                    }
                                    changed(obj("type" to "connected"))
                                }
                                "presence" -> updateOnline(message)
                                "error" -> throw IOException(s(message, "message", "实时连接失败"))
                                else -> if(message.has("eventId")) { dispatch(message); val incoming=s(message,"seq",seq); if(incoming.toLongOrNull()?:0L > seq.toLongOrNull()?:0L){seq=incoming;api.local.write("sync",obj("seq" to seq))} }
                            }
                        }
                    } finally {
                        heartbeat.cancel()
                    }
                } catch (e: CancellationException) {
                    // Rethrowing lets stop end the loop instead of it being treated as a
                    // connection failure.
                    throw e
                } catch (e: Exception) {
                    api.connectivity.value = "离线 · 等待重连"; online.value = emptySet()
                } finally {
                    // Runs on every exit path so the socket and channel from this attempt are
                    // freed before the next one.
                    socket?.cancel(); inbox.close()
                }
                // Reconnect with exponential backoff, capped at 30 s.
                delay(backoff); backoff = minOf(backoff * 2, 30_000L)
            }
        }
    }
    /**
     * Replaces the whole set, so users missing from the message go offline.
     */
    private fun updateOnline(message: JSONObject) { val array=message.array("onlineUserIds"); online.value=buildSet{for(index in 0 until array.length())add(array.getString(index))} }
    /**
     * Duplicates from paging and from live pushes are dispatched once. Events without an id always
     * pass. The set keeps insertion order, so the oldest id is evicted past 2048. A revoked device
     * clears the media cache; a changed entry leaves other entries' media cached (AppModel drops a
     * sealed entry's own).
     */
    private suspend fun dispatch(event: JSONObject) { val id = s(event, "eventId"); if (id.isBlank() || seen.add(id)) { if (seen.size > 2048) seen.remove(seen.first()); api.local.purgeSnapshots(); if (s(event, "type")=="device.revoked") api.local.clearMedia(); changed(event) } }
}
