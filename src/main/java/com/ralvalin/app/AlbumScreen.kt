package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import org.json.JSONObject

@Composable fun AlbumScreen(model: AppModel, nav: NavHostController) {
    val state = load(model, "/v1/albums?limit=100")
    val cursor = remember { mutableStateOf<String?>(null) }; val extra = remember { mutableStateOf(emptyList<JSONObject>()) }; val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Each new first page takes its cursor from that page and drops the pages appended earlier.
    LaunchedEffect(state.value.data) { cursor.value = state.value.data?.s("nextCursor"); extra.value = emptyList() }
    if (LoadingOrError(state.value, model)) return
    // A repeated id keeps its first copy, as the grid's keys must be unique.
    val items = (objects(array(state.value.data!!, "items")) + extra.value).distinctBy { s(it, "id") }
    LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size, AlbumItemsKey({ s(it as JSONObject, "id") }, items), AlbumItemsSpan({ _, _ -> GridItemSpan(1) }, items), AlbumItemsContentType(AlbumItemsNullContentType, items)) { AlbumScreenItem(items, selected, model)(it) }
        if (!cursor.value.isNullOrEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { AlbumLoadMore(model, cursor, extra) }
    }
    selected.value?.let { asset ->
        val index = items.indexOfFirst { s(it, "id") == s(asset, "id") }
        MediaViewer(model, asset, if (index < 0) null else "${index + 1} / ${items.size}",
            if (index > 0) AlbumAssetSelect(items[index - 1], selected) else null,
            if (index in 0 until items.lastIndex) AlbumAssetSelect(items[index + 1], selected) else null) { selected.value = null }
    }
}
