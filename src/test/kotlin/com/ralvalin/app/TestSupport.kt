package com.ralvalin.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.ralvalin.stub.AndroidKeyStoreStub
import com.ralvalin.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** One stub server for the whole run (small parts, so uploads go in several), with the keystore stand-in installed first. */
object Stub {
    val server: StubServer by lazy { AndroidKeyStoreStub.install(); StubServer().start(partSize = 64 * 1024) }
    fun birthday(slot: String) = if (slot == "A") StubServer.BIRTHDAY_A else StubServer.BIRTHDAY_B
}

/**
 * Each test is a new process for the app: Robolectric makes a new Application per test in one JVM,
 * so the libraries' per-process singletons (the AndroidViewModel factory, androidx.startup,
 * WorkManager) are dropped first. Then the manifest's providers start as on a phone at process
 * start (Robolectric creates them only on first use; androidx.startup's initialises WorkManager).
 */
fun startProcess(app: RalvaLinApp) {
    fun clear(type: Class<*>, field: String, value: Any? = null) = type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    clear(AppInitializer::class.java, "sInstance")
    clear(WorkManagerImpl::class.java, "sDelegatedInstance"); clear(WorkManagerImpl::class.java, "sDefaultInstance")
    // WorkManager's shared network state: no network known yet, and no listeners left from the last process's WorkManager.
    val sharedNetworkCallback = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback")
    clear(sharedNetworkCallback, "cachedCapabilities"); clear(sharedNetworkCallback, "isBlocked"); clear(sharedNetworkCallback, "capabilitiesInitialized", false)
    (sharedNetworkCallback.getDeclaredField("requests").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    app.contentResolver.acquireContentProviderClient("com.ralvalin.app.androidx-startup")!!.close()
}

/** Points the app's own server setting at the stub and, given a slot, signs in through ApiClient.login. */
class AppRule(private val slot: String? = "A") : ExternalResource() {
    lateinit var app: RalvaLinApp
    override fun before() {
        app = ApplicationProvider.getApplicationContext()
        startProcess(app)
        app.api.configure(Stub.server.baseUrl)
        if (slot != null) runBlocking { app.api.login(slot, Stub.birthday(slot)) }
        // An install that has been in use is in step with the server: it doesn't replay the whole run's events.
        if (slot != null) app.local.write("sync", obj("seq" to Stub.server.store.events.size.toString()))
    }
}

/**
 * Base of the app's tests: the stub starts before Robolectric creates the app, since the app's
 * OkHttpClient reads the JVM trust store when it is built.
 */
abstract class StubTest {
    companion object { @BeforeClass @JvmStatic fun startStub() { Stub.server } }
}

/** The app rule around a compose rule that launches MainActivity once the app is set up. */
class Launch(slot: String? = "A") {
    val app = AppRule(slot)
    val compose = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)
}

/** Runs [wait]; when it times out, prints every window's semantics tree before rethrowing. */
private fun ComposeTestRule.showingScreen(what: String, wait: () -> Unit) = try { wait() }
    catch (e: Throwable) { println("SCREEN while waiting$what:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) =
    showingScreen(" for $text") { waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }

/** Waits for a condition outside the UI; waitForIdle runs what background work posted to the main looper. */
fun ComposeTestRule.waitFor(timeout: Long = 20_000, condition: () -> Boolean) = showingScreen("") { waitUntil(timeout) { waitForIdle(); condition() } }

/**
 * Waits, each poll telling WorkManager of a validated network (Robolectric reports none) and
 * running the main looper, where WorkManager starts its workers (the compose rule runs it only for its own node queries).
 */
fun ComposeTestRule.untilOnline(timeout: Long = 20_000, condition: () -> Boolean) = waitUntil(timeout) {
    val network = ShadowNetwork.newInstance(1)
    (Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").getField("INSTANCE").apply { isAccessible = true }.get(null) as ConnectivityManager.NetworkCallback).run {
        onBlockedStatusChanged(network, false)
        onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance().also { caps -> listOf(NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_ROAMING, NET_CAPABILITY_FOREGROUND, NET_CAPABILITY_NOT_CONGESTED, NET_CAPABILITY_NOT_SUSPENDED, NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(caps).addCapability(it) } })
    }
    ShadowLooper.idleMainLooper(); condition()
}

fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The clickable node with [text] inside a dialog. */
fun SemanticsNodeInteractionsProvider.inDialog(text: String) =
    onNode(androidx.compose.ui.test.hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

/** Writes a small solid-colour PNG named after [name] into the app's cache and gives its content Uri, as a picker would. */
fun pickablePng(app: RalvaLinApp, name: String): Uri {
    val file = File(app.cacheDir, "pick-$name.png")
    val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    Robolectric.setupContentProvider(PickedFiles::class.java, "com.ralvalin.test.picked")
    return Uri.parse("content://com.ralvalin.test.picked/${file.name}")
}

/** The picker's side of a pick: the cache's files with their name and an image type, as the system picker serves them. */
class PickedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** Answers the activity's pending pick (the last one it started for a result) with [uri]. */
fun AndroidComposeTestRule<*, *>.answerPicker(uri: Uri) {
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    assertNotNull(started)
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}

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
