package com.ralvalin.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.ralvalin.stub.AndroidKeyStoreStub
import com.ralvalin.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** One stub server for the whole run (small parts, so uploads go in several), with the keystore stand-in installed first. */
object Stub {
    val server: StubServer by lazy { AndroidKeyStoreStub.install(); StubServer().start(partSize = 64 * 1024) }
    fun birthday(slot: String) = if (slot == "A") StubServer.BIRTHDAY_A else StubServer.BIRTHDAY_B
}

/** Points the app's own server setting at the stub and, given a slot, signs in through ApiClient.login. */
class AppRule(private val slot: String? = "A") : ExternalResource() {
    lateinit var app: RalvaLinApp
    override fun before() {
        app = ApplicationProvider.getApplicationContext()
        app.api.configure(Stub.server.baseUrl)
        if (slot != null) runBlocking { app.api.login(slot, Stub.birthday(slot)) }
    }
}

/** The app rule around a compose rule that launches MainActivity once the app is set up. */
class Launch(slot: String? = "A") {
    val app = AppRule(slot)
    val compose = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The other slot (or any second client) talking to the stub over plain HTTP, as another phone would. */
class Partner(slot: String = "B") {
    private val http = OkHttpClient()
    val session = call("POST", "/v1/auth/login", obj("slot" to slot, "birthday" to Stub.birthday(slot), "deviceName" to "partner", "platform" to "android"), auth = false)
    val uid: String get() = session.getJSONObject("user").getString("id")

    fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val builder = Request.Builder().url(Stub.server.baseUrl + path)
        if (auth) builder.header("Authorization", "Bearer ${session.getString("accessToken")}")
        val payload = if (method == "GET" || method == "DELETE") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        http.newCall(builder.method(method, payload).build()).execute().use { response ->
            val root = JSONObject(response.body!!.string())
            check(response.isSuccessful) { "$method $path: ${response.code} $root" }
            return root.optJSONObject("data") ?: obj("items" to root.optJSONArray("data"))
        }
    }
}
