/*
 * Media handlers of StubServer, a stand-in for the app's real server written from
 * the API catalogue of the client's calls for tests and the start command. In memory, not the real server. Uploads in
 * parts with real bytes (size and SHA-256 checked on completion), assets processed synchronously
 * at completion (photos ImageIO can decode get real JPEG thumb/display variants), file download by
 * variant, retry, the album, and turning uploadIds/assetIds in request bodies into assets.
 */
package com.ralvalin.stub

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONObject

private const val MAX_UPLOAD_BYTES = 512L * 1024 * 1024

internal class Upload(val id: String, val ownerId: String, val filename: String, val mime: String, val bytes: Long, val sha256: String, val purpose: String, val partSize: Int, val createdAt: Instant) {
    val parts = sortedMapOf<Int, ByteArray>()
    var assetId: String? = null
    val partCount get() = ((bytes + partSize - 1) / partSize).toInt()
    fun expectedSize(index: Int) = if (index < partCount - 1) partSize.toLong() else bytes - partSize.toLong() * (partCount - 1)
}

internal class Asset(val id: String, val serial: Long, val ownerId: String, val filename: String, val mime: String, val sha256: String, val purpose: String, val data: ByteArray, val createdAt: Instant) {
    val kind = when { mime.startsWith("image/") -> "photo"; mime.startsWith("video/") -> "video"; else -> "audio" }
    var state = "processing"; var error = ""; var width = 0; var height = 0
    val variants = HashMap<String, ByteArray>()
}

// ---------- uploads ----------

internal fun Store.uploadJson(u: Upload): JSONObject = jo("id" to u.id, "filename" to u.filename, "mime" to u.mime, "bytes" to u.bytes,
    "sha256" to u.sha256, "purpose" to u.purpose, "partSize" to u.partSize, "partCount" to u.partCount, "parts" to u.parts.keys.toList(),
    "receivedBytes" to u.parts.values.sumOf { it.size.toLong() }, "assetId" to (u.assetId ?: ""),
    "state" to (if (u.assetId != null) "completed" else "open"), "createdAt" to ts(u.createdAt))

/** {filename, mime, bytes, sha256 (hex), purpose}; the part size is the server's (StubServer.start's partSize). */
internal fun Store.createUpload(call: Call): JSONObject {
    val body = call.json
    val bytes = body.optLong("bytes", -1)
    if (bytes < 0) invalid("bytes 需要是文件大小")
    if (bytes > MAX_UPLOAD_BYTES) fail(413, "TOO_LARGE", "文件过大（上限 512 MiB）")
    val sha = body.str("sha256")?.trim()?.lowercase().orEmpty()
    if (!Regex("[0-9a-f]{64}").matches(sha)) invalid("sha256 需要是 64 位十六进制")
    val u = Upload(newId("upload"), call.user.id, body.str("filename")?.ifBlank { null } ?: "file",
        body.str("mime")?.ifBlank { null } ?: "application/octet-stream", bytes, sha, body.str("purpose").orEmpty(), partSize, now())
    uploads[u.id] = u
    return uploadJson(u)
}

internal fun Store.ownUpload(call: Call): Upload = uploads[call.p("id")]?.takeIf { it.ownerId == call.user.id } ?: notFound("上传")

/** Raw bytes for part {index} (0-based); every part is partSize long except the last. Re-sending a part replaces it. */
internal fun Store.putPart(call: Call): JSONObject {
    val u = ownUpload(call)
    if (u.assetId != null) fail(409, "UPLOAD_COMPLETED", "上传已完成")
    val index = call.p("index").toIntOrNull()?.takeIf { it in 0 until u.partCount } ?: fail(400, "INVALID_PART", "分片序号超出范围（共 ${u.partCount} 片）")
    if (call.raw.size.toLong() != u.expectedSize(index)) fail(400, "PART_SIZE_MISMATCH", "分片 $index 应为 ${u.expectedSize(index)} 字节，收到 ${call.raw.size} 字节")
    u.parts[index] = call.raw
    return uploadJson(u).put("index", index)
}

/**
 * Checks every part, the total size and the SHA-256, then creates and processes the asset. Repeating
 * it after success returns the same asset. A checksum mismatch drops the parts so they can be sent again.
 */
internal fun Store.completeUpload(call: Call): JSONObject {
    val u = ownUpload(call)
    u.assetId?.let { id -> return assetJson(assets.getValue(id)).put("uploadId", u.id) }
    val missing = (0 until u.partCount).filter { it !in u.parts }
    if (missing.isNotEmpty()) fail(400, "UPLOAD_INCOMPLETE", "还有 ${missing.size} 个分片未上传", jo("missingParts" to missing))
    val out = ByteArrayOutputStream(u.bytes.toInt()); u.parts.values.forEach { out.write(it) }
    val data = out.toByteArray()
    if (data.size.toLong() != u.bytes) fail(400, "SIZE_MISMATCH", "文件大小不符：声明 ${u.bytes}，收到 ${data.size}")
    val digest = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    if (digest != u.sha256) { u.parts.clear(); fail(400, "CHECKSUM_MISMATCH", "文件校验失败，请重新上传") }
    val asset = Asset(newId("asset"), next(), u.ownerId, u.filename, u.mime, digest, u.purpose, data, now())
    assets[asset.id] = asset
    process(asset)
    u.assetId = asset.id; u.parts.clear()
    emit("asset.changed", asset.id, call.user.id)
    return assetJson(asset).put("uploadId", u.id)
}

