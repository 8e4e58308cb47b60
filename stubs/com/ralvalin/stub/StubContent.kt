/*
 * Content handlers of StubServer, a stand-in for the app's real server written from
 * the API catalogue of the client's calls for tests and the start command. In memory, not the real server. Entries
 * (drafts, publishing, sealed letters, stamps), comments on entries and milestones, the three
 * collections (wishes, anniversaries, milestones) and chat messages with receipts.
 */
package com.ralvalin.stub

import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Each handler is a Store extension that finds its target or filter from the call's path id, query
 * or JSON body. It changes Store's in-memory maps or the message list in place, passes an event
 * name, the target id, the actor and an optional audience to emit, and answers with the JSON of
 * the changed record. A draft carries its author as the audience, and lookups by anyone else miss
 * it. A published letter whose unlockAt lies ahead has its body, mood, speaker, layout and assets
 * blanked. A callback scheduled with later for 50 ms after unlockAt emits entry.changed again if
 * the same entry still has that unlockAt and is no longer locked. Patches and deletes of entries
 * and collection items first pass the record's version to checkVersion, and a patch then raises
 * the version. Each new message gets a seq one above the last one. A receipt clamps the reported
 * seq to the newest one and never lowers the stored value.
 */
internal val ENTRY_TYPES = setOf("journal", "quote", "letter", "board", "photo")
internal val COLLECTIONS = listOf("wishes", "anniversaries", "milestones")
private val SINGULAR = mapOf("wishes" to "wish", "anniversaries" to "anniversary", "milestones" to "milestone")
private val EVENT_OF = SINGULAR.mapValues { "${it.value}.changed" }

internal class Entry(val id: String, val serial: Long, val authorId: String, val createdAt: Instant) {
    var type = "journal"; var status = "published"; var title = ""; var body = ""; var mood = ""; var speaker = ""
    var occurredOn = ""; var unlockAt: Instant? = null; var layout: JSONObject? = null; var assetIds = listOf<String>()
    var version = 1; var updatedAt = createdAt; var publishedAt: Instant? = null
    val stamps = linkedMapOf<String, Instant>()
    fun sortKey() = "$occurredOn|${serial.toString().padStart(12, '0')}"
}

/** A comment on an entry or a milestone ([on] is "entry" or "milestone", [targetId] its id). */
internal class Comment(val id: String, val serial: Long, val on: String, val targetId: String, val parentId: String?, val authorId: String, val body: String, val createdAt: Instant) {
    var deleted = false; var deletedAt: Instant? = null
}

/** One wish, anniversary or milestone ([kind] is the collection's path segment). */
internal class Item(val id: String, val serial: Long, val kind: String, val authorId: String, val createdAt: Instant) {
    var title = ""; var body = ""; var date: LocalDate? = null; var yearly = false; var reminder = false
    var assetIds = listOf<String>(); var done = false; var completedBy: String? = null; var completedAt: Instant? = null
    var version = 1; var updatedAt = createdAt
}

internal class Message(val id: String, val seq: Long, val senderId: String, val clientMessageId: String, val body: String, val assetIds: List<String>, val createdAt: Instant) {
    var withdrawn = false; var withdrawnAt: Instant? = null
}

// ---------- entries ----------

/** A published letter whose unlockAt is still ahead: sealed for both users. */
internal fun Store.locked(e: Entry) = e.type == "letter" && e.status == "published" && e.unlockAt?.isAfter(now()) == true

/** Draft entries are seen by their author only. */
private fun Store.audienceOf(e: Entry): String? = if (e.status == "draft") e.authorId else null

internal fun Store.entryJson(e: Entry): JSONObject {
    val sealed = locked(e)
    return jo("id" to e.id, "type" to e.type, "status" to e.status, "title" to e.title, "body" to (if (sealed) "" else e.body),
        "mood" to (if (sealed) "" else e.mood), "speaker" to (if (sealed) "" else e.speaker), "occurredOn" to e.occurredOn,
        "unlockAt" to ts(e.unlockAt), "locked" to sealed, "layout" to (if (sealed) null else e.layout),
        "assets" to (if (sealed) emptyList() else e.assetIds.mapNotNull { assets[it] }.map { assetJson(it) }),
        "assetIds" to (if (sealed) emptyList() else e.assetIds),
        "authorId" to e.authorId, "authorName" to users[e.authorId]?.nickname,
        "commentCount" to comments.values.count { it.on == "entry" && it.targetId == e.id && !it.deleted },
        "stamps" to e.stamps.map { (userId, at) -> jo("userId" to userId, "createdAt" to ts(at)) },
        "version" to e.version, "createdAt" to ts(e.createdAt), "updatedAt" to ts(e.updatedAt), "publishedAt" to ts(e.publishedAt))
}

