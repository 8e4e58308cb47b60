package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import org.json.JSONObject

@Composable fun DetailScreen(model: AppModel, nav: NavHostController, objectId: String) {
    val state = load(model, "/v1/entries/$objectId"); val comments = load(model, "/v1/entries/$objectId/comments")
    val delete = remember { mutableStateOf(false) }; val comment = remember { mutableStateOf("") }; val replying = remember { mutableStateOf<JSONObject?>(null) }
    if (LoadingOrError(state.value, model)) return
    val entry = state.value.data!!; val locked = entry.optBoolean("locked")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { DetailHeader(entry)() }
        // A sealed letter shows neither its body nor its attachments, only the paper.
        if (!locked) { item { with(DetailTextItem(entry)) { invoke() } }; item { with(DetailMediaItem(model, entry)) { invoke() } } }
        if (s(entry, "type") == "board") item { with(DetailBoardItem(model, entry)) { invoke() } }
        if (locked) item { with(DetailPaperItem(entry)) { invoke() } }
        item { with(DetailStampRow(entry, model, objectId)) { invoke() } }
        item { DetailActions(entry, nav, objectId, delete)() }
        val list = comments.value.data?.let { objects(array(it, "items")) } ?: emptyList()
        items(list.size) { DetailCommentItem(list, comments, model, replying)(this, it) }
        item { DetailCommentsItem(comment, model, objectId, replying) }
    }
    if (delete.value) AlertDialog({ delete.value = false },
        confirmButton = { TextButton({ delete.value = false; model.run { deleteEntry(model, objectId, entry, nav) } }) { Text(if (locked) "撤回" else "删除") } },
        dismissButton = { TextButton({ delete.value = false }) { Text("取消") } },
        title = { Text(if (locked) "撤回信件" else "删除记录") }, text = { Text("删除后无法恢复。") })
}
