/*
 * Builds the Compose screens for the profile, the three shared collections (wishes, anniversaries,
 * milestones), milestone comments, the collection editor dialog and settings. Every screen reads
 * server JSON through load or AppModel flows and sends changes through model.run and
 * model.mutation, each with a method, path and optional body. Field values are held in remembered
 * Compose state and only sent when the user confirms. Media picked by the user goes through
 * model.upload, and the returned uploadIds are watched in model.uploads.jobs until they leave that
 * list. Collection edits also keep a local draft in model.local under a per-item key.
 */
package com.ralvalin.app

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Edits the signed-in user's nickname and bio and the shared space's start date, title and time
 * zone, loaded together from one /v1/me response. Each group has its own save button, sending a
 * PATCH to /v1/me or /v1/space.
 */
@Composable
fun ProfileScreen(model: AppModel) {
    val me by load(model, "/v1/me")
    // When LoadingOrError returns true the screen stops here, so the !! on the next line relies on
    // data being present whenever it returns false.
    if (LoadingOrError(me, model)) return
    val data = me.data!!; val user = data.getJSONObject("user"); val space = data.getJSONObject("space")
    // Keying remember on the JSON text resets the field when a reload brings different content,
    // but keeps the user's typing when the reloaded object is identical.
    val nick = remember(user.toString()) { mutableStateOf(s(user, "nickname")) }
    val bio = remember(user.toString()) { mutableStateOf(s(user, "bio")) }
    val start = remember(space.toString()) { mutableStateOf(s(space, "startDate")) }
    val title = remember(space.toString()) { mutableStateOf(s(space, "title")) }
    val zone = remember(space.toString()) { mutableStateOf(s(space, "timeZone", "Asia/Shanghai")) }
    // Holds the localId of the avatar upload staged from this screen, or an empty string when
    // none is pending.
    val avatar = remember { mutableStateOf("") }
    val uploads = model.uploads.jobs.collectAsStateWithLifecycle()
    val busy = model.busy.collectAsStateWithLifecycle()
    // A cancelled pick gives a null uri, which is ignored; otherwise the image is staged for
    // upload and its job becomes the pending avatar, attached when the profile is saved.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.run { avatar.value = model.uploads.stage(uri, "avatar") }
    }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { ProfileAvatarItem(model, user, picker, avatar) }
        item { Column { OutlinedTextField(nick.value, { nick.value = it }, label = { Text("昵称") }, modifier = Modifier.fillMaxWidth()); OutlinedTextField(bio.value, { bio.value = it }, label = { Text("内容留给你们的小窝") }, modifier = Modifier.fillMaxWidth()) } }
        item { ProfileSaveButton(model, nick, bio, user, uploads, busy, avatar)(this) }
        item { Spacer(Modifier.height(8.dp)) }
        item { ProfileFields(start, title, zone)(this) }
        item { SpaceSaveButton(model, start, zone, title, space, busy)(this) }
    }
}

/**
 * Lists one collection named by its path segment, with add, edit and delete actions. Any name
 * other than wishes or anniversaries is labelled as milestones. editing and deleting hold the row
 * a dialog is open for, with null meaning no dialog.
 */
@Composable
fun CollectionScreen(model: AppModel, collection: String) {
    val items by load(model, "/v1/$collection")
    val editing = remember { mutableStateOf<JSONObject?>(null) }; val deleting = remember { mutableStateOf<JSONObject?>(null) }
    val noun = when (collection) { "wishes" -> "愿望"; "anniversaries" -> "纪念日"; else -> "大事记" }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(when (collection) { "wishes" -> "一件一件，一起实现。"; "anniversaries" -> "每个值得记住的日子。"; else -> "沿着时间，回看我们。" }, Modifier.weight(1f), fontFamily = FontFamily.Serif)
            // An empty JSONObject opens the editor in create mode, because it has no id.
            IconButton(onClick = { editing.value = JSONObject() }) { Icon(Icons.Outlined.Add, contentDescription = "新增$noun") }
        }
        if (!LoadingOrError(items, model)) {
            val rows = objects(items.data!!.array("items"))
            LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (rows.isEmpty()) item { Text("还没有$noun") }
                // Dates are compared as strings, which matches calendar order only for zero-padded
                // year-month-day text. Milestones show newest first, anniversaries oldest first,
                // and wishes keep server order.
                val sorted = when (collection) { "milestones" -> rows.sortedByDescending { s(it, "date") }; "anniversaries" -> rows.sortedBy { s(it, "date") }; else -> rows }
                // Row ids serve as list keys and must be unique, since LazyColumn rejects
                // duplicate keys.
                items(sorted.size, key = { s(sorted[it], "id") }) { CollectionItemContent(sorted, it, collection, model, editing, deleting) }
            }
        }
    }
    // On save the dialog closes and the model refreshes. Anniversaries also reschedule reminders,
    // because their dates or reminder flags may have changed.
    editing.value?.let { CollectionEditor(model, collection, it, { editing.value = null }) { editing.value = null; model.refresh(); if (collection == "anniversaries") model.scheduleReminders() } }
    // The confirm button clears deleting before the request, so a second tap cannot send the
    // delete twice from the same dialog.
    deleting.value?.let { row -> AlertDialog(onDismissRequest = { deleting.value = null }, confirmButton = { TextButton(onClick = { deleting.value = null; model.run { DeleteItemAction(model, collection, row)() } }) { Text("确认") } }, dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } }, title = { Text("删除$noun") }, text = { Text("删除后无法恢复。") }) }
}

