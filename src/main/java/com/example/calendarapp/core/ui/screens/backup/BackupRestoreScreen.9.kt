package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.BackupImportSummary
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Error panels use fixed light-red and dark-red colors instead of theme colors. The message text
 * always uses the theme's primary text color.
 */
@Composable
private fun StatusPanel(
    title: String,
    message: String,
    isError: Boolean
) {
    val colors = AppChromeTheme.colors

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = if (isError) Color(0xFFFFEDEC) else colors.surface
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (isError) Color(0xFF9F1D16) else colors.primaryText
            )
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primaryText
            )
        }
    }
}

/**
 * removeSuffix is case-sensitive and returns the name unchanged when it lacks that exact ending.
 */
private fun AutoBackupArchive.displayNameWithoutExtension(): String =
    name.removeSuffix(".calendarbackup")

/**
 * Any exception during conversion or formatting yields the fallback text instead of propagating.
 */
private fun formatArchiveSavedAt(createdAtEpochMillis: Long): String =
    runCatching {
        // The month name comes from the default locale, so the same pattern renders differently
        // per device language.
        val formatter = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm")
        val resolvedInstant = Instant.ofEpochMilli(createdAtEpochMillis)
        // The system zone decides the shown hour, so one millis value displays differently across
        // devices.
        resolvedInstant
            .atZone(ZoneId.systemDefault())
            .format(formatter)
    }.getOrDefault("дата неизвестна")

private fun buildImportSummary(summary: BackupImportSummary): String {
    val sections = mutableListOf<String>()
    // Sections are listed in this fixed order. With no flag set, nothing follows the colon.
    if (summary.calendarsChanged) sections += "календари"
    if (summary.calendarDataChanged) sections += "данные календарей"
    if (summary.tasksChanged) sections += "задачи"
    if (summary.schedulesChanged) sections += "расписания"
    if (summary.appSettingsChanged) sections += "настройки приложения"
    if (summary.eventSettingsChanged) sections += "настройки событий"

    return buildString {
        append("Восстановление завершено. Обновлено: ")
        append(sections.joinToString(", "))
        append(". Совпавшие разделы были обновлены или слиты.")
    }
}
