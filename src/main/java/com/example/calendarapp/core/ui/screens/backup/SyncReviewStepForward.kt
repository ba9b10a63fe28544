package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.runtime.MutableIntState
import com.example.calendarapp.core.data.sync.CloudSyncVariant

/** Shows the next cloud variant, wrapping from the last to the first. */
internal class SyncReviewStepForward(
    private val variants: List<CloudSyncVariant>,
    private val slide: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Slide 2 of 3 gives 0. An empty list is skipped, avoiding % 0.
        if (variants.isNotEmpty()) slide.intValue = (slide.intValue + 1) % variants.size
    }
}
