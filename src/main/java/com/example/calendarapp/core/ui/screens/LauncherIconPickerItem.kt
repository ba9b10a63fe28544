/*
 * Draws one launcher icon tile for a grid index, marks it selected when it equals selectedIcon,
 * and reports taps through onSelect.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.calendarapp.core.appicon.LauncherIconOption

internal class LauncherIconPickerItem(
    private val items: List<Any?>,
    private val selectedIcon: LauncherIconOption,
    private val onSelect: (LauncherIconOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry of items must be a LauncherIconOption, or this cast throws.
        val icon = items[index] as LauncherIconOption
        LauncherIconChoiceTile(
            icon = icon,
            selected = icon == selectedIcon,
            onClick = { onSelect(icon) }
        )
    }
}
