/*
 * Composable navigation destination that renders AlbumScreen with the shared model and nav
 * controller, ignoring the animation scope and back-stack entry it receives.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AlbumRoute(
    private val model: AppModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AlbumScreen(
            model = model,
            nav = nav,
        )
    }
}
