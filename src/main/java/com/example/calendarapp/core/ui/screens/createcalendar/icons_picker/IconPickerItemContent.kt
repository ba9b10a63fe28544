/*
 * Draws one cell of an icon picker grid: invoke looks up the option at the given index and shows
 * it in a 30 dp clickable surface that passes the option to onSelect. The cell whose id equals
 * initialSelection is raised and filled yellow.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.icons_picker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.ui.theme.AppChromeColors

class IconPickerItemContent(
    private val items: List<IconOption>,
    private val onSelect: (IconOption) -> Unit,
    private val initialSelection: String,
    private val chromeColors: AppChromeColors
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        // The click lambda is remembered per onSelect and item, so recompositions reuse it until
        // either changes.
        Surface(
            modifier = Modifier
                .size(30.dp)
                .clickable(onClick = remember(onSelect, item) { { onSelect(item) } }),
            tonalElevation = if (item.id == initialSelection) 4.dp else 0.dp,
            // The selected icon is highlighted with a fixed yellow background.
            color = if (item.id == initialSelection) Color(0xFFFDEA09) else chromeColors.surfaceVariant
        ) {
            IconPickerIconContent(item, chromeColors)
        }
    }
}
