/*
 * The start command (README: mvn -B test -Dtest=StartApp): starts the stub server, points the app's
 * own server setting at it, launches MainActivity under Robolectric (the phone here) and leaves a
 * screenshot of what it shows in target/start/login.png. Not a test: surefire runs it only by name.
 */
package com.ralvalin.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.app.MainActivity
import com.ralvalin.app.RalvaLinApp
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // The server starts before Robolectric creates the app, whose OkHttpClient reads the trust store.
    companion object {
        private val server = StubServer()
        @BeforeClass @JvmStatic fun startServer() { AndroidKeyStoreStub.install(); server.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<RalvaLinApp>()
            // A phone starts the manifest's providers (androidx.startup → WorkManager) with the
            // process; Robolectric creates them on first use.
            app.contentResolver.acquireContentProviderClient("com.ralvalin.app.androidx-startup")!!.close()
            app.api.configure(server.baseUrl)
        }
    }).around(compose)

    @Test fun start() {
        // The login screen is ready once the slot chips show the nicknames the stub serves.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(StubServer.NICKNAME_A).fetchSemanticsNodes().isNotEmpty() }
        val view = compose.activity.window.decorView
        var shot: Bitmap? = null
        compose.runOnUiThread { shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) } }
        val out = File("target/start/login.png").apply { parentFile.mkdirs() }
        out.outputStream().use { shot!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RalvaLin started against ${server.baseUrl}; screenshot: ${out.absolutePath}")
    }
}
