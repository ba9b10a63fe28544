/*
 * Renders one option of a launcher icon picker as a rounded, bordered Surface holding the option's
 * preview drawable and its title, and reports taps through onClick. The selected flag changes only
 * the border, 2dp in the accent colour against 1dp in the card border colour, so the tile's size
 * stays the same either way.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.appicon.LauncherIconOption
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * One launcher icon choice: its preview and title; the selected one gets a thicker accent border.
 */
@Composable
fun LauncherIconChoiceTile(
    icon: LauncherIconOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // padding comes before clickable, so the 4dp gap around each tile is not part of its tap area.
    Surface(
        modifier = Modifier.padding(4.dp).clickable(onClick = onClick),
        shape = shape,
        color = colors.surface,
        border = if (selected) BorderStroke(2.dp, colors.accent) else BorderStroke(1.dp, colors.cardBorder)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The title doubles as the image's content description for screen readers.
            Image(
                painter = painterResource(icon.previewResId),
                contentDescription = icon.title,
                modifier = Modifier.size(48.dp)
            )
            // maxLines = 1 keeps every tile to one text line, so a long title is cut off.
            Text(icon.title, color = colors.primaryText, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}
