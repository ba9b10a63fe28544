/*
 * Scrolls a form to its top, then focuses the title field.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollAndFocusTitle(
    scrollState: ScrollState,
    titleFocusRequester: FocusRequester
) {
    // Suspends until the scroll animation finishes, so focus is requested afterwards.
    scrollState.animateScrollTo(0)
    titleFocusRequester.requestFocus()
}
