/*
 * Renders the settings screen for automatic on-device backups: a scaffold whose top-bar help
 * action opens an explanatory dialog, above a block of backup controls. LocalBackupControls
 * collects the stored settings flows and RollingBackupManager's status as Compose state. It writes
 * every change back through coroutines launched from one remembered scope. It reloads the archive
 * list from AutoBackupManager whenever the rolling status timestamp changes or a manual copy
 * succeeds. AutoBackupArchiveList and the two private formatters turn each archive into a name, a
 * local date and a size line.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.core.data.backup.BackupExportResult
import com.example.calendarapp.core.data.backup.RollingBackupManager
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Composes the top bar, the controls and the optional help dialog; onBack is only handed to the
 * top bar.
 */
@Composable
fun AutoBackupSettingsScreen(
    onBack: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Set to true by the top bar's right action and reset both by dismissing the dialog and by its
    // confirm button; being remembered state, it starts out false each time the screen enters
    // composition.
    var showHelp by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            AppTopBar(
                title = "Автокопии",
                onBack = onBack,
                rightActionIcon = Icons.AutoMirrored.Filled.HelpOutline,
                rightActionContentDescription = "Как работают автокопии",
                onRightActionClick = { showHelp = true }
            )
        },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            LocalBackupControls()
        }
    }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) {
                    Text("Понятно")
                }
            },
            title = {
                Text("Как работают автокопии")
            },
            text = {
                Text(
                    text = "После изменений приложение обновляет актуальную копию на этом телефоне и хранит до 10 ежедневных архивов. При удалении приложения внутренняя актуальная копия удаляется.",
                    color = colors.secondaryText
                )
            },
            containerColor = colors.surface,
            titleContentColor = colors.primaryText
        )
    }
}

/**
 * Reads and edits the auto-backup settings, shows the rolling backup status, and lets the user
 * create a copy by hand; everything below the status text is composed only while auto-backups are
 * enabled.
 */
@Composable
fun LocalBackupControls() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // With initial = false the switch first renders off and the rest of the column stays hidden
    // until the preferences flow delivers its first value.
    val enabled by AppSettingsPrefs.autoBackupEnabledFlow(context).collectAsState(initial = false)
    // collectAsState without an initial value means status is a StateFlow, so its current value is
    // available on the first frame.
    val rollingStatus by RollingBackupManager.status.collectAsState()
    val useCustomPassword by AppSettingsPrefs.autoBackupUseCustomPasswordFlow(context)
        .collectAsState(initial = false)
    val customPassword by AppSettingsPrefs.autoBackupCustomPasswordFlow(context)
        .collectAsState(initial = "")
    // Keyed on the stored password, so the draft is replaced whenever the saved value changes, for
    // example right after saving; typing changes only the draft, and nothing is persisted until
    // the save button is pressed.
    var passwordDraft by remember(customPassword) { mutableStateOf(customPassword) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Starts empty and is only filled by refreshArchives.
    var archives by remember { mutableStateOf<List<AutoBackupArchive>>(emptyList()) }
    var creatingCopy by remember { mutableStateOf(false) }

    // Each call starts a separate coroutine in the composition's scope and assigns whatever
    // listBackups returns, so the list on screen is the result of the call that finishes last.
    fun refreshArchives() {
        scope.launch {
            archives = AutoBackupManager.listBackups(context)
        }
    }

    // Runs once on first composition, which loads the initial list even when no copy exists yet,
    // and again each time the rolling backup reports a new creation time, so copies made in the
    // background appear without a manual refresh.
    LaunchedEffect(rollingStatus.createdAtMillis) {
        refreshArchives()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Surface(
            color = colors.surface,
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Автокопии на телефоне",
                    color = colors.primaryText,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The checked state comes from the preferences flow, so the switch only flips
                // after setAutoBackupEnabledAndSync has stored the new value and the flow emits
                // it.
                Switch(
                    checked = enabled,
                    onCheckedChange = { checked ->
                        scope.launch { setAutoBackupEnabledAndSync(context, checked) }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(0xFFFEEA08),
                        checkedTrackColor = Color(0xFFFFF9D6),
                        checkedBorderColor = colors.cardBorder.copy(alpha = 0.25f)
                    )
                )
            }
        }

        // Priority is error, then in progress, then unsaved changes, then last copy time, then
        // none; an error is therefore shown even while a new copy is being created. The !! is
        // needed because a property of another object cannot be smart-cast after the null check.
        val statusText = when {
            rollingStatus.error != null -> rollingStatus.error.orEmpty()
            rollingStatus.isCreating -> "Создаётся копия…"
            rollingStatus.backupDirty -> "Есть несохранённые изменения"
            rollingStatus.createdAtMillis != null -> "Последняя копия: ${formatArchiveDate(rollingStatus.createdAtMillis!!)}"
            else -> "Копий на этом телефоне пока нет"
        }
        Text(
            text = statusText,
            color = colors.secondaryText
        )

        // Leaves the Column lambda early, so the password section, the create button and the
        // archive list are not composed at all while disabled, while the toggle and status text
        // above stay visible.
        if (!enabled) return@Column

        Surface(
            color = colors.surface,
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Использовать свой пароль",
                        color = colors.primaryText,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Stores only the use-custom-password flag; the password itself is saved
                    // separately by the button below.
                    Switch(
                        checked = useCustomPassword,
                        onCheckedChange = { checked ->
                            scope.launch { AppSettingsPrefs.setAutoBackupUseCustomPassword(context, checked) }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color(0xFFFEEA08),
                            checkedTrackColor = Color(0xFFFFF9D6),
                            checkedBorderColor = colors.cardBorder.copy(alpha = 0.25f)
                        )
                    )
                }
                // The field, the visibility row and the save button each repeat this check, so all
                // three appear and disappear together.
                if (useCustomPassword) {
                    OutlinedTextField(
                        value = passwordDraft,
                        onValueChange = { value ->
                            passwordDraft = value
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Пароль") },
                        visualTransformation = if (passwordVisible) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                }

                if (useCustomPassword) {
                    // Making the whole row clickable lets a tap on the label toggle visibility
                    // too, not only a tap on the checkbox.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { passwordVisible = !passwordVisible },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Checkbox(
                            checked = passwordVisible,
                            onCheckedChange = { passwordVisible = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFFFEEA08),
                                checkmarkColor = Color.Black
                            )
                        )
                        Text(
                            text = "Показать пароль",
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                if (useCustomPassword) {
                    // Saves the draft exactly as typed, without trimming; the button is disabled
                    // while the draft is empty or whitespace only, so such a value cannot be saved
                    // from here.
                    Button(
                        onClick = {
                            scope.launch {
                                AppSettingsPrefs.setAutoBackupPassword(context, passwordDraft)
                            }
                        },
                        enabled = passwordDraft.isNotBlank(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF26261B),
                            contentColor = Color(0xFFFDEA09)
                        ),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Сохранить пароль")
                    }
                }
            }
        }

        // The enabled flag and the check inside onClick both depend on creatingCopy, so a second
        // tap that lands before recomposition disables the button still starts no second copy.
        Button(
            onClick = {
                // Ignore repeated taps while a copy is being created
                if (!creatingCopy) {
                    creatingCopy = true
                    scope.launch {
                        val result = AutoBackupManager.createAutoBackup(context)
                        // Cleared once createAutoBackup returns, whatever the result, but the
                        // archive list is reloaded only when the result is
                        // BackupExportResult.Success.
                        creatingCopy = false
                        if (result is BackupExportResult.Success) {
                            refreshArchives()
                        }
                    }
                }
            },
            enabled = !creatingCopy,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF26261B),
                contentColor = Color(0xFFFDEA09)
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (creatingCopy) "Создаю..." else "Создать копию сейчас")
        }

        // Shows the last loaded list, which may be empty before the first refresh completes.
        AutoBackupArchiveList(archives = archives)
    }
}

