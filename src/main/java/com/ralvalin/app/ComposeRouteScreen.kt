package com.ralvalin.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The entry editor. An edit (id given) takes its type from the loaded entry; a new entry (type
 * given) starts empty with prefill as its body. A kept local draft wins over both.
 */
@Composable fun ComposeRouteScreen(model: AppModel, nav: NavHostController, id: String, type: String, prefill: String = "") {
    val key = if (id.isEmpty()) "draft_new_$type" else "draft_$id"
    val kind = remember { mutableStateOf(type) }; val title = remember { mutableStateOf("") }; val body = remember { mutableStateOf("") }
    val mood = remember { mutableStateOf("") }; val speaker = remember { mutableStateOf("") }; val date = remember { mutableStateOf("") }; val unlock = remember { mutableStateOf("") }
    val layout = remember { mutableStateOf(obj("elements" to JSONArray())) }; val version = remember { mutableIntStateOf(0) }
    val existing = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; val uploadIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val sourceStatus = remember { mutableStateOf("") }; val saved = remember { mutableStateOf("") }; val conflict = remember { mutableStateOf<JSONObject?>(null) }
    val seal = remember { mutableStateOf(false) }; val initialized = remember { mutableStateOf(false) }; val committed = remember { AtomicBoolean(false) }
    val busy = model.busy.collectAsStateWithLifecycle(); val jobs by model.uploads.jobs.collectAsStateWithLifecycle()
    // Reads a local snapshot (existing, localUploads, sourceStatus) or a server entry (assets, status).
    fun fill(from: JSONObject) {
        kind.value = from.s("type", kind.value); title.value = from.s("title"); body.value = from.s("body"); mood.value = from.s("mood"); speaker.value = from.s("speaker")
        date.value = from.s("occurredOn").ifEmpty { LocalDate.now().toString() }; unlock.value = from.s("unlockAt")
        layout.value = from.optJSONObject("layout") ?: obj("elements" to JSONArray()); version.intValue = from.optInt("version")
        existing.value = (from.optJSONArray("existing") ?: from.array("assets")).objects()
        uploadIds.value = from.array("localUploads").let { a -> (0 until a.length()).map { a.getString(it) } }
        sourceStatus.value = from.s("sourceStatus", from.s("status")); initialized.value = true
    }
    // Runs again whenever initialized drops back to false (after a synced draft), reloading the start.
    LaunchedEffect(initialized.value) { if (!initialized.value) model.run { fill(model.local.read(key) ?: if (id.isEmpty()) obj("body" to prefill) else model.api.fetch("/v1/entries/$id")) } }
    val latestSnapshot = rememberUpdatedState(editorScreenSnapshot(kind.value, title, body, mood, speaker, date, unlock, version, existing, uploadIds, layout, sourceStatus))
    DisposableEffect(key) { EditorScreenDisposable(committed, model, key, initialized, latestSnapshot) }
    // Ready means no attachment is still unfinished; the board and the submit use the finished ones.
    val ready = jobs.none { it.s("localId") in uploadIds.value && it.s("state") != "ready" }
    val assets = existing.value + jobs.filter { it.s("localId") in uploadIds.value && it.s("state") == "ready" }.mapNotNull { it.optJSONObject("asset") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris -> model.run { editorScreenPickerUpload(uris, model, "entry", uploadIds) } }
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) model.run { editorScreenAudioUpload(model, uri, "entry", uploadIds) } }
    val t = kind.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { SectionTitle((if (id.isEmpty()) "写" else "编辑") + entryLabel(t)) }
        item { OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true) }
        item { OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text(if (t == "quote") "那句话" else "正文") }, minLines = 5) }
        item { if (t == "quote") OutlinedTextField(speaker.value, { speaker.value = it }, Modifier.fillMaxWidth(), label = { Text("说这句话的人") }, singleLine = true)
            else OutlinedTextField(mood.value, { mood.value = it }, Modifier.fillMaxWidth(), label = { Text("心情") }, singleLine = true) }
        item { OutlinedTextField(date.value, { date.value = it }, Modifier.fillMaxWidth(), label = { Text("日期 YYYY-MM-DD") }, singleLine = true) }
        if (t == "board") item { EditorBoardItem(model, assets, layout) }
        item { EditorPickerRow(picker, model, "entry", audio, uploadIds) }
        item { EditorUploadSection(model, uploadIds, existing) }
        item { with(EditorScreenItem(ready, model, key, t, title, body, mood, speaker, date, unlock, assets, id, committed, nav, busy, initialized, sourceStatus, version, existing, uploadIds, layout, saved, conflict, seal)) { Content() } }
        if (saved.value.isNotEmpty()) item { Text(saved.value, fontSize = 12.sp) }
    }
    if (seal.value) AlertDialog(onDismissRequest = { seal.value = false },
        confirmButton = { EditorPublishButton(model, ready, date, t, title, body, mood, speaker, assets, unlock, id, committed, key, nav, seal, layout, version, initialized, uploadIds, existing, conflict, sourceStatus, saved)() },
        dismissButton = { TextButton({ seal.value = false }) { Text("取消") } }, title = { Text("封存信件") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("信件会封存到开启时间，之前双方都无法阅读。"); OutlinedTextField(unlock.value, { unlock.value = it }, label = { Text("开启时间，如 2027-01-01T09:00") }, singleLine = true) } })
    // 采用服务端 keeps the local edits on the server's version; the other button takes the server copy.
    conflict.value?.let { latest -> AlertDialog(onDismissRequest = { conflict.value = null },
        confirmButton = { EditorConflictResetButton(latest, version, conflict)() },
        dismissButton = { TextButton({ fill(latest); conflict.value = null }) { Text("放弃本机修改") } }, title = { Text("内容已在别处更新") },
        text = { Text("服务端已有更新的版本。采用服务端版本后再次提交会保留当前修改，也可以放弃本机修改，改用服务端内容。") }) }
}

