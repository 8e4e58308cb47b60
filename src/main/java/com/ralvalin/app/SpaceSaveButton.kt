/*
 * On click, parses the start date and time zone text, then PATCHes the space with the title, date
 * and zone and the version last read from the space object, and refreshes the model. The button
 * stays enabled whenever nothing is busy, even with blank fields.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

internal class SpaceSaveButton(
    private val model: AppModel,
    private val startState: MutableState<String>,
    private val timeZoneState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val space: JSONObject,
    private val busyState: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedButton({
            model.run {
                // Validate the date and time zone before sending them.
                LocalDate.parse(startState.value)
                // ZoneId.of also accepts fixed offsets such as +08:00, not only region names. An
                // unknown ID throws here, so no request is sent.
                ZoneId.of(timeZoneState.value)
                // optInt returns 0 when the space has no version field, so 0 is then sent as the
                // expected version.
                val body = obj(
                    "startDate" to startState.value,
                    "title" to titleState.value,
                    "timeZone" to timeZoneState.value,
                    "expectedVersion" to space.optInt("version")
                )
                model.api.request("PATCH", "/v1/space", body)
                model.refresh()
                model.inform("共同日期已保存")
            }
        }, Modifier.fillMaxWidth(), !busyState.value) { Text("保存空间") }
    }
}
