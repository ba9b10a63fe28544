package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.ui.theme.AppChromeTheme

// One archive file in the restore list; the arrow turns when the row is expanded.
@Composable
private fun ArchiveFileRow(
    archive: AutoBackupArchive,
    expanded: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // The arrow turns 90 degrees when expanded. The label carries the archive name so each row's
    // animation can be told apart in animation tooling.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "restoreArchiveFileArrow_${archive.name}"
    )
    // Modifier order matters here: the background sits under the click ripple, and padding comes
    // after clickable so the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 28.dp, top = 7.dp, end = 10.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow has no content description, so screen readers skip it and read only the row's
        // text.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.iconTint,
            modifier = Modifier
                .size(26.dp)
                .rotate(arrowRotation)
        )
        // The weight lets the text column fill the width left after the fixed 26dp arrow.
        Column(modifier = Modifier.weight(1f).padding(start = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                displayNameWithoutExtension(archive),
                color = colors.primaryText,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                "Сохранён: ${formatArchiveSavedAt(archive.createdAtMillis)}",
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun AnalyzingPanel() {
    val colors = AppChromeTheme.colors
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = colors.surface) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No progress value is passed, so the indicator spins indefinitely rather than showing
            // a fraction.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = colors.primaryText,
                strokeWidth = 2.dp
            )
            Text("Анализирую архив...", color = colors.primaryText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