/**
 * Creates (POST) or updates (PATCH with expectedVersion) the entry with the given status. A 409
 * puts the server copy into conflict. A published entry, or a new one, closes the editor; a synced
 * draft of an existing entry stays open and reloads from the server.
 */
fun editorSubmit(model: AppModel, ready: Boolean, type: String, assets: List<JSONObject>, id: String, committed: AtomicBoolean, key: String, nav: NavHostController, date: MutableState<String>, title: MutableState<String>, body: MutableState<String>, mood: MutableState<String>, speaker: MutableState<String>, layout: MutableState<JSONObject>, unlock: MutableState<String>, version: MutableIntState, initialized: MutableState<Boolean>, uploadIds: MutableState<List<String>>, existing: MutableState<List<JSONObject>>, conflict: MutableState<JSONObject?>, sourceStatus: MutableState<String>, saved: MutableState<String>, status: String) = model.run {
    if (!ready) return@run
    // assets holds the kept attachments plus the asset of every ready upload, so its ids are the assetIds.
    val data = obj("type" to type, "status" to status, "title" to title.value, "body" to body.value, "mood" to mood.value, "speaker" to speaker.value, "occurredOn" to date.value, "assetIds" to ids(assets))
    if (type == "letter") data.put("unlockAt", unlock.value)
    if (type == "board") data.put("layout", layout.value)
    try { if (id.isEmpty()) model.api.request("POST", "/v1/entries", data) else model.api.request("PATCH", "/v1/entries/$id", data.put("expectedVersion", version.intValue)) }
    catch (err: ApiError) { if (err.status != 409) throw err; conflict.value = model.api.request("GET", "/v1/entries/$id"); return@run }
    model.local.delete(key); model.uploads.consume(uploadIds.value); model.refresh()
    if (status == "published" || id.isEmpty()) { committed.set(true); nav.popBackStack() } else { saved.value = "私密草稿已同步"; initialized.value = false }
}

/**
 * What the editor keeps locally under draft_<id> or draft_new_<type>; the local upload ids go
 * under localUploads, which AppModel consumes when the entry gets sealed.
 */
fun editorScreenSnapshot(type: String, title: MutableState<String>, body: MutableState<String>, mood: MutableState<String>, speaker: MutableState<String>, date: MutableState<String>, unlock: MutableState<String>, version: MutableIntState, existing: MutableState<List<JSONObject>>, uploadIds: MutableState<List<String>>, layout: MutableState<JSONObject>, sourceStatus: MutableState<String>): JSONObject =
    obj("type" to type, "title" to title.value, "body" to body.value, "mood" to mood.value, "speaker" to speaker.value, "occurredOn" to date.value, "unlockAt" to unlock.value, "layout" to layout.value,
        "version" to version.intValue, "existing" to JSONArray(existing.value), "localUploads" to JSONArray(uploadIds.value), "sourceStatus" to sourceStatus.value)
