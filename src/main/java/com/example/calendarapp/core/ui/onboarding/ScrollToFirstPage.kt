package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.pager.PagerState

/**
 * Jumps the pager back to the first tour page without animation.
 */
private suspend fun scrollToFirstPage(pagerState: PagerState) {
    // scrollToPage jumps instantly, so intermediate pages are never shown during the reset.
    pagerState.scrollToPage(page = 0)
}
