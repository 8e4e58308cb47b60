/*
 * Three Compose screens built on AppModel flows and REST calls through model.api: a chat screen, a
 * Gomoku game screen, and the 15-by-15 board that game screen draws. The chat screen pages
 * messages by sequence number and merges them into one list. It shows queued outbox sends after
 * them, posts delivery and read receipts, and keeps an unsent draft with its attached uploads in
 * local storage. The chat screen reloads whenever model.revision changes. The game screen lists
 * games and posts each action with the shown game's version, and it can step back through past
 * moves. It passes a move list and a tap callback to GomokuBoard, which turns taps into row and
 * column.
 */
package com.ralvalin.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable fun ChatScreen(model: AppModel) {
    // The saved draft is read once, when the screen first composes, and falls back to an empty
    // JSONObject when nothing was stored; it seeds the input text and the attached upload ids
    // below.
    val draft = remember { model.local.read("chat_input") ?: JSONObject() }
    val revision by model.revision.collectAsStateWithLifecycle(); val outbox by model.outbox.collectAsStateWithLifecycle()
    val online by model.sync.online.collectAsStateWithLifecycle(); var messages by remember { mutableStateOf(listOf<JSONObject>()) }
    var error by remember { mutableStateOf("") }; var input by remember { mutableStateOf(draft.s("body")) }
    // older starts true, so the load-earlier button shows before any short page proves there is
    // nothing earlier; loading keeps the empty-list text hidden until the first pull finishes.
    var loading by remember { mutableStateOf(true) }; var older by remember{mutableStateOf(true)}
    var uploadIds by remember { mutableStateOf(draft.array("uploadIds").let { a -> (0 until a.length()).map { a.getString(it) } }) }
    var toDelete by remember{mutableStateOf<JSONObject?>(null)}
    val listState = rememberLazyListState(); val scope=rememberCoroutineScope()
    val jobs by model.uploads.jobs.collectAsStateWithLifecycle(); val lifecycle=LocalLifecycleOwner.current.lifecycle
    // Fetches one page of at most 50 messages: the latest page when beforeSeq is null, otherwise
    // the page before that sequence number.
    suspend fun pull(beforeSeq: String? = null) {
        try{
            // Example: beforeSeq "120" gives "/v1/messages?limit=50&beforeSeq=120"; with null,
            // orEmpty adds nothing to the URL.
            val history=model.api.fetch("/v1/messages?limit=50${beforeSeq?.let{"&beforeSeq=$it"}.orEmpty()}"); val rows=objects(history.array("items"))
            // Later copies of the same id replace earlier ones, then order by sequence number. The
            // latest page replaces the rows it spans (all of them when it is not full), so a
            // withdrawn message leaves; older pages loaded before stay.
            val from=when{beforeSeq!=null->Long.MAX_VALUE; rows.size<50->Long.MIN_VALUE; else->rows.first().s("seq").toLongOrNull()?:0L}
            // Worked cases: a full latest page whose first seq is 101 keeps loaded rows below 101
            // and replaces the rest; a latest page of 30 rows uses Long.MIN_VALUE, so no earlier
            // row survives the filter; an older page uses Long.MAX_VALUE and only adds rows. older
            // changes only on older pages, and stays true when exactly 50 came back. An offline
            // response sets the banner and posts no delivery receipt; loading is cleared in
            // finally even on failure.
            messages=(messages.filter{(it.s("seq").toLongOrNull()?:0L)<from}+rows).associateBy{it.s("id")}.values.sortedBy{it.s("seq").toLongOrNull()?:0L}; if(beforeSeq!=null) older=rows.size==50; error=if(history.optBoolean("_offline")) "离线历史 · 待联网同步" else ""; if(!history.optBoolean("_offline")) rows.lastOrNull()?.let{ model.api.request("POST","/v1/messages/receipt",obj("deliveredSeq" to it.s("seq"))) }
        }catch(e:Exception){error=e.message ?: "消息读取失败"}finally{loading=false}
    }
    // Reload on every revision and keep the list pinned to the bottom if it already was.
    LaunchedEffect(revision) {
        // shouldRefocus is taken from the list as it was before pull; it is true when nothing is
        // visible yet. The "history" item takes index 0, so message i sits at index i+1 and index
        // messages.size is the newest message.
        val shouldRefocus = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { it.index >= messages.size - 1 } ?: true; pull(); if(shouldRefocus && messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
    }
    // Debounced save of the unsent draft.
    LaunchedEffect(input, uploadIds) { delay(400); model.local.write("chat_input", obj("body" to input, "uploadIds" to JSONArray(uploadIds))) }
    // This restarts whenever messages changes. It reports a read receipt for the newest message
    // whose id is among the visible keys, and only while the screen is resumed: rows that came into
    // view before (during the screen's entering transition) are reported once it is. The "history"
    // key and outbox keys never match a message id. A failed receipt is dropped.
    LaunchedEffect(messages) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { snapshotFlow{listState.layoutInfo.visibleItemsInfo.map{it.key.toString()}}.distinctUntilChanged().collect{keys-> messages.lastOrNull{it.s("id") in keys}?.let{seen->launch{runCatching{model.api.request("POST","/v1/messages/receipt",obj("readSeq" to seen.s("seq")))}}} } } }
    // At most 9 items can be picked; each picked uri is staged for "chat" and its returned id is
    // appended to the attachments.
    val picker=rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris -> model.run {
        uris.map { uri -> model.uploads.stage(uri, "chat") }.let { staged -> uploadIds = uploadIds + staged }
    }}
    Column(Modifier.fillMaxSize()) {
        // Any online id other than the user's own uid counts as the other side being online.
        Text(if (online.any { it != model.api.uid }) "对方当前在线" else "对方当前未连接", Modifier.fillMaxWidth().padding(horizontal=22.dp, vertical=8.dp), fontSize = 12.sp)
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 22.dp), fontSize = 12.sp)
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The "history" item is always present, but its button shows only while older is true.
            // It pages back from the first loaded message; with no messages the seq is null and
            // the latest page is fetched again.
            item(key="history"){ if(older) TextButton(onClick={scope.launch{pull(messages.firstOrNull()?.s("seq"))}}){Text("加载更早消息")} }
            if(messages.isEmpty() && !loading) item { Text("这一页还没有对话。") }
            // Rows are keyed by message id, which is what the read-receipt effect matches against
            // the visible keys.
            items(messages, key={it.s("id")}) { message ->
                val mine=message.s("senderId") == model.api.uid
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    Text(message.s("body"),style=MaterialTheme.typography.bodyLarge)
                    MediaStrip(model, message.array("assets").objects())
                    // The withdraw button appears only on the user's own messages and opens the
                    // confirmation dialog below.
                    if(mine)TextButton(onClick={toDelete=message}){Text("撤回")}
                }
            }
            // Queued sends come after the loaded messages, keyed by clientMessageId, and show
            // their body with a sending label.
            items(outbox, key = { it.s("clientMessageId") }) { pending -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.End) { Text(pending.s("body") + " · 发送中", style = MaterialTheme.typography.labelMedium) } }
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Removing an attachment drops its id from the draft and consumes the upload job.
            UploadRows(model, uploadIds) { id -> uploadIds = uploadIds - id; model.run { model.uploads.consume(listOf(id)) } }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(8.dp)){
                // A finished recording adds its id to the same attachment list as picked media.
                OutlinedButton(onClick={picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))}){Text("图片")}; RecorderButton(model,"chat"){uploadIds = uploadIds + it}
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f), placeholder = { Text("说点什么…") }, maxLines = 4)
                // Sending waits until every attached upload is ready.
                val canSend = (input.isNotBlank() || uploadIds.isNotEmpty()) && uploadIds.all { id -> jobs.any { it.s("localId") == id && it.s("state") == "ready" } }
                // The message carries the assetIds of the upload jobs matching the attached ids.
                // Those jobs are then consumed, the draft is cleared, and the saved draft record
                // is deleted.
                Button(enabled = canSend, onClick = {
                    val ready = jobs.filter { it.s("localId") in uploadIds }
                    model.enqueueMessage(input, JSONArray(ready.map { it.s("assetId") }))
                    model.uploads.consume(uploadIds)
                    uploadIds = emptyList(); input = ""; model.local.delete("chat_input")
                }) { Text("发送") }
            }
        }
    }
    // The dialog closes before the DELETE is sent, and the screen refreshes after it.
    toDelete?.let{m->AlertDialog(onDismissRequest={toDelete=null},confirmButton={TextButton(onClick={toDelete=null;model.run{model.api.request("DELETE","/v1/messages/${m.s("id")}",obj());model.refresh()}}){Text("撤回")}},dismissButton={TextButton(onClick={toDelete=null}){Text("取消")}},title={Text("撤回消息")},text={Text("撤回后双方都将看不到这条消息。")})}
}

