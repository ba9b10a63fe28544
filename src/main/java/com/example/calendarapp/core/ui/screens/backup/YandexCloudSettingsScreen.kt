/*
 * Compose screen that signs in to Yandex Disk through the Yandex auth SDK and manages the app's
 * cloud backups: it lists them, builds and uploads a new archive with an optional password,
 * downloads one for restore and deletes one after confirmation. Every user-started cloud action
 * goes through runCloudOperation, which reads the session token, sets the shared isBusy, busyText
 * and resultMessage state, and runs the work on the composition's coroutine scope. A
 * LaunchedEffect keyed on the session token loads the list when a token is present and empties it
 * when there is none. Any Unauthorized result goes to handleUnauthorized, which asks the session
 * to invalidate its token and clears the local data. CloudBackupCard draws one entry, and two Long
 * extensions format its date and size.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.backup.BackupArchiveExporter
import com.example.calendarapp.core.data.backup.BackupExportResult
import com.example.calendarapp.core.data.backup.YandexCloudBackup
import com.example.calendarapp.core.data.backup.YandexDiskBackupRepository
import com.example.calendarapp.core.data.backup.YandexDiskResult
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Hosts the whole cloud backup flow; onBack is passed to the top bar, and onRestoreBackup receives
 * the downloaded archive file, so restoring it is left to the caller.
 */
