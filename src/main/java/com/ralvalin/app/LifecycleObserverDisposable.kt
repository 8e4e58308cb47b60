/*
 * Cleanup handle for a DisposableEffect: on disposal it first unregisters the observer from the
 * owner's lifecycle, then stops the model.
 */
package com.ralvalin.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        model.stop()
    }
}