@Composable fun GameScreen(model: AppModel) {
    // replay is -1 for the live position; otherwise it counts how many moves the board shows. An
    // empty selectedId means the first listed game.
    val games by load(model, "/v1/games"); var selectedId by remember { mutableStateOf("") }; var replay by remember { mutableIntStateOf(-1) }
    var pending by remember { mutableStateOf(false) }; var confirm by remember { mutableStateOf("") }; val connectivity by model.api.connectivity.collectAsStateWithLifecycle()
    val list = games.data?.array("items")?.let(::objects).orEmpty()
    // When the selected id is empty or no longer listed, the first game is shown; with no games,
    // game is null.
    val game = list.firstOrNull { it.s("id") == selectedId } ?: list.firstOrNull()
    val scope = rememberCoroutineScope()
    // Only one action runs at a time, because pending blocks re-entry until finally. Each request
    // carries the shown game's version as expectedVersion, and row and col are added only when
    // given. Success leaves replay and refreshes; failure shows the error and also refreshes, so
    // the screen shows the server's state.
    fun act(action: String, row: Int? = null, col: Int? = null) {
        if(game==null||pending)return;pending=true;scope.launch{try{val body=obj("action" to action,"expectedVersion" to game.optInt("version"));if(row!=null)body.put("row",row);if(col!=null)body.put("col",col);model.api.request("POST","/v1/games/${game.s("id")}/action",body);replay=-1;model.refresh()}catch(e:Exception){model.inform(e.message?:"棋局操作失败");model.refresh()}finally{pending=false}}
    }
    // Nothing below renders while LoadingOrError returns true.
    if (LoadingOrError(games, model)) return
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { Text("五子棋", style = MaterialTheme.typography.headlineLarge) }
        // Offer a new game when there is none or every listed game is over.
        if (game == null || list.all { it.s("status") in listOf("finished", "cancelled") }) {
            // selectedId is cleared so that after refresh the first listed game is shown; the
            // button needs the connected connectivity value.
            item { Button(enabled = connectivity == "已连接", onClick = { selectedId = ""; model.run { model.api.request("POST", "/v1/games", obj()); model.refresh() } }) { Text("发起新对局") } }
        }
        if (game != null) {
            // mine is 1 when the user holds black and 2 otherwise, the same numbering the board
            // uses for stone colors. Placing a stone needs an active game, the user's turn, no
            // open undo request, no action in flight, a connection, and the live view.
            val status = game.s("status"); val moves=objects(game.array("moves")); val mine = if(game.s("blackId")==model.api.uid)1 else 2;val turn=game.optInt("nextColor");val canAct=status=="active"&&turn==mine&&game.s("undoBy").isEmpty()&&!pending&&connectivity=="已连接"&&replay<0
            item {
                Text(when(status){"active"->if(turn==mine) "轮到你" else "等待对方"; "pending"->"等待对方响应"; else->"棋局已结束"}, color = MaterialTheme.colorScheme.primary)
                if(game.s("undoBy").isNotEmpty())Text("撤销请求等待确认",color=MaterialTheme.colorScheme.primary)
                if(connectivity!="已连接")Text(connectivity,style=MaterialTheme.typography.labelMedium)
            }
            // During replay only the first replay moves are drawn, and canAct is false, so the
            // board ignores taps.
            item { GomokuBoard(if (replay >= 0) moves.take(replay) else moves, canAct) { row,col->act("move",row,col) } }
            item {
                val ready=!pending&&connectivity=="已连接"
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){
                    // Undo is enabled only once the user has a stone on the board.
                    if(status=="active"){OutlinedButton(onClick={act("undo")},enabled=ready&&moves.any{it.optInt("color")==mine}){Text("悔棋")}
                    OutlinedButton(onClick={confirm="resign"},enabled=ready){Text("认输")}
                    OutlinedButton(onClick={confirm="end"},enabled=ready){Text("结束")}}
                    if(status=="pending"&&game.optBoolean("isCreator")){OutlinedButton(onClick={confirm="cancel"},enabled=ready){Text("取消邀请")}}
                    if(status=="pending"&&!game.optBoolean("isCreator")){Button(onClick={act("accept")},enabled=ready){Text("接受")}}
                    // Entering replay hides the last move: with 10 moves it shows 9, and with none
                    // it shows 0. Pressing the button again returns to -1.
                    TextButton(onClick = { replay = if (replay < 0) (moves.size - 1).coerceAtLeast(0) else -1 }) { Text(if (replay < 0) "复盘上一手" else "回到现局") }
                    // Stepping forward stops at moves.size, which shows the full position while
                    // still in replay.
                    if (replay >= 0) OutlinedButton(onClick = { replay = (replay + 1).coerceAtMost(moves.size) }) { Text("前进一手") }
                }
            }
        }
        item { Text("对局列表", style = MaterialTheme.typography.titleMedium) }
        // Picking a game from the list also leaves replay.
        items(list, key = { it.s("id") }) { entry ->
            TextButton(onClick = { selectedId = entry.s("id"); replay = -1 }, modifier = Modifier.fillMaxWidth()) { Text(entry.s("status")) }
        }
    }
    // confirm holds the pending action name. It is copied before being cleared and then sent as
    // the action ("resign", "end" or "cancel"); every value except resign and cancel gets the
    // end-game title.
    if(confirm.isNotEmpty())AlertDialog(onDismissRequest={confirm=""},confirmButton={TextButton(onClick={val a=confirm;confirm="";act(a)}){Text("确定")}},dismissButton={TextButton(onClick={confirm=""}){Text("取消")}},title={Text(when(confirm){"resign"->"确认认输";"cancel"->"取消邀请";else->"结束未完棋局"})},text={Text(if(confirm=="resign")"服务器确认后，本局将以认输结束。" else "操作以服务器确认的棋局状态为准。")})
}

