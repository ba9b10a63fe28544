package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

// Clickable header row of an archive group: an arrow that rotates when expanded,
// followed by the group title with its count.
@Composable
private fun ArchiveGroupRow(
    id: String,
    title: String,
    count: Int,
    expanded: Boolean,
    onClick: () -> Unit
) {
    val chromeColors = AppChromeTheme.colors
    // Rotating the right-pointing arrow by 90 degrees makes it point down when expanded. The id in
    // the label keeps each group's animation apart in animation tooling.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "restoreArchiveGroupArrow_$id"
    )

    // Padding comes after clickable, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // With no content description, screen readers skip the arrow and read only the title.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .rotate(rotation),
            tint = chromeColors.iconTint
        )


        // Takes the width left after the 28dp arrow. Zero is still shown, e.g. "Work (0)".
        Text(
            text = "$title ($count)",
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            color = chromeColors.primaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )

    }
}
