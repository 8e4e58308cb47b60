/*
 * Callable that deletes a comment by its id through the API, then refreshes the model.
 */
package com.ralvalin.app

import org.json.JSONObject

internal class DeleteCommentAction(private val model: AppModel, private val comment: JSONObject): () -> Unit { override fun invoke() { model.run { model.api.request("DELETE", "/v1/comments/${s(comment, "id")}"); model.refresh() } } }
