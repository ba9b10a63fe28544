/*
 * Manages cloud sync for a Yandex ID account. It covers signing in through the auth SDK launcher,
 * loading the account's sync groups, opening a group (with a password if protected) or drafting a
 * new one, and, once sync is on, syncing, pausing, reviewing conflicts and opening history. Sync
 * status comes from CloudSyncManager's status flow. Group lists, selections, drafts and messages
 * are local states handed to helper functions that update them. Actions started through run are
 * refused while actionRunning is true.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncGroupInfo
import com.example.calendarapp.core.data.sync.SyncSection
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import kotlinx.coroutines.launch

/**
 * Route "cloud_sync": sign in with Yandex ID, choose or create a sync group, then sync, pause,
 * pick sections, resolve conflicts and open the cloud history.
 */
@Composable
fun CloudSyncSettingsScreen(
    session: YandexAuthSession,
    onBack: () -> Unit,
    onOpenSyncReview: () -> Unit,
    onOpenCloudHistory: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    val scrollState = rememberScrollState()
    // collectAsState recomposes the screen whenever the manager publishes a new status.
    val status = CloudSyncManager.status.collectAsState()
    val groups = remember { mutableStateOf<List<SyncGroupInfo>>(emptyList()) }
    val groupLoading = remember { mutableStateOf(false) }
    val groupError = remember { mutableStateOf<String?>(null) }
    val pendingGroup = remember { mutableStateOf<SyncGroupInfo?>(null) }
    val groupToOpen = remember { mutableStateOf<SyncGroupInfo?>(null) }
    val groupPassword = remember { mutableStateOf("") }
    val groupPasswordError = remember { mutableStateOf<String?>(null) }
    // Holds the chosen group, whether a new group is being drafted, and a revision. It changes
    // only through restore, newHistory and changed.
    val setup = remember { mutableStateOf(SyncSetupState()) }
    val newGroupName = remember { mutableStateOf("") }
    val newGroupPassword = remember { mutableStateOf("") }
    val draftExcluded = remember { mutableStateOf<Set<SyncSection>>(emptySet()) }
    val message = remember { mutableStateOf<String?>(null) }
    val actionRunning = remember { mutableStateOf(false) }
    // Derived from the token on each recomposition, so signing in or out switches the screen
    // without extra state.
    val signedIn = session.token != null
    // Keyed on the application context, so one SDK instance survives recomposition and is built
    // without the activity.
    val authSdk = remember(context.applicationContext) { YandexAuthSdk.create(YandexAuthOptions(context.applicationContext)) }
    // Success passes the token to completeLogin, and a false return is reported as a failed save.
    // Failure and cancellation only set a message.
    val loginLauncher = rememberLauncherForActivityResult(authSdk.contract) { result ->
        message.value = when (result) {
            is YandexAuthResult.Success -> if (session.completeLogin(result.token)) null else "Не удалось безопасно сохранить авторизацию. Войдите ещё раз."
            is YandexAuthResult.Failure -> "Не удалось войти. Проверьте подключение к интернету и попробуйте снова."
            YandexAuthResult.Cancelled -> "Вход отменён."
        }
    }

    // Launches on the screen's scope. The token effect and the list refresh button both use it.
    fun reload() = scope.launch {
        reloadGroups(context, groupLoading, groupError, pendingGroup, groups, setup, newGroupName, newGroupPassword, draftExcluded)
    }

    // A second action is ignored while one is marked running. run sets the flag and clears the
    // message but never clears the flag itself. The sync and pause buttons reset it in finally,
    // and the other actions receive actionRunning as an argument.
    fun run(action: suspend () -> Unit) {
        if (actionRunning.value) return
        actionRunning.value = true
        message.value = null
        scope.launch { action() }
    }

    // Keyed on the token, so it runs on entry and again after each sign-in or sign-out. When
    // signed out, the group list is emptied instead of loaded.
    LaunchedEffect(session.token) {
        CloudSyncManager.onSettingsOpened(context, signedIn)
        if (signedIn) reload() else groups.value = emptyList()
    }
    // Back, like the top bar arrow, does nothing while an action is running.
    BackHandler { if (!actionRunning.value) onBack() }

    Scaffold(
        topBar = { AppTopBar(title = "Облачная синхронизация", onBack = { if (!actionRunning.value) onBack() }) },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(scrollState).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val current = status.value
            // One bar covers all three kinds of work: a manager sync, a local action and a group
            // load.
            if (current.running || actionRunning.value || groupLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            current.progress?.let { Text(it.title, color = colors.secondaryText) }
            YandexDiskAccountCard(
                connected = signedIn,
                busy = actionRunning.value,
                onConnect = { runCatching { loginLauncher.launch(YandexAuthLoginOptions()) }.onFailure { message.value = it.message } },
                actionText = if (signedIn) "Выйти" else null,
                onAction = { run { signOutFromYandex(context, session, message, actionRunning) } }
            )
            (message.value ?: groupError.value)?.let { Text(it, color = colors.secondaryText) }
            // Signed-out users see only the account card and the message. The rest of the column
            // needs an account.
            if (!signedIn) return@Column
            Text(current.message, color = colors.primaryText, style = MaterialTheme.typography.bodyMedium)
            // With sync already enabled, the group picker is never shown: the block ends the
            // column after its buttons.
            if (current.enabled) {
                CloudSyncPanel(accountBusy = actionRunning.value)
                if (current.conflicts.isNotEmpty()) {
                    Button(onClick = onOpenSyncReview, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Выбрать актуальную информацию") }
                }
                // Disabled while the manager reports a running sync, on top of run's own guard.
                OutlinedButton(onClick = { run { try { CloudSyncManager.sync(context) } finally { actionRunning.value = false } } }, modifier = Modifier.fillMaxWidth(), enabled = !current.running) { Text("Синхронизировать") }
                OutlinedButton(onClick = onOpenCloudHistory, modifier = Modifier.fillMaxWidth()) { Text("История облачных сохранений") }
                OutlinedButton(onClick = { run { try { pauseSync(context) } finally { actionRunning.value = false } } }, modifier = Modifier.fillMaxWidth()) { Text("Приостановить синхронизацию") }
                return@Column
            }
            Text("Выберите синхронизацию", color = colors.primaryText, style = MaterialTheme.typography.titleMedium)
            groups.value.forEach { group ->
                val chosen = setup.value.selectedGroup?.id == group.id
                OutlinedButton(
                    onClick = {
                        if (group.passwordProtected) {
                            groupToOpen.value = group
                            groupPassword.value = ""
                            groupPasswordError.value = null
                        } else run {
                            pendingGroup.value = group
                            selectGroupAction(context, group, setup, message, pendingGroup, actionRunning)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionRunning.value
                ) { Text((if (chosen) "✓ " else "") + (group.name ?: "Синхронизация ${group.id}") + if (group.passwordProtected) " · с паролем" else "") }
            }
            // The password field and the Открыть button belong only to the protected group tapped
            // last.
            groupToOpen.value?.let { opening ->
                OutlinedTextField(groupPassword.value, { groupPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль синхронизации") },
                    visualTransformation = PasswordVisualTransformation(), isError = groupPasswordError.value != null,
                    supportingText = groupPasswordError.value?.let { { Text(it) } })
                Button(onClick = {
                    run { openSyncGroup(opening, context, groupPassword.value, setup, groupToOpen, pendingGroup, groupPasswordError, message, actionRunning) }
                }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning.value) { Text("Открыть") }
            }
            // Starting a new group also drops any pending password entry.
            OutlinedButton(onClick = { setup.value = setup.value.newHistory(); groupToOpen.value = null }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning.value) {
                Text("Новая синхронизация")
            }
            if (setup.value.addingNew) {
                // Every keystroke in the name or password also passes setup through changed().
                OutlinedTextField(newGroupName.value, { newGroupName.value = it; setup.value = setup.value.changed() }, Modifier.fillMaxWidth(), label = { Text("Название") })
                OutlinedTextField(newGroupPassword.value, { newGroupPassword.value = it; setup.value = setup.value.changed() }, Modifier.fillMaxWidth(),
                    label = { Text("Пароль синхронизации, от 8 символов") }, visualTransformation = PasswordVisualTransformation())
                CloudSyncPanel(
                    accountBusy = actionRunning.value,
                    draftExcludedSections = draftExcluded.value,
                    onDraftSectionChange = { section, enabled -> draftExcluded.value = if (enabled) draftExcluded.value - section else draftExcluded.value + section }
                )
            }
            OutlinedButton(onClick = { reload() }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning.value && !groupLoading.value) { Text("Обновить список") }
            // The enable button needs either a chosen group or a new-group draft.
            if (setup.value.selectedGroup != null || setup.value.addingNew) {
                Button(onClick = {
                    val state = setup.value
                    run {
                        syncGroupAction(scrollState, state.selectedGroup, state.addingNew, context, groups.value, state.revision, newGroupName,
                            newGroupPassword, draftExcluded, groups, setup, message, status, actionRunning)
                    }
                }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning.value, shape = RoundedCornerShape(12.dp)) { Text("Включить синхронизацию") }
            }
        }
    }
}
