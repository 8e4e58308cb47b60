/*
 * Renders the action controls for one game in a lazy list and sends the chosen action to the
 * server through act. The buttons shown depend on the game's status string and on whether the
 * current user is the white player or the one who raised a request. All state comes from the
 * caller: pending, connection, replay and confirm are read on each recomposition. Accept, undo and
 * resume go straight to act, while cancel, resign and finish only write a key into confirm and
 * leave the prompt to whoever observes it. act sets pending before its request starts, which
 * disables most buttons until it clears.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The class keeps no mutable state of its own, so every change to pending, replay or confirm made
 * here is visible to the caller that owns that state.
 */
class GameActionsItem(
    private val status: String,
    private val game: JSONObject,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val moves: List<JSONObject>,
    private val pending: MutableState<Boolean>,
    private val replay: MutableIntState,
    private val connection: State<String>,
    private val confirm: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            if (status == "invited") {
                // Only the user stored as whiteId can accept. Any other viewer sees the cancel
                // button, and it goes through confirm rather than act.
                if (game.s("whiteId") == model.api.uid) {
                    Button(
                        onClick = { act(game, scope, pending, model, replay, "accept") },
                        enabled = !pending.value && connection.value == "已连接"
                    ) { Text("接受邀请") }
                } else {
                    OutlinedButton(onClick = { confirm.value = "cancel" }, enabled = !pending.value) { Text("取消邀请") }
                }
            }
            if (status == "active") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // An empty undoBy means no undo request is open, and a new request needs at
                    // least one move and a live connection. If undoBy is the current user they may
                    // withdraw it; otherwise they are the other side and may accept or reject.
                    if (game.s("undoBy").isEmpty()) {
                        OutlinedButton(
                            onClick = { act(game, scope, pending, model, replay, "undo_request") },
                            enabled = moves.isNotEmpty() && !pending.value && connection.value == "已连接"
                        ) { Text("悔棋") }
                    } else if (game.s("undoBy") == model.api.uid) {
                        OutlinedButton(
                            onClick = { act(game, scope, pending, model, replay, "undo_cancel") },
                            enabled = !pending.value
                        ) { Text("撤回悔棋") }
                    } else {
                        Button(onClick = { act(game, scope, pending, model, replay, "undo_accept") }, enabled = !pending.value) { Text("同意悔棋") }
                        OutlinedButton(onClick = { act(game, scope, pending, model, replay, "undo_reject") }, enabled = !pending.value) { Text("拒绝") }
                    }
                }
                TextButton(onClick = { confirm.value = "resign" }, enabled = !pending.value) { Text("认输", color = LocalContentColor.current) }
            }
            if (status in listOf("paused", "awaiting_resume")) {
                Button(
                    onClick = { act(game, scope, pending, model, replay, "resume") },
                    enabled = !pending.value && connection.value == "已连接"
                ) {
                    // The colour in the label follows whiteId: the white player gets the white
                    // wording and any other user gets the black wording. An empty blackId picks
                    // the restart form of the label.
                    Text(
                        if (game.s("whiteId") == model.api.uid) {
                            if (game.s("blackId").isEmpty()) "以白方重开" else "以白方开始"
                        } else if (game.s("blackId").isEmpty()) "以黑方重开" else "以黑方开始"
                    )
                }
                // The user counts as having finished when their uid appears anywhere in the text
                // of the serialized finishBy array. Once that is true, the button is disabled and
                // its label changes.
                OutlinedButton(
                    onClick = { confirm.value = "finish" },
                    enabled = !pending.value && !game.array("finishBy").toString().contains(model.api.uid)
                ) {
                    val finished = game.array("finishBy").toString().contains(model.api.uid)
                    Text(if (finished) "等待对方结束" else "总结局面")
                }
            }
            if (status in listOf("finished", "cancelled")) {
                if (moves.isNotEmpty()) {
                    // A negative replay index stands for the final position.
                    Text("逐手回看 · ${if (replay.intValue < 0) moves.size else replay.intValue} / ${moves.size}")
                    // A range of 0..n with n-1 steps gives n+1 stops, one per position. For
                    // example, 3 moves give stops at 0, 1, 2 and 3. Dragging always stores a
                    // non-negative index, which replaces the -1 final marker.
                    Slider(
                        value = (if (replay.intValue < 0) moves.size else replay.intValue).toFloat(),
                        onValueChange = { replay.intValue = it.roundToInt() },
                        valueRange = 0f..moves.size.toFloat(),
                        steps = (moves.size - 1).coerceAtLeast(0)
                    )
                    Row {
                        // Both buttons first map -1 to moves.size and then clamp to 0..moves.size.
                        // For example, with 5 moves at the final position, the previous button
                        // yields 4.
                        OutlinedButton(onClick = {
                            replay.intValue =
                                ((if (replay.intValue < 0) moves.size else replay.intValue) - 1).coerceAtLeast(
                                    0
                                )
                        }) { Text("上一手") }
                        OutlinedButton(onClick = {
                            replay.intValue =
                                ((if (replay.intValue < 0) moves.size else replay.intValue) + 1).coerceAtMost(
                                    moves.size
                                )
                        }) { Text("下一手") }
                    }
                }
            }
        }
    }
}

/**
 * Posts the action with the game version the player saw, as GameScreen's own act does. The pending
 * flag drops taps while a request is in flight, and the game is refreshed after success and failure
 * alike, so the board returns to the stored state.
 */
fun act(game: JSONObject, scope: CoroutineScope, pending: MutableState<Boolean>, model: AppModel, replay: MutableIntState, action: String) {
    // This drops a second tap that arrives before recomposition has disabled the button.
    if (pending.value) return
    pending.value = true
    scope.launch {
        // org.json's optInt yields 0 when version is absent. On success, replay is reset to -1 so
        // that the board shows the final position again.
        try { model.api.request("POST", "/v1/games/${game.s("id")}/action", obj("action" to action, "expectedVersion" to game.optInt("version"))); replay.intValue = -1; model.refresh() }
        catch (e: Exception) { model.inform(e.message ?: "棋局操作失败"); model.refresh() }
        finally { pending.value = false }
    }
}
