/*
 * Tests the three collections reached from the 我们 tab: anniversaries, milestones and wishes. Each
 * test opens its screen through `open`, adds an item in the editor dialog and finds its row with
 * `scrollTo` and `inCard`. It checks the server copy through `serverItem` and the app's local
 * records through `app.local`. Edits, comments, stale writes and deletes are then followed through
 * the same helpers. The 320 dp wide screen keeps the dialogs' text fields idling under
 * Robolectric.
 */
package com.ralvalin.app

import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Anniversaries, milestones and wishes: CollectionScreen, its rows and CollectionEditor. */
// Past 320 dp wide a text field in a dialog never gets idle under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h914dp")
@RunWith(AndroidJUnit4::class)
class CollectionsTest : StubTest() {
    /**
     * Each test gets its own launched app through this `Launch`.
     */
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app
    /**
     * Looked up from the activity on every use, so it always names that activity's `AppModel`.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    /**
     * A four-digit tag added to titles so rows from this run can be found among earlier items on
     * the stub.
     */
    private val tag = (1000..9999).random().toString()

    @Test fun anniversariesAddFromADraftEditAndDeleteWithTheirReminders() {
        // An ISO date 40 days ahead, such as 2030-05-10, so the row shows a countdown.
        val title = "纪念$tag"; val day = LocalDate.now().plusDays(40).toString()
        open("纪念日", "每个值得记住的日子。")
        compose.onNodeWithContentDescription("新增纪念日").performClick()
        compose.onNodeWithText("名称").performTextReplacement(title)
        // February has no 30th, so the date is refused with a message naming the date field.
        compose.onNodeWithText("日期 YYYY-MM-DD").performTextReplacement("2025-02-30")
        compose.inDialog("提交").performClick()
        compose.waitForText("date 需要 YYYY-MM-DD 格式的日期")
        // 存为草稿 keeps the typed form locally under form_anniversaries_new, even after the failed
        // submit.
        compose.inDialog("存为草稿").performClick()
        assertEquals(title, app.local.read("form_anniversaries_new")?.s("title"))
        compose.onNodeWithContentDescription("新增纪念日").performClick()
        // Reopening the editor fills it again from that draft.
        compose.onNodeWithText(title).assertIsDisplayed()
        compose.onNodeWithText("日期 YYYY-MM-DD").performTextReplacement(day)
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performClick() // 每年重复 off
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick() // 开启提醒偏好 on
        compose.inDialog("提交").performClick()
        // Waits until the editor dialog has closed, which marks a successful submit.
        compose.waitFor { noDialog() }
        // A successful submit removes the saved draft.
        assertNull(app.local.read("form_anniversaries_new"))
        scrollTo(title)
        compose.onNode(hasText("$day · 还有", substring = true) and inCard(title)).assertIsDisplayed()
        // With yearly repeat off, the row says it is for this one day only.
        compose.onNode(hasText("仅这一天") and inCard(title)).assertIsDisplayed()
        val id = serverItem("anniversaries", title).s("id")
        // With the reminder preference on, a reminder job keyed by the server id appears in the
        // local reminder_jobs record.
        compose.waitFor { app.local.read("reminder_jobs")?.has(id) == true }

        compose.onNode(hasText("编辑") and inCard(title)).performClick()
        compose.onNode(hasText(title) and hasAnyAncestor(isDialog())).performTextReplacement("$title 改")
        compose.inDialog("提交").performClick()
        compose.waitFor { noDialog() && compose.hasText("$title 改") }
        // The row's — button deletes the item once the dialog's 确认 is pressed.
        compose.onNode(hasText("—") and inCard("$title 改")).performClick()
        compose.inDialog("确认").performClick()
        // Deleting the item also removes its reminder job.
        compose.waitFor { !compose.hasText("$title 改") && app.local.read("reminder_jobs")?.has(id) == false }
    }

