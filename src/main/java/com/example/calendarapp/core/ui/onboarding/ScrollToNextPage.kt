/*
 * Animates the pager forward by one page, targeting currentPage + 1; for example, page 2 goes to
 * 3.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(pagerState: PagerState) {
    val next = pagerState.currentPage + 1
    pagerState.animateScrollToPage(page = next)
}
