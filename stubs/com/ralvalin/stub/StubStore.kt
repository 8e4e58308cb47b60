/*
 * Store: the state and request handling of StubServer, a stand-in for the app's real server
 * written from the API catalogue of the client's calls for tests and the start command. In memory, not the real
 * server. This file holds the envelope and routing, accounts and tokens (login, refresh rotation,
 * logout, devices), /v1/me, /v1/space, /v1/home, sync events, idempotency and the WebSocket hub.
 * Entries, comments, collections and messages are in StubContent.kt, uploads and assets in
 * StubMedia.kt, gomoku in StubGames.kt.
 */
package com.ralvalin.stub

import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// ---------- envelope and small JSON helpers ----------

internal class ApiException(val status: Int, val code: String, message: String, val extra: JSONObject? = null) : RuntimeException(message)

internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    companion object {
        fun data(data: JSONObject) = Reply(200, JSONObject().put("data", data).toString().toByteArray())
        fun error(status: Int, code: String, message: String, extra: JSONObject? = null): Reply {
            val error = JSONObject().put("code", code).put("message", message)
            extra?.let { for (key in it.keys()) error.put(key, it.get(key)) }
            return Reply(status, JSONObject().put("error", error).toString().toByteArray())
        }
    }
}

internal fun fail(status: Int, code: String, message: String, extra: JSONObject? = null): Nothing = throw ApiException(status, code, message, extra)
internal fun notFound(what: String = "内容"): Nothing = fail(404, "NOT_FOUND", "${what}不存在或已删除")
internal fun invalid(message: String): Nothing = fail(400, "VALIDATION_FAILED", message)

/** Builds an object; null becomes JSON null, collections become arrays. */
internal fun jo(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, jv(v)) } }
internal fun jv(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(jv(it)) } }
    else -> value
}
/** A string field, or null when missing or JSON null. */
internal fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else optString(key)

internal class Call(val method: String, val url: HttpUrl, val headers: Headers, val raw: ByteArray) {
    val params = HashMap<String, String>()
    lateinit var user: User
    lateinit var device: Device
    val json: JSONObject by lazy {
        val text = String(raw, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(400, "INVALID_JSON", "请求体不是有效的 JSON 对象") }
    }
    fun p(name: String) = params.getValue(name)
    fun q(name: String): String? = url.queryParameter(name)
}

internal class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: Store.(Call) -> Any)

/** Matches path segments; `{x}` takes a whole segment, `{x}:suffix` a segment ending in `:suffix`. */
private fun Route.matches(segments: List<String>, into: MutableMap<String, String>): Boolean {
    into.clear()
    if (segments.size != pattern.size) return false
    for ((want, got) in pattern.zip(segments)) when {
        want.startsWith("{") -> {
            val name = want.substring(1, want.indexOf('}')); val suffix = want.substring(want.indexOf('}') + 1)
            if (!got.endsWith(suffix) || got.length == suffix.length) return false
            into[name] = got.removeSuffix(suffix)
        }
        want != got -> return false
    }
    return true
}

// ---------- state ----------

internal class User(val id: String, val slot: String, var birthday: String, var nickname: String, var hasProfile: Boolean, var updatedAt: Instant) {
    var bio = ""; var avatarAssetId: String? = null; var version = 1
}
internal class Device(val id: String, val userId: String, val name: String, val platform: String, val createdAt: Instant) {
    var lastUsedAt: Instant = createdAt; var revoked = false; var refreshToken = ""
}
internal class AccessToken(val deviceId: String, val serial: Long)
/** A refresh token's single use: the requestId that spent it and the session it gave. */
internal class RefreshUse(val deviceId: String) { var requestId = ""; var session: JSONObject? = null }
internal class Event(val seq: Long, val json: JSONObject, val audience: String?)

internal class Store(birthdayA: String, birthdayB: String, val clock: Clock) {
    class Socket(val ws: WebSocket) { var userId: String? = null; var deviceId: String? = null }

    var partSize = StubServer.DEFAULT_PART_SIZE
    private var counter = 0L
    private var tokenSerial = 0L
    private var expiredThrough = 0L
    private val random = SecureRandom()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server-timer").apply { isDaemon = true } }