internal fun Store.visibleEntry(call: Call): Entry =
    entries[call.p("id")]?.takeIf { it.status == "published" || it.authorId == call.user.id } ?: notFound("记录")

private fun Store.ownEntry(call: Call): Entry = visibleEntry(call).also {
    if (it.authorId != call.user.id) fail(403, "FORBIDDEN", "只有作者可以修改或删除这条记录")
}

internal fun Store.listEntries(call: Call): JSONObject {
    val scope = call.q("scope")?.ifBlank { null } ?: "published"
    val type = call.q("type").orEmpty().trim()
    val query = call.q("q").orEmpty().trim().lowercase()
    val base = when (scope) {
        "published" -> entries.values.filter { it.status == "published" }
        "drafts" -> entries.values.filter { it.status == "draft" && it.authorId == call.user.id }
        else -> invalid("scope 只能是 published 或 drafts")
    }
    val matching = base.filter { e ->
        (type.isEmpty() || e.type == type) &&
            (query.isEmpty() || listOf(e.title, e.occurredOn, if (locked(e)) "" else e.body).any { it.lowercase().contains(query) })
    }.sortedByDescending { it.sortKey() }
    return page(matching, { it.sortKey() }, call.q("cursor"), call.q("limit"), 50) { entryJson(it) }
}

/** Applies a create/patch body: type, status, title, body, mood, speaker, occurredOn (or date), unlockAt, layout, assetIds/uploadIds/assets. */
private fun Store.applyEntry(e: Entry, body: JSONObject, creating: Boolean) {
    if (creating || body.has("type")) e.type = body.str("type")?.trim()?.takeIf { it in ENTRY_TYPES } ?: invalid("type 需要是 ${ENTRY_TYPES.joinToString("/")}")
    if (body.has("status")) e.status = body.str("status")?.takeIf { it == "draft" || it == "published" } ?: invalid("status 需要是 draft 或 published")
    if (body.has("title")) e.title = body.str("title").orEmpty()
    if (body.has("body")) e.body = body.str("body").orEmpty()
    if (body.has("mood")) e.mood = body.str("mood").orEmpty()
    if (body.has("speaker")) e.speaker = body.str("speaker").orEmpty()
    val dateKey = if (body.has("occurredOn")) "occurredOn" else "date"
    if (creating || body.has(dateKey)) e.occurredOn = (date(body.str(dateKey), "occurredOn") ?: today()).toString()
    if (body.has("unlockAt")) e.unlockAt = body.str("unlockAt")?.takeIf { it.isNotBlank() }?.let { instant(it, "unlockAt") }
    if (body.has("layout")) e.layout = when {
        body.isNull("layout") -> null
        body.optJSONObject("layout") != null -> JSONObject(body.optJSONObject("layout")!!.toString())
        else -> runCatching { JSONObject(body.optString("layout")) }.getOrElse { invalid("layout 需要是 JSON 对象") }
    }
    if (listOf("assetIds", "uploadIds", "assets").any { body.has(it) }) e.assetIds = resolveAssets(body)
    if (e.status == "published" && e.publishedAt == null) e.publishedAt = now()
}

/** Raises entry.changed; a sealed letter raises it again when it opens. */
private fun Store.entryChanged(e: Entry, actorId: String, audience: String? = audienceOf(e)) {
    emit("entry.changed", e.id, actorId, audience)
    val opens = e.unlockAt
    if (locked(e) && opens != null) later(java.time.Duration.between(now(), opens).toMillis() + 50) {
        if (entries[e.id] === e && e.unlockAt == opens && !locked(e)) emit("entry.changed", e.id, null)
    }
}

internal fun Store.createEntry(call: Call): JSONObject {
    val e = Entry(newId("entry"), next(), call.user.id, now())
    applyEntry(e, call.json, creating = true)
    entries[e.id] = e
    entryChanged(e, call.user.id)
    return entryJson(e)
}

