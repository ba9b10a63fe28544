/*
 * Shows the daily cloud copies of the active sync group, lets the user open one copy, tick the
 * sections to bring back and confirm a restore. All screen state lives in remembered Compose
 * variables. A null preview shows the date list, and a non-null preview shows the section picker
 * for that copy. The calls to historyDates, previewHistory and restoreHistory each run in the
 * composition's coroutine scope with busy raised first, so buttons, checkboxes and back navigation
 * stay locked while a call runs. An editing guard keyed "history" is held for as long as the
 * screen stays in composition.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncConflictPresentation
import com.example.calendarapp.core.data.sync.SyncDocumentEngine
import com.example.calendarapp.core.data.sync.SyncGroupLocal
import com.example.calendarapp.core.data.sync.SyncHistoryPreview
import com.example.calendarapp.core.data.sync.SyncSection
import com.example.calendarapp.core.data.sync.SyncSections
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * onBack is only invoked when no copy is open and busy is false, through goBack.
 */
@Composable
fun CloudHistoryScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // Collected as State; reading status.value in the body makes the section list and texts
    // recompose when enabled or excludedSections change.
    val status = CloudSyncManager.status.collectAsState()
    // Read once per context, so the shown group id is not refreshed if the active group changes
    // while the screen is open.
    val groupId = remember(context) { SyncGroupLocal.activeId(context) }
    var dates by remember { mutableStateOf<List<LocalDate>>(emptyList()) }
    var preview by remember { mutableStateOf<SyncHistoryPreview?>(null) }
    var selected by remember { mutableStateOf<Set<SyncSection>>(emptySet()) }
    var busy by remember { mutableStateOf(false) }
    // Separates "not loaded yet" from "loaded with no copies", so the empty-list text appears only
    // after a successful load.
    var loaded by remember { mutableStateOf(false) }
    // Holds the last failure's message and is cleared before each new call; it stays null if the
    // exception carries no message.
    var message by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // Formats each copy date as two-digit day, two-digit month and four-digit year, separated by
    // dots.
    val formatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy") }

    // Local suspend helper shared by the first load and the refresh button. On failure the
    // previous dates list is kept and only the message is set.
    suspend fun load() {
        busy = true
        message = null
        try {
            dates = CloudSyncManager.historyDates(context)
            loaded = true
        } catch (error: Exception) {
            // Cancellation is rethrown, so leaving the screen mid-load ends the coroutine instead
            // of showing a cancellation as an error text.
            if (error is CancellationException) throw error
            message = error.message
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays stuck after
            // load.
            busy = false
        }
    }

    // Keyed on Unit, so the guard is set once on entry and released in onDispose with the same
    // "history" key when the screen leaves composition.
    DisposableEffect(Unit) {
        CloudSyncManager.setEditingGuard(context, "history", true)
        onDispose { CloudSyncManager.setEditingGuard(context, "history", false) }
    }
    // Fetches the date list once when the screen enters composition. Later reloads come only from
    // the refresh button.
    LaunchedEffect(Unit) {
        load()
    }
    // Back closes the opened copy first; ignored while an operation is running
    val goBack = {
        if (!busy) {
            if (preview != null) preview = null else onBack()
        }
    }
    // System back uses the same goBack as the top bar arrow, so both close an open copy first and
    // both are ignored while busy.
    BackHandler {
        goBack()
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "История облачных сохранений",
                onBack = goBack
            )
        },
        containerColor = colors.screenBackground
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            message?.let { Text(it, color = colors.secondaryText) }
            Text("Синхронизация $groupId", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
            // Copied into a local val so the branch below works on one non-null snapshot and can
            // use it without repeated null checks.
            val current = preview

            if (current == null) {
                Text(
                    text = "Дневные копии сохраняют состояние перед первым обменом нового дня. Выберите дату, чтобы посмотреть состав и восстановить нужные разделы.",
                    color = colors.primaryText
                )
                OutlinedButton(
                    onClick = { scope.launch { load() } },
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Обновить")
                }
                // Without the loaded check this text would show briefly before the first load
                // finishes.
                if (loaded && dates.isEmpty()) {
                    Text("Дневных копий пока нет.", color = colors.secondaryText)
                }
                dates.forEach { date ->
                    OutlinedButton(
                        onClick = {
                            busy = true
                            message = null
                            scope.launch {
                                // On success the copy opens with an empty selection, so no choice
                                // from an earlier copy carries over. On failure the date list
                                // stays and the message is shown.
                                runCatching { CloudSyncManager.previewHistory(context, date) }.fold(
                                    onSuccess = {
                                        preview = it
                                        selected = emptySet()
                                    },
                                    onFailure = { message = it.message }
                                )
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(date.format(formatter))
                    }
                }
            } else {
                Text("Сохранение за ${current.date.format(formatter)}", color = colors.primaryText, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = "Выбранные разделы будут заменены данными этой копии. Остальные разделы сохранятся. Перед заменой создаётся локальная резервная копия. Если пароль синхронизации не установлен, эта копия тоже будет без пароля.",
                    color = colors.secondaryText
                )
                // Both maps are derived once per opened copy, keyed on current, rather than on
                // every recomposition caused by ticking boxes.
                val visible = remember(current) { SyncDocumentEngine.visible(current.packet.document) }
                val conflicts = remember(current) { SyncDocumentEngine.conflicts(current.packet.document) }
                // Each section lists the visible keys that SyncSections.section maps to it. For
                // example, a copy whose visible keys fall two into one section and none into
                // another shows counts 2 and 0.
                SyncSection.entries.forEach { section ->
                    val records = visible.keys.filter { SyncSections.section(it) == section }
                    val hasConflict = conflicts.keys.any { SyncSections.section(it) == section }
                    val excluded = status.value.excludedSections.contains(section)
                    // A section with any conflicting key in this copy, or one excluded from sync,
                    // cannot be ticked, even when it has records.
                    val enabled = !hasConflict && !excluded
                    val checked = selected.contains(section)
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = colors.surface) {
                        Column(Modifier.padding(10.dp)) {
                            // The whole row is the toggle target with a checkbox role, and the
                            // Checkbox below passes a null onCheckedChange, so one tap flips the
                            // section exactly once.
                            Row(
                                modifier = Modifier.fillMaxWidth().toggleable(
                                    value = checked,
                                    enabled = enabled && !busy,
                                    role = Role.Checkbox,
                                    onValueChange = { value ->
                                        selected = if (value) selected + section else selected - section
                                    }
                                ),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(checked, onCheckedChange = null, enabled = enabled && !busy)
                                Column(Modifier.weight(1f)) {
                                    Text(section.title, color = colors.primaryText)
                                    Text("Записей в копии: ${records.size}", color = colors.secondaryText)
                                    if (hasConflict) Text("В копии есть спорные варианты. Выберите другую дату для этого раздела.", color = colors.secondaryText)
                                    if (excluded) Text("Сначала включите этот раздел в составе синхронизации.", color = colors.secondaryText)
                                }
                            }
                            // Only the first five record titles are listed. With 8 records, five
                            // titles appear and the line below reads "И ещё 3".
                            records.take(5).forEach { key ->
                                Text(SyncConflictPresentation.title(key, current.packet.document), color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                            }
                            if (records.size > 5) Text("И ещё ${records.size - 5}", color = colors.secondaryText)
                        }
                    }
                }
                // When sync is off, the user is told that confirming a restore will turn it on.
                if (!status.value.enabled) {
                    Text("При подтверждении восстановления синхронизация включится и проверит актуальные облачные данные.", color = colors.secondaryText)
                }
                if (selected.isEmpty()) Text("Отметьте хотя бы один раздел для восстановления.", color = colors.secondaryText)
                // Only opens the confirmation dialog. The restore itself starts from the dialog's
                // confirm button.
                Button(
                    onClick = { confirm = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !busy && selected.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF26261B),
                        contentColor = Color(0xFFFDEA09),
                        disabledContainerColor = colors.divider,
                        disabledContentColor = colors.secondaryText
                    )
                ) {
                    Text("Восстановить выбранное")
                }
            }
        }
    }

    // The dialog is shown while confirm is true. Confirming, cancelling and dismissing all set it
    // back to false.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        val value = preview ?: return@TextButton
                        busy = true
                        message = null
                        scope.launch {
                            runCatching {
                                // Runs with the preview captured when confirm was tapped and the
                                // current selected set. On success the screen returns to the date
                                // list; on failure the copy stays open and shows the message.
                                CloudSyncManager.restoreHistory(context, value, selected)
                            }.fold(
                                onSuccess = {
                                    preview = null
                                    selected = emptySet()
                                },
                                onFailure = { message = it.message }
                            )
                            // Reset after either outcome of the fold, which unlocks the controls
                            // again.
                            busy = false
                        }
                    },
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Восстановить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirm = false },
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Восстановить разделы?") },
            text = {
                val value = preview
                val visible = value?.packet?.document?.let { SyncDocumentEngine.visible(it) }.orEmpty()
                val missing = selected.filter { section -> visible.keys.none { SyncSections.section(it) == section } }
                Text(
                    selected.joinToString("\n") { it.title } +
                        (if (missing.isEmpty()) "" else "\n\nВ этой копии нет данных в разделах: ${missing.joinToString { it.title }}. Их нынешние данные на телефоне будут удалены.") +
                        "\n\nПосле подтверждения ${if (status.value.enabled) "восстановленные данные передадутся другим телефонам при синхронизации." else "синхронизация включится, проверит облачные данные и передаст восстановленные разделы другим телефонам."}"
                )
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = colors.surface
        )
    }
}
