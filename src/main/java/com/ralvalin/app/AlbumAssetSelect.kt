/*
 * Invoking it stores its asset in the shared selection state, serving as a no-argument callback.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AlbumAssetSelect(
    private val asset: JSONObject,
    private val selected: MutableState<JSONObject?>,
) : Function0<Unit> {
  public override operator fun invoke() {
    selected.value = asset
  }
}
