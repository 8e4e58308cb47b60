/*
 * Fetches the bootstrap object without auth and stores it in the given state.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadBootstrap(model: AppModel, bootstrap: MutableState<JSONObject?>) {
    bootstrap.value = model.api.request("GET", "/v1/bootstrap", auth = false)
}
