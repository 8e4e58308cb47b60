package com.ralvalin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List row with the start date, title and time zone fields. Each edit is written straight back
 * into its state without any check. SpaceSaveButton parses the date and zone only when saving.
 */
internal class ProfileFields(
    private val startState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val timeZoneState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips recomposition when no input changed and the composer is skipping.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-2135013545, `$changed`, -1, "com.ralvalin.app.ProfileScreen.<anonymous>.<anonymous>.<anonymous> (TogetherScreens.kt:40)")
        }
        // The first field has no top padding, so it sits directly under the preceding list item.
        OutlinedTextField(startState.value, { it: String ->
            startState.value = it
        }, Modifier.fillMaxWidth(), false, false, null, `ComposableSingletons$TogetherScreensKt`.INSTANCE.`getLambda_6$app_release`(), null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null, `$composer`, 1573248, 0, 0, 8388536)
        // The 14.dp top gap separates this field from the one above it. The time zone field below
        // uses the same gap.
        OutlinedTextField(titleState.value, { it: String ->
            titleState.value = it
        }, Modifier.fillMaxWidth().padding(top = 14.dp), false, false, null, `ComposableSingletons$TogetherScreensKt`.INSTANCE.`getLambda_7$app_release`(), null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null, `$composer`, 1573248, 0, 0, 8388536)
        OutlinedTextField(timeZoneState.value, { it: String ->
            timeZoneState.value = it
        }, Modifier.fillMaxWidth().padding(top = 14.dp), false, false, null, `ComposableSingletons$TogetherScreensKt`.INSTANCE.`getLambda_8$app_release`(), null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null, `$composer`, 1573248, 0, 0, 8388536)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
