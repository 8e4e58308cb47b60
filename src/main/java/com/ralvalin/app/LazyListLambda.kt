package com.ralvalin.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Carries 27 captured values into albumLazyList, called once per list build with the list scope.
 */
internal class LazyListLambda(
    private val firstText: String,
    private val firstFlag: MutableState<Boolean>,
    private val count: MutableState<Int>,
    private val firstList: MutableState<List<JSONObject>>,
    private val optionalText: MutableState<String?>,
    private val secondList: MutableState<List<JSONObject>>,
    private val secondFlag: MutableState<Boolean>,
    private val selection: MutableState<JSONObject?>,
    private val contentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val model: AppModel,
    private val secondText: String,
    private val intentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val thirdFlag: MutableState<
      Boolean>,
    private val fourthFlag: MutableState<Boolean>,
    private val items: List<JSONObject>,
    private val fifthFlag: MutableState<Boolean>,
    private val option: Boolean,
    private val thirdText: String,
    private val fourthText: String,
    private val atomicFlag: AtomicBoolean,
    private val navController: NavHostController,
    private val scrollState: State<ScrollState>,
    private val firstTextState: MutableState<String>,
    private val secondTextState: MutableState<String>,
    private val intState: MutableIntState,
    private val thirdTextState: MutableState<String>,
    private val sixthFlag: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
  /**
   * Arguments must keep albumLazyList's parameter order. Six MutableState<Boolean> and several
   * String values share types, so swapping two still compiles but wires the wrong state. The scope
   * always goes last.
   */
  public override fun invoke(scope: LazyListScope): Unit = albumLazyList(firstText, firstFlag,
      count, firstList, optionalText, secondList, secondFlag, selection, contentLauncher, model,
      secondText, intentLauncher, thirdFlag, fourthFlag, items, fifthFlag, option, thirdText,
      fourthText, atomicFlag, navController, scrollState, firstTextState, secondTextState,
      intState, thirdTextState, sixthFlag, scope)
}