/**
 * Lists the archives in the order given, each as a tinted block, or a placeholder line when the
 * list is empty.
 */
@Composable
private fun AutoBackupArchiveList(archives: List<AutoBackupArchive>) {
    val colors = AppChromeTheme.colors
    Surface(
        color = colors.surface,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Найденные автосохранения",
                color = colors.primaryText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            if (archives.isEmpty()) {
                Text(
                    text = "Автосохранений пока нет.",
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Each entry is one Text of two lines: the archive name, then its formatted date
                // and size joined by a middle dot.
                archives.forEach { archive ->
                    Text(
                        text = "${archive.name}\n${formatArchiveDate(archive.createdAtMillis)} · ${formatSize(archive.sizeBytes)}",
                        color = colors.primaryText,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = colors.surfaceVariant,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(10.dp)
                    )
                }
            }
        }
    }
}

/**
 * Converts epoch milliseconds to the device's default time zone with a day.month.year hour:minute
 * pattern; for example, 0 in a UTC+3 zone gives "01.01.1970 03:00". Any exception thrown during
 * conversion or formatting yields the fallback text instead.
 */
private fun formatArchiveDate(createdAtMillis: Long): String {
    return runCatching {
        Instant.ofEpochMilli(createdAtMillis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }.getOrDefault("дата неизвестна")
}

/**
 * Zero or negative sizes print as unknown. From one mebibyte up, the size is shown in megabytes
 * with one decimal, e.g. 5242880 gives "5.0 МБ". Below that, whole kilobytes are shown, rounded
 * down and never below 1, e.g. 1048575 gives "1023 КБ" and 500 gives "1 КБ".
 */
private fun formatSize(sizeBytes: Long): String {
    if (sizeBytes <= 0L) return "размер неизвестен"
    val mb = sizeBytes / 1024.0 / 1024.0
    return if (mb >= 1.0) {
        "%.1f МБ".format(mb)
    } else {
        "${(sizeBytes / 1024).coerceAtLeast(1)} КБ"
    }
}