    @Test fun milestonesAddWithAPictureTakeCommentsAndDelete() {
        val title = "大事$tag"
        open("大事记", "沿着时间，回看我们。")
        compose.onNodeWithContentDescription("新增大事记").performClick()
        compose.onNodeWithText("名称").performTextReplacement(title)
        compose.onNodeWithText("说说这件事").performTextReplacement("那天$tag")
        compose.inDialog("添加图片").performClick()
        compose.answerPicker(pickablePng(app, tag))
        // Waits for the model to stop being busy so the picture upload has finished before
        // submitting.
        compose.waitFor { !model.busy.value }
        compose.inDialog("提交").performClick()
        compose.waitFor { noDialog() }
        scrollTo(title)
        compose.onNode(hasText("那天$tag") and inCard(title)).assertIsDisplayed()
        // The saved milestone holds the one picked picture.
        assertEquals(1, serverItem("milestones", title).array("assets").length())
        // An edit keeps the pictures it has and adds the ones picked now.
        compose.onNode(hasText("编辑") and inCard(title)).performClick()
        compose.inDialog("添加图片").performClick()
        compose.answerPicker(pickablePng(app, "$tag-2"))
        compose.waitFor { !model.busy.value }
        compose.inDialog("提交").performClick()
        compose.waitFor { noDialog() }
        // Editing added the second picture and kept the first.
        assertEquals(2, serverItem("milestones", title).array("assets").length())

        compose.onNode(hasText("回应这件大事") and inCard(title)).performClick()
        // 发布 stays disabled while the comment field is empty.
        compose.onNode(hasText("发布") and inCard(title)).assertIsNotEnabled()
        compose.onNode(hasText("写下回应") and inCard(title)).performTextReplacement("真好$tag")
        compose.onNode(hasText("发布") and inCard(title)).performClick()
        // The typed text stands in the field until the post returns; the comment's own delete button shows it landed.
        val delete = hasText("删除") and inCard(title)
        // The delete button is looked for in the unmerged tree, where it is a separate node.
        compose.waitFor { compose.onAllNodes(delete, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(delete, useUnmergedTree = true).performClick()
        // A deleted comment leaves a placeholder text in the row.
        compose.waitForText("原评论已删除")

        compose.onNode(hasText("—") and inCard(title)).performClick()
        compose.inDialog("确认").performClick()
        compose.waitFor { !compose.hasText(title) }
    }

    @Test fun wishesAddMarkDoneAndAStaleTickIsReadAgain() {
        val title = "愿望$tag"; val target = LocalDate.now().plusDays(100).toString()
        open("愿望清单", "一件一件，一起实现。")
        compose.onNodeWithContentDescription("新增愿望").performClick()
        compose.onNodeWithText("名称").performTextReplacement(title)
        // There is no month 13, so the date is refused with a message naming targetDate.
        compose.onNodeWithText("目标日期，可选").performTextReplacement("2025-13-01")
        compose.inDialog("提交").performClick()
        compose.waitForText("targetDate 需要 YYYY-MM-DD 格式的日期")
        compose.onNodeWithText("目标日期，可选").performTextReplacement(target)
        compose.inDialog("提交").performClick()
        compose.waitFor { noDialog() }
        scrollTo(title)
        compose.onNode(hasText(target) and inCard(title)).assertIsDisplayed()
        // Ticking the row marks the wish done, after which the row shows who finished it.
        compose.onNode(isToggleable() and inCard(title)).performClick()
        waitInCard(title, "已完成 · 我")

        // The partner renames it while this phone is not listening, so the tick below is stale.
        compose.runOnIdle { model.stop() }
        // Reads the server copy, which the next request edits using its current version.
        val wish = serverItem("wishes", title)
        // Partner B renames the wish with the version just read, so the server now holds a newer
        // version than the app has.
        Partner("B").call("PATCH", "/v1/wishes/${wish.s("id")}", obj("title" to "$title 她改", "expectedVersion" to wish.optInt("version")))
        // This tick is sent against the version the app saw before the rename, which the server no
        // longer holds.
        compose.onNode(isToggleable() and inCard(title)).performClick()
        // The app reports that it read the wish again and that this tick was not submitted.
        compose.waitForText("愿望已有新状态，已重新读取。你的本次操作尚未提交。")
        // The reloaded row shows the new title and still shows the wish as done.
        waitInCard("$title 她改", "已完成 · 我")
        // On the server the wish is still done, so the stale tick changed nothing. `serverItem`
        // matches by prefix, so the renamed title is still found.
        assertEquals(true, serverItem("wishes", title).optBoolean("done"))

        scrollTo(title)
        // Uses the original title, which `inCard` matches as a substring of the renamed one.
        compose.onNode(hasText("—") and inCard(title)).performClick()
        compose.inDialog("确认").performClick()
        // Substring matching catches the renamed title as well.
        compose.waitFor { !compose.hasText(title, substring = true) }
    }

    /**
     * Waits for the home screen, goes to the 我们 tab, waits for the identity line, scrolls the link
     * into view and waits for the collection's heading.
     */
    private fun open(link: String, heading: String) {
        compose.waitForText("写日记")
        compose.onNodeWithText("我们").performClick()
        compose.waitForText("当前身份：A")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(link))
        compose.onNodeWithText(link).performClick()
        compose.waitForText(heading)
    }

    // The collection list is the first scrollable list; a milestone's picture strip is another one inside it.
    private fun scrollOnce(title: String) = compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(title, substring = true))
    /**
     * Retries while the row is not in the list yet, since scrolling to a missing node throws.
     */
    private fun scrollTo(title: String) = compose.waitFor { runCatching { scrollOnce(title) }.isSuccess }
    /** Inside the list row (a card directly under the list) that shows [title]. */
    private fun inCard(title: String) = hasAnyAncestor(hasParent(hasScrollToIndexAction()) and hasAnyDescendant(hasText(title, substring = true)))
    /**
     * Scrolls first because rows outside the visible part of the list are not in the semantics
     * tree.
     */
    private fun waitInCard(title: String, text: String) = compose.waitFor {
        runCatching { scrollOnce(title) }.isSuccess && compose.onAllNodes(hasText(text) and inCard(title)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * True when no dialog is open at all.
     */
    private fun noDialog() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()
    /**
     * Reads the list through the app's own API and takes the first item whose title starts with
     * the given one. It throws NoSuchElementException when none matches.
     */
    private fun serverItem(collection: String, title: String): JSONObject =
        runBlocking { app.api.request("GET", "/v1/$collection") }.array("items").objects().first { it.s("title").startsWith(title) }
}
