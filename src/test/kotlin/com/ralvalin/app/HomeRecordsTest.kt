/*
 * Checks the home tab and the records tab against content that partners post over HTTP. Each item
 * carries a fresh contentTag, so only this test's entries match the assertions and searches. Each
 * test posts its data first, then waits with awaitStubEvents until the app has taken in the
 * server's events, and only then navigates. Navigation uses clicks, scrolls and back presses.
 * list() re-finds the single scrollable list after each screen change, and gone() waits for a text
 * to disappear.
 */
package com.ralvalin.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.stub.StubServer
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.ralvalin.app.AlbumMediaFixtures.awaitStubEvents
import com.ralvalin.app.AlbumMediaFixtures.contentTag
import com.ralvalin.app.AlbumMediaFixtures.inParallel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home tab and the records tab (拾光). */
@RunWith(AndroidJUnit4::class)
class HomeRecordsTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    // After a back press the screen's list comes back a frame later: wait for it.
    private fun list() = compose.run { waitFor { onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().size == 1 }; onNode(hasScrollToIndexAction()) }
    /**
     * Polls for up to 10 seconds until no node shows the text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { !compose.hasText(text) }

    @Test fun homeShowsLatestAnniversaryAndWaitingLetterAndOpensEachOne() {
        val b = Partner("B"); val tag = contentTag()
        b.call("POST", "/v1/entries", obj("type" to "journal", "status" to "published", "title" to "$tag 日记", "body" to "$tag 正文"))
        // Dated today in the stub server's time zone, so the anniversary is due on the day the
        // test runs.
        b.call("POST", "/v1/anniversaries", obj("title" to "$tag 纪念", "date" to LocalDate.now(ZoneId.of(StubServer.TIME_ZONE)).toString()))
        // An unlock time in 2099 keeps the letter sealed, so it shows as waiting with its opening
        // time.
        b.call("POST", "/v1/entries", obj("type" to "letter", "status" to "published", "title" to "$tag 信", "body" to "秘密", "unlockAt" to "2099-01-01T09:00:00+08:00"))
        // The home payload is read as B to supply the expected day count, anniversary row and
        // next-letter time.
        val home = b.call("GET", "/v1/home"); val first = home.array("anniversaries").objects().first()
        compose.awaitStubEvents(launch.app.app)
        compose.waitForText("$tag 日记")
        // The home date uses the device's default zone, unlike the server-zone date posted above,
        // and shows dots instead of dashes.
        compose.waitForText(LocalDate.now().toString().replace('-', '.'))
        compose.onNodeWithText(home.s("daysTogether")).assertExists()
        // The row is scrolled into composition first, because the lazy list does not hold
        // off-screen rows.
        list().performScrollToNode(hasText("${first.s("name")} · ${first.optInt("days")} 天"))
        // A day count of 0 shows "就在今天"; any other count shows "即将到来".
        compose.onNodeWithText(if (first.optInt("days") == 0) "就在今天" else "即将到来").assertExists()
        list().performScrollToNode(hasText("查看等待"))
        compose.onNodeWithText("${home.s("nextLetter")} 开启").assertExists()
        compose.onNodeWithText("查看等待").performClick()
        compose.waitForText("$tag 信"); compose.onNodeWithText("封存中 · 2099-01-01 09:00 开启").assertExists()
        pressBack(); compose.waitForText("查看等待")
        compose.onNodeWithText("${first.s("name")} · ${first.optInt("days")} 天").performClick()
        compose.waitForText("每个值得记住的日子。"); pressBack()
        list().performScrollToNode(hasText("写日记")); compose.onNodeWithText("写日记").performClick()
        // The journal editor opens titled "写日记" with a "标题" field; back returns to the home list.
        compose.waitForText("标题"); compose.onNodeWithText("写日记").assertExists(); pressBack()
        compose.waitForText("拼贴"); compose.onNodeWithText("拼贴").performClick()
        compose.waitForText("写拼贴"); pressBack()
        compose.waitForText("$tag 日记"); compose.onNodeWithText("$tag 日记").performClick()
        // The detail screen shows a stamp count of 0 and the entry's body.
        compose.waitForText("印章 0", substring = true); compose.onNodeWithText("$tag 正文").assertExists()
    }

    @Test fun recordsFilterSearchPageDraftsAndRestore() {
        val a = Partner("A"); val b = Partner("B"); val tag = contentTag()
        a.call("POST", "/v1/entries", obj("type" to "quote", "status" to "published", "title" to "$tag-quote", "body" to "话", "occurredOn" to "2020-02-14"))
        a.call("POST", "/v1/entries", obj("type" to "journal", "status" to "draft", "title" to "$tag-draft", "body" to "未完"))
        // A hundred journals posted concurrently by B, so their creation order is not fixed.
        inParallel(100) { b.call("POST", "/v1/entries", obj("type" to "journal", "status" to "published", "title" to "$tag-j$it")) }
        compose.awaitStubEvents(launch.app.app)
        compose.onNodeWithText("拾光").performClick()
        compose.waitForText("日期、关键字"); compose.onNodeWithText("日期、关键字").performTextInput(tag)
        // The 100 journals were created side by side: any of them may be on top.
        compose.waitForText("$tag-j", substring = true)
        // The quote is the 101st match: only the next page brings it.
        list().performScrollToIndex(100); compose.waitForText("加载更多")
        // Index 100 is the row after the hundred loaded journals, where "加载更多" sits; the older
        // quote is not loaded yet.
        assertFalse(compose.hasText("$tag-quote"))
        compose.onNodeWithText("加载更多").performClick()
        // The button disappears once the second page is in, since nothing is left to load.
        compose.waitUntil(10_000) { !compose.hasText("加载更多") }
        list().performScrollToNode(hasText("$tag-quote"))
        // Month and author narrow the loaded pages.
        compose.onNodeWithText("年 / 月").performTextInput("2020-02")
        // Only the quote dated 2020-02-14 falls in that month, so the journals drop out.
        gone("$tag-j99"); compose.waitForText("$tag-quote")
        // The quote was posted by A, so filtering to "对方" leaves nothing and the empty note shows;
        // "我" brings the quote back.
        compose.onNodeWithText("对方").performClick(); compose.waitForText("山中宜独坐")
        compose.onNodeWithText("我").performClick(); compose.waitForText("$tag-quote")
        // The second text field holds the month; clearing it and choosing "双方" removes both
        // narrowing filters before the type filter is tried.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance(); compose.onNodeWithText("双方").performClick()
        compose.onNodeWithText("语录").performClick()
        compose.waitForText("$tag-quote"); assertFalse(compose.hasText("$tag-j99"))
        // A search nothing matches shows the empty note.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("不存在")
        compose.waitForText("山中宜独坐")
        // The search field is cleared before retyping, since performTextInput appends to the
        // current text.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance(); compose.onAllNodes(hasSetTextAction())[0].performTextInput(tag)
        // With all types and the toggle switched on, only A's draft matches; the published quote
        // and journals are hidden.
        compose.onNodeWithText("全部").performClick(); compose.onNode(isToggleable()).performClick()
        compose.waitForText("$tag-draft"); assertFalse(compose.hasText("$tag-quote") || compose.hasText("$tag-j99"))
        // 恢复草稿 lists only the types with a local new-entry draft.
        launch.app.app.local.write("draft_new_quote", obj("type" to "quote", "title" to "$tag-restored", "body" to "留着"))
        compose.onNodeWithText("新草稿").performClick(); compose.waitForText("恢复草稿")
        // No journal draft was stored, so "日记" must not appear inside the dialog.
        assertTrue(compose.onAllNodes(hasText("日记") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasText("语录") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("写语录"); compose.waitForText("$tag-restored")
    }
}
