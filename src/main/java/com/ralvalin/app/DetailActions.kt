/*
 * Shows the action row for an entry's detail view: an optional edit button that navigates to the
 * edit route, and a second button that only sets the shared delete flag. Whatever observes that
 * flag carries out the confirmation or removal. The second label switches on the entry's locked
 * value.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import androidx.navigation.NavHostController

import org.json.JSONObject

internal class DetailActions(
    private val entry: JSONObject,
    private val nav: NavHostController,
    private val id: String,
    private val delete: MutableState<Boolean>
    ) {
    @Composable()
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Only non-letters and unsent letter drafts can be edited
            if (s(entry, "type") != "letter" || s(entry, "status") == "draft") {
                // The edit route carries the entry id, e.g. id "42" gives "edit/42".
                TextButton({ nav.navigate("edit/$id") }) {
                    Text("编辑")
                }
            }
            // Nothing is deleted here; this only raises the flag for the observer.
            TextButton({ delete.value = true }) {
                // optBoolean gives false when locked is missing or not a boolean, so such entries
                // show the delete-record label.
                Text(if (entry.optBoolean("locked")) "撤回信件" else "删除记录")
            }
        }
    }

}
