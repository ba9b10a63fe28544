/*
 * Reports the current screen to analytics and resets the bottom bar dragging flag to false.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState

internal fun trackScreen(
    currentScreen:        MutableState<String>,
    isBottomBarDragging:  MutableState<Boolean>
) {
    com.example.calendarapp.analytics.Analytics.screen(currentScreenOf(currentScreen))
    setBottomBarDragging(isBottomBarDragging, false)
}
