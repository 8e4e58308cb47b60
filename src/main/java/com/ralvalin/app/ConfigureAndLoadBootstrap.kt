/*
 * Configures the API client with the entered URL, fetches the bootstrap object without auth, and
 * sets configured to true only if both calls return without throwing.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun configureAndLoadBootstrap(
    model: AppModel,
    url: MutableState<String>,
    bootstrap: MutableState<JSONObject?>,
    configured: MutableState<Boolean>,
) {
    model.api.configure(url.value)
    bootstrap.value = model.api.request("GET", "/v1/bootstrap", auth = false)
    configured.value = true
}
