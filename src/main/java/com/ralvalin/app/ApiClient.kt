/*
 * Wraps an OkHttp client for a JSON HTTP API, keeping the bearer session in the secure store and
 * copying the signed-in user id into the local store. request is the main path: it adds the token
 * and an Idempotency-Key, retries once after a refresh on a 401, and unwraps the "data" member.
 * fetch adds offline snapshots on top of request, while putPart and media run their own
 * two-attempt loops for binary uploads and downloads. refresh is serialized by a mutex. Revocation
 * error codes lead to forget, which cancels scheduled work, clears local data and drops the
 * session.
 */
package com.ralvalin.app

import android.content.Context
import android.os.Build
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(
    val context: Context,
    val vault: SecureStore,
    val local: LocalStore
) {
    val http = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).writeTimeout(90, TimeUnit.SECONDS).pingInterval(25, TimeUnit.SECONDS).build()
    private val refreshLock = Mutex()
    /**
     * Falls back to the default URL when no server is stored, and only configure can change it
     * afterwards.
     */
    var base: String = vault.read("server")?.s("url") ?: "https://server.example"
        private set
    /**
     * uid and token both read from this flow, so saveSession and forget write the vault and the
     * flow together to keep them in step.
     */
    val session = MutableStateFlow(vault.read("session"))
    val connectivity = MutableStateFlow("尚未连接")

    init { local.userId = uid }
    /**
     * Empty when there is no session or no user id. Many branches treat an empty uid as signed out
     * and then skip caching and key bookkeeping.
     */
    val uid: String get() = session.value?.optJSONObject("user")?.s("id").orEmpty()
    fun configure(url: String) { base = validatedServerUrl(url, false); vault.write("server", obj("url" to base)) }
    private fun saveSession(value: JSONObject?) { vault.write("session", value); session.value = value; local.userId = uid }
    /**
     * Work cancellation and local cleanup run only when an account id exists. The session is
     * cleared in every case.
     */
    fun forget(keepDrafts: Boolean = true) { val account = uid; if (account.isNotBlank()) { WorkManager.getInstance(context).cancelUniqueWork("uploads_${account}"); WorkManager.getInstance(context).cancelAllWorkByTag("reminders_$account"); local.delete("reminder_jobs"); local.exit(keepDrafts) }; vault.write("session", null); session.value = null; local.userId = "" }

    suspend fun login(slot: String?, birthday: String?) {
        require(validBirthday(birthday)) { "请输入真实日期，格式为 8 位 YYYYMMDD" }
        saveSession(request("POST", "/v1/auth/login", obj("slot" to slot, "birthday" to birthday, "deviceName" to Build.MODEL, "platform" to "android"), auth = false))
    }

    suspend fun token(): String = session.value?.s("accessToken") ?: throw ApiError(401, "NO_SESSION", "请先登录")
    /**
     * Example: two calls both fail with token A. The first refreshes to token B. The second then
     * sees B, which differs from A, and returns without refreshing, so its caller retries with B.
     */
    suspend fun refresh(failedToken: String? = null) = refreshLock.withLock {
        val current = session.value ?: throw ApiError(401, "NO_SESSION", "请先登录")
        // A prior caller's successful rotation must not consume the newly issued token.
        if (failedToken != null && current.s("accessToken") != failedToken) return@withLock
        // Persist the request ID before calling so a repeated refresh reuses it.
        val requestId = current.s("refreshRequestId").ifEmpty { UUID.randomUUID().toString() }
        val prepared = current.copyJson().put("refreshRequestId", requestId); saveSession(prepared)
        // The three revocation codes sign the user out before the error is rethrown. Any other
        // failure keeps the prepared session, so the stored request ID is reused on the next
        // refresh.
        try { saveSession(request("POST", "/v1/auth/refresh", obj("refreshToken" to prepared.s("refreshToken"), "requestId" to requestId), auth = false)) }
        catch (error: ApiError) { if (error.code in setOf("SESSION_REVOKED", "REFRESH_REPLAY", "INVALID_REFRESH")) forget(); throw error }
    }

    /**
     * Synchronized so that concurrent callers with the same fingerprint get one shared key. The
     * entry stays in pending_requests until finishKey removes it.
     */
    @Synchronized internal fun pendingKey(fingerprint: String): String {
        val pending = local.read("pending_requests") ?: JSONObject()
        return (pending.s(fingerprint).ifEmpty { UUID.randomUUID().toString().also { next -> pending.put(fingerprint, next); local.write("pending_requests", pending) } })
    }
    /**
     * Does nothing when signed out, so a request finishing after forget does not write the key
     * map.
     */
    @Synchronized internal fun finishKey(fingerprint: String?) { if (fingerprint == null || uid.isEmpty()) return; val pending = local.read("pending_requests") ?: return; pending.remove(fingerprint); local.write("pending_requests", pending) }

    suspend fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true, localKey: String? = null): JSONObject = withContext(Dispatchers.IO) {
        // Authenticated writes without an explicit key reuse a stored idempotency key found by a SHA-256 fingerprint.
        val fingerprint = if (auth && method != "GET" && localKey == null && uid.isNotEmpty()) MessageDigest.getInstance("SHA-256").digest("$method$path${body?.toString().orEmpty()}".toByteArray()).joinToString("") { "%02x".format(it) } else null
        // The key comes from an explicit localKey first, then from the stored fingerprint key.
        // GETs, unauthenticated calls and signed-out calls get a fresh UUID instead.
        val actualKey = localKey ?: fingerprint?.let { pendingKey(it) } ?: UUID.randomUUID().toString()
        // The first attempt may refresh and move on to the second. If the second attempt also ends
        // up here, the loop falls through to the final throw.
        repeat(2) { attempt ->
            val starting = if (auth) token() else null
            val builder = Request.Builder().url(base + path).header("Accept", "application/json")
            if (auth) builder.header("Authorization", "Bearer $starting")
            if (method != "GET") builder.header("Idempotency-Key", actualKey)
            val media = "application/json".toMediaType()
            // GET and DELETE send no body. Other methods send the given body, or "{}" when it is
            // null.
            val payload = if (method in listOf("GET", "DELETE")) null else (body ?: JSONObject()).toString().toRequestBody(media)
            http.newCall(builder.method(method, payload).build()).execute().use { response ->
                val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { throw ApiError(response.code, "INVALID_RESPONSE", "服务器未返回有效 JSON") }
                if (!response.isSuccessful) {
                    // With no error code in the body, the code becomes "HTTP_" plus the status,
                    // for example HTTP_500.
                    val error = root.optJSONObject("error") ?: JSONObject(); val code = error.s("code", "HTTP_${response.code}")
                    // Passing the token that failed lets refresh skip the rotation when another
                    // caller has already replaced that token.
                    if (auth && response.code == 401 && attempt == 0 && code !in setOf("SESSION_REVOKED", "REFRESH_REPLAY", "INVALID_REFRESH")) { refresh(starting); return@repeat }
                    if (code in setOf("SESSION_REVOKED", "REFRESH_REPLAY", "INVALID_REFRESH")) forget()
                    // A 429 or 5xx response keeps the stored key, so a repeated call sends the
                    // same Idempotency-Key. Other 4xx responses are final and drop it: a 409 drops
                    // the key, while a 503 keeps it.
                    if (response.code in 400..499 && response.code != 429) finishKey(fingerprint)
                    throw ApiError(response.code, code, error.s("message", "请求失败 (${response.code})"))
                }
                finishKey(fingerprint)
                // When "data" is an array rather than an object, it is wrapped under "items".
                return@withContext root.optJSONObject("data") ?: obj("items" to root.optJSONArray("data"))
            }
        }
        throw ApiError(401, "UNAUTHORIZED", "会话续期后仍无法访问")
    }

    /**
     * Snapshots are stored only while signed in. ApiError is caught here as an IOException.
     */
    suspend fun fetch(path: String): JSONObject = try { request("GET", path).also { if (uid.isNotEmpty()) local.cache(path, it) } }
        // Access errors purge cached snapshots instead of falling back to them.
        catch (error: IOException) { if (error is ApiError && error.status in listOf(401, 403, 404)) { if (uid.isNotBlank()) local.purgeSnapshots(); throw error }; val stored = if (uid.isNotBlank()) local.cached(path) else null; (stored ?: throw error).copyJson().apply { put("_offline", true) } }

    suspend fun putPart(uploadId: String, index: Int, bytes: ByteArray): JSONObject = withContext(Dispatchers.IO) {
        repeat(2) { attempt ->
            val starting = token()
            val request = Request.Builder().url("$base/v1/uploads/$uploadId/parts/$index").header("Authorization", "Bearer $starting").put(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
            http.newCall(request).execute().use { response ->
                if (response.code == 401 && attempt == 0) { refresh(starting); return@repeat }
                val root = JSONObject(response.body!!.string())
                if (!response.isSuccessful) { val error = root.optJSONObject("error"); throw ApiError(response.code, error?.s("code") ?: "UPLOAD_FAILED", error?.s("message") ?: "分片上传失败") }
                return@withContext root.getJSONObject("data")
            }
        }
        throw IOException("上传身份验证失败")
    }

    suspend fun media(asset: JSONObject, variant: String): File = withContext(Dispatchers.IO) {
        // Bind every local read to the authenticated profile in which it was requested.
        val owner = uid; val generation = local.mediaEpoch; val id = asset.s("id"); val target = File(local.directory("media"), "${id}_$variant")
        // A cached file is returned without any network call or ownership recheck.
        if (target.exists()) return@withContext target.apply { setLastModified(System.currentTimeMillis()) }
        // Requires more than 32 MiB (33,554,432 bytes) of usable space before downloading.
        if (local.directory("media").usableSpace <= 32L * 1024 * 1024) throw IllegalArgumentException("本机空间不足，已暂停缓存")
        repeat(2) { attempt ->
            val starting = token()
            val request = Request.Builder().url("$base/v1/assets/$id/file?variant=$variant").header("Authorization", "Bearer $starting").build()
            http.newCall(request).execute().use { response ->
                if (response.code == 401 && attempt == 0) { refresh(starting); return@repeat }
                // A 403 or 404 also removes the asset locally before the error is thrown.
                if (!response.isSuccessful) { if (response.code in listOf(403, 404)) local.removeAsset(id); throw ApiError(response.code, "MEDIA_UNAVAILABLE", "该媒体版本暂不可读取 (${response.code})") }
                // Download to an exclusive scratch location and publish only after full transfer, closure, and ownership recheck.
                // The random UUID keeps concurrent downloads of the same asset and variant apart.
                val partial = File(target.path + ".${UUID.randomUUID()}.partial")
                try {
                    response.body!!.byteStream().use { source -> partial.outputStream().use { sink -> source.copyTo(sink) } }
                    // If the user changed or mediaEpoch moved during the transfer, the partial
                    // file is discarded by the catch below.
                    if (owner != uid || generation != local.mediaEpoch) throw IllegalStateException("内容权限已更新，请重新读取")
                    check(partial.renameTo(target))
                } catch (error: Throwable) { partial.delete(); throw error }
                // After a successful rename the partial path no longer exists, so this delete has
                // no effect in that case.
                partial.delete()
                // The limit defaults to 1 GiB when settings or cacheBytes are absent.
                val limitBytes = vault.read("settings")?.optLong("cacheBytes", 1024L * 1024 * 1024) ?: 1024L * 1024 * 1024
                // A file larger than the cache limit is moved to a temporary playback file instead of staying in the cache.
                if (target.length() > limitBytes) {
                    // Example: with a 1 GiB limit, a 2 GiB file is moved into cacheDir under a
                    // random name, and the media directory is still trimmed.
                    val ephemeral = File(context.cacheDir, "playback_${uid}_${id}_${UUID.randomUUID()}")
                    check(target.renameTo(ephemeral)) { "无法准备临时播放文件" }; local.trim(limitBytes); return@withContext ephemeral
                }
                local.trim(limitBytes)
                return@withContext target
            }
        }
        // Reached when both attempts received a 401.
        throw IOException("媒体身份验证失败")
    }
}
