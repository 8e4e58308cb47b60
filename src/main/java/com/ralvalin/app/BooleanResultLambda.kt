package com.ralvalin.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BooleanResultLambda(
    private val model: AppModel,
    private val context: Context,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
    private val thirdFlag: MutableState<Boolean>,
    private val callback: (Int) -> Unit,
    private val text: String,
    private val intState: MutableIntState,
) : Function1<Boolean, Unit> {
  /**
   * Forwards the Boolean result last. The three flag states share a type, so their order must
   * match booleanResult's.
   */
  public override fun invoke(result: Boolean): Unit = booleanResult(model, context, firstFlag,
      secondFlag, thirdFlag, callback, text, intState, result)
}
