/*
 * Draws one tappable settings row: a circular badge tinted with the caller's tone, a title with an
 * optional subtitle, and a trailing chevron. Taps on the whole row go to onClick only while
 * enabled is true, and text colors come from AppChromeTheme.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * A null subtitle drops the second line, and enabled set to false blocks clicks while leaving the
 * look unchanged.
 */
@Composable
fun TransferSettingsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector,
    tone: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 14 dp inset lies inside the touch area.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
    ) {
        // The badge fill is tone at 10% alpha, so even an opaque tone gives a faint disk behind
        // the full-strength icon.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(42.dp)
                .background(tone.copy(alpha = 0.10f), CircleShape),
        ) {
            // A null content description means accessibility services skip the icon and announce
            // only the title text.
            Icon(icon, null, tint = tone, modifier = Modifier.size(24.dp))
        }
        // weight(1f) gives the text all leftover width, which pushes the chevron to the right
        // edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(title, color = AppChromeTheme.colors.primaryText, style = MaterialTheme.typography.titleSmall)
            subtitle?.let { Text(it, color = AppChromeTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        }
        Icon(Icons.Default.ChevronRight, null, tint = AppChromeTheme.colors.secondaryText)
    }
}
