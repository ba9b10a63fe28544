/*
 * Lets the user name the archive, set an optional password and tick which kinds of data to
 * include, then exports the given calendar on a coroutine. The result either opens a share chooser
 * for the written file or shows the failure text as a toast. Form values live in remembered state,
 * and each checkbox change replaces the options object whole. isExporting keeps the button
 * disabled while an export is in progress.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.BackupArchiveExporter
import com.example.calendarapp.core.data.backup.BackupExportResult
import com.example.calendarapp.core.data.backup.CalendarExportOptions
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.io.File
import kotlinx.coroutines.launch

/**
 * Exports one calendar with the chosen kinds of data into an archive in the cache "backups" folder
 * and offers it to another app, like the share button of the backup screen.
 */
@Composable
fun CalendarExportScreen(
    calendar: BaseCalendar?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // The default name is computed once and kept across recompositions. The user can edit it
    // freely until export.
    var archiveName by remember { mutableStateOf(BackupArchiveExporter.defaultArchiveName()) }
    var password by remember { mutableStateOf("") }
    // Only notes and reminders start switched on. Every other flag keeps CalendarExportOptions'
    // own default.
    var options by remember { mutableStateOf(CalendarExportOptions(includeNotes = true, includeReminders = true)) }
    var isExporting by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the current options, so each row always shows the live
    // flag. The third element builds a new options value with one field changed. For example,
    // unticking "Готовка" yields options.copy(includeCooking = false), which the checkbox then
    // stores back into options.
    val choices = listOf<Triple<String, Boolean, (Boolean) -> CalendarExportOptions>>(
        Triple("Заметки", options.includeNotes) { options.copy(includeNotes = it) },
        Triple("Напоминания", options.includeReminders) { options.copy(includeReminders = it) },
        Triple("Настройки событий", options.includeEventSettings) { options.copy(includeEventSettings = it) },
        Triple("Дни рождения", options.includeBirthdays) { options.copy(includeBirthdays = it) },
        Triple("Праздники", options.includeHolidays) { options.copy(includeHolidays = it) },
        Triple("Готовка", options.includeCooking) { options.copy(includeCooking = it) },
        Triple("Доходы и расходы", options.includeWorkMoney) { options.copy(includeWorkMoney = it) },
        Triple("Оценки цикла", options.includeFemaleCycleRatings) { options.copy(includeFemaleCycleRatings = it) },
        Triple("Интимные отметки", options.includeIntimateMarks) { options.copy(includeIntimateMarks = it) },
        Triple("Предсказания", options.includeFatePredictions) { options.copy(includeFatePredictions = it) },
    )

    Scaffold(
        topBar = { AppTopBar(title = "Экспорт календаря", onBack = onBack) },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no calendar the header says none is chosen, and the export button below stays
            // disabled.
            Text(
                text = calendar?.title ?: "Календарь не выбран",
                color = colors.primaryText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedTextField(
                value = archiveName,
                onValueChange = { archiveName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя файла") },
                singleLine = true,
                colors = backupTextFieldColors()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пароль архива") },
                placeholder = { Text("Оставьте пустым, если пароль не нужен") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = backupTextFieldColors()
            )
            // Rows appear in list order. Each destructures into its title, its current flag and
            // its updater.
            choices.forEach { (title, checked, update) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = { options = update(it) })
                    Text(title, color = colors.primaryText)
                }
            }
            // The handler also returns early on a null calendar, matching the enabled check. The
            // name is normalized and written back to the field before export, so the field shows
            // the exact file name used. isExporting is set before launching, which disables the
            // button at once.
            OutlinedButton(
                onClick = {
                    val target = calendar ?: return@OutlinedButton
                    val finalName = normalizeArchiveName(archiveName)
                    archiveName = finalName
                    isExporting = true
                    scope.launch {
                        // The archive goes into a "backups" folder inside the app's cache dir,
                        // under the normalized name.
                        val archiveFile = File(File(context.cacheDir, "backups"), finalName)
                        val result = BackupArchiveExporter.createCalendarExportFile(
                            context = context,
                            outputFile = archiveFile,
                            requestedName = finalName,
                            calendarId = target.id,
                            options = options,
                            password = password
                        )
                        // The flag is cleared before the result is looked at, so the button comes
                        // back after both success and failure.
                        isExporting = false
                        when (result) {
                            is BackupExportResult.Success -> context.startActivity(
                                Intent.createChooser(buildShareArchiveIntent(context, archiveFile), "Отправить календарь")
                            )
                            is BackupExportResult.Failed ->
                                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = calendar != null && !isExporting,
                shape = RoundedCornerShape(8.dp)
            ) {
                // The label follows isExporting, so the user sees the export is still running.
                Text(if (isExporting) "Экспортирую..." else "Выгрузить")
            }
        }
    }
}
