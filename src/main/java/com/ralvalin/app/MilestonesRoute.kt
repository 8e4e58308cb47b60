/*
 * Destination that shows CollectionScreen for "milestones". It takes no nav controller and ignores
 * its scope and entry.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class MilestonesRoute(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CollectionScreen(model, "milestones")
    }
}