@Composable fun GomokuBoard(moves: List<JSONObject>, enabled: Boolean, move: (Int, Int) -> Unit) {
    // Grid lines and star points share this faded onSurface color.
    val line = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    // The running tap handler reads the latest moves and callback, so a switch to another game with
    // as many moves plays there.
    val currentMoves by rememberUpdatedState(moves); val currentMove by rememberUpdatedState(move)
    // The accessibility description repeats the move count and whether a tap will place a stone.
    Canvas(Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant).semantics{contentDescription="十五乘十五五子棋棋盘，已下${moves.size}手，${if(enabled)"可落子" else "等待服务器确认或对方落子"}"}.pointerInput(enabled, moves.size) {
        // Restarts the tap handler whenever the enabled state or the move count changes.
        detectTapGestures { offset ->
            if (!enabled) return@detectTapGestures
            // The board edge is 5.5% of the width on each side, and 14 gaps lie between the 15
            // lines. Example: width 1000 px gives pad 55 and cell about 63.6; a tap at x=120 gives
            // (120-55)/63.6 ≈ 1.02, which rounds to column 1.
            val pad = size.width * .055f; val cell = (size.width - pad * 2) / 14
            val c = ((offset.x - pad) / cell).roundToInt()
            val r = ((offset.y - pad) / cell).roundToInt()
            // Rounding snaps to the nearest intersection, so taps just past the edge lines still
            // land on 0 or 14. Taps farther out become -1 or 15 and are ignored, as are taps on
            // occupied points.
            if (r !in 0..14 || c !in 0..14 || currentMoves.any { it.optInt("row") == r && it.optInt("col") == c }) return@detectTapGestures
            currentMove(r, c)
        }
    }) {
        // Drawing uses the same pad and cell as the tap handler, so drawn points and tap targets
        // line up; aspectRatio keeps the height equal to the width.
        val pad = size.width * .055f; val cell = (size.width - pad * 2) / 14
        for (i in 0..14) { val p = pad + i * cell; drawLine(line, Offset(pad, p), Offset(size.width - pad, p), strokeWidth = 1f); drawLine(line, Offset(p, pad), Offset(p, size.height - pad), strokeWidth = 1f) }
        listOf(3, 7, 11).forEach { r -> listOf(3, 7, 11).forEach { c -> drawCircle(line, 3f, Offset(pad + c * cell, pad + r * cell)) } }
        // Each move is drawn at its column and row: color 1 is black and any other value is white,
        // with a gray outline on every stone.
        moves.forEachIndexed { index, m ->
            val center = Offset(pad + m.optInt("col") * cell, pad + m.optInt("row") * cell)
            val color = if (m.optInt("color") == 1) Color.Black else Color.White
            drawCircle(color, cell * .43f, center); drawCircle(Color.Gray, cell * .43f, center, style = Stroke(1f))
            // Only the most recent stone gets a small dot, in the opposite color to the stone.
            if (index == moves.lastIndex) drawCircle(if (m.optInt("color") == 1) Color.White else Color.Black, cell * .1f, center)
        }
    }
}
