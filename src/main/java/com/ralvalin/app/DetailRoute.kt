/*
 * Navigation destination that opens DetailScreen for a single object, reading the object's id from
 * the back-stack entry's arguments.
 */
package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class DetailRoute(
    private val model: AppModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        DetailScreen(
            model = model,
            objectId = checkNotNull(checkNotNull(entry.arguments).getString("id")),
            nav = nav,
        )
    }
}
