/*
 * Drives the game screen while a second player, Partner("B"), acts on the same stub server over
 * HTTP, so each test alternates UI taps with partner calls. Progress is checked two ways: by
 * waiting on the board's content description, which carries the move count and status, and by
 * reading the game back from the server. latest() reads the first game in the partner's list, and
 * act() posts an action stamped with the version of the snapshot it is given. That is why callers
 * pass a game just read with latest(). tap() turns board coordinates into pixel offsets on that
 * board node.
 */
package com.ralvalin.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalin.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** GameScreen (route "game") against the partner playing over HTTP. */
@RunWith(AndroidJUnit4::class)
class GameTest : StubTest() {
    private val launch = Launch()
    /**
     * The launch's rule chain is registered as the JUnit rule so the app starts before each test;
     * compose is read through launch rather than stored.
     */
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    /**
     * Resolved from the activity on each use, so it is the same AppModel instance the screen
     * holds; stop() and start() toggle its live connection in the second test.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val partner = Partner("B")

    @Test fun aGameIsPlayedInTurnWithUndoReplayAndResign() {
        openGame()
        compose.onNodeWithText("发起新对局").performClick()
        compose.waitForText("等待对方响应")
        val created = latest()
        // The app's user opens the invite as black, and it stays pending until the partner accepts
        // it.
        assertEquals(StubServer.USER_A to "pending", created.s("blackId") to created.s("status"))
        act(created, "accept")
        compose.waitForText("轮到你")
        // Row 7, column 7 is the centre of the 15 by 15 grid.
        tap(7 to 7)
        compose.waitForText("等待对方")
        // Off turn the board takes no taps.
        board("已下1手，等待服务器确认或对方落子")
        // The partner answers at row 7, column 8, sending the version of the game it has just
        // read.
        act(latest(), "move", 7, 8)
        compose.waitForText("轮到你")
        // A tap on a taken point is dropped; otherwise it would hold the board and lose the next tap.
        tap(7 to 7, 8 to 8)
        // Three moves can only appear if the tap on the taken point (7,7) was ignored and the tap
        // at (8,8) was placed; 20 seconds allows for the server round trip.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("已下3手", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The server keeps the moves in play order: the app, then the partner, then the app.
        assertEquals(listOf(7 to 7, 7 to 8, 8 to 8), latest().array("moves").objects().map { it.optInt("row") to it.optInt("col") })

        // Replay steps back to two moves, forward to three, then returns to the live position
        // before undo.
        compose.onNodeWithText("复盘上一手").performClick()
        board("已下2手", substring = true)
        compose.onNodeWithText("前进一手").performClick()
        board("已下3手", substring = true)
        compose.onNodeWithText("回到现局").performClick()

        compose.onNodeWithText("悔棋").performClick()
        // Undo removes the app's last move, so the server drops from three moves to two, and the
        // turn comes back.
        compose.waitFor { latest().array("moves").length() == 2 }
        compose.waitForText("轮到你")
        confirm("认输")
        compose.waitForText("棋局已结束")
        // Resigning makes the partner the winner.
        assertEquals("finished" to partner.uid, latest().s("status") to latest().s("winnerId"))
    }

    @Test fun anInviteIsCancelledTheirsAcceptedAndEnded() {
        openGame()
        // A new game needs the live connection.
        compose.runOnIdle { model.stop() }
        // With the connection stopped, the new-game button is disabled.
        compose.onNodeWithText("发起新对局").assertIsNotEnabled()
        compose.runOnIdle { model.start() }
        // Reconnecting is asynchronous, so the test polls until the button is enabled again rather
        // than asserting at once.
        compose.waitFor { runCatching { compose.onNodeWithText("发起新对局").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("发起新对局").performClick()
        compose.waitForText("取消邀请")
        confirm("取消邀请")
        compose.waitFor { latest().s("status") == "cancelled" }

        // This time the partner invites, and the app accepts from the screen and then waits, so
        // the partner moves first.
        partner.call("POST", "/v1/games")
        compose.waitForText("接受")
        compose.onNodeWithText("接受").performClick()
        compose.waitForText("等待对方")
        act(latest(), "move", 7, 7)
        compose.waitForText("轮到你")
        confirm("结束")
        compose.waitForText("棋局已结束")
        // Ending by agreement finishes the game with the result "ended", not a winner.
        assertEquals("finished" to "ended", latest().s("status") to latest().s("result"))
    }

    /** A tap plays in the game picked from the list, also when it has as many moves as the one shown before (tall enough to keep the board in view). */
    @Config(qualifiers = "h1200dp")
    @Test fun aMoveGoesToTheGamePickedFromTheList() {
        // Partner("A") opens two games and the field partner accepts each one; reversed() makes
        // the second game created "newer".
        val (newer, older) = (1..2).map { act(Partner("A").call("POST", "/v1/games"), "accept") }.reversed()
        compose.waitForText("写日记")
        compose.onNodeWithContentDescription("双人五子棋").performClick()
        compose.waitForText("轮到你")
        // A tap off the grid is dropped, but it has started the board's tap handler.
        compose.onNode(hasContentDescription("十五乘十五五子棋棋盘", substring = true)).performTouchInput { click(Offset(1f, 1f)) }
        // Index 1 picks the second "active" row in the list.
        compose.onAllNodesWithText("active")[1].performClick()
        tap(7 to 7)
        // Re-reads both games from the server on every call, so the checks below see current move
        // counts.
        fun games() = partner.call("GET", "/v1/games").array("items").objects().filter { it.s("id") in listOf(newer.s("id"), older.s("id")) }
        compose.waitFor { games().sumOf { it.array("moves").length() } > 0 }
        // Only the second game in the server's list received the tap; the other still has no
        // moves.
        assertEquals(listOf(0, 1), games().map { it.array("moves").length() })
        games().forEach { act(it, "end") }
    }

