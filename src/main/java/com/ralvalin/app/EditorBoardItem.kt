/*
 * Hands the layout's current JSON to BoardEditor and writes each edited layout back into the
 * shared state, so readers recompose.
 */
package com.ralvalin.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun EditorBoardItem(
    model: AppModel,
    assets: List<JSONObject>,
    layout: MutableState<JSONObject>,
) {
    BoardEditor(model, layout.value, assets) { layout.value = it }
}
