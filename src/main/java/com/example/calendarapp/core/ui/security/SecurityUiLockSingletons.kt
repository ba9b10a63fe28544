/*
 * Keeps label lambdas as top-level values, so every use shares one instance.
 */
package com.example.calendarapp.core.ui.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val pinLabel: @Composable () -> Unit = { Text("PIN") }

/**
 * The RowScope receiver matches a Material3 Button content slot.
 */
internal val systemCheckButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть системную проверку")
}

internal val openButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть")
}