    val users = linkedMapOf<String, User>()
    var spaceTitle = StubServer.SPACE_TITLE; var timeZone = StubServer.TIME_ZONE; var startDate = StubServer.START_DATE; var spaceVersion = 1
    val devices = linkedMapOf<String, Device>()
    private val accessTokens = HashMap<String, AccessToken>()
    private val refreshUses = HashMap<String, RefreshUse>()
    private val idempotent = HashMap<String, Reply>()
    val events = mutableListOf<Event>()
    private val sockets = mutableListOf<Socket>()
    val entries = linkedMapOf<String, Entry>()
    val comments = linkedMapOf<String, Comment>()
    val items = linkedMapOf<String, Item>()
    val messages = mutableListOf<Message>()
    val delivered = HashMap<String, Long>()
    val read = HashMap<String, Long>()
    val uploads = linkedMapOf<String, Upload>()
    val assets = linkedMapOf<String, Asset>()
    val games = linkedMapOf<String, Game>()

    init {
        val now = now()
        users[StubServer.USER_A] = User(StubServer.USER_A, "A", birthdayA, StubServer.NICKNAME_A, true, now)
        users[StubServer.USER_B] = User(StubServer.USER_B, "B", birthdayB, StubServer.NICKNAME_B, false, now)
    }

    fun close() = scheduler.shutdownNow()

    // ---------- time, ids ----------
    fun now(): Instant = clock.instant()
    fun zone(): ZoneId = ZoneId.of(timeZone)
    fun today(): LocalDate = LocalDate.ofInstant(now(), zone())
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    /** ISO-8601 with the space's offset, e.g. 2024-05-01T20:15:00+08:00. */
    fun ts(instant: Instant?): Any = instant?.let { OffsetDateTime.ofInstant(it, zone()).truncatedTo(ChronoUnit.SECONDS).format(timestampFormat) } ?: JSONObject.NULL
    fun next(): Long = ++counter
    fun newId(prefix: String) = "$prefix-${next()}"
    private fun secret(prefix: String) = prefix + ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun later(delayMillis: Long, task: () -> Unit) { scheduler.schedule({ synchronized(this) { runCatching(task) } }, delayMillis.coerceAtLeast(0), TimeUnit.MILLISECONDS) }

    fun partner(user: User): User = users.values.first { it.id != user.id }
    fun partnerId(userId: String): String = users.keys.first { it != userId }

    /** Accepts YYYY-MM-DD; blank gives null; anything else is a 400. */
    fun date(value: String?, field: String): LocalDate? = value?.trim()?.takeIf { it.isNotEmpty() }?.let {
        runCatching { LocalDate.parse(it) }.getOrElse { invalid("$field 需要 YYYY-MM-DD 格式的日期") }
    }
    /** Accepts an offset or Z date-time, a local date-time (space zone, 'T' or space), a date, or epoch millis. */
    fun instant(value: String, field: String): Instant {
        val v = value.trim()
        v.toLongOrNull()?.takeIf { v.length > 8 }?.let { return Instant.ofEpochMilli(it) }
        return runCatching { OffsetDateTime.parse(v).toInstant() }
            .recoverCatching { Instant.parse(v) }
            .recoverCatching { java.time.LocalDateTime.parse(v.replace(' ', 'T')).atZone(zone()).toInstant() }
            .recoverCatching { LocalDate.parse(v).atStartOfDay(zone()).toInstant() }
            .getOrElse { invalid("$field 需要 ISO-8601 时间") }
    }

    /** 409 VERSION_CONFLICT when the body carries an expectedVersion other than [current]; the error carries `latest`. */
    fun checkVersion(body: JSONObject, current: Int, latest: () -> JSONObject) {
        if (body.has("expectedVersion") && !body.isNull("expectedVersion")) checkVersion(body.optString("expectedVersion"), current, latest)
    }
    fun checkVersion(expected: String?, current: Int, latest: () -> JSONObject) {
        if (expected == null) return
        if (expected.trim().toIntOrNull() != current)
            fail(409, "VERSION_CONFLICT", "内容已被更新（服务器版本 $current），请重新读取后再提交", jo("latest" to latest(), "currentVersion" to current))
    }

    // ---------- dispatch ----------

