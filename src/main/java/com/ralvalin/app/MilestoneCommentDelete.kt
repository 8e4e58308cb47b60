/*
 * Deletes a milestone comment by its "id" field, then refreshes the model.
 */
package com.ralvalin.app

import org.json.JSONObject

internal suspend fun deleteMilestoneComment(model: AppModel, comment: JSONObject) {
    model.api.request("DELETE", "/v1/milestone-comments/${s(comment, "id")}")
    model.refresh()
}
