/*
 * Drives the Us tab, settings and the profile editor through Compose under Robolectric, with
 * Launch signing in slot A before MainActivity starts. Each test presses and types through the
 * screens, then checks the result in the app's local or vault store, or on the server through a
 * Partner client. The random tag keeps device names, nicknames and picked file names apart from
 * what earlier tests left on the stub, which lives for the whole run. A test that changes the
 * shared profile or space puts them back in a finally block.
 */
package com.ralvalin.app

import android.Manifest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.stub.StubServer
import java.io.File
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Us tab, settings and profile. */
// Past 320 dp wide a text field in a dialog never gets idle under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h914dp")
@RunWith(AndroidJUnit4::class)
class UsSettingsProfileTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app
    /**
     * JUnit builds a new instance per test, so each test gets its own tag.
     */
    private val tag = (1000..9999).random().toString()

    /**
     * Works only while exactly one node has a scroll-to-index action. It scrolls that list until a
     * node matching the matcher is composed, and fails if none ever matches.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)
    /** A node with [text] on the same row as the node showing [name] (the device rows share one parent). */
    private fun onRowOf(name: String, text: String): SemanticsMatcher {
        // The name must match exactly one node, and the position is taken now, so call this after
        // scrolling that row into view.
        val y = compose.onNode(hasText(name, substring = true)).fetchSemanticsNode().boundsInRoot.center.y
        // Matches exact text within 40 px vertically. With the name centred at y=500, a 撤销 at 510
        // matches and one at 560 does not.
        return SemanticsMatcher("$text beside $name") { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && abs(node.boundsInRoot.center.y - y) < 40 }
    }

    @Test fun usTabShowsWhoIAmAndSyncsNow() {
        // The first sync run of this launch ends with "connected", which records the time.
        compose.waitFor { app.local.read("lastSuccessfulSyncAt") != null }
        // An old stamp makes the label change visibly; only a new sync can later replace it with
        // today's date.
        app.local.write("lastSuccessfulSyncAt", obj("value" to "2000-01-01 00:00"))
        compose.onNodeWithText("我们").performClick()
        compose.waitForText("当前身份：A")
        compose.onNodeWithText(StubServer.NICKNAME_A).assertIsDisplayed()
        compose.onNodeWithText("上次同步 2000-01-01 00:00").assertIsDisplayed()
        compose.onNodeWithText("立即同步").performClick()
        // Substring, because the label also carries the time after the date.
        compose.waitForText("上次同步 ${LocalDate.now()}", substring = true)
        scrollTo(hasText("应用信息"))
        compose.onNodeWithText("版本 ${BuildConfig.VERSION_NAME}").assertIsDisplayed()
        scrollTo(hasText("纪念日"))
        compose.onNodeWithText("纪念日").performClick()
        compose.waitForText("每个值得记住的日子。")
    }

    @Test fun settingsGrantsNotificationsClearsCacheRevokesADeviceAndRefusesAWrongBirthday() {
        signInElsewhere("平板$tag")
        // 3 × 1048576 bytes in the media cache, which the screen is expected to show as 已用空间 3 MB.
        File(app.local.directory("media"), "asset-x_thumb").writeBytes(ByteArray(3 * 1048576))
        // Staged and paused at once, so a paused upload row exists further down for the scroll to
        // 已暂停 to find.
        app.uploads.pause(runBlocking { app.uploads.stage(pickablePng(app, tag), "photo") })
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitForText("通知未开启，仍可在应用内查看")
        // The permission is granted first, so pressing 打开授权 finds it granted and the status turns
        // to 通知已开启.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("打开授权").performClick()
        compose.waitForText("通知已开启")
        compose.onNodeWithText("已用空间 3 MB").assertIsDisplayed()
        // The matcher only finds the slider while it reads 1 within 1..20. Setting 3 and saving
        // stores 3 × 1073741824, so one step is 1073741824 bytes.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 1f..20f))).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        compose.onNodeWithText("保存上限").performClick()
        assertEquals(3L * 1073741824, app.vault.read("settings")?.optLong("cacheBytes"))
        compose.onNodeWithText("清除元数据和可重取媒体缓存").performClick()
        compose.inDialog("清除").performClick()
        compose.waitForText("已用空间 0 MB")
        // Clearing empties the media directory, including the 3 MiB file written above.
        assertEquals(0L, app.local.bytes("media"))
        scrollTo(hasText("已暂停"))

        compose.waitForText("平板$tag", substring = true)
        scrollTo(hasText("平板$tag", substring = true))
        // Each device row has its own 撤销, so the button is found relative to this device's name.
        compose.onNode(onRowOf("平板$tag", "撤销")).performClick()
        compose.inDialog("撤销").performClick()
        // The row goes away only after the revocation round trip, so this waits rather than
        // checking once.
        compose.waitFor { !compose.hasText("平板$tag", substring = true) }

        scrollTo(hasText("修改生日密码"))
        compose.onNodeWithText("修改生日密码").performClick()
        compose.onNodeWithText("旧生日数字").performTextReplacement("19990101")
        compose.onNodeWithText("新生日数字").performTextReplacement("19950313")
        compose.inDialog("确定").performClick()
        compose.waitForText("旧生日不正确")
        // A Partner logs in with the original birthday in its constructor and throws if the login
        // fails, so this fails the test if the change went through.
        Partner("A") // the birthday is unchanged
    }

    @Test fun logoutKeepsOrDropsTheLocalDrafts() {
        // The app keeps this user's files in a folder named by the user id; drafts are stored
        // there as .enc files.
        val folder = File(app.filesDir, "users/${StubServer.USER_A}")
        app.local.write("draft_new_journal", obj("body" to "留着$tag"))
        logout(keep = true)
        assertTrue(File(folder, "draft_new_journal.enc").exists())
        // After a logout that keeps drafts, signing in again with the birthday must bring the same
        // draft back readable.
        compose.onNodeWithText("生日密码").performTextInput(StubServer.BIRTHDAY_A)
        compose.onNodeWithText("回到栖秋").performClick()
        compose.waitForText("拾光")
        assertEquals("留着$tag", app.local.read("draft_new_journal")?.s("body"))
        logout(keep = false)
        // Dropping drafts removes the user's whole folder, not just the draft file.
        assertFalse(folder.exists())
    }

    @Test fun profileChangesAvatarNicknameAndTheSpace() {
        val partner = Partner("B")
        // Read through slot B's /v1/me, where slot A appears as the partner, so this is the
        // server's view and not the app's cache.
        fun mine() = partner.call("GET", "/v1/me").getJSONObject("partner")
        fun space() = partner.call("GET", "/v1/me").getJSONObject("space")
        val before = mine().s("avatarAssetId")
        try {
            // Without a start date, home counts no days and links to the profile, where the date is set.
            runBlocking { app.api.request("PATCH", "/v1/space", obj("startDate" to "")) }
            compose.waitForText("去设置")
            compose.onNodeWithText("去设置").performClick()
            compose.waitForText("换头像")
            // A blank nickname must leave 保存 disabled.
            compose.onNodeWithText("昵称").performTextReplacement(" ")
            compose.onNodeWithText("保存").assertIsNotEnabled()
            // The picked avatar shows as an upload row; it is not the avatar until 保存, so what is typed meanwhile stays.
            compose.onNodeWithText("换头像").performClick()
            compose.answerPicker(pickablePng(app, tag))
            compose.onNodeWithText("昵称").performTextReplacement("阿远$tag")
            compose.onNodeWithText("内容留给你们的小窝").performTextReplacement("一起$tag")
            compose.untilOnline { compose.hasText("已就绪") }
            // single fails unless exactly one avatar upload job exists.
            val assetId = app.uploads.jobs.value.single { it.s("purpose") == "avatar" }.s("assetId")
            // The upload alone must not change the server's avatar.
            assertEquals(before, mine().s("avatarAssetId"))
            compose.onNodeWithText("阿远$tag").assertExists()
            // 保存 attaches it and consumes the upload.
            compose.onNodeWithText("保存").performClick()
            compose.waitForText("个人资料已同步")
            assertEquals(listOf("阿远$tag", "一起$tag", assetId), mine().let { listOf(it.s("nickname"), it.s("bio"), it.s("avatarAssetId")) })
            // Saving must both remove the avatar job and show the picked image, found by its file
            // name as content description.
            compose.waitFor { app.uploads.jobs.value.none { it.s("purpose") == "avatar" } && compose.onAllNodes(hasContentDescription("pick-$tag.png")).fetchSemanticsNodes().isNotEmpty() }

            // A date that is no date is refused before anything is sent.
            compose.onNodeWithText("结识日期").performTextReplacement("2021-02-30")
            compose.onNodeWithText("保存空间").performClick()
            // Only that piece of the error text is checked.
            compose.waitForText("could not be parsed", substring = true)
            // The refused date never reached the server, so the start date is still empty.
            assertEquals("", space().s("startDate"))
            compose.onNodeWithText("结识日期").performTextReplacement("2021-05-21")
            compose.onNodeWithText("空间名称").performTextReplacement("小窝$tag")
            compose.onNodeWithText("IANA 时区").performTextReplacement("Asia/Tokyo")
            compose.onNodeWithText("保存空间").performClick()
            compose.waitForText("共同日期已保存")
            assertEquals(listOf("2021-05-21", "小窝$tag", "Asia/Tokyo"), space().let { listOf(it.s("startDate"), it.s("title"), it.s("timeZone")) })

            // A picture removed with 移除 leaves the avatar as it was.
            compose.onNodeWithText("换头像").performClick()
            compose.answerPicker(pickablePng(app, "$tag-2"))
            compose.untilOnline { compose.hasText("已就绪") }
            compose.onNodeWithText("移除").performClick()
            // Removal must drop the job and its ready row before the avatar is checked.
            compose.waitFor { app.uploads.jobs.value.none { it.s("purpose") == "avatar" } && !compose.hasText("已就绪") }
            assertEquals(assetId, mine().s("avatarAssetId"))
        } finally {
            // Puts the seeded profile and space back even when the test fails part way.
            runBlocking {
                app.api.request("PATCH", "/v1/me", obj("nickname" to StubServer.NICKNAME_A, "bio" to "", "avatarAssetId" to before))
                app.api.request("PATCH", "/v1/space", obj("title" to StubServer.SPACE_TITLE, "startDate" to StubServer.START_DATE, "timeZone" to StubServer.TIME_ZONE))
            }
        }
    }

    private fun logout(keep: Boolean) {
        compose.waitForText("拾光")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitForText("已登录设备")
        // The device rows may still be loading and push the button down: scroll and press until it is pressed.
        compose.waitFor { runCatching { scrollTo(hasText("退出当前设备")); compose.onNodeWithText("退出当前设备").performClick() }.isSuccess }
        // Left alone, the dialog's toggle keeps local drafts; pressing it drops them.
        if (!keep) compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.inDialog("退出").performClick()
        // The sign-in screen showing means the logout finished.
        compose.waitForText("回到栖秋")
    }

    /** Signs slot A in on another device named [name]. */
    private fun signInElsewhere(name: String) {
        val body = obj("slot" to "A", "birthday" to StubServer.BIRTHDAY_A, "deviceName" to name, "platform" to "android")
        // A plain login with its own device name adds a second device row for slot A; check throws
        // if the server refuses.
        OkHttpClient().newCall(Request.Builder().url(Stub.server.baseUrl + "/v1/auth/login").post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
    }
}
