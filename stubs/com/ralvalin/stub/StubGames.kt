/*
 * Gomoku for StubServer, a stand-in for the app's real server written from the API catalogue of the client's calls
 * for tests and the start command. In memory, not the real server. 15×15 board, the creator plays
 * black (color 1) and moves first once the partner accepts; five or more in a row wins. Both
 * client vocabularies are accepted (InteractionScreens: accept/cancel/move/undo/resign/end;
 * GameActionsItem: undo_request/undo_cancel/undo_accept/undo_reject/finish/resume).
 */
package com.ralvalin.stub

import java.time.Instant
import org.json.JSONObject

/**
 * gameAction is the only code here that changes a game after createGame. It dispatches on the
 * action name and guards each branch with requireState for the status and with 403 or 409 failures
 * for turn, ownership and pending undo requests. It then emits game.changed and renders gameJson
 * for the caller, whose myColor and isCreator depend on who asks. An undo request kept in undoBy
 * blocks moves until it is cleared. finish ends the game only once both ids are in finishBy.
 * fiveInRow rebuilds a board from the move list and counts matching stones both ways along four
 * directions through the newest stone.
 */
private const val SIZE = 15

internal class Move(val row: Int, val col: Int, val color: Int)

internal class Game(val id: String, val serial: Long, val name: String, val creatorId: String, val blackId: String, val whiteId: String, val createdAt: Instant) {
    var status = "pending"; var nextColor = 1; var version = 1; var winnerId = ""; var undoBy = ""; var result = ""
    val moves = mutableListOf<Move>()
    val finishBy = linkedSetOf<String>()
    var updatedAt = createdAt
    fun colorOf(userId: String) = if (userId == blackId) 1 else 2
}

internal fun Store.gameJson(g: Game, viewer: User): JSONObject = jo("id" to g.id, "name" to g.name, "status" to g.status, "version" to g.version,
    "creatorId" to g.creatorId, "isCreator" to (g.creatorId == viewer.id), "blackId" to g.blackId, "whiteId" to g.whiteId,
    "myColor" to g.colorOf(viewer.id), "nextColor" to g.nextColor,
    "moves" to g.moves.map { jo("row" to it.row, "col" to it.col, "color" to it.color) }, "moveCount" to g.moves.size,
    "undoBy" to g.undoBy, "finishBy" to g.finishBy.toList(), "winnerId" to g.winnerId, "result" to g.result,
    "createdAt" to ts(g.createdAt), "updatedAt" to ts(g.updatedAt))

internal fun Store.game(call: Call): Game = games[call.p("id")] ?: notFound("对局")

internal fun Store.listGames(call: Call): JSONObject = jo("items" to games.values.sortedByDescending { it.serial }.map { gameJson(it, call.user) })

/** The caller invites the partner: status pending, caller is black. Body may carry a `name`. */
internal fun Store.createGame(call: Call): JSONObject {
    val g = Game(newId("game"), next(), call.json.str("name")?.ifBlank { null } ?: "五子棋 #${games.size + 1}",
        call.user.id, call.user.id, partner(call.user).id, now())
    games[g.id] = g
    emit("game.changed", g.id, call.user.id)
    return gameJson(g, call.user)
}

private fun requireState(ok: Boolean, message: String) { if (!ok) fail(409, "INVALID_GAME_STATE", message) }

/** Takes back [userId]'s last stone and everything played after it; the turn returns to that player. */
private fun undo(g: Game, userId: String) {
    val color = g.colorOf(userId)
    val from = g.moves.indexOfLast { it.color == color }
    if (from < 0) fail(409, "NOTHING_TO_UNDO", "还没有可以悔的棋")
    while (g.moves.size > from) g.moves.removeAt(g.moves.size - 1)
    g.nextColor = color; g.undoBy = ""
}

private fun fiveInRow(g: Game, last: Move): Boolean {
    val board = Array(SIZE) { IntArray(SIZE) }
    g.moves.forEach { board[it.row][it.col] = it.color }
    return listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1).any { (dr, dc) ->
        fun run(sign: Int): Int {
            var count = 0; var r = last.row + dr * sign; var c = last.col + dc * sign
            while (r in 0 until SIZE && c in 0 until SIZE && board[r][c] == last.color) { count++; r += dr * sign; c += dc * sign }
            return count
        }
        1 + run(1) + run(-1) >= 5
    }
}

