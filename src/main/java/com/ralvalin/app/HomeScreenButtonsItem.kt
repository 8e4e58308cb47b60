/*
 * Lays out two buttons side by side at the top of a row: a filled one that opens the
 * compose/journal route and an outlined one that opens the game route.
 */
package com.ralvalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun LazyItemScope.HomeScreenButtonsItem(nav: NavHostController) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Both buttons use weight(1f), so they split the row's width evenly once the 12 dp gap is
        // taken out.
        Button(onClick = { nav.navigate("compose/journal") }, modifier = Modifier.weight(1f)) { Text("记录今天") }
        OutlinedButton(onClick = { nav.navigate("game") }, modifier = Modifier.weight(1f)) { Text("心动喜欢") }
    }
}
