/*
 * Callable that stores the given comment as the current reply target in shared state.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReplyAction(private val comment: JSONObject, private val replying: MutableState<JSONObject?>): () -> Unit { override fun invoke() { replying.value = comment } }
