package com.ralvalin.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import org.json.JSONObject

internal class LazyListItemsLambda(
    private val json: JSONObject,
    private val option: Boolean,
    private val model: AppModel,
    private val text: String,
    private val firstFlag: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val intState: State<Int>,
    private val navController: NavHostController,
    private val secondFlag: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
  /**
   * Must match lazyListItems' parameter order. firstFlag and secondFlag share a type, so a swap
   * compiles but swaps their meaning.
   */
  public override fun invoke(scope: LazyListScope): Unit = lazyListItems(json, option, model,
      text, firstFlag, textState, intState, navController, secondFlag, scope)
}
