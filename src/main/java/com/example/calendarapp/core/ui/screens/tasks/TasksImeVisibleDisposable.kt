/*
 * Undoes a view's window-insets listener and a given global-layout listener when the owning
 * DisposableEffect leaves composition.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class TasksImeVisibleDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
        // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, hence the
        // check.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