/**
 * Shows a toggle that, when open, loads a milestone's comments and offers a box to post a new one.
 * load is only called while open, so closing removes it from composition and the next open loads
 * again.
 */
@Composable fun MilestoneComments(model: AppModel, id: String) {
    var open by remember { mutableStateOf(false) }; var body by rememberSaveableState("")
    TextButton(onClick = { open = !open }) { Text(if (open) "收起回应" else "回应这件大事") }
    if (open) {
        val comments by load(model, "/v1/milestones/$id/comments")
        // Deleted comments keep their place with a placeholder text. The delete button appears
        // only for the current user's own comments that are not already deleted. createdAt is
        // trimmed to its first 16 characters after swapping T for a space.
        comments.data?.array("items")?.let { objects(it) }?.forEach { comment -> Column(Modifier.padding(vertical = 8.dp)) { Text(if (comment.optBoolean("deleted")) "原评论已删除" else s(comment, "body")); Text(s(comment, "createdAt").replace('T', ' ').take(16), fontSize = 11.sp); if (s(comment, "authorId") == model.api.uid && !comment.optBoolean("deleted")) TextButton(onClick = { model.run { model.mutation("DELETE", "/v1/comments/${comment.getString("id")}", idempotent = false) } }) { Text("删除") } } }
        comments.error?.let { Text(it, fontSize = 12.sp) }; OutlinedTextField(body, { body = it }, modifier = Modifier.fillMaxWidth(), label = { Text("写下回应") })
        // body is cleared inside the model.run block, after the mutation call returns.
        Button(onClick = { model.run { model.mutation("POST", "/v1/milestones/$id/comments", obj("body" to body)); body = "" } }, enabled = body.isNotBlank()) { Text("发布") }
    }
}

/**
 * A dialog that creates an item when the given item has no id, and edits it otherwise. The form
 * starts from a saved local draft if one exists, sends a POST or a PATCH on submit, then deletes
 * the draft and calls saved.
 */
