/*
 * Renders a Load more button for a lazy grid cell; each click fetches up to 100 albums from the
 * current cursor, appends them to extra and advances cursor.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyGridItemScope.AlbumLoadMore(
  model: AppModel,
  cursor: MutableState<String?>,
  extra: MutableState<List<JSONObject>>,
) {
  // Loads the next page of albums and appends its items.
  val onClick = remember<() -> Unit>(model) { { model.run {
      val json = model.api.fetch("/v1/albums?limit=100" + "&cursor=${cursor.value}")
      extra.value = extra.value + json.array("items").objects()
      // Stores the response's next cursor so the following click continues from where this page
      // ended.
      cursor.value = json.s("nextCursor") } } }
  TextButton(onClick = onClick, content = { Text("Load more") })
}
