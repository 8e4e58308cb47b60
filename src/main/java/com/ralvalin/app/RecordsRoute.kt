/*
 * Destination that shows RecordsScreen with the model and nav controller. It passes no
 * initialType, so the screen falls back to its default parameter value.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class RecordsRoute(
    private val model: AppModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RecordsScreen(
            model = model,
            nav = nav,
        )
    }
}
