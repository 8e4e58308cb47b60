package com.ralvalin.app

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

/**
 * Holds the captured values so disposableEffect can run later with this scope; it returns whatever
 * disposableEffect returns.
 */
internal class DisposableEffectLambda(
    private val lifecycleOwner: LifecycleOwner,
    private val firstState: MutableState<String>,
    private val model: AppModel,
    private val secondState: MutableState<String>,
    private val thirdState: MutableState<String>,
    private val callback: (Int) -> Unit,
    private val text: String,
) : Function1<DisposableEffectScope, Any?> {
  public override fun invoke(scope: DisposableEffectScope): Any? = disposableEffect(lifecycleOwner,
      firstState, model, secondState, thirdState, callback, text, scope)
}
