/*
 * Tests the album tab and the app's media cache against the stub server, with shared helpers that
 * other test classes also use. A partner first uploads files through the stub's part-by-part
 * upload API. `awaitStubEvents` then holds the test until the app's sync has applied every event
 * the stub keeps for this user, so later reloads cannot disturb the screen. Only after that do the
 * tests drive the Compose UI or call `api.media` directly. The tests cover album paging and the
 * viewer, saving an original, playing an oversized file, per-user `LocalStore` files, and cache
 * trimming and eviction.
 */
package com.ralvalin.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.ralvalin.stub.StubServer
import org.robolectric.Shadows.shadowOf
import com.ralvalin.app.AlbumMediaFixtures.awaitStubEvents
import com.ralvalin.app.AlbumMediaFixtures.contentTag
import com.ralvalin.app.AlbumMediaFixtures.inParallel
import com.ralvalin.app.AlbumMediaFixtures.pngBytes
import com.ralvalin.app.AlbumMediaFixtures.uploadAsset

/** Content and waits shared by HomeRecordsTest, DetailTest and AlbumMediaTest (members, so their names stay out of the package). */
internal object AlbumMediaFixtures {
    /**
     * Takes the first six characters of a random UUID, which are always hex digits, to mark the
     * files and titles one test creates so its assertions find only those.
     */
    fun contentTag() = UUID.randomUUID().toString().take(6)

    /**
     * Draws one 40×30 RGB image with a stepped diagonal line (y is x mod 30, so it wraps once at x
     * = 30) and encodes it as PNG. Each call encodes a fresh array, so callers that compare bytes
     * keep the array they uploaded.
     */
    fun pngBytes(): ByteArray = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) setRGB(x, x % 30, 0xCC3366) }, "png", out)
    }.toByteArray()

    /**
     * One client, created on first use, that sends the raw part bodies. The partner's `call` only
     * ever sends JSON objects.
     */
    private val rawHttp by lazy { OkHttpClient() }

    /** Uploads [bytes] in the server's parts as this partner and completes it; gives the asset. */
    fun Partner.uploadAsset(filename: String, mime: String, bytes: ByteArray): JSONObject {
        // The SHA-256 digest as lowercase hex, two digits per byte, sent in the create request
        // together with the size.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val upload = call("POST", "/v1/uploads", obj("filename" to filename, "mime" to mime, "bytes" to bytes.size, "sha256" to sha, "purpose" to "entry"))
        val partSize = upload.getInt("partSize")
        // Ceiling division gives the number of parts. For example, 200_000 bytes with a partSize
        // of 65_536 gives (200_000 + 65_535) / 65_536 = 4 parts, the last holding 3_392 bytes. An
        // empty array gives no parts.
        for (index in 0 until (bytes.size + partSize - 1) / partSize) {
            // `minOf` cuts the last part at the end of the array rather than at a whole partSize.
            val part = bytes.copyOfRange(index * partSize, minOf(bytes.size, (index + 1) * partSize))
            // Parts are numbered from 0 in the URL and go up one at a time in order, each
            // authorised with the partner's access token.
            val request = Request.Builder().url("${Stub.server.baseUrl}/v1/uploads/${upload.s("id")}/parts/$index")
                .header("Authorization", "Bearer ${session.s("accessToken")}").put(part.toRequestBody()).build()
            // `use` closes every response. A non-2xx reply stops the upload with an
            // IllegalStateException naming the part index and status code.
            rawHttp.newCall(request).execute().use { check(it.isSuccessful) { "part $index: ${it.code}" } }
        }
        // The reply to complete is the asset JSON whose `id` the tests use for media paths and
        // attachments.
        return call("POST", "/v1/uploads/${upload.s("id")}/complete")
    }

    /** Waits until the app's sync has dispatched every event the stub has for [app]'s user, so no later event reloads or clears media. */
    fun ComposeTestRule.awaitStubEvents(app: RalvaLinApp) {
        // The stub's store is read under its own lock, since the server appends events to it on
        // other threads.
        val store = Stub.server.store; val uid = app.api.uid
        // Takes the sequence number of the newest event meant for everyone (null audience) or for
        // this uid, or 0 when there is none.
        val last = synchronized(store) { store.events.lastOrNull { it.audience == null || it.audience == uid }?.seq ?: 0L }
        // The app's stored sync cursor is a string. A missing record or an unparsable value counts
        // as 0, so with no events the wait ends at once.
        waitFor(60_000) { (app.local.read("sync")?.s("seq")?.toLongOrNull() ?: 0L) >= last }
    }

    /** Runs [count] calls to the stub side by side, as its replies come slowly one after another. */
    fun inParallel(count: Int, call: (Int) -> Unit) {
        // Eight threads cap the concurrency whatever the count, so 98 calls run in about 13 waves.
        val pool = Executors.newFixedThreadPool(8)
        // Futures are awaited in submission order, and the first failure is rethrown wrapped in an
        // ExecutionException. `shutdown` accepts no new work but lets already submitted calls
        // finish.
        try { (0 until count).map { pool.submit { call(it) } }.forEach { it.get() } } finally { pool.shutdown() }
    }
}