@Composable fun CollectionEditor(model: AppModel, collection: String, item: JSONObject, close: () -> Unit, saved: () -> Unit) {
    // New items share the draft key ending in "new" for their collection. Without a key, remember
    // reads the draft only once per time the dialog enters composition.
    val key = "form_${collection}_${s(item, "id", "new")}"; val initial = remember { model.local.read(key) ?: item }
    var title by remember { mutableStateOf(s(initial, "title")) }; var body by remember { mutableStateOf(s(initial, "body")) }
    // Wishes store an optional targetDate that defaults to empty, while the other collections use
    // date and default to today in ISO form.
    var date by remember { mutableStateOf(s(initial, if (collection == "wishes") "targetDate" else "date", if (collection == "wishes") "" else LocalDate.now().toString())) }
    // yearly defaults to true when absent; reminder defaults to false.
    var yearly by remember { mutableStateOf(initial.optBoolean("yearly", true)) }; var reminder by remember { mutableStateOf(initial.optBoolean("reminder")) }
    var pending by remember { mutableStateOf<List<String>>(emptyList()) }; val uploads by model.uploads.jobs.collectAsStateWithLifecycle()
    // Picks up to 9 images or videos. Each is uploaded in turn, picks whose upload gives null are
    // dropped, and the new uploadIds are appended to pending.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        model.run { uris.mapNotNull { model.upload("milestones", it, null)?.optString("uploadId") }.let { added -> pending = pending + added } }
    }
    // Keep a local draft of the form, written half a second after the last change.
    LaunchedEffect(title, body, date, yearly, reminder) { delay(500); model.local.write(key, payload(collection, title, body, date, yearly, reminder)) }
    // Submit is enabled only when none of the pending uploadIds is still in the active job list,
    // so the request carries only finished uploads. The dismiss button saves the draft right away
    // instead of waiting for the debounced write.
    AlertDialog(onDismissRequest = close, confirmButton = { TextButton(onClick = { model.run { val id = s(item, "id"); val data = payload(collection, title, body, date, yearly, reminder).put("uploadIds", JSONArray(pending)); if (id.isEmpty()) model.mutation("POST", "/v1/$collection", data) else model.mutation("PATCH", "/v1/$collection/$id", data); model.local.delete(key); saved() } }, enabled = uploads.none { s(it, "uploadId") in pending }) { Text("提交") } }, dismissButton = { TextButton(onClick = { model.local.write(key, payload(collection, title, body, date, yearly, reminder)); close() }) { Text("存为草稿") } }, title = { Text(if (s(item, "id").isEmpty()) "新添一件小事" else "编辑小事") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Anniversaries have no body field, but payload still sends the body held in state.
            OutlinedTextField(title, { title = it }, label = { Text("名称") }); if (collection != "anniversaries") OutlinedTextField(body, { body = it }, label = { Text("说说这件事") }, minLines = 3); OutlinedTextField(date, { date = it }, label = { Text(if (collection == "wishes") "目标日期，可选" else "日期 YYYY-MM-DD") })
            if (collection == "anniversaries") { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(yearly, { yearly = it }); Text("每年重复") }; Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(reminder, { reminder = it }); Text("开启提醒偏好") }; Text("系统推送能力以服务器配置为准，无推送通道时需打开应用查看。", fontSize = 12.sp) }
            // Removing a row drops its id from pending first, so a cancelled upload can never be
            // submitted, then cancels the upload job.
            if (collection == "milestones") { OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) { Text("添加图片") }; UploadRows(model, pending, { id -> pending = pending - id; model.run { model.uploads.cancel(id) } }) }
            Text("输入自动保留在本机，提交成功后同步。", fontSize = 12.sp)
        }
    })
}

/**
 * Builds the shared request body. The date goes under targetDate for wishes and under date
 * otherwise, and a blank date is passed as null rather than as an empty string.
 */
private fun payload(collection: String, title: String, body: String, date: String, yearly: Boolean, reminder: Boolean): JSONObject {
    val day = if (collection == "wishes") "targetDate" else "date"
    return obj("title" to title, "body" to body, day to date.takeIf { it.isNotBlank() }, "yearly" to yearly, "reminder" to reminder)
}

/**
 * Covers notification permission, the cache limit and clearing, upload progress, signed-in devices
 * with revoke, birthday-password change and logout. Each destructive action only sets a flag; the
 * matching dialog below does the work.
 */
