/*
 * Posts the typed milestone comment, then clears the input and refreshes; a throwing request
 * leaves the text in place.
 */
package com.ralvalin.app

import androidx.compose.runtime.MutableState

internal suspend fun addMilestoneComment(model: AppModel, id: String, body: MutableState<String>) {
    model.api.request("POST", "/v1/milestones/$id/comments", obj("body" to body.value))
    body.value = ""
    model.refresh()
}
