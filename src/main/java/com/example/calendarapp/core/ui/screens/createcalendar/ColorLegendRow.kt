/*
 * Draws one full-width legend row: a 44dp rounded swatch filled with the given color and carrying
 * a small edit icon, then the label text in the remaining width. The row is clickable only when
 * onClick is supplied. The swatch gets a 1dp outline only when borderColor is non-null. The icon
 * tint is chosen from the swatch color's luminance so the icon stays visible on both dark and
 * light fills.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun ColorLegendRow(
    color: Color,
    borderColor: Color? = null,
    text: String,
    helpText: String? = null,
    onClick: (() -> Unit)? = null
) {
    val colors = AppChromeTheme.colors
    // One shape instance is shared by clip and border, so the outline follows the same 4dp corners
    // as the fill.
    val swatchShape = RoundedCornerShape(4.dp)
    // When onClick is null, clickable is disabled, so the row takes no clicks and shows no ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping comes first so both border and background are cut to the rounded shape. Border
        // sits before background in the chain, so its stroke is drawn over the fill.
        Box(
            Modifier
                .size(44.dp)
                .clip(swatchShape)
                .then(
                    if (borderColor != null) {
                        Modifier.border(1.dp, borderColor, swatchShape)
                    } else {
                        // An empty Modifier leaves the chain unchanged when no border is wanted.
                        Modifier
                    }
                )
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            // For example, pure black has luminance 0, which is below 0.45, so the icon is white.
            // Pure white has luminance 1, so the icon is dark grey.
            Icon(
                Icons.Outlined.Edit,
                contentDescription = "Изменить цвет",
                // Light icon on dark swatches, dark icon on light ones
                tint = if (color.luminance() < 0.45f) Color.White else Color(0xFF303030),
                modifier = Modifier.size(16.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = colors.secondaryText,
            fontSize = 14.sp
        )
    }
}