@Composable
fun YandexCloudSettingsScreen(
    authSession: YandexAuthSession,
    onBack: () -> Unit,
    onRestoreBackup: (File) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val chrome = AppChromeTheme.colors
    // Remembered without keys, so one repository instance serves every recomposition while this
    // screen stays in the composition.
    val repository = remember { YandexDiskBackupRepository() }

    // Keyed on the application context, so the SDK and its activity contract are rebuilt only if
    // that context changes, not on every recomposition.
    val authSdk = remember(context.applicationContext) {
        YandexAuthSdk.create(
            YandexAuthOptions(context.applicationContext)
        )
    }
    // True from launching the login activity until its result arrives; it disables the account
    // card together with isBusy.
    var loginInProgress by remember { mutableStateOf(false) }
    // isBusy guards against overlapping operations and drives the progress header; busyText is the
    // label shown while it is true.
    var isBusy by remember { mutableStateOf(false) }
    var busyText by remember { mutableStateOf<String?>(null) }
    // Kept only in this composition's memory; it is cleared after a successful upload and by
    // handleUnauthorized, and is never written anywhere by this screen.
    var archivePassword by remember { mutableStateOf("") }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Separates "never loaded" from "loaded and empty", so the empty-list text and the count only
    // appear after a successful listing.
    var listLoaded by remember { mutableStateOf(false) }
    var backups by remember { mutableStateOf<List<YandexCloudBackup>>(emptyList()) }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation dialog at the bottom of this screen; the
    // actual delete starts only from its confirm button.
    var pendingDelete by remember { mutableStateOf<YandexCloudBackup?>(null) }

    // Shared handler for every Unauthorized result: it asks the session to drop the rejected
    // token, forgets the typed password and the list, and leaves a sign-in-again message.
    fun handleUnauthorized() {
        authSession.invalidateRejectedToken()
        archivePassword = ""
        backups = emptyList()
        resultMessage = "Доступ к Яндекс Диску истёк или был отозван. Войдите снова."
    }

    // Only a Success result replaces the list and sets listLoaded; a Failed result keeps the
    // previous list and only sets the message.
    suspend fun loadBackups(accessToken: String) {
        when (val result = repository.listBackups(accessToken)) {
            is YandexDiskResult.Success -> {
                backups = result.value
                listLoaded = true
            }
            YandexDiskResult.Unauthorized -> handleUnauthorized()
            is YandexDiskResult.Failed -> resultMessage = result.message
        }
    }

    // Запускает операцию с текущим токеном, если другая операция не выполняется
    fun runCloudOperation(busyMessage: String, operation: suspend (String) -> Unit) {
        // With no token the call returns before touching any state, so nothing is shown; the busy
        // check comes after, so a second tap while busy is also ignored silently.
        val accessToken = authSession.token?.value ?: return
        if (isBusy) return
        // All of these flags are set synchronously on the UI thread before launching, so a second
        // click in the same frame already sees isBusy as true.
        isBusy = true
        busyText = busyMessage
        resultMessage = null
        // Runs on rememberCoroutineScope, so leaving the screen cancels the operation.
        coroutineScope.launch {
            try {
                operation(accessToken)
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled scope is not reported to the user as a
                // failed operation.
                if (error is CancellationException) throw error
                // Error messages from thrown exceptions land in the same resultMessage text as
                // repository failures.
                resultMessage = error.message ?: "Не удалось выполнить операцию с облачной копией."
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are always
                // enabled again afterwards.
                busyText = null
                isBusy = false
            }
        }
    }

    fun createCloudBackup() {
        runCloudOperation("Создаём и загружаем копию…") { accessToken ->
            val archiveName = YandexDiskBackupRepository.defaultArchiveName()
            val file = File(File(context.cacheDir, "yandex_cloud_upload"), archiveName)
            when (
                val exported = BackupArchiveExporter.createFullBackupFile(
                    context,
                    file,
                    archiveName,
                    password = archivePassword
                )
            ) {
                is BackupExportResult.Failed -> resultMessage = exported.message
                is BackupExportResult.Success -> {
                    // Uploading is attempted only after the export reported success; a failed
                    // export skips the upload and keeps its own message.
                    when (val uploaded = repository.uploadBackup(accessToken, file)) {
                        is YandexDiskResult.Success -> {
                            // The password is cleared only after the upload succeeds, so a failed
                            // upload can be retried with the same password.
                            archivePassword = ""
                            resultMessage = "Облачная резервная копия создана."
                            // Reloading the list happens inside the same busy operation, so the
                            // header stays busy; if the reload fails, its message replaces the
                            // success text.
                            loadBackups(accessToken)
                        }
                        YandexDiskResult.Unauthorized -> handleUnauthorized()
                        is YandexDiskResult.Failed -> resultMessage = uploaded.message
                    }
                }
            }
            // The temporary archive is deleted after every export or upload result, successful or
            // not.
            file.delete()
            // runCloudOperation cleared resultMessage before starting, so a toast here shows only
            // a message produced during this operation, including the success text.
            resultMessage?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        }
    }

    fun downloadForRestore(backup: YandexCloudBackup) {
        // The download goes into a fixed cache subfolder; on success the file is handed to
        // onRestoreBackup and no message is set on this screen.
        runCloudOperation("Скачиваем копию…") { accessToken ->
            when (
                val downloaded = repository.downloadBackup(
                    accessToken,
                    backup,
                    File(context.cacheDir, "yandex_cloud_restore")
                )
            ) {
                is YandexDiskResult.Success -> onRestoreBackup(downloaded.value)
                // On a failure the message is both kept on screen and shown as a toast, while
                // Unauthorized only sets the on-screen message.
                YandexDiskResult.Unauthorized -> handleUnauthorized()
                is YandexDiskResult.Failed -> {
                    resultMessage = downloaded.message
                    Toast.makeText(context, downloaded.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Deletion runs as a normal cloud operation, so it is skipped while another operation is busy.
    fun deleteCloudBackup(backup: YandexCloudBackup) {
        runCloudOperation("Удаляем копию…") { accessToken ->
            when (val deleted = repository.deleteBackup(accessToken, backup)) {
                is YandexDiskResult.Success -> {
                    // The deleted entry is removed locally by name instead of reloading the list;
                    // every entry with that name is dropped.
                    backups = backups.filter { it.name != backup.name }
                    resultMessage = "Облачная копия удалена."
                }
                YandexDiskResult.Unauthorized -> handleUnauthorized()
                is YandexDiskResult.Failed -> resultMessage = deleted.message
            }
        }
    }

    // The result callback always clears loginInProgress first, whatever the outcome, so the
    // account card is re-enabled.
    val loginLauncher = rememberLauncherForActivityResult(authSdk.contract) { result ->
        loginInProgress = false
        when (result) {
            is YandexAuthResult.Success -> {
                // completeLogin reports whether the token could be stored; a true result clears
                // the message, and the token change then restarts the list-loading effect below.
                resultMessage = if (authSession.completeLogin(result.token)) null
                else "Не удалось безопасно сохранить авторизацию. Войдите ещё раз."
            }
            is YandexAuthResult.Failure -> {
                resultMessage = "Не удалось войти. Проверьте подключение к интернету и попробуйте снова."
            }
            // A cancelled login is reported separately from a failure so the user is not told to
            // check the connection.
            YandexAuthResult.Cancelled -> resultMessage = "Вход отменён."
        }
    }

    // Read on each composition, so the UI switches between the signed-in and signed-out layouts as
    // soon as the session token changes.
    val isConnected = authSession.token != null
    // Restarts whenever the token object changes, which cancels any listing still running for the
    // previous token.
    LaunchedEffect(authSession.token) {
        // Reset first so a stale count from a previous token is never shown while the new list
        // loads.
        listLoaded = false
        val accessToken = authSession.token?.value
        if (accessToken == null) {
            backups = emptyList()
            return@LaunchedEffect
        }
        // This path sets isBusy directly instead of going through runCloudOperation, so it does
        // not check isBusy or clear resultMessage beforehand.
        isBusy = true
        busyText = "Загружаем список…"
        try {
            loadBackups(accessToken)
        } catch (error: Exception) {
            // Rethrown so that a restart of this effect when the token changes is not shown as a
            // loading error.
            if (error is CancellationException) throw error
            resultMessage = error.message ?: "Не удалось загрузить список бекапов."
        } finally {
            busyText = null
            isBusy = false
        }
    }

    Scaffold(
        topBar = { AppTopBar("Облачные бекапы", onBack) },
        containerColor = chrome.screenBackground
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding)
        ) {
            // The status header appears only when signed in; it shows progress while busy and the
            // list state otherwise.
            if (isConnected) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    if (isBusy) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // Falls back to a generic label when busy without a specific text.
                            Text(
                                text = busyText ?: "Проверяем подключение",
                                color = chrome.secondaryText,
                                style = MaterialTheme.typography.bodySmall
                            )
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = Color(0xFF8D79B8),
                                trackColor = chrome.divider
                            )
                        }
                    } else {
                        // Example: after loading 3 backups this shows the count 3; before any
                        // successful load it shows the ready text instead of 0.
                        Text(
                            text = if (listLoaded) "Сохранённых бекапов: ${backups.size}" else "Готово к загрузке списка",
                            color = chrome.secondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                if (!isConnected) {
                    // The intro line is shown only to signed-out users, above the account card.
                    Text("Сохраняйте бекапы на ваш Яндекс Диск.", color = chrome.primaryText, style = MaterialTheme.typography.titleMedium)
                }
                // The card is disabled during any cloud operation or while the login screen is
                // open; its action starts the Yandex login.
                YandexDiskAccountCard(
                    isConnected,
                    isBusy || loginInProgress,
                    loginInProgress,
                    {
                        // The old message is cleared and the login flag set before launching, so
                        // the card is disabled immediately.
                        resultMessage = null
                        loginInProgress = true
                        // If launching the login activity throws, the flag is reset and a message
                        // shown, so the card does not stay disabled.
                        runCatching { loginLauncher.launch(YandexAuthLoginOptions()) }.onFailure {
                            loginInProgress = false
                            resultMessage = "Не удалось открыть вход через Яндекс ID. Попробуйте снова."
                        }
                    }
                )

                // The backup controls and the list are shown only while signed in.
                if (isConnected) {
                    Text(
                        "Новый бекап",
                        modifier = Modifier.padding(start = 8.dp, top = 6.dp),
                        color = chrome.primaryText,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Сохраните отдельную копию данных приложения на Яндекс Диске. При желании защитите её паролем.",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = chrome.secondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = chrome.surface
                    ) {
                        // The row shows only whether a password is set, never the password itself,
                        // and is disabled while an operation runs.
                        TransferSettingsRow(
                            "Пароль нового бекапа",
                            if (archivePassword.isEmpty()) "Без пароля" else "Задан",
                            Icons.Default.Key,
                            Color(0xFF8D79B8),
                            !isBusy,
                            { showPasswordDialog = true }
                        )
                    }
                    // Passed as a reference to the local function, so each click creates and
                    // uploads a new archive through runCloudOperation.
                    Button(
                        onClick = ::createCloudBackup,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF26261B),
                            contentColor = Color(0xFFFDEA09),
                            disabledContainerColor = chrome.divider,
                            disabledContentColor = chrome.secondaryText
                        )
                    ) {
                        Text("Создать бекап")
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Сохранённые бекапы",
                            modifier = Modifier.weight(1f),
                            color = chrome.primaryText,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // The manual refresh uses runCloudOperation, unlike the automatic load, so
                        // it clears the old message and does nothing while busy.
                        TextButton(
                            onClick = {
                                runCloudOperation("Обновляем список…") { accessToken -> loadBackups(accessToken) }
                            },
                            enabled = !isBusy,
                            colors = ButtonDefaults.textButtonColors(contentColor = chrome.secondaryText)
                        ) {
                            Text("Обновить")
                        }
                    }
                    // All three conditions are needed: the empty text must not flash while
                    // loading, before the first load, or when entries exist.
                    if (!isBusy && listLoaded && backups.isEmpty()) {
                        Text(
                            "Облачных бекапов пока нет.",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = chrome.secondaryText
                        )
                    }
                    // Each card's delete button only records the backup for confirmation; restore
                    // starts the download at once.
                    for (backup in backups) {
                        CloudBackupCard(
                            backup = backup,
                            enabled = !isBusy,
                            onRestore = { downloadForRestore(backup) },
                            onDelete = { pendingDelete = backup }
                        )
                    }
                }

                // The latest result or error is shown at the end of the scrolling column, below
                // the list.
                resultMessage?.let { Text(it, color = chrome.secondaryText) }
            }
        }
    }

    if (showPasswordDialog) {
        // Remembered inside this branch, so each opening starts from the current password and
        // Cancel discards what was typed.
        var draftPassword by remember { mutableStateOf(archivePassword) }
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        archivePassword = draftPassword
                        showPasswordDialog = false
                    }
                ) {
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Пароль нового бекапа") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The dialog's confirm button copies the draft into archivePassword, and an
                    // empty draft means the next backup is made without a password.
                    Text(
                        "Пароль понадобится для восстановления этой копии. Он не сохраняется в приложении. Оставьте поле пустым, чтобы создать бекап без пароля.",
                        color = chrome.secondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextField(
                        value = draftPassword,
                        onValueChange = { draftPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = chrome.surface,
                            unfocusedContainerColor = chrome.surface,
                            focusedIndicatorColor = Color(0xFF8D79B8),
                            unfocusedIndicatorColor = chrome.divider
                        )
                    )
                }
            },
            containerColor = chrome.surface
        )
    }

    // The dialog is visible exactly while a backup is pending; its message is that backup's name.
    AppAlertDialog(
        pendingDelete != null,
        "Удалить облачный бекап?",
        pendingDelete?.name,
        "Удалить",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            val backup = pendingDelete
            pendingDelete = null
            if (backup != null) deleteCloudBackup(backup)
        },
        onDismiss = { pendingDelete = null }
    )
}

