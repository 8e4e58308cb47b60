/*
 * Deletes an entry on the server, then purges local snapshots and media, refreshes the model and
 * navigates back.
 */
package com.ralvalin.app

import androidx.navigation.NavHostController
import org.json.JSONObject

internal suspend fun deleteEntry(model: AppModel, id: String, entry: JSONObject, nav: NavHostController) {
        // optInt sends 0 when the entry has no version field.
        model.api.request("DELETE", "/v1/entries/$id?expectedVersion=${entry.optInt("version")}")
        model.local.purgeSnapshots()
        model.local.clearMedia()
        model.refresh()
        nav.popBackStack()
}
