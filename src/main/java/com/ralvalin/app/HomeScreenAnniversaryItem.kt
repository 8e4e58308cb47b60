/*
 * Passes Paper the date's title, a fixed subtitle, a lambda that navigates to the anniversaries
 * route, and HomeScreenAnniversaryBody as its content.
 */
package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import org.json.JSONObject

@Composable
fun LazyItemScope.HomeScreenAnniversaryItem(date: JSONObject, nav: NavHostController) {
    Paper(s(date, "title"), "下一个纪念日", { nav.navigate("anniversaries") }) {
        HomeScreenAnniversaryBody(date)
    }
}
