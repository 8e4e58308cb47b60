package com.ralvalin.app

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The entry editor (routes compose/<type> and edit/<id>) and the collage board inside it. */
@RunWith(AndroidJUnit4::class)
class EditorTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app
    private val tag = Random.nextInt(100_000, 999_999).toString()
    private fun entries() = Partner().call("GET", "/v1/entries?q=$tag").array("items").objects()
    private fun mine(id: String) = runBlocking { app.api.request("GET", "/v1/entries/$id") }
    private fun click(text: String) { compose.waitForText(text); compose.onNodeWithText(text).performClick() }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** From the records tab (optionally my drafts), searched by the tag: the entry's detail, then 编辑. */
    private fun openEditor(title: String, drafts: Boolean = false) {
        click("拾光")
        if (drafts) compose.onNode(isToggleable()).performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(tag)
        click(title); click("编辑")
        compose.waitForText("编辑日记")
    }

    /**
     * A journal with a picked attachment, an impossible date refused (the server's message
     * shown, the input kept), then published with the finished upload as its asset.
     */
    @Test fun writeAJournalWithAnAttachmentAndPublish() {
        click("写日记")
        compose.waitForText("标题")
        compose.onNodeWithText("标题").performTextInput("海边 $tag")
        compose.onNodeWithText("正文").performTextInput("风很大")
        click("相册")
        val photo = File(app.cacheDir, "photo-$tag.png").apply { writeBytes(Random.nextBytes(70_000)) }
        compose.answerPicker(Uri.fromFile(photo))
        compose.untilOnline { compose.hasText("已就绪") }
        compose.onNodeWithText("日期 YYYY-MM-DD").performTextReplacement("2024-02-30")
        click("发布")
        compose.waitForText("occurredOn 需要", substring = true)
        compose.onNodeWithText("海边 $tag").assertIsDisplayed()
        compose.onNodeWithText("日期 YYYY-MM-DD").performTextReplacement("2024-02-29")
        click("发布")
        compose.waitForText("最近")
        val entry = entries().single()
        assertEquals(listOf("海边 $tag", "风很大", "2024-02-29", "published"), listOf("title", "body", "occurredOn", "status").map { entry.s(it) })
        assertEquals(70_000L, entry.array("assets").objects().single().optLong("bytes"))
        assertTrue(app.uploads.jobs.value.isEmpty())
    }

    /**
     * A letter goes through the seal dialog: it is published sealed until the unlock time given there.
     * 320 dp wide: a Dialog holding a text field never idles under Robolectric on wider screens
     * (robolectric/robolectric#8460).
     */
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun aLetterIsSealedUntilItsUnlockTime() {
        click("拾光"); click("信箱")
        compose.onNodeWithContentDescription("写一笔").performClick()
        compose.waitForText("写信件")
        compose.onNodeWithText("标题").performTextInput("给明年 $tag")
        compose.onNodeWithText("正文").performTextInput("先不告诉你")
        click("发送信件")
        compose.waitForText("封存信件")
        compose.onNodeWithText("开启时间，如 2027-01-01T09:00").performTextInput("2099-05-20T09:00")
        click("发布")
        compose.waitForText("封存中 · 2099-05-20 09:00 开启")
        val letter = entries().single()
        assertTrue(letter.optBoolean("locked"))
        assertEquals("", letter.s("body"))
    }

    /**
     * 同步私密草稿 creates a private draft (closing a new entry's editor); on an existing draft it
     * stays open and says so; once published, 保存本机副本 keeps a local copy only, which the
     * editor offers again.
     */
    @Test fun privateDraftsAndLocalCopies() {
        click("写日记")
        compose.waitForText("标题")
        compose.onNodeWithText("标题").performTextInput("草稿 $tag")
        click("同步私密草稿")
        compose.waitForText("最近")
        assertTrue(entries().isEmpty())

        openEditor("草稿 $tag", drafts = true)
        compose.onNodeWithText("正文").performTextInput("补一句")
        click("同步私密草稿")
        compose.waitForText("私密草稿已同步")
        compose.waitUntil { runCatching { compose.onNodeWithText("发布").assertIsEnabled() }.isSuccess }
        val id = runBlocking { app.api.request("GET", "/v1/entries?scope=drafts&q=$tag") }.array("items").objects().single().s("id")
        assertEquals(listOf("draft", "补一句"), listOf(mine(id).s("status"), mine(id).s("body")))
        click("发布")
        click("编辑")
        compose.waitForText("保存本机副本")
        compose.onNodeWithText("标题").performTextReplacement("本机 $tag")
        click("保存本机副本")
        compose.waitForText("本机编辑副本已保存")
        assertEquals("草稿 $tag", entries().single().s("title"))
        back()
        click("编辑")
        compose.waitForText("本机 $tag")
    }

    /** A 409 on publish opens the conflict dialog; 采用服务端 takes the server's version and the next 发布 keeps the local edits. */
    @Test fun aConflictAdoptsTheServerVersion() {
        val id = runBlocking { app.api.request("POST", "/v1/entries", obj("type" to "journal", "status" to "published", "title" to "原题 $tag", "body" to "原文")) }.s("id")
        openEditor("原题 $tag")
        runBlocking { app.api.request("PATCH", "/v1/entries/$id", obj("body" to "别处改过", "expectedVersion" to 1)) }
        compose.onNodeWithText("标题").performTextReplacement("新题 $tag")
        click("发布")
        compose.waitForText("内容已在别处更新")
        click("采用服务端")
        click("发布")
        compose.untilOnline { mine(id).optInt("version") == 3 }
        assertEquals(listOf("新题 $tag", "原文"), listOf(mine(id).s("title"), mine(id).s("body")))
    }

    /** Leaving a new entry keeps it locally; 恢复草稿 in the records tab opens it again. */
    @Test fun leavingKeepsANewEntryForRestore() {
        click("拾光"); click("语录")
        compose.onNodeWithContentDescription("写一笔").performClick()
        compose.waitForText("那句话")
        compose.onNodeWithText("那句话").performTextInput("慢慢来 $tag")
        back()
        click("新草稿")
        compose.waitForText("恢复草稿")
        compose.onNode(hasText("语录") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("慢慢来 $tag")
    }

    /**
     * On a new collage, 照片 without a finished photo is refused with a notice; a sticker is
     * added, rotated, resized and dragged; a text is added, undone, redone and removed; a stroke is
     * drawn with 笔触; 清空画布 is undone; the published layout holds the sticker and the stroke, and
     * the detail shows it.
     */
    @Test fun collageEditing() {
        click("拼贴")
        compose.waitForText("写拼贴")
        compose.onNodeWithText("标题").performTextInput("拼贴 $tag")
        val list = compose.onNode(hasScrollToIndexAction())
        // Item 5 is the board: scrolled to its top, its buttons and the whole canvas (12 dp under the 文字 row) are in view.
        // A focused control keeps the list there, so the controls under the canvas are pressed by their click action.
        fun top(text: String) { list.performScrollToIndex(5); click(text) }
        fun press(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        val px = with(compose.density) { 1.dp.toPx() }
        fun drag(from: Offset, to: Offset) {
            list.performScrollToIndex(5)
            val canvas = Offset(22 * px, compose.onNodeWithText("文字").fetchSemanticsNode().boundsInRoot.bottom + 12 * px)
            compose.onRoot().performTouchInput { swipe(canvas + from * px, canvas + to * px) }
        }
        top("照片")
        compose.waitForText("先添加并完成照片上传，再放入画布")
        top("贴纸")
        compose.waitForText("旋转 · 0°")
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.waitForText("旋转 · 90°")
        // A whole drag of a slider is one undo step.
        sliders[0].performScrollTo().performTouchInput { swipe(Offset(width * .1f, centerY), Offset(width * .3f, centerY)) }
        assertFalse(compose.hasText("旋转 · 90°"))
        top("撤销")
        compose.waitForText("旋转 · 90°")
        drag(Offset(100f, 120f), Offset(200f, 120f))

        compose.onNodeWithText("文字").performTextInput("云朵")
        top("添加")
        compose.waitForText("旋转 · 0°")
        top("撤销")
        compose.waitUntil { !compose.hasText("旋转 · ", substring = true) }
        top("重做")
        press("移除当前元素")
        top("笔触")
        drag(Offset(80f, 150f), Offset(230f, 300f))
        press("清空画布"); click("清空")
        top("撤销")
        list.performScrollToNode(hasText("发布")); press("发布")
        compose.waitForText("最近")

        val entry = entries().single()
        val elements = entry.getJSONObject("layout").array("elements").objects()
        assertEquals(listOf("sticker", "stroke"), elements.map { it.s("type") })
        val sticker = elements[0]
        assertEquals(listOf(90.0, 1.0), listOf(sticker.optDouble("rotation"), sticker.optDouble("width")))
        assertTrue("dragged to ${sticker.optDouble("x")}", sticker.optDouble("x") > .3)
        assertTrue(elements[1].array("points").length() > 2)
        click("拼贴 $tag")
        compose.waitForText("删除记录")
    }
}
