package com.ralvalin.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The inbox (ChatScreen at route "inbox") against the stub, with the partner over HTTP and WebSocket. */
@RunWith(AndroidJUnit4::class)
class ChatTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app
    private val tag = Random.nextInt(100_000, 999_999).toString()
    private val partner by lazy { Partner() }
    private fun post(body: String) = partner.call("POST", "/v1/messages", obj("clientMessageId" to "$body-$tag", "body" to "$body $tag"))
    private fun history(): List<JSONObject> = partner.call("GET", "/v1/messages?limit=200").array("items").objects()
    // The screen scrolls to the newest row once loaded, but a reload (one per sync event) may stop that scroll: scroll as a reader would.
    private fun reveal(matcher: SemanticsMatcher) = compose.waitFor { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }

    /**
     * The partner's message shows and gets delivered and read receipts; 发送 stays off while there is
     * nothing to send; own text goes out and is withdrawn (撤回); a picked picture is sent once its
     * upload is ready and shows in the conversation.
     */
    @Test fun receiveSendAttachAndWithdraw() {
        val theirs = post("晚饭吃什么")
        compose.onNodeWithContentDescription("信箱").performClick()
        reveal(hasText("晚饭吃什么 $tag"))
        compose.untilOnline { history().first { it.s("id") == theirs.s("id") }.let { it.optBoolean("delivered") && it.optBoolean("read") } }
        compose.onNodeWithText("发送").assertIsNotEnabled()

        compose.onNodeWithText("说点什么…").performTextInput("面条 $tag")
        compose.onNodeWithText("发送").performClick()
        compose.waitForText("面条 $tag")
        compose.onAllNodesWithText("撤回").onLast().performClick()
        compose.onNode(hasText("撤回") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { !compose.hasText("面条 $tag") }

        compose.onNodeWithText("图片").performClick()
        compose.answerPicker(pickablePng(app, tag))
        compose.untilOnline { compose.hasText("已就绪") }
        compose.onNodeWithText("发送").performClick()
        compose.untilOnline { history().any { it.s("senderId") == app.api.uid && it.array("assets").objects().any { a -> a.s("filename") == "pick-$tag.png" } } }
        // The sent picture shows in the conversation.
        reveal(hasContentDescription("pick-$tag.png"))
    }

    /** A message beyond the latest page of 50 comes with 加载更早消息; the partner's open socket shows as 对方当前在线, and closing it as 未连接. */
    @Test fun olderPagesAndPresence() {
        post("最早一条")
        repeat(50) { post("第 $it 条") }
        compose.onNodeWithContentDescription("信箱").performClick()
        reveal(hasText("第 49 条 $tag"))
        assertFalse(compose.hasText("最早一条 $tag"))
        val list = compose.onNode(hasScrollToIndexAction())
        // Reloads still under way (one per sync event) may pin the list to the bottom again: scroll up and ask again until it is there.
        compose.untilOnline { runCatching { list.performScrollToNode(hasText("最早一条 $tag")) }.isSuccess || runCatching { list.performScrollToIndex(0); compose.onNodeWithText("加载更早消息").performClick() }.let { false } }

        val socket = OkHttpClient().newWebSocket(Request.Builder().url(Stub.server.baseUrl.replace("https:", "wss:") + "/v1/ws").build(), object : WebSocketListener() {})
        socket.send(obj("type" to "auth", "accessToken" to partner.session.getString("accessToken")).toString())
        compose.waitForText("对方当前在线")
        socket.close(1000, null)
        compose.waitForText("对方当前未连接")
    }

    /**
     * AppModel's outbox: a message that fails stays (failed) and the next waits queued behind it;
     * a retry posts both, in order, under the clientMessageIds they were queued with.
     */
    @Test fun outboxKeepsOrderAndIdsAcrossAFailure() {
        val model = ViewModelProvider(compose.activity)[AppModel::class.java]
        app.api.configure("https://localhost:1")
        model.enqueueMessage("一 $tag", JSONArray()); model.enqueueMessage("二 $tag", JSONArray())
        compose.untilOnline { model.outbox.value.firstOrNull()?.s("state") == "failed" }
        assertEquals(listOf("failed", "queued"), model.outbox.value.map { it.s("state") })
        val ids = model.outbox.value.map { it.s("clientMessageId") }
        app.api.configure(Stub.server.baseUrl)
        model.retryMessages()
        compose.untilOnline { model.outbox.value.isEmpty() }
        val sent = history().filter { it.s("body").endsWith(" $tag") }
        assertEquals(listOf("一 $tag", "二 $tag"), sent.map { it.s("body") })
        assertEquals(ids, sent.map { it.s("clientMessageId") })
    }
}
