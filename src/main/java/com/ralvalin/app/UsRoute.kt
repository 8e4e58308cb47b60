/*
 * Destination that shows UsScreen and passes it the shared model and the nav controller. The
 * animation scope and back-stack entry it receives are never read.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class UsRoute(
    private val model: AppModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        UsScreen(
            model = model,
            nav = nav,
        )
    }
}
