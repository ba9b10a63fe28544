/*
 * Builds the screen where the user names a backup archive, sets an optional password and ticks
 * which data sections go into it. A checkbox tree drives the selection, and the user then either
 * saves the archive or writes it to the cache and shares it. The section tree loads once when the
 * screen opens. All screen state lives in remembered MutableState holders, which are passed as
 * holders to the two request functions so their coroutines can update the UI. Both request paths
 * share one sequence: guard, normalize the name, map checked ids to FullBackupOptions, set
 * isCreating, launch the export, then clear isCreating and publish the outcome in resultMessage.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.core.data.backup.BackupArchiveExporter
import com.example.calendarapp.core.data.backup.BackupExportResult
import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.data.backup.FullBackupOptions
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BackupCreateScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors

    // Only the default name is filled in here. The text is normalized when a request starts, and
    // the normalized form is then written back into this field.
    val archiveName = remember { mutableStateOf(BackupArchiveExporter.defaultArchiveName()) }
    val password = remember { mutableStateOf("") }
    val isCreating = remember { mutableStateOf(false) }
    val isLoadingTree = remember { mutableStateOf(true) }
    // Holds the root nodes of the section tree. It stays empty until the LaunchedEffect below has
    // finished loading.
    val tree = remember { mutableStateOf<List<BackupTreeNode>>(emptyList()) }
    // Holds the ids of the selected nodes. The request functions read these ids and turn them into
    // FullBackupOptions through toFullBackupOptions.
    val checkedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The "settings" and "calendars" branches start expanded, and every other branch starts
    // collapsed.
    val expandedIds = remember { mutableStateOf(setOf("settings", "calendars")) }
    val resultMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the tree is built once when the screen enters composition and is not
    // rebuilt on recomposition. Both action buttons stay disabled until isLoadingTree turns false.
    LaunchedEffect(Unit) {
        val loadedTree = BackupArchiveExporter.buildFullBackupTree(context)
        tree.value = loadedTree
        // The initial selection is every id that enabledNodeIds reports for every root, so by
        // default all enabled sections are included.
        checkedIds.value = loadedTree
            .flatMap { it.enabledNodeIds() }
            .toSet()
        isLoadingTree.value = false
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Резервная копия",
                onBack = onBack
            )
        },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedTextField(
                value = archiveName.value,
                onValueChange = { archiveName.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCreating.value,
                label = { Text("Имя файла") },
                singleLine = true,
                colors = backupTextFieldColors()
            )

            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCreating.value,
                label = { Text("Пароль архива") },
                placeholder = { Text("Оставьте пустым, если пароль не нужен") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                colors = backupTextFieldColors()
            )

            Text(
                text = "Содержимое архива",
                modifier = Modifier.fillMaxWidth(),
                color = colors.primaryText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // A progress row stands in for the tree while it loads. The tree itself is never
            // composed with an empty list during that time.
            if (isLoadingTree.value) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = colors.surface
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = colors.primaryText,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = "Проверяю данные для архива...",
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = colors.surface
                ) {
                    Column(modifier = Modifier.padding(vertical = 6.dp)) {
                        // Each root is drawn at level 0. Both callbacks replace the whole set with
                        // a new one instead of mutating it, which is what makes Compose recompose.
                        tree.value.forEach { node ->
                            BackupTreeNodeRow(
                                node = node,
                                level = 0,
                                checkedIds = checkedIds.value,
                                expandedIds = expandedIds.value,
                                onToggleExpanded = { id ->
                                    expandedIds.value = if (id in expandedIds.value) {
                                        // An id that is already present is removed and an absent
                                        // one is added, so repeated taps simply flip the branch
                                        // open and closed.
                                        expandedIds.value - id
                                    } else {
                                        expandedIds.value + id
                                    }
                                },
                                onCheckedChange = { toggledNode, checked ->
                                    val ids = toggledNode.enabledNodeIds().toSet()
                                    checkedIds.value = if (checked) {
                                        checkedIds.value + ids
                                    } else {
                                        checkedIds.value - ids
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // The message appears only when it is non-null. Each request clears it before starting
            // and fills it once the export finishes.
            resultMessage.value?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.primaryText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The enabled condition blocks taps while an export is running, while the tree is
                // loading, or when nothing is selected. The request function repeats the first and
                // last of these checks itself.
                OutlinedButton(
                    onClick = {
                        requestCreateArchive(
                            context = context,
                            scope = scope,
                            isCreating = isCreating,
                            checkedIds = checkedIds,
                            archiveName = archiveName,
                            password = password,
                            resultMessage = resultMessage
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 48.dp),
                    enabled = !isCreating.value && !isLoadingTree.value && checkedIds.value.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = colors.surface,
                        contentColor = colors.primaryText,
                        disabledContainerColor = colors.surfaceVariant,
                        disabledContentColor = colors.secondaryText
                    )
                ) {
                    // The spinner appears on this button whenever isCreating is true, so it also
                    // shows during a share export, even though both buttons are disabled then.
                    if (isCreating.value) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(18.dp),
                            color = colors.primaryText,
                            strokeWidth = 2.dp
                        )
                    }
                    Text("Создать")
                }

                OutlinedButton(
                    onClick = {
                        requestCreateAndShareArchive(
                            context = context,
                            scope = scope,
                            isCreating = isCreating,
                            checkedIds = checkedIds,
                            archiveName = archiveName,
                            password = password,
                            resultMessage = resultMessage
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 48.dp),
                    enabled = !isCreating.value && !isLoadingTree.value && checkedIds.value.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = colors.surface,
                        contentColor = colors.primaryText,
                        disabledContainerColor = colors.surfaceVariant,
                        disabledContentColor = colors.secondaryText
                    )
                ) {
                    Text("Выгрузить")
                }
            }

            // Adds fixed empty space below the buttons inside the scrolling column.
            Spacer(Modifier.height(220.dp))
        }
    }
}

/**
 * Saves the archive through AutoBackupManager and reports the outcome both on screen and in a
 * toast.
 */