internal fun Store.patchEntry(call: Call): JSONObject {
    val e = ownEntry(call)
    if (locked(e)) fail(403, "ENTRY_LOCKED", "这封信已封存，开启前不能修改")
    checkVersion(call.json, e.version) { entryJson(e) }
    val wasDraft = e.status == "draft"
    applyEntry(e, call.json, creating = false)
    e.version++; e.updatedAt = now()
    entryChanged(e, call.user.id, if (wasDraft && e.status == "draft") e.authorId else null)
    return entryJson(e)
}

/** Author only; also withdraws a sealed letter. Comments go with it. */
internal fun Store.deleteEntry(call: Call): JSONObject {
    val e = ownEntry(call)
    checkVersion(call.q("expectedVersion"), e.version) { entryJson(e) }
    entries.remove(e.id)
    comments.values.removeAll { it.on == "entry" && it.targetId == e.id }
    emit("entry.changed", e.id, call.user.id, audienceOf(e))
    return jo("id" to e.id, "deleted" to true)
}

internal fun Store.stamp(call: Call): JSONObject {
    val e = visibleEntry(call)
    val active = call.json.optBoolean("active", true)
    val changed = if (active) e.stamps.putIfAbsent(call.user.id, now()) == null else e.stamps.remove(call.user.id) != null
    if (changed) emit("entry.changed", e.id, call.user.id, audienceOf(e))
    return entryJson(e)
}

// ---------- comments (entries and milestones) ----------

internal fun Store.commentJson(c: Comment): JSONObject = jo("id" to c.id, "${c.on}Id" to c.targetId, "parentId" to c.parentId,
    "body" to (if (c.deleted) "" else c.body), "deleted" to c.deleted, "authorId" to c.authorId,
    "authorName" to users[c.authorId]?.nickname, "createdAt" to ts(c.createdAt), "deletedAt" to ts(c.deletedAt))

/** Resolves the commented thing and who may see its events. */
private fun Store.commentTarget(call: Call, on: String): Pair<String, String?> = if (on == "entry") visibleEntry(call).let { it.id to audienceOf(it) }
    else item(call, "milestones").id to null

internal fun Store.listComments(call: Call, on: String): JSONObject {
    val (id, _) = commentTarget(call, on)
    return jo("items" to comments.values.filter { it.on == on && it.targetId == id }.sortedBy { it.serial }.map { commentJson(it) })
}

internal fun Store.addComment(call: Call, on: String): JSONObject {
    val (id, audience) = commentTarget(call, on)
    val text = call.json.str("body")?.trim().orEmpty().ifEmpty { invalid("回应内容不能为空") }
    val parentId = call.json.str("parentId")?.takeIf { it.isNotBlank() }?.also { parent ->
        if (comments[parent]?.let { it.on == on && it.targetId == id } != true) invalid("要回复的评论不存在")
    }
    val c = Comment(newId("comment"), next(), on, id, parentId, call.user.id, text, now())
    comments[c.id] = c
    emit("comment.changed", c.id, call.user.id, audience)
    return commentJson(c)
}

/** Soft delete by the author; answers both /v1/comments/{id} and /v1/milestone-comments/{id}. */
internal fun Store.deleteComment(call: Call): JSONObject {
    val c = comments[call.p("id")]?.takeIf { it.on == "milestone" || entries[it.targetId]?.let { e -> e.status == "published" || e.authorId == call.user.id } == true }
        ?: notFound("评论")
    if (c.authorId != call.user.id) fail(403, "FORBIDDEN", "只能删除自己的评论")
    if (!c.deleted) {
        c.deleted = true; c.deletedAt = now()
        emit("comment.changed", c.id, call.user.id, if (c.on == "entry") entries[c.targetId]?.let { audienceOf(it) } else null)
    }
    return commentJson(c)
}

// ---------- wishes, anniversaries, milestones ----------

/** The next time a (yearly) date comes round, today included; 29 Feb falls on 28 Feb in non-leap years. */
private fun Store.nextDate(date: LocalDate, yearly: Boolean): LocalDate {
    val today = today()
    if (!yearly || !date.isBefore(today)) return date
    fun inYear(year: Int) = if (date.monthValue == 2 && date.dayOfMonth == 29 && !Year.isLeap(year.toLong())) LocalDate.of(year, 2, 28) else date.withYear(year)
    return inYear(today.year).let { if (it.isBefore(today)) inYear(today.year + 1) else it }
}