/** The album tab and the media cache. */
@RunWith(AndroidJUnit4::class)
class AlbumMediaTest : StubTest() {
    private val launch = Launch()
    /**
     * Exposed as a JUnit rule so the launch's chain sets up and tears down the app around each
     * test.
     */
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app
    /**
     * `onNode` fails if more than one node can scroll to an index, so this relies on the album
     * grid being the only such list on screen.
     */
    private fun grid() = compose.onNode(hasScrollToIndexAction())
    /**
     * Waits up to 20 s for a node with this description, either inside a dialog or outside every
     * dialog. This tells the viewer's picture apart from the grid thumbnail that shares its name.
     */
    private fun shows(description: String, inDialog: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasContentDescription(description) and (if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Uploads 101 assets: a0 alone first so it is the oldest, 98 more audio files in parallel,
     * then two pictures.
     */
    @Test fun albumPagesOpensTheViewerStepsAndSavesTheOriginal() {
        val b = Partner("B"); val tag = contentTag(); val png = pngBytes()
        b.uploadAsset("$tag-a0.m4a", "audio/mp4", byteArrayOf(1, 2, 3))
        // Parallel uploads only cut the wait; their relative order does not matter to the test.
        inParallel(98) { b.uploadAsset("$tag-a${it + 1}.m4a", "audio/mp4", byteArrayOf(1, 2, 3)) }
        // Uploaded last, p2 is the newest asset and sits at the top of the grid, with p1 right
        // after it.
        b.uploadAsset("$tag-p1.png", "image/png", png); b.uploadAsset("$tag-p2.png", "image/png", png)
        compose.awaitStubEvents(app)
        // Opens the album tab and waits for p2's thumbnail, which also shows the first page has
        // loaded.
        compose.onNodeWithText("相册").performClick(); shows("$tag-p2.png")
        // The oldest of the 101 is on the second page.
        grid().performScrollToNode(hasText("Load more")); assertFalse(compose.hasText("$tag-a0.m4a", substring = true))
        // Loading the next page is what brings a0, the oldest asset, into the grid.
        compose.onNodeWithText("Load more").performClick()
        grid().performScrollToNode(hasText("$tag-a0.m4a", substring = true))
        // Back at the top, tapping p2's thumbnail opens the viewer.
        grid().performScrollToIndex(0); shows("$tag-p2.png"); compose.onNodeWithContentDescription("$tag-p2.png").performClick()
        // p2 is the first item the viewer can show, so stepping back is disabled.
        shows("$tag-p2.png", inDialog = true); compose.onNodeWithText("上一个").assertIsNotEnabled()
        // The viewer's next item after p2 is p1, and once there, stepping back is possible again.
        compose.onNodeWithText("下一个").performClick(); compose.waitForText("$tag-p1.png"); shows("$tag-p1.png", inDialog = true)
        compose.onNodeWithText("上一个").assertIsEnabled()
        // Robolectric's shadow resolver routes anything written to this content URI into `sink`.
        val uri = Uri.parse("content://saved/$tag"); val sink = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, sink)
        compose.onNodeWithText("保存原件").performClick()
        // The activity's shadow is read and answered on the UI thread.
        compose.runOnUiThread {
            // Saving must start a create-document request whose suggested title is the asset's
            // filename. The test then answers it with RESULT_OK and the registered URI.
            val started = shadowOf(compose.activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT to "$tag-p1.png", started.action to started.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForText("原件已保存至所选位置")
        // The bytes written must equal the uploaded PNG exactly, so the saved original is the file
        // itself, not a re-encoded version.
        assertArrayEquals(png, sink.toByteArray())
    }

    /**
     * With the cache capped at 150_000 bytes, a 200_000-byte file cannot be kept as a cached
     * original. Playback must use a temporary copy that is removed when the player closes.
     */
    @Test fun anOversizedFilePlaysFromATemporaryCopyAndLeftoversGoAtStart() {
        val b = Partner("B"); val tag = contentTag()
        app.vault.write("settings", obj("cacheBytes" to 150_000))
        val photo = b.uploadAsset("$tag.png", "image/png", pngBytes())
        // The seeded generator makes the 200_000 bytes the same on every run.
        val big = b.uploadAsset("$tag-big.m4a", "audio/mp4", Random(1).nextBytes(200_000))
        compose.awaitStubEvents(app)
        compose.onNodeWithText("相册").performClick(); shows("$tag.png")
        // Cached media lives under the signed-in user's directory in `filesDir`.
        val media = File(app.filesDir, "users/${StubServer.USER_A}/media")
        assertTrue(File(media, "${photo.s("id")}_thumb").exists())
        compose.onNodeWithText("$tag-big.m4a", substring = true).performClick()
        compose.waitForText("播放", substring = true)
        // The directory is listed again on each call, keeping only copies named for this user and
        // this asset.
        val copies = { app.cacheDir.listFiles()!!.filter { it.name.startsWith("playback_${StubServer.USER_A}_${big.s("id")}_") } }
        // Exactly one full-size copy exists while playing, and no original is written to the media
        // cache.
        assertEquals(listOf(200_000L), copies().map { it.length() }); assertFalse(File(media, "${big.s("id")}_original").exists())
        compose.onNodeWithContentDescription("关闭").performClick()
        // Closing the player must remove the copy within 10 s.
        compose.waitFor(10_000) { copies().isEmpty() }
        // What an earlier process left in the cache goes when the app starts; other cache files stay.
        val leftovers = listOf("playback_x", "recording-1.m4a", "keep.bin").map { File(app.cacheDir, it).apply { writeText("x") } }
        // Calling `onCreate` again acts as a fresh start: the playback and recording files go
        // while keep.bin stays.
        app.onCreate()
        assertEquals(listOf(false, false, true), leftovers.map { it.exists() })
    }

    /**
     * Per-user storage with no server involved: files live under `users/<userId>`, and `trim`
     * deletes the least recently modified media files.
     */
    @Test fun localStoreKeepsUsersApartAndTrimsOldestFirst() {
        val store = LocalStore(app, app.vault)
        // Writing before a user is set fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.write("draft", obj()) }
        store.userId = "rules-1"; store.write("draft", obj("v" to 1))
        // A second user does not see the first user's draft, and writing under that user leaves
        // the first user's value as it was.
        store.userId = "rules-2"; assertNull(store.read("draft")); store.write("draft", obj("v" to 2))
        store.userId = "rules-1"; assertEquals(1, store.read("draft")!!.optInt("v"))
        // Each key is stored as `<key>.enc` in that user's directory.
        assertTrue(File(app.filesDir, "users/rules-2/draft.enc").exists())
        // Three 100-byte files with modification times 1_000_000, 2_000_000 and 3_000_000 ms, so
        // f1 is the oldest.
        val files = (1..3).map { File(store.directory("media"), "f$it").apply { writeBytes(ByteArray(100)); setLastModified(1_000_000L * it) } }
        // 300 bytes over a 250 limit: removing f1 leaves 200. Then trim(100) removes f2 and stops
        // at exactly 100, so a total equal to the limit is kept.
        store.trim(250); assertEquals(listOf(false, true, true), files.map { it.exists() })
        store.trim(100); assertEquals(listOf(false, false, true), files.map { it.exists() })
    }

    /**
     * Exercises `api.media`: concurrent reads of one variant, cache hits, trimming the least
     * recently used file, and eviction of a cached file when the server refuses a variant.
     */
    @Test fun mediaTouchesHitsTrimsTheLeastRecentAndDropsWhatTheServerRefuses() {
        val a = Partner("A"); val assets = (1..3).map { a.uploadAsset("m$it.png", "image/png", pngBytes()) }
        // 1.5 MB of seeded random bytes, read four times at once below.
        val whole = Random(3).nextBytes(1_500_000); val shared = a.uploadAsset("m.bin", "application/octet-stream", whole)
        compose.awaitStubEvents(app)
        runBlocking {
            // Side-by-side reads of one variant each get the whole file.
            (1..4).map { async(Dispatchers.IO) { app.api.media(shared, "original") } }.forEach { assertArrayEquals(whole, it.await().readBytes()) }
            // Downloads the thumbnails of the first two assets into the cache.
            val (f1, f2) = assets.take(2).map { app.api.media(it, "thumb") }
            // Ages f1 to 20 s old and f2 to 10 s old, so f1 is the least recent before the hit
            // below.
            val now = System.currentTimeMillis(); f1.setLastModified(now - 20_000); f2.setLastModified(now - 10_000)
            // A hit returns the cached file. The outcome below holds only if this hit makes f1
            // more recent than f2.
            assertEquals(f1, app.api.media(assets[0], "thumb"))
            // Caps the cache at two and a half times f1's size. If the thumbnails are the same
            // size, two fit but three do not.
            app.vault.write("settings", obj("cacheBytes" to f1.length() * 5 / 2))
            val f3 = app.api.media(assets[2], "thumb")
            // Fetching f3 forces a trim, which removes f2 and keeps the touched f1 and the new f3.
            assertEquals(listOf(true, false, true), listOf(f1, f2, f3).map { it.exists() })
            // The server refuses the poster variant: the call throws ApiError with status 404, and
            // the asset's cached thumbnail f1 is deleted too.
            val refused = runCatching { app.api.media(assets[0], "poster") }.exceptionOrNull() as ApiError
            assertEquals(404, refused.status); assertFalse(f1.exists())
        }
    }
}
