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
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            server.start()
            ApplicationProvider.getApplicationContext<RalvaLinApp>().api.configure(server.baseUrl)
        }
        override fun after() = server.shutdown()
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
