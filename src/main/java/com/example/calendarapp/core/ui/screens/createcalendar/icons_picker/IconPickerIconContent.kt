package com.example.calendarapp.core.ui.screens.createcalendar.icons_picker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeColors

/**
 * The option's vector centred in its picker cell, tinted with the chrome icon colour.
 */
@Composable
fun IconPickerIconContent(item: IconOption, chromeColors: AppChromeColors) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The item's id serves as the content description, so accessibility services read out the
        // id itself. The glyph stays 20 dp whatever size the cell is.
        Icon(
            imageVector = item.image,
            contentDescription = item.id,
            modifier = Modifier.size(20.dp),
            tint = chromeColors.iconTint
        )
    }
}
