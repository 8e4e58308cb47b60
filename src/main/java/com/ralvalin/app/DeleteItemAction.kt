/*
 * Sends a DELETE request carrying the item's version, then refreshes. Deleting an anniversary also
 * reschedules reminders. If the request throws, both follow-up steps are skipped.
 */
package com.ralvalin.app

import org.json.JSONObject

class DeleteItemAction(
    private val model: AppModel,
    private val collection: String,
    private val item: JSONObject,
) : (suspend () -> Unit) {
    override suspend fun invoke(): Unit {
        model.api.request("DELETE", "/v1/${collection}/${item.s("id")}?expectedVersion=${item.optInt("version")}")
        model.refresh()
        if (collection == "anniversaries") model.scheduleReminders()
    }
}
