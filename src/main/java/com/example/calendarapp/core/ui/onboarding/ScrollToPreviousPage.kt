/*
 * Animates the pager back by one page, targeting currentPage - 1; for example, page 3 goes to 2.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(pagerState: PagerState) {
    val previous = pagerState.currentPage - 1
    pagerState.animateScrollToPage(page = previous)
}