private fun requestCreateArchive(
    context: Context,
    scope: CoroutineScope,
    isCreating: androidx.compose.runtime.MutableState<Boolean>,
    checkedIds: androidx.compose.runtime.MutableState<Set<String>>,
    archiveName: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    resultMessage: androidx.compose.runtime.MutableState<String?>
) {
    // The state checks here mirror the button's enabled condition, so a call made while an export
    // runs or with nothing selected does nothing harmful. A call during an export returns at once,
    // and an empty selection shows a toast and returns.
    if (isCreating.value) return
    if (checkedIds.value.isEmpty()) {
        Toast.makeText(context, "Выберите хотя бы один раздел для архива.", Toast.LENGTH_LONG).show()
        return
    }

    // The name, options and password are captured as plain values before launching, so the
    // coroutine works on this snapshot rather than on the state holders.
    val finalName = normalizeArchiveName(archiveName.value)
    val options = checkedIds.value.toFullBackupOptions()
    val finalPassword = password.value
    archiveName.value = finalName
    resultMessage.value = null
    // This is set before the launch, so the text fields and both buttons disable on the next
    // recomposition.
    isCreating.value = true

    scope.launch {
        // This call suspends until the export finishes and yields either Success or Failed.
        val result = AutoBackupManager.createManualBackup(
            context = context,
            archiveName = finalName,
            options = options,
            password = finalPassword
        )
        // isCreating is cleared before the result is handled, so the controls re-enable whether
        // the export succeeded or failed.
        isCreating.value = false
        when (result) {
            is BackupExportResult.Success -> {
                val location = AutoBackupManager.getManualBackupFolderLabel(context)
                // Counts come from the manifest entries with ids "calendars" and "notes". A
                // missing entry counts as 0, so the message still reads correctly when that
                // section was left out.
                val calendarCount = result.manifest.entries.firstOrNull { it.id == "calendars" }?.count ?: 0
                val noteCount = result.manifest.entries.firstOrNull { it.id == "notes" }?.count ?: 0
                resultMessage.value = "Архив создан в $location. Календари: $calendarCount, заметки: $noteCount."
            }

            is BackupExportResult.Failed -> {
                resultMessage.value = result.message
            }
        }
        // Both branches set the message. orEmpty only satisfies the nullable type.
        Toast.makeText(context, resultMessage.value.orEmpty(), Toast.LENGTH_LONG).show()
    }
}