    fun handle(method: String, url: HttpUrl, headers: Headers, raw: ByteArray): Reply = synchronized(this) {
        try {
            val call = Call(method, url, headers, raw)
            val segments = url.pathSegments
            val route = ROUTES.firstOrNull { it.method == method && it.matches(segments, call.params) }
                ?: fail(404, "NOT_FOUND", "接口不存在：$method ${url.encodedPath}")
            var replayKey: String? = null
            if (route.auth) {
                val (user, device) = authenticate(headers["Authorization"]?.removePrefix("Bearer")?.trim())
                call.user = user; call.device = device
                val key = headers["Idempotency-Key"]
                if (method != "GET" && !key.isNullOrBlank()) replayKey = "${user.id}|$key|$method|${url.encodedPath}?${url.encodedQuery.orEmpty()}"
                replayKey?.let { idempotent[it] }?.let { return it }
            }
            val result = route.handler(this, call)
            val reply = result as? Reply ?: Reply.data(result as JSONObject)
            if (replayKey != null && reply.status in 200..299) idempotent[replayKey] = reply
            reply
        } catch (e: ApiException) {
            Reply.error(e.status, e.code, e.message ?: e.code, e.extra)
        } catch (e: Exception) {
            Reply.error(500, "INTERNAL", "服务器内部错误：${e.javaClass.simpleName} ${e.message.orEmpty()}")
        }
    }

    fun authenticate(token: String?): Pair<User, Device> {
        if (token.isNullOrEmpty()) fail(401, "UNAUTHORIZED", "请先登录")
        val access = accessTokens[token] ?: fail(401, "INVALID_TOKEN", "登录凭证无效，请重新登录")
        val device = devices.getValue(access.deviceId)
        if (device.revoked) fail(401, "SESSION_REVOKED", "此设备的登录已被撤销")
        if (access.serial <= expiredThrough) fail(401, "TOKEN_EXPIRED", "登录凭证已过期")
        device.lastUsedAt = now()
        return users.getValue(device.userId) to device
    }

    fun expireAccessTokens(): Unit = synchronized(this) { expiredThrough = tokenSerial }

    // ---------- events and WebSocket ----------

    /** Records a sync event and pushes it to every authenticated socket that may see it (audience null = both users). */
    fun emit(type: String, resourceId: String, actorId: String?, audience: String? = null) {
        val seq = events.size + 1L
        val json = jo("eventId" to UUID.randomUUID().toString(), "seq" to seq, "type" to type, "resourceId" to resourceId,
            "actorId" to (actorId ?: ""), "createdAt" to ts(now()))
        events += Event(seq, json, audience)
        val text = json.toString()
        sockets.filter { it.userId != null && (audience == null || it.userId == audience) }.forEach { it.ws.send(text) }
    }

    private fun online() = sockets.mapNotNull { it.userId }.distinct()
    private fun presence() { val text = jo("type" to "presence", "onlineUserIds" to online()).toString(); sockets.forEach { it.ws.send(text) } }

