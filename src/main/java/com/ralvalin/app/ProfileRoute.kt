/*
 * Destination that shows ProfileScreen with the shared model, ignoring the animation scope and
 * back-stack entry.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class ProfileRoute(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(model)
    }
}
