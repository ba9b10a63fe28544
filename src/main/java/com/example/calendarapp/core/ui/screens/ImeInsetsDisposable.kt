/*
 * Removes the view's window-insets listener when the disposable effect ends, by setting it to
 * null.
 */
package com.example.calendarapp.core.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

internal class ImeInsetsDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
