/*
 * Adapts a lifecycle observer into a Compose DisposableEffectResult, so that disposing the effect
 * detaches the observer from the owner's lifecycle.
 */
package com.example.calendarapp.core.ui.screens.subscription

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Only removes the observer; this class never adds it, so the caller must register the
     * observer with lifecycleOwner first.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
