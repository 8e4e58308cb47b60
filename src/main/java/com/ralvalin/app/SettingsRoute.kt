/*
 * Destination that shows SettingsScreen with the shared model. Neither the animation scope nor the
 * back-stack entry is used.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class SettingsRoute(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SettingsScreen(model)
    }
}