internal fun Store.itemJson(i: Item): JSONObject {
    val o = jo("id" to i.id, "kind" to i.kind, "title" to i.title, "body" to i.body, "authorId" to i.authorId, "yearly" to i.yearly,
        "reminder" to i.reminder, "version" to i.version, "createdAt" to ts(i.createdAt), "updatedAt" to ts(i.updatedAt),
        "assets" to i.assetIds.mapNotNull { assets[it] }.map { assetJson(it) }, "assetIds" to i.assetIds)
    when (i.kind) {
        "wishes" -> o.put("targetDate", jv(i.date?.toString())).put("done", i.done).put("completed", i.done)
            .put("completedBy", jv(i.completedBy)).put("completedAt", ts(i.completedAt))
        "anniversaries" -> {
            val date = i.date ?: today()
            val next = nextDate(date, i.yearly); val days = ChronoUnit.DAYS.between(today(), next)
            o.put("date", date.toString()).put("name", i.title).put("nextDate", next.toString()).put("daysUntil", days).put("days", days)
                .put("years", next.year - date.year)
        }
        else -> o.put("date", jv(i.date?.toString())).put("commentCount", comments.values.count { it.on == "milestone" && it.targetId == i.id && !it.deleted })
    }
    return o
}

/** Wishes: open ones first, then newest first. */
internal fun Store.wishOrder() = items.values.filter { it.kind == "wishes" }.sortedWith(compareBy<Item> { it.done }.thenByDescending { it.serial })

internal fun Store.listItems(kind: String): JSONObject = jo("items" to when (kind) {
    "wishes" -> wishOrder()
    "anniversaries" -> items.values.filter { it.kind == kind }.sortedWith(compareBy<Item> { nextDate(it.date ?: today(), it.yearly).isBefore(today()) }.thenBy { nextDate(it.date ?: today(), it.yearly) })
    else -> items.values.filter { it.kind == kind }.sortedWith(compareByDescending<Item> { it.date }.thenByDescending { it.serial })
}.map { itemJson(it) })

internal fun Store.item(call: Call, kind: String): Item = items[call.p("id")]?.takeIf { it.kind == kind } ?: notFound()

/** Body: {title, body, date | targetDate, yearly, reminder, uploadIds | assetIds, done | completed (wishes)}; an edit keeps the pictures and adds the new ones. */
private fun Store.applyItem(i: Item, body: JSONObject, user: User, creating: Boolean) {
    if (creating || body.has("title")) i.title = body.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("请填写名称")
    if (body.has("body")) i.body = body.str("body").orEmpty()
    val dateKey = if (i.kind == "wishes") "targetDate" else "date"
    if (i.kind == "wishes") { if (body.has(dateKey)) i.date = date(body.str(dateKey), dateKey) }
    else if (creating || body.has(dateKey)) i.date = date(body.str(dateKey), dateKey) ?: if (creating && !body.has(dateKey)) today() else invalid("请填写日期 YYYY-MM-DD")
    if (body.has("yearly")) i.yearly = body.optBoolean("yearly")
    if (body.has("reminder")) i.reminder = body.optBoolean("reminder")
    if (listOf("assetIds", "uploadIds", "assets").any { body.has(it) }) i.assetIds = ((if (creating) emptyList() else i.assetIds) + resolveAssets(body)).distinct()
    val doneKey = if (body.has("done")) "done" else "completed"
    if (i.kind == "wishes" && body.has(doneKey) && body.optBoolean(doneKey) != i.done) {
        i.done = body.optBoolean(doneKey)
        i.completedBy = if (i.done) user.id else null; i.completedAt = if (i.done) now() else null
    }
}

internal fun Store.createItem(call: Call, kind: String): JSONObject {
    val i = Item(newId(SINGULAR.getValue(kind)), next(), kind, call.user.id, now())
    applyItem(i, call.json, call.user, creating = true)
    items[i.id] = i
    emit(EVENT_OF.getValue(kind), i.id, call.user.id)
    return itemJson(i)
}

internal fun Store.patchItem(call: Call, kind: String): JSONObject {
    val i = item(call, kind)
    checkVersion(call.json, i.version) { itemJson(i) }
    applyItem(i, call.json, call.user, creating = false)
    i.version++; i.updatedAt = now()
    emit(EVENT_OF.getValue(kind), i.id, call.user.id)
    return itemJson(i)
}