/**
 * Same guards and state handling as requestCreateArchive, but it writes the archive file directly
 * and then opens a share chooser instead of saving through AutoBackupManager.
 */
private fun requestCreateAndShareArchive(
    context: Context,
    scope: CoroutineScope,
    isCreating: androidx.compose.runtime.MutableState<Boolean>,
    checkedIds: androidx.compose.runtime.MutableState<Set<String>>,
    archiveName: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    resultMessage: androidx.compose.runtime.MutableState<String?>
) {
    if (isCreating.value) return
    if (checkedIds.value.isEmpty()) {
        Toast.makeText(context, "Выберите хотя бы один раздел для архива.", Toast.LENGTH_LONG).show()
        return
    }

    val finalName = normalizeArchiveName(archiveName.value)
    val options = checkedIds.value.toFullBackupOptions()
    val finalPassword = password.value
    archiveName.value = finalName
    resultMessage.value = null
    isCreating.value = true

    scope.launch {
        // The file goes to cacheDir/backups under the normalized name. buildShareArchiveIntent
        // then hands this same File to the FileProvider.
        val archiveFile = File(File(context.cacheDir, "backups"), finalName)
        // The exporter writes straight to the given file, and the normalized name is passed along
        // as the requested archive name.
        val result = BackupArchiveExporter.createFullBackupFile(
            context = context,
            outputFile = archiveFile,
            requestedName = finalName,
            options = options,
            password = finalPassword
        )
        isCreating.value = false
        when (result) {
            is BackupExportResult.Success -> {
                resultMessage.value = "Архив создан. Выберите приложение для отправки."
                // On success a chooser is started from the screen's context and no toast is shown.
                // Only the on-screen message confirms the export.
                context.startActivity(
                    Intent.createChooser(
                        buildShareArchiveIntent(context, archiveFile),
                        "Отправить резервную копию"
                    )
                )
            }

            is BackupExportResult.Failed -> {
                resultMessage.value = result.message
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Text and container colors come from AppChromeTheme, and the focused and unfocused borders use
 * fixed colors. Both text fields on this screen share these colors.
 */
@Composable
internal fun backupTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppChromeTheme.colors.primaryText,
    unfocusedTextColor = AppChromeTheme.colors.primaryText,
    disabledTextColor = AppChromeTheme.colors.secondaryText,
    focusedContainerColor = AppChromeTheme.colors.surface,
    unfocusedContainerColor = AppChromeTheme.colors.surface,
    disabledContainerColor = AppChromeTheme.colors.surfaceVariant,
    cursorColor = AppChromeTheme.colors.primaryText,
    focusedBorderColor = Color(0xFF6E6E6E),
    unfocusedBorderColor = Color(0xFFB4B4B4),
    disabledBorderColor = AppChromeTheme.colors.cardBorder,
    focusedLabelColor = AppChromeTheme.colors.secondaryText,
    unfocusedLabelColor = AppChromeTheme.colors.secondaryText,
    disabledLabelColor = AppChromeTheme.colors.secondaryText
)

/**
 * Turns user input into a usable file name. For example, "  my:backup " becomes "my_backup" and
 * then "my_backup.calendarbackup". A blank input falls back to the default name.
 */
internal fun normalizeArchiveName(raw: String): String {
    val fallback = BackupArchiveExporter.defaultArchiveName()
    // Each of \ / : * ? " < > | is replaced with an underscore after trimming. For example, "a/b"
    // becomes "a_b".
    val cleaned = raw.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val withExtension = cleaned.ifBlank { fallback }
    // The extension check ignores case, so "Copy.CalendarBackup" is kept as it is, while "Copy"
    // gains ".calendarbackup".
    return if (withExtension.endsWith(".calendarbackup", ignoreCase = true)) {
        withExtension
    } else {
        withExtension + ".calendarbackup"
    }
}

/**
 * Maps selected tree ids to export flags. For example, the set {"settings.common",
 * "calendars.42.notes", "calendars.7.definitions", "tasks"} gives includeCommonSettings = true and
 * includeCalendarNotes with noteIds {42}. It also gives includeCalendarDefinitions with
 * definitionIds {7}, calendarIds {42, 7} and includeTasks = true. Reminders and extra stay false
 * because no ids end in those sections.
 */
private fun Set<String>.toFullBackupOptions(): FullBackupOptions {
    // Produces a map from section name to calendar ids. calendarIds is the union of these ids
    // across all sections.
    val calendars = mapCalendarSectionIds()
    val calendarIds = calendars.values.flatten().toSet()

    // Keep this mapping in step with the tree ids when renaming either side.
    return FullBackupOptions(
        includeAppearanceSettings = contains("settings.appearance"),
        includeCommonSettings = contains("settings.common"),
        includeEventSettings = contains("settings.events") || contains("events.settings"),
        includeCalendarDefinitions = calendars["definitions"].orEmpty().isNotEmpty(),
        includeCalendarNotes = calendars["notes"].orEmpty().isNotEmpty(),
        includeCalendarReminders = calendars["reminders"].orEmpty().isNotEmpty(),
        includeCalendarExtra = calendars["extra"].orEmpty().isNotEmpty(),
        calendarIds = calendarIds,
        calendarDefinitionIds = calendars["definitions"].orEmpty().toSet(),
        calendarNoteIds = calendars["notes"].orEmpty().toSet(),
        calendarReminderIds = calendars["reminders"].orEmpty().toSet(),
        calendarExtraIds = calendars["extra"].orEmpty().toSet(),
        includeTasks = any { it == "tasks" || it.startsWith("tasks.") },
        includeSchedules = any { it == "schedules" || it.startsWith("schedules.") },
        includeEvents = any { it == "events" || it.startsWith("events.") },
        includeCooking = any { it == "cooking" || it.startsWith("cooking.") }
    )
}

// Groups ids of the form "calendars.<calendarId>.<section>" into calendar ids per section.
private fun Set<String>.mapCalendarSectionIds(): Map<String, List<String>> {
    // A linked map keeps sections in the order they are first seen. Each id list follows the
    // iteration order of the set.
    val mappedIds = linkedMapOf<String, MutableList<String>>()
    forEach { id ->
        val parts = id.split(".")
        // Only ids with exactly three dot-separated parts are grouped. "calendars.42" or
        // "calendars.42.notes.x" are skipped, as is any calendar id that itself contains a dot.
        if (parts.size == 3 && parts[0] == "calendars") {
            mappedIds.getOrPut(parts[2]) {
                mutableListOf()
            }.add(parts[1])
        }
    }
    return mappedIds
}

// Shares a file from the cache "backups" folder through the app's FileProvider, with read access
// granted to the receiving app.
internal fun buildShareArchiveIntent(context: Context, file: File): Intent =
    Intent(Intent.ACTION_SEND).apply {
        // The MIME type comes from BackupArchiveExporter, so the receiving apps see the same type
        // the exporter uses.
        type = BackupArchiveExporter.MIME_TYPE
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException for a file that lies outside the provider's configured paths.
        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        // This flag lets the chosen receiving app read the content URI without holding any storage
        // permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