/** {action, expectedVersion, row?, col?}. Every action needs expectedVersion == version (else 409) and bumps the version. */
internal fun Store.gameAction(call: Call): JSONObject {
    val g = game(call); val body = call.json; val me = call.user.id; val other = partnerId(me)
    val action = body.str("action")?.trim().orEmpty()
    if (body.str("expectedVersion")?.trim()?.toIntOrNull() != g.version)
        fail(409, "VERSION_CONFLICT", "棋局已更新（版本 ${g.version}），请刷新", jo("latest" to gameJson(g, call.user), "currentVersion" to g.version))
    val active = g.status == "active"
    when (action) {
        "accept" -> {
            requireState(g.status == "pending", "对局不在等待接受的状态")
            if (me == g.creatorId) fail(403, "FORBIDDEN", "只有受邀的一方可以接受")
            g.status = "active"; g.nextColor = 1
        }
        "cancel" -> {
            requireState(g.status == "pending", "只能取消尚未开始的对局")
            if (me != g.creatorId) fail(403, "FORBIDDEN", "只有发起方可以取消邀请")
            g.status = "cancelled"; g.result = "cancelled"
        }
        "move" -> {
            requireState(active, "对局未在进行中")
            if (g.undoBy.isNotEmpty()) fail(409, "UNDO_PENDING", "有待确认的悔棋请求")
            if (g.colorOf(me) != g.nextColor) fail(409, "NOT_YOUR_TURN", "还没轮到你")
            val row = body.str("row")?.toIntOrNull(); val col = body.str("col")?.toIntOrNull()
            if (row == null || col == null || row !in 0 until SIZE || col !in 0 until SIZE) fail(400, "INVALID_MOVE", "落子需要 0–14 的 row 和 col")
            if (g.moves.any { it.row == row && it.col == col }) fail(409, "POINT_OCCUPIED", "这里已经有棋子了")
            val move = Move(row, col, g.nextColor).also { g.moves += it }
            when {
                fiveInRow(g, move) -> { g.status = "finished"; g.winnerId = me; g.result = "five" }
                g.moves.size == SIZE * SIZE -> { g.status = "finished"; g.result = "draw" }
                else -> g.nextColor = 3 - g.nextColor
            }
        }
        "undo" -> { requireState(active, "对局未在进行中"); undo(g, me) }
        "undo_request" -> {
            requireState(active, "对局未在进行中")
            if (g.undoBy.isNotEmpty()) fail(409, "UNDO_PENDING", "已有待确认的悔棋请求")
            if (g.moves.none { it.color == g.colorOf(me) }) fail(409, "NOTHING_TO_UNDO", "还没有可以悔的棋")
            g.undoBy = me
        }
        "undo_cancel" -> { if (g.undoBy != me) fail(409, "NO_UNDO_REQUEST", "没有你的悔棋请求"); g.undoBy = "" }
        "undo_accept" -> { requireState(active, "对局未在进行中"); if (g.undoBy != other) fail(409, "NO_UNDO_REQUEST", "对方没有悔棋请求"); undo(g, other) }
        "undo_reject" -> { if (g.undoBy != other) fail(409, "NO_UNDO_REQUEST", "对方没有悔棋请求"); g.undoBy = "" }
        "resign" -> { requireState(active, "对局未在进行中"); g.status = "finished"; g.winnerId = other; g.result = "resign"; g.undoBy = "" }
        "end" -> { requireState(active || g.status in setOf("paused", "awaiting_resume"), "对局未在进行中"); g.status = "finished"; g.result = "ended"; g.undoBy = "" }
        "finish" -> {
            requireState(active || g.status in setOf("paused", "awaiting_resume"), "对局未在进行中")
            g.finishBy += me
            if (g.finishBy.size >= 2) { g.status = "finished"; g.result = "agreed"; g.undoBy = "" }
        }
        "resume" -> { requireState(g.status in setOf("paused", "awaiting_resume"), "对局没有暂停"); g.status = "active"; g.finishBy.clear() }
        else -> fail(400, "UNKNOWN_ACTION", "未知的棋局操作：$action")
    }
    g.version++; g.updatedAt = now()
    emit("game.changed", g.id, me)
    return gameJson(g, call.user)
}
