package com.ralvalin.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.app.AlbumMediaFixtures.uploadAsset
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Live sync over the WebSocket, and keeping the session alive or ending it. */
@RunWith(AndroidJUnit4::class)
class SyncSessionTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val app get() = launch.app.app
    private val compose get() = launch.compose

    private fun connected() = compose.waitFor { app.api.connectivity.value == "已连接" }
    private fun seq() = app.local.read("sync")?.s("seq")?.toLongOrNull() ?: 0

    @Test fun theOtherSlotsChangesArriveLiveAndASealedLetterDropsItsDraft() {
        connected()
        compose.waitFor { app.local.read("lastSuccessfulSyncAt") != null }
        val before = seq()
        val title = "远方来信-" + UUID.randomUUID().toString().take(6)
        Partner("B").call("POST", "/v1/entries", obj("type" to "journal", "status" to "published", "title" to title, "body" to "今天的风很轻"))
        compose.waitForText(title)
        // The event's seq is saved once its reactions have run, which may be just after the screen shows it.
        compose.waitFor { seq() > before }

        // A letter of mine that gets sealed elsewhere takes its local draft with it.
        val me = Partner("A")
        val letter = me.call("POST", "/v1/entries", obj("type" to "letter", "status" to "draft", "title" to "给明年", "body" to "等你"))
        val id = letter.getString("id")
        // Only the letter's own media leaves the cache; another entry's stays.
        val assets = listOf("letter", "other").map { me.uploadAsset("$it.bin", "application/octet-stream", byteArrayOf(1, 2, 3)) }
        val cached = assets.map { runBlocking { app.api.media(it, "original") } }
        app.local.write("draft_$id", obj("title" to "给明年", "localUploads" to JSONArray(), "existing" to JSONArray(listOf(assets[0]))))
        me.call("PATCH", "/v1/entries/$id", obj("status" to "published", "unlockAt" to LocalDateTime.now().plusYears(1).withNano(0).toString(), "expectedVersion" to letter.getInt("version")))
        compose.waitFor { app.local.read("draft_$id") == null }
        assertEquals(listOf(false, true), cached.map { it.exists() })
        assertTrue(id in app.local.read("sealed_entries")!!.array("items").toString())
    }

    /** A close frame from the server is answered at once: offline within seconds (not at the next failed ping), then back with the backoff. */
    @Test fun aServerCloseShowsOfflineAtOnceAndReconnects() {
        connected()
        Stub.server.closeSockets()
        compose.waitFor(5_000) { app.api.connectivity.value == "离线 · 等待重连" }
        connected()
    }

    @Test fun anExpiredTokenIsRefreshedOnceAndARevokedDeviceSignsOut() {
        connected()
        val old = app.api.session.value!!
        Stub.server.expireAccessTokens()
        compose.onNodeWithText("拾光").performClick()
        compose.waitForText("仅我的草稿")
        compose.waitFor { app.api.session.value?.s("accessToken") != old.s("accessToken") }
        val renewed = app.api.session.value!!
        assertNotEquals(old.s("refreshToken"), renewed.s("refreshToken"))
        assertEquals(old.optJSONObject("user")!!.s("id"), renewed.optJSONObject("user")!!.s("id"))

        Partner("A").call("POST", "/v1/devices/${renewed.s("deviceId")}:revoke")
        compose.waitForText("回到栖秋")
        assertEquals(null, app.vault.read("session"))
    }
}

/** The rules of keeping the session: one refresh for many 401s, idempotency keys kept for retries, offline reads. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest : StubTest() {
    @get:Rule val rule = AppRule()
    private val api get() = rule.app.api

    @Test fun concurrent401sShareOneRotation() = runBlocking {
        val old = api.session.value!!.s("refreshToken")
        Stub.server.expireAccessTokens()
        // A second rotation with the spent refresh token would be a replay and end the session.
        val reads = (1..4).map { async(Dispatchers.IO) { api.request("GET", "/v1/me") } }
        reads.forEach { assertNotNull(it.await().optJSONObject("user")) }
        assertNotEquals(old, api.session.value!!.s("refreshToken"))
    }

    @Test fun retriedWritesKeepTheirKeyAndReadsFallBackToTheSnapshot() = runBlocking {
        val home = api.fetch("/v1/home")
        val live = api.base
        api.configure("https://localhost:1")
        val offline = api.fetch("/v1/home")
        assertTrue(offline.optBoolean("_offline"))
        assertEquals(home.array("latestEntries").toString(), offline.array("latestEntries").toString())

        val wish = obj("title" to "一起看海-" + UUID.randomUUID().toString().take(6))
        runCatching { api.request("POST", "/v1/wishes", wish) }
        val kept = rule.app.local.read("pending_requests")!!
        assertEquals(1, kept.length())
        api.configure(live)
        // The retry reuses the stored key; success drops it.
        assertEquals(kept.getString(kept.keys().next()), api.pendingKey(kept.keys().next()))
        api.request("POST", "/v1/wishes", wish)
        assertEquals(0, rule.app.local.read("pending_requests")!!.length())

        // A 404 is not a network failure: snapshots are purged instead of served.
        runCatching { api.fetch("/v1/entries/none-such") }
        api.configure("https://localhost:1")
        assertTrue(runCatching { api.fetch("/v1/home") }.isFailure)
    }
}
