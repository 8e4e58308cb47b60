package com.ralvalin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LetterRecordsRoute(
    private val model: AppModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Same records screen as RecordsRoute, but it opens on the "letter" type.
        RecordsScreen(
            model = model,
            nav = nav,
            initialType = "letter",
        )
    }
}
