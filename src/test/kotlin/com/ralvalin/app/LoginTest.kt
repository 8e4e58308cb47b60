/*
 * Covers the login screen from a cold start, which lists the stub server's two nicknames. One test
 * clears the stored server address and recreates the activity to reach the address form, and
 * another checks how the session is stored after a successful sign-in. Every test waits for a
 * nickname before acting, since the list arrives from the server. Assertions read the app's vault,
 * its API base and its shared preferences directly.
 */
package com.ralvalin.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The login screen, connecting to a server, signing in. */
@RunWith(AndroidJUnit4::class)
class LoginTest : StubTest() {
    /**
     * slot = null is passed so that every test here begins on the login screen rather than past
     * it.
     */
    private val launch = Launch(slot = null)
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose

    @Test fun startShowsTheLoginScreenWithTheServersNicknames() {
        compose.waitForText(StubServer.NICKNAME_A)
        compose.onNodeWithText("两个人，\n慢慢过日子。").assertIsDisplayed()
        compose.onNodeWithText("把平凡的一天，也好好收藏。").assertIsDisplayed()
        compose.onNodeWithText(StubServer.NICKNAME_B).assertIsDisplayed()
    }

    @Test fun aNewInstallAsksForTheServerRefusesPlainHttpAndEditsItAgain() {
        compose.waitForText(StubServer.NICKNAME_A)
        // A new install has no stored address: the server field comes first.
        launch.app.app.vault.write("server", null)
        compose.activityRule.scenario.recreate()
        compose.waitForText("连接两人空间")
        // A plain-HTTP address is refused with the HTTPS message.
        compose.onNodeWithText("服务器地址").performTextReplacement("http://localhost:1")
        compose.onNodeWithText("连接两人空间").performClick()
        compose.waitForText("请输入 HTTPS 服务器地址")
        // The trailing slash is accepted and removed, as the API base checked below shows.
        compose.onNodeWithText("服务器地址").performTextReplacement(Stub.server.baseUrl + "/")
        compose.onNodeWithText("连接两人空间").performClick()
        compose.waitForText(StubServer.NICKNAME_B)
        assertEquals(Stub.server.baseUrl, launch.app.app.api.base)
        compose.onNodeWithText("修改服务器地址").performClick()
        compose.waitForText("连接两人空间")
    }

    @Test fun signInKeepsTheSessionEncryptedAndOpensTheTabs() {
        compose.waitForText(StubServer.NICKNAME_A)
        compose.onNodeWithText(StubServer.NICKNAME_A).performClick()
        // 19950230 is eight digits but names 30 February, which does not exist, so the sign-in
        // button stays disabled.
        compose.onNodeWithText("生日密码").performTextInput("19950230")
        compose.onNodeWithText("回到栖秋").assertIsNotEnabled()
        compose.onNodeWithText("生日密码").performTextReplacement(StubServer.BIRTHDAY_A)
        compose.onNodeWithText("回到栖秋").assertIsEnabled().performClick()
        compose.waitForText("拾光")
        compose.onNodeWithText("相册").assertIsDisplayed()
        // The vault returns the decrypted session, while the "secure" preferences file holds the
        // stored text, which must not contain the token in plain form.
        val session = launch.app.app.vault.read("session")
        assertNotNull(session?.optString("accessToken"))
        val stored = launch.app.app.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("session", "")!!
        assertFalse(stored.contains(session!!.getString("accessToken")))
    }

    /**
     * B signs in but has no profile, so the app opens profile setup instead of the tabs.
     */
    @Test fun aUserWithoutAProfileIsSentToSetItUp() {
        compose.waitForText(StubServer.NICKNAME_B)
        compose.onNodeWithText(StubServer.NICKNAME_B).performClick()
        compose.onNodeWithText("生日密码").performTextInput(StubServer.BIRTHDAY_B)
        compose.onNodeWithText("回到栖秋").performClick()
        compose.waitForText("换头像")
        compose.onNodeWithText("保存空间").assertIsDisplayed()
    }
}
