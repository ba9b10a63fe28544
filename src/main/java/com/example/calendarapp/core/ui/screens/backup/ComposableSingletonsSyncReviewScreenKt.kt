/*
 * Keeps two reusable icon lambdas that draw chevrons for stepping back and forth between options.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Composable lambda singletons for SyncReviewScreen */
internal object `ComposableSingletons$SyncReviewScreenKt` {
    /**
     * Left chevron, whose content description tells accessibility services it moves to the
     * previous option.
     */
    internal val `lambda$1103161426`: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, "Предыдущий вариант")
    }

    /**
     * Right chevron, paired with the one above and described as the next option.
     */
    internal val `lambda$1096734345`: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "Следующий вариант")
    }
}