/** Author only; ?expectedVersion is optional. */
internal fun Store.deleteItem(call: Call, kind: String): JSONObject {
    val i = item(call, kind)
    if (i.authorId != call.user.id) fail(403, "FORBIDDEN", "只有创建者可以删除")
    checkVersion(call.q("expectedVersion"), i.version) { itemJson(i) }
    items.remove(i.id)
    comments.values.removeAll { it.on == "milestone" && it.targetId == i.id }
    emit(EVENT_OF.getValue(kind), i.id, call.user.id)
    return jo("id" to i.id, "deleted" to true)
}

// ---------- messages ----------

/** `delivered`/`read` say whether the other side (not the sender) has reported this seq. */
internal fun Store.messageJson(m: Message): JSONObject {
    val other = partnerId(m.senderId)
    return jo("id" to m.id, "seq" to m.seq, "clientMessageId" to m.clientMessageId, "senderId" to m.senderId,
        "body" to (if (m.withdrawn) "" else m.body), "assetIds" to (if (m.withdrawn) emptyList() else m.assetIds),
        "assets" to (if (m.withdrawn) emptyList() else m.assetIds.mapNotNull { assets[it] }.map { assetJson(it) }),
        "withdrawn" to m.withdrawn, "deleted" to m.withdrawn, "withdrawnAt" to ts(m.withdrawnAt), "createdAt" to ts(m.createdAt),
        "delivered" to ((delivered[other] ?: 0) >= m.seq), "read" to ((read[other] ?: 0) >= m.seq))
}

/** The latest page (or the page before `beforeSeq`), ascending by seq; withdrawn messages are recalled for both sides and left out. */
internal fun Store.listMessages(call: Call): JSONObject {
    val limit = (call.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
    val before = call.q("beforeSeq")?.trim()?.toLongOrNull()
    val older = messages.filter { !it.withdrawn && (before == null || it.seq < before) }
    val page = older.takeLast(limit)
    val me = call.user.id; val other = partnerId(me)
    return jo("items" to page.map { messageJson(it) }, "hasMore" to (older.size > limit), "nextCursor" to (if (older.size > limit) page.first().seq.toString() else ""),
        "deliveredSeq" to (delivered[me] ?: 0L), "readSeq" to (read[me] ?: 0L),
        "partnerDeliveredSeq" to (delivered[other] ?: 0L), "partnerReadSeq" to (read[other] ?: 0L))
}

/** Deduplicated per sender by clientMessageId: a repeat returns the stored message. */
internal fun Store.postMessage(call: Call): JSONObject {
    val clientId = call.json.str("clientMessageId")?.trim().orEmpty()
    if (clientId.isNotEmpty()) messages.firstOrNull { it.senderId == call.user.id && it.clientMessageId == clientId }?.let { return messageJson(it) }
    val text = call.json.str("body").orEmpty()
    val attached = resolveAssets(call.json)
    if (text.isBlank() && attached.isEmpty()) invalid("消息不能为空")
    val m = Message(newId("message"), (messages.lastOrNull()?.seq ?: 0L) + 1, call.user.id, clientId, text, attached, now())
    messages += m
    emit("message.changed", m.id, call.user.id)
    return messageJson(m)
}

/** {deliveredSeq} and/or {readSeq} (strings or numbers); only raises, never lowers; an actual raise emits message.changed. */
internal fun Store.receipt(call: Call): JSONObject {
    val top = messages.lastOrNull()?.seq ?: 0L
    fun seq(key: String) = call.json.str(key)?.trim()?.let { it.toLongOrNull() ?: invalid("$key 需要是数字") }?.coerceIn(0, top)
    val me = call.user.id
    val readSeq = seq("readSeq"); val deliveredSeq = maxOf(seq("deliveredSeq") ?: 0L, readSeq ?: 0L)
    val before = (delivered[me] ?: 0L) to (read[me] ?: 0L)
    delivered[me] = maxOf(before.first, deliveredSeq)
    read[me] = maxOf(before.second, readSeq ?: 0L)
    if (before != (delivered[me] to read[me])) emit("message.changed", me, me)
    return jo("userId" to me, "deliveredSeq" to delivered[me], "readSeq" to read[me])
}

internal fun Store.withdrawMessage(call: Call): JSONObject {
    val m = messages.firstOrNull { it.id == call.p("id") } ?: notFound("消息")
    if (m.senderId != call.user.id) fail(403, "FORBIDDEN", "只能撤回自己的消息")
    if (!m.withdrawn) { m.withdrawn = true; m.withdrawnAt = now(); emit("message.changed", m.id, call.user.id) }
    return messageJson(m)
}
