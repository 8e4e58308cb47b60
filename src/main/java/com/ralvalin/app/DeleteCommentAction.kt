package com.ralvalin.app

import org.json.JSONObject

/**
 * Deletes the comment by its id, then refreshes so the list drops it.
 */
internal class DeleteCommentAction(private val model: AppModel, private val c: JSONObject): () -> Unit { override fun invoke() { model.run { model.api.request("DELETE", "/v1/comments/${s(c, "id")}"); model.refresh() } } }