internal fun Store.deleteUpload(call: Call): JSONObject {
    val u = ownUpload(call)
    uploads.remove(u.id)
    return jo("id" to u.id, "deleted" to true)
}

// ---------- assets ----------

/** Empty files fail; decodable photos get thumb (≤256 px) and display (≤1600 px) JPEGs; everything else is ready with its original only. */
private fun process(asset: Asset) {
    asset.variants.clear(); asset.error = ""
    if (asset.data.isEmpty()) { asset.state = "failed"; asset.error = "文件为空，无法处理"; return }
    if (asset.kind == "photo") runCatching { ImageIO.read(ByteArrayInputStream(asset.data)) }.getOrNull()?.let { image ->
        asset.width = image.width; asset.height = image.height
        asset.variants["thumb"] = scaledJpeg(image, 256)
        asset.variants["display"] = scaledJpeg(image, 1600)
    }
    asset.state = "ready"
}

private fun scaledJpeg(source: BufferedImage, longest: Int): ByteArray {
    val factor = minOf(1.0, longest.toDouble() / maxOf(source.width, source.height))
    val w = maxOf(1, Math.round(source.width * factor).toInt()); val h = maxOf(1, Math.round(source.height * factor).toInt())
    val target = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = target.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.color = Color.WHITE; g.fillRect(0, 0, w, h); g.drawImage(source, 0, 0, w, h, null); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(target, "jpg", it) }.toByteArray()
}

internal fun Store.assetJson(a: Asset): JSONObject = jo("id" to a.id, "kind" to a.kind, "mime" to a.mime, "filename" to a.filename,
    "bytes" to a.data.size.toLong(), "sha256" to a.sha256, "state" to a.state, "error" to a.error, "hasDisplay" to ("display" in a.variants),
    "hasThumb" to ("thumb" in a.variants), "hasPoster" to ("poster" in a.variants), "variants" to listOf("original") + a.variants.keys.sorted(),
    "width" to a.width, "height" to a.height, "ownerId" to a.ownerId, "purpose" to a.purpose, "createdAt" to ts(a.createdAt))

/** Assets attached to a sealed letter are hidden (404) until it opens. */
private fun Store.sealedAssets(): Set<String> = entries.values.filter { locked(it) }.flatMap { it.assetIds }.toSet()

internal fun Store.visibleAsset(id: String): Asset = assets[id]?.takeIf { it.id !in sealedAssets() } ?: notFound("文件")

internal fun Store.retryAsset(call: Call): JSONObject {
    val a = visibleAsset(call.p("id"))
    if (a.state == "failed") { process(a); emit("asset.changed", a.id, call.user.id) }
    return assetJson(a)
}

/** Raw bytes: original (the uploaded file, its own mime) or a variant (image/jpeg); 404 JSON error when the variant does not exist. */
internal fun Store.assetFile(call: Call): Reply {
    val a = visibleAsset(call.p("id"))
    val variant = call.q("variant")?.ifBlank { null } ?: "original"
    if (variant == "original") return Reply(200, a.data, a.mime)
    val bytes = a.variants[variant] ?: fail(404, "VARIANT_NOT_FOUND", "该文件没有 $variant 版本")
    return Reply(200, bytes, "image/jpeg")
}

/** Every ready asset of the space, newest first; cursor "null" or empty = first page. */
internal fun Store.albums(call: Call): JSONObject {
    val hidden = sealedAssets()
    val ready = assets.values.filter { it.state == "ready" && it.id !in hidden }.sortedByDescending { it.serial }
    return page(ready, { it.serial.toString().padStart(12, '0') }, call.q("cursor"), call.q("limit"), 100) { assetJson(it) }
}

/** assetIds (ids or {id}), assets ({id}) and uploadIds (completed uploads → their assets), in order, without repeats. */
internal fun Store.resolveAssets(body: JSONObject): List<String> {
    val out = LinkedHashSet<String>()
    for (key in listOf("assetIds", "assets")) body.optJSONArray(key)?.let { array ->
        for (i in 0 until array.length()) if (!array.isNull(i)) (array.optJSONObject(i)?.optString("id") ?: array.optString(i)).takeIf { it.isNotBlank() }?.let(out::add)
    }
    body.optJSONArray("uploadIds")?.let { array ->
        for (i in 0 until array.length()) {
            val id = array.optString(i).takeIf { !array.isNull(i) && it.isNotBlank() } ?: continue
            val upload = uploads[id] ?: fail(400, "INVALID_UPLOAD", "上传 $id 不存在")
            out += upload.assetId ?: fail(400, "UPLOAD_INCOMPLETE", "上传 $id 尚未完成")
        }
    }
    out.forEach { if (it !in assets) fail(400, "INVALID_ASSET", "文件 $it 不存在") }
    return out.toList()
}
