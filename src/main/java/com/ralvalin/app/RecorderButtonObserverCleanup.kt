/*
 * Unregisters a lifecycle observer from its owner when a Compose effect is disposed, so the
 * observer stops receiving events.
 */
package com.ralvalin.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RecorderButtonObserverCleanup(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