    fun wsMessage(socket: Socket, text: String): Unit = synchronized(this) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
        when (message.optString("type")) {
            "auth" -> try {
                val (user, device) = authenticate(message.str("accessToken"))
                socket.userId = user.id; socket.deviceId = device.id
                if (socket !in sockets) sockets += socket
                socket.ws.send(jo("type" to "ready", "onlineUserIds" to online(), "userId" to user.id, "latestSeq" to events.size.toString()).toString())
                presence()
            } catch (e: ApiException) {
                socket.ws.send(jo("type" to "error", "code" to e.code, "message" to e.message).toString())
                socket.ws.close(1008, e.code)
            }
            "ping" -> Unit
            else -> if (socket.userId == null) {
                socket.ws.send(jo("type" to "error", "code" to "UNAUTHORIZED", "message" to "请先发送 auth").toString())
                socket.ws.close(1008, "UNAUTHORIZED")
            }
        }
    }

    fun wsClosed(socket: Socket): Unit = synchronized(this) { if (sockets.remove(socket)) presence() }

    fun closeSockets(): Unit = synchronized(this) { sockets.toList().forEach { it.ws.close(1001, "going away") } }

    /** Ends a device: its tokens stop working, a device.revoked event goes to its user, its sockets get an error and close. */
    fun revoke(device: Device, actorId: String?, event: Boolean = true) {
        if (device.revoked) return
        device.revoked = true
        if (event) emit("device.revoked", device.id, actorId, audience = device.userId)
        val doomed = sockets.filter { it.deviceId == device.id }
        doomed.forEach { it.ws.send(jo("type" to "error", "code" to "SESSION_REVOKED", "message" to "此设备的登录已被撤销").toString()); it.ws.close(1008, "SESSION_REVOKED") }
        if (sockets.removeAll(doomed)) presence()
    }

    // ---------- accounts ----------

    fun userJson(user: User): JSONObject = jo("id" to user.id, "slot" to user.slot, "role" to "user${user.slot}", "nickname" to user.nickname,
        "displayName" to user.nickname, "bio" to user.bio, "hasProfile" to user.hasProfile,
        "avatarAssetId" to user.avatarAssetId, "avatarMedia" to user.avatarAssetId?.let { assets[it] }?.let { assetJson(it) },
        "version" to user.version, "updatedAt" to ts(user.updatedAt))

    fun spaceJson(): JSONObject = jo("id" to "space-1", "title" to spaceTitle, "timeZone" to timeZone, "startDate" to startDate,
        "daysTogether" to daysTogether(), "version" to spaceVersion)

    /** Whole days from the start date to today in the space zone (0 on the start day); null without a start date. */
    fun daysTogether(): Long? = date(startDate, "startDate")?.let { ChronoUnit.DAYS.between(it, today()) }

    private fun issue(device: Device): JSONObject {
        val access = secret("at_"); val refresh = secret("rt_")
        accessTokens[access] = AccessToken(device.id, ++tokenSerial)
        refreshUses[refresh] = RefreshUse(device.id)
        device.refreshToken = refresh
        return jo("accessToken" to access, "refreshToken" to refresh, "tokenType" to "Bearer", "deviceId" to device.id,
            "user" to userJson(users.getValue(device.userId)))
    }

    fun bootstrap(): JSONObject = jo("initialized" to true, "space" to jo("title" to spaceTitle),
        "users" to users.values.map { jo("slot" to it.slot, "nickname" to it.nickname, "hasProfile" to it.hasProfile) })

    fun login(call: Call): JSONObject {
        val slot = call.json.str("slot")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val birthday = call.json.str("birthday")?.trim().orEmpty()
        val user = users.values.firstOrNull { (slot == null || it.slot == slot) && it.birthday == birthday }
            ?: fail(401, "INVALID_CREDENTIALS", "生日不正确，请重新输入")
        val device = Device(newId("device"), user.id, call.json.str("deviceName") ?: "未知设备", call.json.str("platform") ?: "", now())
        devices[device.id] = device
        return issue(device)
    }

    /**
     * Rotation: a refresh token is spent once. The same token with the same requestId gets the same
     * new session again (while that session's refresh token is unspent); any other reuse ends the device.
     */
    fun refresh(call: Call): JSONObject {
        val token = call.json.str("refreshToken").orEmpty(); val requestId = call.json.str("requestId").orEmpty()
        val use = refreshUses[token] ?: fail(401, "INVALID_REFRESH", "续期凭证无效，请重新登录")
        val device = devices.getValue(use.deviceId)
        if (device.revoked) fail(401, "SESSION_REVOKED", "此设备的登录已被撤销")
        val earlier = use.session ?: return issue(device).also { use.requestId = requestId; use.session = it }
        if (requestId.isNotEmpty() && requestId == use.requestId && device.refreshToken == earlier.getString("refreshToken")) return earlier
        revoke(device, device.userId)
        fail(401, "REFRESH_REPLAY", "续期凭证被重复使用，此设备已退出登录")
    }

    fun logout(call: Call): JSONObject { revoke(call.device, call.user.id, event = false); return jo("ok" to true) }

    fun me(call: Call): JSONObject = jo("user" to userJson(call.user), "space" to spaceJson(), "partner" to userJson(partner(call.user)),
        "displayName" to call.user.nickname, "nickname" to call.user.nickname, "role" to "user${call.user.slot}",
        "slot" to call.user.slot, "deviceId" to call.device.id)

    fun patchMe(call: Call): JSONObject {
        val body = call.json; val user = call.user
        if (body.has("oldBirthday") || body.has("newBirthday")) {
            if (body.str("oldBirthday")?.trim() != user.birthday) fail(403, "INVALID_CREDENTIALS", "旧生日不正确")
            val fresh = body.str("newBirthday")?.trim().orEmpty()
            val parsed = runCatching { LocalDate.parse(fresh, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT)) }.getOrNull()
            if (fresh.length != 8 || parsed == null || parsed.isAfter(today())) invalid("新生日需要是真实日期，格式为 8 位 YYYYMMDD")
            user.birthday = fresh; user.updatedAt = now()
            val ended = if (body.optBoolean("revokeSessions", true)) devices.values.filter { it.userId == user.id && !it.revoked } else emptyList()
            ended.forEach { revoke(it, user.id) }
            return jo("ok" to true, "revokedDevices" to ended.size)
        }
        checkVersion(body, user.version) { userJson(user) }
        if (body.has("nickname")) {
            val nickname = body.str("nickname")?.trim().orEmpty()
            if (nickname.isEmpty()) invalid("昵称不能为空")
            if (nickname.length > 32) invalid("昵称最长 32 个字")
            user.nickname = nickname; user.hasProfile = true
        }
        if (body.has("bio")) user.bio = body.str("bio").orEmpty()
        if (body.has("avatarAssetId")) user.avatarAssetId = body.str("avatarAssetId")?.takeIf { it.isNotBlank() }?.also {
            if (assets[it]?.state != "ready") fail(400, "INVALID_ASSET", "头像文件不存在或尚未处理完成")
        }
        user.version++; user.updatedAt = now()
        emit("profile.changed", user.id, user.id)
        return me(call)
    }

    fun patchSpace(call: Call): JSONObject {
        val body = call.json
        checkVersion(body, spaceVersion) { spaceJson() }
        if (body.has("title")) spaceTitle = body.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("空间名称不能为空")
        if (body.has("startDate")) startDate = date(body.str("startDate"), "startDate")?.toString().orEmpty()
        if (body.has("timeZone")) timeZone = body.str("timeZone")?.trim()?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: invalid("时区需要是 IANA 时区，例如 Asia/Shanghai")
        spaceVersion++
        emit("space.changed", "space-1", call.user.id)
        return spaceJson()
    }

    fun deviceList(call: Call): JSONObject = jo("items" to devices.values.filter { it.userId == call.user.id && !it.revoked }
        .sortedByDescending { it.lastUsedAt }.map {
            jo("id" to it.id, "name" to it.name, "platform" to it.platform, "createdAt" to ts(it.createdAt), "lastUsedAt" to ts(it.lastUsedAt), "current" to (it.id == call.device.id))
        })

    fun revokeDevice(call: Call): JSONObject {
        val device = devices[call.p("id")]?.takeIf { it.userId == call.user.id && !it.revoked } ?: notFound("设备")
        revoke(device, call.user.id)
        return jo("id" to device.id, "revoked" to true)
    }

    fun home(call: Call): JSONObject {
        val user = call.user
        val latest = entries.values.filter { it.status == "published" }.sortedByDescending { it.sortKey() }.take(5)
        val nextLetter = entries.values.filter { locked(it) }.minByOrNull { it.unlockAt!! }
        val anniversaries = items.values.filter { it.kind == "anniversaries" }.map { itemJson(it) }
            .filter { it.optLong("daysUntil") >= 0 }.sortedBy { it.optLong("daysUntil") }
        return jo("today" to today().toString(), "loveStartDate" to startDate, "daysTogether" to daysTogether(), "space" to spaceJson(),
            "user" to userJson(user), "latestEntries" to latest.map { entryJson(it) }, "anniversaries" to anniversaries,
            "wishes" to wishOrder().map { itemJson(it) },
            "nextLetter" to (nextLetter?.let { ts(it.unlockAt) } ?: ""), "nextLetterId" to (nextLetter?.id ?: ""))
    }

    /** {items, nextCursor (last seq, or `after` when none), hasMore}; events meant for the other user only are skipped. */
    fun sync(call: Call): JSONObject {
        val after = call.q("after")?.trim()?.toLongOrNull() ?: 0L
        val limit = (call.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val pending = events.filter { it.seq > after && (it.audience == null || it.audience == call.user.id) }
        val page = pending.take(limit)
        return jo("items" to page.map { it.json }, "nextCursor" to (page.lastOrNull()?.seq ?: after).toString(), "hasMore" to (pending.size > limit))
    }

    /** Keyset paging over items already sorted newest first by [key]; "null" or empty cursor = start. */
    fun <T> page(sorted: List<T>, key: (T) -> String, cursor: String?, limitText: String?, defaultLimit: Int, json: (T) -> JSONObject): JSONObject {
        val limit = (limitText?.toIntOrNull() ?: defaultLimit).coerceIn(1, 200)
        val start = cursor?.takeIf { it.isNotBlank() && it != "null" }
        val rest = if (start == null) sorted else sorted.filter { key(it) < start }
        val page = rest.take(limit)
        val more = rest.size > limit
        return jo("items" to page.map(json), "nextCursor" to (if (more) key(page.last()) else ""), "hasMore" to more)
    }
}