    private fun openGame() {
        compose.waitForText("写日记")
        compose.onNodeWithContentDescription("双人五子棋").performClick()
        compose.waitForText("发起新对局")
        compose.waitFor { runCatching { compose.onNodeWithText("发起新对局").assertIsEnabled() }.isSuccess }
    }

    /** Presses [button] until its dialog opens (a reload under the press may drop it), then 确定. */
    private fun confirm(button: String) {
        // The condition is true once a dialog exists. Otherwise it attempts the click, swallows
        // any failure, and `.let { false }` returns false, so polling repeats until a press
        // actually opens the dialog.
        compose.waitFor { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() || runCatching { compose.onNodeWithText(button).performClick() }.let { false } }
        compose.inDialog("确定").performClick()
    }
    /**
     * Assumes the first item of the partner's list is the game the test is working on.
     */
    private fun latest(): JSONObject = partner.call("GET", "/v1/games").array("items").objects().first()
    /**
     * row and col stay null for actions without a point; a missing version reads as 0 through
     * optInt.
     */
    private fun act(game: JSONObject, action: String, row: Int? = null, col: Int? = null) =
        partner.call("POST", "/v1/games/${game.s("id")}/action", obj("action" to action, "expectedVersion" to game.optInt("version"), "row" to row, "col" to col))

    private fun board(state: String, substring: Boolean = false) =
        compose.onNode(hasContentDescription(if (substring) state else "十五乘十五五子棋棋盘，$state", substring = substring)).assertExists()
    private fun tap(vararg points: Pair<Int, Int>) = compose.onNode(hasContentDescription("十五乘十五五子棋棋盘", substring = true)).performTouchInput {
        // The grid has 14 cells between its 15 lines inside a 5.5% margin. For width 1000: pad 55
        // and cell (1000 − 110) / 14 ≈ 63.57, so (7,7) lands at 55 + 7 × 63.57 ≈ 500, the centre.
        val pad = width * .055f; val cell = (width - 2 * pad) / 14
        points.forEach { (row, col) -> click(Offset(pad + col * cell, pad + row * cell)) }
    }
}
