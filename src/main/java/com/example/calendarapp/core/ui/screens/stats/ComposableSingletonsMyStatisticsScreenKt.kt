/*
 * Holds one shared row-content lambda that shows a fixed label. It is built once, when the object
 * is first loaded, so every caller reuses the same instance.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$MyStatisticsScreenKt` {
    internal val `lambda$-1313570782`: @Composable RowScope.() -> Unit = run {
        val content: @Composable RowScope.() -> Unit = {
            Text("Открыть Premium")
        }
        // The key passed here is the same number that appears in the property name.
        composableLambdaInstance(-1313570782, false, content) as @Composable RowScope.() -> Unit
    }
}