/**
 * Draws one cloud backup with its name, date and size, and restore and delete buttons that are
 * both disabled by the enabled flag.
 */
@Composable
private fun CloudBackupCard(
    backup: YandexCloudBackup,
    enabled: Boolean,
    onRestore: () -> Unit,
    onDelete: () -> Unit
) {
    val chrome = AppChromeTheme.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = chrome.surface
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(backup.name, color = chrome.primaryText, fontWeight = FontWeight.SemiBold)
            // The date and size are joined on one line using the two formatting extensions below.
            Text(
                text = "${backup.modifiedAtMillis.formatCloudDate()} · ${backup.sizeBytes.formatCloudSize()}",
                color = chrome.secondaryText,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = onRestore,
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF26261B),
                        contentColor = Color(0xFFFDEA09),
                        disabledContainerColor = chrome.divider,
                        disabledContentColor = chrome.secondaryText
                    ),
                    modifier = Modifier.weight(1f).height(48.dp)
                ) {
                    Text("Восстановить")
                }
                TextButton(
                    onClick = onDelete,
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = chrome.secondaryText),
                    modifier = Modifier.weight(1f).height(48.dp)
                ) {
                    Text("Удалить")
                }
            }
        }
    }
}

/**
 * Zero or negative times are shown as an unknown date; other values are formatted in the device
 * time zone, for example as 05.03.2024 14:30.
 */
private fun Long.formatCloudDate(): String = if (this <= 0L) {
    "дата неизвестна"
} else {
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault()))
}

/**
 * Sizes use 1024-based units with one decimal in the default locale: 512 becomes 512 Б, 1536
 * becomes 1.5 КБ, and 3145728 becomes 3.0 МБ.
 */
private fun Long.formatCloudSize(): String = when {
    this < 1024L -> "$this Б"
    // Only the unit changes here; the decimal separator follows the device locale, so 1536 may
    // show as 1,5 КБ.
    this < 1024L * 1024L -> String.format(Locale.getDefault(), "%.1f КБ", this / 1024.0)
    else -> String.format(Locale.getDefault(), "%.1f МБ", this / 1024.0 / 1024.0)
}