private fun route(method: String, path: String, auth: Boolean = true, handler: Store.(Call) -> Any) = Route(method, path.trim('/').split('/'), auth, handler)

/** Every path the stub answers. */
internal val ROUTES: List<Route> = listOf(
    route("GET", "/v1/bootstrap", auth = false) { bootstrap() },
    route("POST", "/v1/auth/login", auth = false) { login(it) },
    route("POST", "/v1/auth/refresh", auth = false) { refresh(it) },
    route("POST", "/v1/auth/logout") { logout(it) },
    route("GET", "/v1/me") { me(it) },
    route("PATCH", "/v1/me") { patchMe(it) },
    route("PATCH", "/v1/space") { patchSpace(it) },
    route("GET", "/v1/home") { home(it) },
    route("GET", "/v1/devices") { deviceList(it) },
    route("POST", "/v1/devices/{id}:revoke") { revokeDevice(it) },
    route("GET", "/v1/sync") { sync(it) },
    route("GET", "/v1/entries") { listEntries(it) },
    route("POST", "/v1/entries") { createEntry(it) },
    route("GET", "/v1/entries/{id}") { entryJson(visibleEntry(it)) },
    route("PATCH", "/v1/entries/{id}") { patchEntry(it) },
    route("DELETE", "/v1/entries/{id}") { deleteEntry(it) },
    route("PUT", "/v1/entries/{id}/stamp") { stamp(it) },
    route("GET", "/v1/entries/{id}/comments") { listComments(it, "entry") },
    route("POST", "/v1/entries/{id}/comments") { addComment(it, "entry") },
    route("DELETE", "/v1/comments/{id}") { deleteComment(it) },
    route("DELETE", "/v1/milestone-comments/{id}") { deleteComment(it) },
    route("GET", "/v1/milestones/{id}/comments") { listComments(it, "milestone") },
    route("POST", "/v1/milestones/{id}/comments") { addComment(it, "milestone") },
    route("GET", "/v1/messages") { listMessages(it) },
    route("POST", "/v1/messages") { postMessage(it) },
    route("POST", "/v1/messages/receipt") { receipt(it) },
    route("DELETE", "/v1/messages/{id}") { withdrawMessage(it) },
    route("POST", "/v1/uploads") { createUpload(it) },
    route("GET", "/v1/uploads/{id}") { uploadJson(ownUpload(it)) },
    route("PUT", "/v1/uploads/{id}/parts/{index}") { putPart(it) },
    route("POST", "/v1/uploads/{id}/complete") { completeUpload(it) },
    route("DELETE", "/v1/uploads/{id}") { deleteUpload(it) },
    route("GET", "/v1/assets/{id}") { assetJson(visibleAsset(it.p("id"))) },
    route("POST", "/v1/assets/{id}/retry") { retryAsset(it) },
    route("GET", "/v1/assets/{id}/file") { assetFile(it) },
    route("GET", "/v1/albums") { albums(it) },
    route("GET", "/v1/games") { listGames(it) },
    route("POST", "/v1/games") { createGame(it) },
    route("GET", "/v1/games/{id}") { gameJson(game(it), it.user) },
    route("POST", "/v1/games/{id}/action") { gameAction(it) },
) + COLLECTIONS.flatMap { kind ->
    listOf(
        route("GET", "/v1/$kind") { listItems(kind) },
        route("POST", "/v1/$kind") { createItem(it, kind) },
        route("GET", "/v1/$kind/{id}") { itemJson(item(it, kind)) },
        route("PATCH", "/v1/$kind/{id}") { patchItem(it, kind) },
        route("DELETE", "/v1/$kind/{id}") { deleteItem(it, kind) },
    )
}