@Composable
fun SettingsScreen(model: AppModel) {
    val context = LocalContext.current; val me by model.me.collectAsStateWithLifecycle()
    var notifications by remember { mutableStateOf(ReminderScheduler.allowed(context)) }
    // The permission grant alone is not enough; ReminderScheduler.allowed must also agree. On
    // success the stored "reminder_jobs" entry is deleted before rescheduling.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notifications = granted && ReminderScheduler.allowed(context); if (notifications) { model.local.delete("reminder_jobs"); model.scheduleReminders() } else model.inform("纪念日通知尚未开启，仍可在应用内查看")
    }
    // The cache size is read once and refreshed only after clearing media, so it can fall behind
    // during uploads.
    val sessions by load(model, "/v1/devices"); var cacheSize by remember { mutableLongStateOf(model.local.bytes("media")) }
    var confirmClear by remember { mutableStateOf(false) }; var confirmLogout by remember { mutableStateOf(false) }; var keepLocal by remember { mutableStateOf(true) }; var revoke by remember { mutableStateOf<JSONObject?>(null) }
    var editBirthday by remember { mutableStateOf(false) }; var oldPassword by remember { mutableStateOf("") }; var newPassword by remember { mutableStateOf("") }
    // The limit is stored in bytes, with 1073741824 (1024³) as the default. The slider works in
    // whole units of that size over 1 to 20, so a slider value of 3.7 is truncated to 3 and stored
    // as 3221225472.
    val cacheLimit = remember { mutableLongStateOf(model.app.vault.read("settings")?.optLong("cacheBytes", 1073741824L) ?: 1073741824L) }; val uploads by model.uploads.jobs.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Android 13 (API 33) and later need the POST_NOTIFICATIONS runtime permission. Older
        // versions only re-check ReminderScheduler.allowed.
        item { Column { Text("大事提醒"); Row(verticalAlignment = Alignment.CenterVertically) { Text(if (notifications) "通知已开启" else "通知未开启，仍可在应用内查看", Modifier.weight(1f)); Button(onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(android.Manifest.permission.POST_NOTIFICATIONS) else { notifications = ReminderScheduler.allowed(context); if (notifications) model.scheduleReminders() } }) { Text("打开授权") } } } }
        // The MB figure uses integer division by 1048576, so anything under one unit shows as 0.
        // The limit is saved only when the user presses the save button.
        item { Column { Text("缓存与上传"); Text("已用空间 ${cacheSize / 1048576} MB"); Slider((cacheLimit.value / 1073741824L).toFloat(), { cacheLimit.value = it.toLong() * 1073741824L }, valueRange = 1f..20f); Text("上限已保存，媒体写入会在下一次启动后套用，避免中断正在上传的文件。"); Button(onClick = { model.app.vault.write("settings", obj("cacheBytes" to cacheLimit.value)) }) { Text("保存上限") }; TextButton(onClick = { confirmClear = true }) { Text("清除元数据和可重取媒体缓存") } } }
        if (uploads.isNotEmpty()) item { UploadRows(model, uploads.map { s(it, "localId") }) }
        item { Text("已登录设备") }
        // With no data yet, or after an error, the device list is empty, and the error text is
        // added below.
        items(sessions.data?.array("items")?.let { objects(it) } ?: emptyList(), key = { s(it, "id") }) { device -> Row(verticalAlignment = Alignment.CenterVertically) { Text("${s(device, "name")} · 最近 ${s(device, "lastUsedAt").take(10)}", Modifier.weight(1f)); TextButton(onClick = { revoke = device }) { Text("撤销") } } }
        sessions.error?.let { error -> item { Text(error, fontSize = 12.sp) } }
        item { Column { Text(me?.let { s(it, "nickname") }.orEmpty()); Button(onClick = { editBirthday = true }) { Text("修改生日密码") }; TextButton(onClick = { confirmLogout = true }) { Text("退出当前设备") } } }
    }
    // Re-reads the media size right after clearing, so the label reflects what remains.
    if (confirmClear) AlertDialog(onDismissRequest = { confirmClear = false }, confirmButton = { TextButton(onClick = { model.local.clearMedia(); cacheSize = model.local.bytes("media"); confirmClear = false }) { Text("清除") } }, dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } }, title = { Text("清除缓存") }, text = { Text("会清除本机会话与可重取缓存。") })
    // keepLocal defaults to true and is passed to logout as chosen in the checkbox.
    if (confirmLogout) AlertDialog(onDismissRequest = { confirmLogout = false }, confirmButton = { TextButton(onClick = { confirmLogout = false; model.run { model.logout(keepLocal) } }) { Text("退出") } }, dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("取消") } }, title = { Text("退出当前设备") }, text = { Column { Text("会清除本机会话与可重取缓存。未同步数据按下方选择处理。离线时无法撤销服务器会话。"); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(keepLocal, { keepLocal = it }); Text("保留本机私密草稿与上传源文件，仅原账号可恢复") } } })
    // Revoking posts to the device path with a ":revoke" suffix and no body.
    revoke?.let { device -> AlertDialog(onDismissRequest = { revoke = null }, confirmButton = { TextButton(onClick = { revoke = null; model.run { model.mutation("POST", "/v1/devices/${s(device, "id")}:revoke", idempotent = false) } }) { Text("撤销") } }, dismissButton = { TextButton(onClick = { revoke = null }) { Text("取消") } }, title = { Text("撤销设备") }, text = { Text("${s(device, "name")} 将需要重新输入生日登录。") }) }
    // revokeSessions is always sent as true. Both fields are cleared on every way the dialog
    // closes, so the next opening starts empty.
    if (editBirthday) AlertDialog(onDismissRequest = { editBirthday = false; oldPassword = ""; newPassword = "" }, confirmButton = { TextButton(onClick = { model.run { model.mutation("PATCH", "/v1/me", obj("oldBirthday" to oldPassword, "newBirthday" to newPassword, "revokeSessions" to true), idempotent = false); editBirthday = false; oldPassword = ""; newPassword = "" } }) { Text("确定") } }, dismissButton = { TextButton(onClick = { editBirthday = false; oldPassword = ""; newPassword = "" }) { Text("取消") } }, title = { Text("修改生日密码") }, text = { Column { OutlinedTextField(oldPassword, { oldPassword = it }, label = { Text("旧生日数字") }, visualTransformation = PasswordVisualTransformation()); OutlinedTextField(newPassword, { newPassword = it }, label = { Text("新生日数字") }, visualTransformation = PasswordVisualTransformation()); Text("确认后撤销本人所有设备的登录状态。", fontSize = 12.sp) } })
}
