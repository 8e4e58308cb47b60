/*
 * Tests the entry detail screen for entries created by the partners on the stub. Each test uploads
 * pictures with `uploadAsset`, posts entries, waits for the app's sync with `awaitStubEvents` and
 * then opens the entry from the home list. The quote test goes through media, stamps, comments,
 * edit and delete. The second test checks a sealed letter and a collage board.
 */
package com.ralvalin.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.ralvalin.app.AlbumMediaFixtures.awaitStubEvents
import com.ralvalin.app.AlbumMediaFixtures.contentTag
import com.ralvalin.app.AlbumMediaFixtures.pngBytes
import com.ralvalin.app.AlbumMediaFixtures.uploadAsset
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The entry detail. */
@RunWith(AndroidJUnit4::class)
class DetailTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    /**
     * Relies on the detail having just one list that can scroll to an index.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    @Test fun detailShowsTheQuoteStepsItsMediaStampsCommentsEditsAndDeletes() {
        val a = Partner("A"); val tag = contentTag()
        // Two uploaded pictures that become the entry's attachments, in this order.
        val photos = (1..2).map { a.uploadAsset("$tag-$it.png", "image/png", pngBytes()) }
        // A published quote by A with speaker, mood and both pictures attached.
        val entry = a.call("POST", "/v1/entries", obj("type" to "quote", "status" to "published", "title" to "$tag 语录", "body" to "$tag 那句话",
            "speaker" to "小满", "mood" to "晴", "assetIds" to JSONArray(photos.map { it.s("id") })))
        // Partner B's comment, which the test later replies to.
        Partner("B").call("POST", "/v1/entries/${entry.s("id")}/comments", obj("body" to "$tag-b"))
        // Waits until sync has applied the entry and the comment before the home list is read.
        compose.awaitStubEvents(launch.app.app)
        compose.waitForText("$tag 语录"); compose.onNodeWithText("$tag 语录").performClick()
        // The quote is shown with its opening mark and its speaker line.
        compose.waitForText("—— 小满"); compose.onNodeWithText("“").assertExists()
        compose.onNodeWithText("$tag 那句话").assertExists(); compose.onNodeWithText("心情 · 晴").assertExists()
        // The strip opens the viewer, which steps to the next attachment.
        // Tapped once its thumbnail has replaced the placeholder: the swap would cancel a tap made across it.
        compose.waitFor { compose.onAllNodes(hasContentDescription("$tag-1.png")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("$tag-1.png").performClick()
        // The viewer starts at the first of the two attachments, so stepping back is disabled.
        compose.waitForText("1 / 2"); compose.onNodeWithText("上一个").assertIsNotEnabled()
        compose.onNodeWithText("下一个").performClick(); compose.waitForText("2 / 2")
        // Closing the viewer removes its counter within 5 s.
        compose.onNodeWithContentDescription("关闭").performClick(); compose.waitUntil(5_000) { !compose.hasText("2 / 2") }
        // Each tap toggles the stamp count between 0 and 1.
        compose.onNodeWithText("印章 0", substring = true).performClick(); compose.waitForText("印章 1", substring = true)
        compose.onNodeWithText("印章 1", substring = true).performClick(); compose.waitForText("印章 0", substring = true)
        // An empty comment can't be sent; a reply names its parent; the own comment can be deleted.
        list().performScrollToNode(hasText("发布")); compose.onNodeWithText("发布").assertIsNotEnabled()
        // 回复 starts a reply to B's comment and names it above the field.
        compose.onNodeWithText("回复").performClick(); compose.waitForText("回复：$tag-b")
        compose.onNodeWithText("写下留言").performTextInput("$tag-a")
        // Typing makes 发布 enabled.
        compose.onNodeWithText("发布").assertIsEnabled().performClick()
        // The sent reply shows the comment it answers.
        compose.waitForText("回复 · $tag-b"); compose.onNodeWithText("$tag-a").assertExists()
        // Deleting one's own comment leaves a placeholder text and removes the text.
        compose.onNodeWithText("删除").performClick(); compose.waitForText("原评论已删除")
        assertFalse(compose.hasText("$tag-a"))
        // Scrolls back to the top to reach 编辑. The editor must open with the body before pressBack
        // returns to the detail.
        list().performScrollToIndex(0); compose.onNodeWithText("编辑").performClick()
        compose.waitForText("编辑语录"); compose.waitForText("$tag 那句话"); pressBack()
        compose.waitForText("删除记录"); compose.onNodeWithText("删除记录").performClick()
        // Confirms the deletion in the dialog that warns it cannot be undone.
        compose.waitForText("删除后无法恢复。"); compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // Waits until the entry is gone for A, so fetching it fails.
        compose.waitFor(10_000) { runCatching { a.call("GET", "/v1/entries/${entry.s("id")}") }.isFailure }
        // The app returns home and the entry's row disappears.
        compose.waitForText("写日记"); compose.waitUntil(10_000) { !compose.hasText("$tag 语录") }
    }

    @Test fun aSealedLetterShowsOnlyItsPaperAndABoardItsPreview() {
        val b = Partner("B"); val tag = contentTag()
        val photo = b.uploadAsset("$tag.png", "image/png", pngBytes())
        // The board places the picture as an image element whose position and size are given as
        // fractions, from 0.1 to 0.5 wide and high.
        b.call("POST", "/v1/entries", obj("type" to "board", "status" to "published", "title" to "$tag 拼贴", "assetIds" to JSONArray(listOf(photo.s("id"))),
            "layout" to obj("elements" to JSONArray(listOf(obj("id" to "e1", "type" to "image", "assetId" to photo.s("id"), "x" to 0.1, "y" to 0.1, "width" to 0.5, "height" to 0.5))))))
        // A letter unlocking in 2099 stays sealed throughout the test.
        b.call("POST", "/v1/entries", obj("type" to "letter", "status" to "published", "title" to "$tag 信", "body" to "$tag 秘密", "unlockAt" to "2099-01-01T09:00:00+08:00"))
        compose.awaitStubEvents(launch.app.app)
        compose.waitForText("$tag 信"); compose.onNodeWithText("$tag 信").performClick()
        compose.waitForText("这一封，留给未来的我们。")
        // The unlock time is shown to the minute, and the screen notes that the server confirms
        // the opening time.
        compose.onNodeWithText("双方都要等到 2099-01-01 09:00。开启时间由服务器确认。").assertExists()
        // While sealed, neither the body nor 编辑 is shown, but the letter can be withdrawn.
        assertFalse(compose.hasText("$tag 秘密") || compose.hasText("编辑")); compose.onNodeWithText("撤回信件").assertExists()
        pressBack(); compose.waitForText("$tag 拼贴"); compose.onNodeWithText("$tag 拼贴").performClick()
        // The preview draws the photo's display version, which the strip never asks for.
        val display = File(launch.app.app.filesDir, "users/${launch.app.app.api.uid}/media/${photo.s("id")}_display")
        compose.waitFor(10_000) { display.exists() }
        // Unlike the sealed letter, the board can be edited.
        assertTrue(compose.hasText("编辑"))
    }
}
