/*
 * Builds the app settings screen and its two full-page editors, one for the header style and one
 * for the calendar background. The main page reads each stored setting from AppSettingsPrefs
 * flows. Choice rows open dialogs driven by MutableState flags, and the editing dialogs work on a
 * draft copied from the stored value when the row is tapped, so cancelling leaves the stored value
 * as it was. Saving is done by suspend helpers launched in the screen's coroutine scope, and a
 * row's shown value changes only when its flow emits again. The page state swaps an editor page in
 * place of the main layout, and the small internal helpers at the end read and write these states
 * for the save actions.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.appicon.LauncherIconOption
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS
import com.example.calendarapp.core.data.SecurityLockScope
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.widget.WidgetAccessController
import com.example.calendarapp.widget.WidgetPinRequestResult
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import com.example.calendarapp.widget.WidgetPinTarget
import java.time.LocalTime
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.background.StoredCalendarBackgroundImage
import com.example.calendarapp.core.ui.background.rememberStoredCalendarBackgroundBitmap
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.components.CalendarBackgroundLayer
import com.example.calendarapp.core.ui.header.HeaderFileImage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.header.HeaderFileStorage
import com.example.calendarapp.core.ui.header.HeaderImageTransform
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.HeaderGradientPickerContent
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.HeaderSolidColorPickerContent
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * App settings: each row shows the stored value (AppSettingsPrefs flows) and saves through its
 * Set…AndSync / save… action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MySettingsScreen(
    onBack: () -> Unit,
    pinnedWidgetNotice: WidgetPinSuccessNotice?,
    onPinnedWidgetNoticeDismiss: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenLocalSaves: () -> Unit
) {
    // The editor pages register their own BackHandler later in composition, and the last enabled
    // handler takes priority, so back on an editor page returns to the main page instead of
    // leaving settings.
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // Theme starts from the cached value so its row is never blank; the rows fed by flows with a
    // null initial value show empty text until their first emission.
    val themeMode by AppSettingsPrefs.themeModeFlow(context).collectAsState(initial = AppSettingsPrefs.getCachedThemeMode(context))
    val appFont by AppSettingsPrefs.appFontFlow(context).collectAsState(initial = null)
    val uiScale by AppSettingsPrefs.uiScaleFlow(context).collectAsState(initial = null)
    val roundness by AppSettingsPrefs.calendarTileRoundnessFlow(context).collectAsState(initial = null)
    val weekdayHeader by AppSettingsPrefs.weekdayHeaderEnabledFlow(context).collectAsState(initial = false)
    val bottomBarIcons by AppSettingsPrefs.bottomBarIconsEnabledFlow(context).collectAsState(initial = false)
    val taskFab by AppSettingsPrefs.taskFabEnabledFlow(context).collectAsState(initial = false)
    val femaleTime by AppSettingsPrefs.femaleNotificationTimeFlow(context).collectAsState(initial = null)
    // The empty initial set makes the birthday row read "Выкл." until the stored days arrive.
    val leadDays by AppSettingsPrefs.birthdayReminderLeadDaysFlow(context).collectAsState(initial = emptySet())
    // Until the flow emits, a default SecuritySettings() supplies the scope shown.
    val security by AppSettingsPrefs.securitySettingsFlow(context).collectAsState(initial = SecuritySettings())
    val launcherIconId by AppSettingsPrefs.launcherIconIdFlow(context).collectAsState(initial = null)

    // One visibility flag per dialog; the dialogs are composed after the Scaffold and show while
    // their flag is true.
    val showThemePicker = remember { mutableStateOf(false) }
    val showFontPicker = remember { mutableStateOf(false) }
    val showScalePicker = remember { mutableStateOf(false) }
    val showRoundnessPicker = remember { mutableStateOf(false) }
    // Drafts hold dialog edits and are copied from the stored value when a row opens, so a
    // dismissed dialog leaves nothing behind.
    val roundnessDraft = remember { mutableStateOf(0f) }
    val showFemaleTimePicker = remember { mutableStateOf(false) }
    val femaleTimeDraft = remember { mutableStateOf<LocalTime?>(null) }
    val showLeadDaysPicker = remember { mutableStateOf(false) }
    val leadDaysDraft = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showSecurityPicker = remember { mutableStateOf(false) }
    val showSecurityExitDialog = remember { mutableStateOf(false) }
    // Shown under the security options; closeSecuritySettingsPicker clears it.
    val securityError = remember { mutableStateOf<String?>(null) }
    val securityScopeDraft = remember { mutableStateOf(SecurityLockScope.None) }
    val protectedIdsDraft = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showLauncherIconPicker = remember { mutableStateOf(false) }
    // A message plus its follow-up action; null hides the widget info dialog.
    val widgetInfo = remember { mutableStateOf<Pair<String, WidgetInfoAction>?>(null) }
    // Remembers the last requested widget so Retry repeats the same request.
    val lastWidgetTarget = remember { mutableStateOf(WidgetPinTarget.CALENDAR) }
    val headerStyle by AppSettingsPrefs.headerStyleSettingsFlow(context).collectAsState(initial = null)
    val background by AppSettingsPrefs.calendarBackgroundSettingsFlow(context).collectAsState(initial = null)
    // Plain remember, so a configuration change brings the user back to the main page.
    val page = remember { mutableStateOf(SettingsContentPage.Main) }
    // A granted permission resyncs birthday notifications; a denial does nothing. The launcher is
    // handed to saveBirthdayReminderLeadDays.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) scope.launch { syncBirthdayNotificationsAfterPermission(context) } }

    // Maps the pin result to a message: REQUESTED shows nothing, ALREADY_EXISTS only informs,
    // UNSUPPORTED offers the app settings page, NOT_REQUESTED offers a retry.
    fun requestWidget(target: WidgetPinTarget) {
        widgetInfo.value = when (WidgetAccessController.requestPin(context, target)) {
            WidgetPinRequestResult.REQUESTED -> null
            WidgetPinRequestResult.ALREADY_EXISTS -> "Этот виджет уже на главном экране" to WidgetInfoAction.None
            WidgetPinRequestResult.UNSUPPORTED ->
                "Лаунчер не умеет добавлять виджеты из приложения: добавьте его вручную" to WidgetInfoAction.OpenAppSettings
            WidgetPinRequestResult.NOT_REQUESTED -> "Не удалось запросить добавление виджета" to WidgetInfoAction.Retry
        }
        // Recorded after each attempt so Retry always targets the widget asked for last.
        lastWidgetTarget.value = target
    }

    // An editor page composes alone and returns before the main layout and the dialogs, whose
    // flags keep their values meanwhile.
    when (page.value) {
        SettingsContentPage.Main -> Unit
        SettingsContentPage.Header -> {
            HeaderSettingsPage { page.value = SettingsContentPage.Main }
            return
        }
        SettingsContentPage.CalendarBackground -> {
            CalendarBackgroundSettingsPage { page.value = SettingsContentPage.Main }
            return
        }
    }

    Scaffold(
        topBar = { AppTopBar(title = "Настройки", onBack = onBack) },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Shown while the caller holds a pin notice; tapping the row dismisses it.
            if (pinnedWidgetNotice != null) {
                SettingsRow("Виджет добавлен на главный экран", "Скрыть", onPinnedWidgetNoticeDismiss)
            }
            SettingsSection("Оформление")
            SettingsRow("Тема", themeMode.displayName) { showThemePicker.value = true }
            SettingsRow("Шрифт", appFont?.displayName.orEmpty()) { showFontPicker.value = true }
            SettingsRow("Размер интерфейса", uiScale?.displayName.orEmpty()) { showScalePicker.value = true }
            // Shown as a whole percent with toInt truncating, so 0.357 reads "35%"; opening the
            // slider seeds the draft with the stored value, or 0 before it loads.
            SettingsRow("Скругление плиток", roundness?.let { "${(it * 100).toInt()}%" }.orEmpty()) {
                roundnessDraft.value = roundness ?: 0f
                showRoundnessPicker.value = true
            }
            // Both the header and background rows open full editor pages instead of dialogs.
            SettingsRow("Шапка", headerStyle?.styleMode?.displayName.orEmpty()) {
                page.value = SettingsContentPage.Header
            }
            // An empty label while loading, "Выкл." when the background is off, otherwise its
            // style name.
            SettingsRow(
                "Фон календаря",
                background?.let { if (it.isEnabled) it.styleMode.displayName else "Выкл." }.orEmpty()
            ) {
                page.value = SettingsContentPage.CalendarBackground
            }
            // The switch shows the stored value, so it moves only after the save completes and the
            // flow emits.
            SettingsSwitchRow("Дни недели над месяцем", weekdayHeader) {
                scope.launch { setWeekdayHeaderEnabledAndSync(context, it) }
            }
            SettingsSwitchRow("Иконки в нижней панели", bottomBarIcons) {
                scope.launch { setBottomBarIconsEnabledAndSync(context, it) }
            }
            SettingsSwitchRow("Кнопка задач", taskFab) {
                scope.launch { setTaskFabEnabledAndSync(context, it) }
            }
            // The row shows the title of whatever option LauncherIconOption.fromId resolves for
            // the stored id.
            SettingsRow("Иконка приложения", LauncherIconOption.fromId(launcherIconId).title) {
                setShowLauncherIconPicker(showLauncherIconPicker, true)
            }
            SettingsSection("Уведомления")
            // LocalTime.toString gives "HH:mm" for whole minutes, e.g. "08:30".
            SettingsRow("Время женских уведомлений", femaleTime?.toString().orEmpty()) {
                femaleTimeDraft.value = femaleTime
                setShowFemaleNotificationTimePicker(showFemaleTimePicker, true)
            }
            // Days are listed in ascending order: {7, 1, 3} reads "1, 3, 7 дн.".
            SettingsRow(
                "Напоминать о днях рождения",
                if (leadDays.isEmpty()) "Выкл." else leadDays.sorted().joinToString(", ") + " дн."
            ) {
                leadDaysDraft.value = leadDays
                setShowBirthdayReminderLeadDaysPicker(showLeadDaysPicker, true)
            }
            SettingsSection("Безопасность")
            // Scope and protected ids are both copied into drafts, so the dialog edits never touch
            // the stored settings before saving.
            SettingsRow("Защита", securityScopeTitle(security.scope)) {
                securityScopeDraft.value = security.scope
                protectedIdsDraft.value = security.protectedCalendarIds
                setShowSecuritySettingsPicker(showSecurityPicker, true)
            }
            SettingsSection("Виджеты")
            // Each widget row calls requestWidget with its own pin target.
            SettingsRow("Календарь", "Добавить") { requestWidget(WidgetPinTarget.CALENDAR) }
            SettingsRow("Задачи", "Добавить") { requestWidget(WidgetPinTarget.TASKS) }
            SettingsRow("Расписание", "Добавить") { requestWidget(WidgetPinTarget.SCHEDULE) }
            SettingsSection("Данные и подписка")
            // These rows only navigate, so they show no value.
            SettingsRow("Подписка", "", onOpenSubscription)
            SettingsRow("Облачная синхронизация", "", onOpenCloudSync)
            SettingsRow("Локальные сохранения", "", onOpenLocalSaves)
        }
    }

    // Picking an option closes the dialog and saves; a null selection, as before the font or scale
    // loads, marks no option.
    ChoiceDialog(showThemePicker, "Тема", AppThemeMode.entries, themeMode, { it.displayName }) {
        scope.launch { setThemeModeAndSync(context, it) }
    }
    ChoiceDialog(showFontPicker, "Шрифт", AppFontOption.entries, appFont, { it.displayName }) {
        scope.launch { setAppFontAndSync(context, it) }
    }
    ChoiceDialog(showScalePicker, "Размер интерфейса", AppUiScaleOption.entries, uiScale, { it.displayName }) {
        scope.launch { applyUiScale(context, it) }
    }
    // The slider uses the default range 0 to 1; only the save button passes the draft on, and
    // dismissing keeps the stored roundness.
    if (showRoundnessPicker.value) {
        AlertDialog(
            onDismissRequest = { showRoundnessPicker.value = false },
            title = { Text("Скругление плиток") },
            text = { Slider(value = roundnessDraft.value, onValueChange = { roundnessDraft.value = it }) },
            confirmButton = {
                TextButton(onClick = { scope.launch { saveCalendarTileRoundness(context, roundnessDraft, showRoundnessPicker) } }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showRoundnessPicker.value = false }) { Text("Отмена") } }
        )
    }
    if (showFemaleTimePicker.value) {
        // The picker state is created each time the dialog enters composition, so it opens on the
        // draft time and not on a previous unsaved pick.
        val initial = readFemaleNotificationTimeDraft(femaleTimeDraft)
        val timeState = rememberTimePickerState(initial.hour, initial.minute, is24Hour = true)
        // Confirm writes the picked time into the draft first, so the save helper reads the new
        // value.
        AlertDialog(
            onDismissRequest = { setShowFemaleNotificationTimePicker(showFemaleTimePicker, false) },
            title = { Text("Время уведомлений") },
            text = { TimePicker(state = timeState) },
            confirmButton = {
                TextButton(onClick = {
                    femaleTimeDraft.value = LocalTime.of(timeState.hour, timeState.minute)
                    scope.launch { saveFemaleNotificationTime(context, femaleTimeDraft, showFemaleTimePicker) }
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { setShowFemaleNotificationTimePicker(showFemaleTimePicker, false) }) { Text("Отмена") }
            }
        )
    }
    if (showLeadDaysPicker.value) {
        AlertDialog(
            onDismissRequest = { setShowBirthdayReminderLeadDaysPicker(showLeadDaysPicker, shouldShow = false) },
            title = { Text("За сколько дней напоминать") },
            text = {
                Column {
                    // Each offered day count toggles in the draft set: {1, 3} with 3 tapped gives
                    // {1}, and a set cannot hold a day twice.
                    BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS.forEach { days ->
                        val checked = days in leadDaysDraft.value
                        CheckRow("За $days дн.", checked) {
                            leadDaysDraft.value = if (checked) leadDaysDraft.value - days else leadDaysDraft.value + days
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The permission launcher is passed so the save can ask for notification
                        // permission when needed.
                        saveBirthdayReminderLeadDays(context, notificationPermissionLauncher, leadDaysDraft, showLeadDaysPicker)
                    }
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { setShowBirthdayReminderLeadDaysPicker(showLeadDaysPicker, shouldShow = false) }) { Text("Отмена") }
            }
        )
    }
    if (showSecurityPicker.value) {
        // The calendar list loads once per opening of the dialog and stays empty until
        // loadCalendars returns.
        val calendars by produceState(initialValue = emptyList<Pair<String, String>>()) {
            value = loadCalendars(context).map { it.id to it.title }
        }
        AlertDialog(
            onDismissRequest = {
                closeSecuritySettingsPicker(showSecurityPicker, showSecurityExitDialog, securityError)
            },
            title = { Text("Защита") },
            text = {
                Column {
                    // One radio row per lock scope; changing it edits only the draft.
                    SecurityLockScope.entries.forEach { option ->
                        ChoiceRow(securityScopeTitle(option), securityScopeDraft.value == option) {
                            securityScopeDraft.value = option
                        }
                    }
                    // Calendar checkboxes show only for the Calendars scope; ids checked earlier
                    // stay in the draft if the scope changes away.
                    if (securityScopeDraft.value == SecurityLockScope.Calendars) {
                        calendars.forEach { (id, title) ->
                            val checked = id in protectedIdsDraft.value
                            CheckRow(title, checked) {
                                protectedIdsDraft.value = if (checked) protectedIdsDraft.value - id else protectedIdsDraft.value + id
                            }
                        }
                    }
                    // Error text set by the confirm button's check, shown under the choices.
                    securityError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    when {
                        // Choosing None asks for confirmation first; Calendars with no ids checked
                        // sets an error and saves nothing; any other choice saves the drafts.
                        securityScopeDraft.value == SecurityLockScope.None -> showSecurityExitDialog.value = true
                        securityScopeDraft.value == SecurityLockScope.Calendars && protectedIdsDraft.value.isEmpty() ->
                            setSecurityErrorMessage(securityError, "Выберите хотя бы один календарь")
                        else -> scope.launch {
                            saveSecuritySettings(context, securityScopeDraft.value, protectedIdsDraft, showSecurityPicker, securityError)
                        }
                    }
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    closeSecuritySettingsPicker(showSecurityPicker, showSecurityExitDialog, securityError)
                }) { Text("Отмена") }
            }
        )
    }
    // Confirming clears the settings and closes both dialogs; cancelling hides only this prompt
    // and leaves the picker open.
    if (showSecurityExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showSecurityExitDialog.value = false },
            title = { Text("Отключить защиту?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { clearSecuritySettingsAndClose(context, showSecurityPicker, showSecurityExitDialog, securityError) }
                }) { Text("Отключить") }
            },
            dismissButton = { TextButton(onClick = { showSecurityExitDialog.value = false }) { Text("Отмена") } }
        )
    }
    if (showLauncherIconPicker.value) {
        // The same list is used for the grid's item count and handed to LauncherIconPickerItem.
        val icons: List<Any?> = LauncherIconOption.entries
        // Returns a content function called with the grid item scope and the index of each cell;
        // choosing an option applies it in the screen scope.
        val item = LauncherIconPickerItem(icons, LauncherIconOption.fromId(launcherIconId)) { option ->
            scope.launch { applyLauncherIcon(context, option, showLauncherIconPicker) }
        }
        AlertDialog(
            onDismissRequest = { setShowLauncherIconPicker(showLauncherIconPicker, false) },
            title = { Text("Иконка приложения") },
            text = {
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.heightIn(max = 420.dp)) {
                    items(icons.size) { index -> item(this, index) }
                }
            },
            confirmButton = {
                TextButton(onClick = { setShowLauncherIconPicker(showLauncherIconPicker, false) }) { Text("Закрыть") }
            }
        )
    }
    // The message and action come from requestWidget; the dialog shows while widgetInfo holds
    // them.
    widgetInfo.value?.let { (text, action) ->
        val close = { widgetInfo.value = null }
        AlertDialog(
            onDismissRequest = close,
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    when (action) {
                        WidgetInfoAction.None -> Unit
                        WidgetInfoAction.Retry -> requestWidget(lastWidgetTarget.value)
                        // The "package:" URI opens this app's details page; FLAG_ACTIVITY_NEW_TASK
                        // lets it start from this context.
                        WidgetInfoAction.OpenAppSettings -> context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }) {
                    Text(
                        when (action) {
                            WidgetInfoAction.None -> "Ок"
                            WidgetInfoAction.Retry -> "Повторить"
                            WidgetInfoAction.OpenAppSettings -> "Настройки"
                        }
                    )
                }
            },
            dismissButton = if (action == WidgetInfoAction.None) null else ({ TextButton(onClick = close) { Text("Отмена") } })
        )
    }
}

/** Header style page: the editor panel over a live preview in the top bar; saved on "Сохранить". */
@Composable
private fun HeaderSettingsPage(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Null until the stored style loads; the page body stays empty until then, and the top bar
    // gets a null override.
    val draft = remember { mutableStateOf<HeaderStyleSettings?>(null) }
    val tab = remember { mutableStateOf(HeaderSettingsEditorTab.GradientHeader) }
    val preview = remember { mutableStateOf<HeaderFilePreviewState?>(null) }
    // Listed once on entry; deleteHeaderImageAndRefresh updates it after a delete.
    val images = remember { mutableStateOf(HeaderFileStorage.listImages(context)) }
    val selectedImageId = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // first() takes one snapshot, so the draft does not follow later changes to the stored style.
    LaunchedEffect(Unit) {
        val stored = AppSettingsPrefs.headerStyleSettingsFlow(context).first()
        tab.value = initialHeaderSettingsEditorTab(stored)
        selectedImageId.value = stored.fileImageId
        draft.value = stored
    }
    // The size AppTopBar renders a header image at: screen width x scaled bar height.
    val scaleFactor = AppChromeTheme.uiScale.scaleFactor
    // Example: width 1080 px, scale 1.25 and density 2.75 give 80dp × 1.25 = 100dp = 275 px, so
    // 1080 × 275; coerceAtLeast keeps both sides at least 1 px.
    val frameSize = with(density) {
        IntSize(context.resources.displayMetrics.widthPixels.coerceAtLeast(1), (80.dp * scaleFactor).roundToPx().coerceAtLeast(1))
    }
    // A cancelled pick gives a null uri and is ignored; a file that cannot be decoded shows an
    // error message instead of a preview.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val bitmap = HeaderFileStorage.decodeSourceBitmap(context, uri)
            if (bitmap == null) {
                message.value = "Не удалось открыть файл. Разрешите доступ к изображениям и попробуйте снова."
            } else {
                // A new preview starts with HeaderFilePreviewState's default transform, adjusted
                // later through onHeaderFileTransformChange.
                preview.value = HeaderFilePreviewState(bitmap)
                message.value = "Подгони изображение жестами. Именно такой будет шапка."
            }
        }
    }
    val settings = draft.value
    Scaffold(
        topBar = { AppTopBar(title = "Шапка", onBack = onBack, headerStyleOverride = settings, headerFilePreviewState = preview.value) },
        containerColor = AppChromeTheme.colors.screenBackground
    ) { padding ->
        if (settings == null) return@Scaffold
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f)) {
                // Choosing a stored image clears the pending file preview, and transform changes
                // apply only while a preview exists.
                HeaderSettingsEditorPanel(
                    settings = settings,
                    selectedTab = tab.value,
                    headerFilePreviewState = preview.value,
                    storedHeaderImages = images.value,
                    selectedStoredHeaderImageId = selectedImageId.value,
                    headerFrameOutputSize = frameSize,
                    headerFrameSizeLabel = "${frameSize.width} × ${frameSize.height} px",
                    headerFileMessage = message.value,
                    onSelectedTabChange = { tab.value = it },
                    onSettingsChange = { draft.value = it },
                    onPickHeaderFile = { pickFile.launch("image/*") },
                    onSelectStoredHeaderImage = {
                        selectedImageId.value = it
                        preview.value = null
                    },
                    onHeaderFileTransformChange = { t -> preview.value = preview.value?.copy(transform = t) },
                    onDeleteCurrentHeaderFile = { id -> scope.launch { deleteHeaderImageAndRefresh(context, id, images) } }
                )
            }
            // onBack runs in the same coroutine after the save returns, so the page closes only
            // once saving is done.
            TextButton(
                onClick = { scope.launch { saveHeaderStyleSettings(context, draft, preview, frameSize); onBack() } },
                modifier = Modifier.align(Alignment.End).padding(8.dp)
            ) { Text("Сохранить") }
        }
    }
}

/** Calendar background page: on/off, preview, a tab per CalendarBackgroundEditorTab; saved on "Сохранить". */
@Composable
private fun CalendarBackgroundSettingsPage(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // Null until the stored background loads; the page body stays empty until then.
    val draft = remember { mutableStateOf<CalendarBackgroundSettings?>(null) }
    val tab = remember { mutableStateOf(CalendarBackgroundEditorTab.Gradient) }
    val preview = remember { mutableStateOf<HeaderFilePreviewState?>(null) }
    // Listed once on entry; the delete and save helpers receive this state to update it.
    val images = remember { mutableStateOf(CalendarBackgroundFileStorage.listImages(context)) }
    val selectedImageId = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val stored = AppSettingsPrefs.calendarBackgroundSettingsFlow(context).first()
        // The tab is found by the style mode's name, so every CalendarBackgroundStyleMode name
        // must also exist in CalendarBackgroundEditorTab, or valueOf throws.
        tab.value = CalendarBackgroundEditorTab.valueOf(stored.styleMode.name)
        selectedImageId.value = stored.fileImageId
        draft.value = stored
    }
    // A cancelled pick is ignored; applyCalendarBackgroundFile receives the message, draft,
    // selection and preview states.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { applyCalendarBackgroundFile(context, uri, message, draft, selectedImageId, preview) }
    }
    val settings = draft.value
    Scaffold(
        topBar = { AppTopBar(title = "Фон календаря", onBack = onBack) },
        containerColor = colors.screenBackground
    ) { padding ->
        if (settings == null) return@Scaffold
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The switch changes only the draft; nothing is stored until "Сохранить".
            SettingsSwitchRow("Фон за календарём", settings.isEnabled) { draft.value = settings.copy(isEnabled = it) }
            // The 140dp preview draws the draft together with any pending file preview.
            CalendarBackgroundLayer(settings, Modifier.fillMaxWidth().height(140.dp), preview.value, previewMode = true)
            // The tab index is the enum ordinal, so tabs appear in entries order.
            TabRow(selectedTabIndex = tab.value.ordinal, containerColor = colors.surface) {
                CalendarBackgroundEditorTab.entries.forEach { t ->
                    Tab(selected = tab.value == t, onClick = { tab.value = t }, text = { Text(t.title) })
                }
            }
            when (tab.value) {
                // The header gradient picker is reused through a HeaderStyleSettings holding only
                // the gradient fields; any change sets the Gradient mode and records it as the
                // last non-file mode.
                CalendarBackgroundEditorTab.Gradient -> HeaderGradientPickerContent(
                    HeaderStyleSettings(
                        gradientStartColorHex = settings.gradientStartColorHex,
                        gradientEndColorHex = settings.gradientEndColorHex,
                        gradientMidpoint = settings.gradientMidpoint,
                        gradientSoftness = settings.gradientSoftness,
                        gradientAngleDegrees = settings.gradientAngleDegrees
                    )
                ) { h ->
                    draft.value = settings.copy(
                        styleMode = CalendarBackgroundStyleMode.Gradient,
                        lastNonFileStyleMode = CalendarBackgroundStyleMode.Gradient,
                        gradientStartColorHex = h.gradientStartColorHex,
                        gradientEndColorHex = h.gradientEndColorHex,
                        gradientMidpoint = h.gradientMidpoint,
                        gradientSoftness = h.gradientSoftness,
                        gradientAngleDegrees = h.gradientAngleDegrees
                    )
                }
                // A picked colour sets the Solid mode and records it as the last non-file mode.
                CalendarBackgroundEditorTab.Solid -> HeaderSolidColorPickerContent(settings.solidColorHex) { hex ->
                    draft.value = settings.copy(
                        styleMode = CalendarBackgroundStyleMode.Solid,
                        lastNonFileStyleMode = CalendarBackgroundStyleMode.Solid,
                        solidColorHex = hex
                    )
                }
                CalendarBackgroundEditorTab.File -> {
                    OutlinedButton(onClick = { pickFile.launch("image/*") }) { Text("Выбрать файл фона") }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A thumb is marked only when its id is selected and no new file is
                        // pending; choosing one drops the pending file and sets the File mode with
                        // that image.
                        images.value.forEach { image ->
                            StoredCalendarBackgroundThumb(
                                image = image,
                                selected = image.id == selectedImageId.value && preview.value == null,
                                onClick = {
                                    setSelectedStoredCalendarBackgroundImageId(selectedImageId, image.id)
                                    setCalendarBackgroundFilePreviewState(preview, null)
                                    draft.value = settings.copy(styleMode = CalendarBackgroundStyleMode.File, fileImageId = image.id)
                                },
                                onDeleteRequest = { pendingDeleteId.value = image.id }
                            )
                        }
                    }
                    // Shows the result of the last file pick.
                    message.value?.let { Text(it, color = colors.secondaryText) }
                    // The pending image is framed at the full screen size in pixels, e.g. 1080 ×
                    // 2400.
                    val metrics = context.resources.displayMetrics
                    preview.value?.let { state ->
                        HeaderFilePreviewFrame(state, IntSize(metrics.widthPixels, metrics.heightPixels)) { t ->
                            preview.value = preview.value?.copy(transform = t)
                        }
                    }
                }
                // Both alphas use the slider's default range 0 to 1 and show as whole percents:
                // 0.5 reads "50%".
                CalendarBackgroundEditorTab.Transparency -> {
                    Text("Фон: ${(settings.backgroundAlpha * 100).toInt()}%", color = colors.primaryText)
                    Slider(value = settings.backgroundAlpha, onValueChange = { draft.value = settings.copy(backgroundAlpha = it) })
                    Text("Плитки: ${(settings.tileAlpha * 100).toInt()}%", color = colors.primaryText)
                    Slider(value = settings.tileAlpha, onValueChange = { draft.value = settings.copy(tileAlpha = it) })
                }
            }
            // As on the header page, the page closes only after the save helper returns.
            TextButton(
                onClick = { scope.launch { saveCalendarBackgroundSettings(context, draft, preview, images); onBack() } },
                modifier = Modifier.align(Alignment.End)
            ) { Text("Сохранить") }
        }
    }
    // The id is read before pendingDeleteId is cleared, so the delete still gets it.
    AppAlertDialog(
        visible = pendingDeleteId.value != null,
        title = "Удалить фон?",
        confirmText = "Удалить",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            pendingDeleteId.value?.let { id -> scope.launch { deleteCalendarBackgroundImage(context, id, images) } }
            pendingDeleteId.value = null
        },
        onDismiss = { pendingDeleteId.value = null }
    )
}

/**
 * 72 × 120 dp thumb: the border turns yellow when selected, the image fills it once the bitmap
 * loads, and the close icon has its own clickable, which takes taps on it so they request a delete
 * instead of a selection.
 */
@Composable
private fun StoredCalendarBackgroundThumb(
    image: StoredCalendarBackgroundImage,
    selected: Boolean,
    onClick: () -> Unit,
    onDeleteRequest: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val bitmap = rememberStoredCalendarBackgroundBitmap(image.id)
    Box(
        Modifier.size(width = 72.dp, height = 120.dp)
            .border(1.dp, if (selected) Color(0xFFFEEA08) else colors.cardBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
    ) {
        bitmap?.let { HeaderFileImage(sourceBitmap = it, transform = HeaderImageTransform(), modifier = Modifier.fillMaxSize()) }
        Icon(
            Icons.Default.Close,
            contentDescription = "Удалить фон",
            modifier = Modifier.align(Alignment.TopEnd).size(20.dp).clickable(onClick = onDeleteRequest),
            tint = colors.primaryText
        )
    }
}

/**
 * Covers every SecurityLockScope, so a new scope needs a title here.
 */
private fun securityScopeTitle(scope: SecurityLockScope): String = when (scope) {
    SecurityLockScope.None -> "Выкл."
    SecurityLockScope.App -> "Всё приложение"
    SecurityLockScope.Calendars -> "Выбранные календари"
}

@Composable
private fun SettingsSection(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = AppChromeTheme.colors.accent
    )
}

/**
 * The whole row is the tap target; the value sits at the right after the title takes the free
 * width.
 */
@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    val colors = AppChromeTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), color = colors.primaryText)
        Text(value, color = colors.secondaryText)
    }
}

/**
 * Only the Switch toggles; the row itself is not clickable.
 */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), color = AppChromeTheme.colors.primaryText)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The row and the radio button both call onClick.
 */
@Composable
private fun ChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(title)
    }
}

/**
 * The Checkbox ignores the value it reports and calls onClick, so the caller flips the value
 * itself.
 */
@Composable
private fun CheckRow(title: String, checked: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onClick() })
        Text(title)
    }
}

/**
 * Returns before composing anything while hidden; a pick closes the dialog before calling
 * onSelect.
 */
@Composable
private fun <T> ChoiceDialog(
    visible: MutableState<Boolean>,
    title: String,
    options: List<T>,
    selected: T?,
    label: (T) -> String,
    onSelect: (T) -> Unit
) {
    if (!visible.value) return
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(title) },
        text = {
            Column {
                options.forEach { option ->
                    ChoiceRow(label(option), option == selected) {
                        visible.value = false
                        onSelect(option)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { visible.value = false }) { Text("Закрыть") } }
    )
}

// State helpers the settings actions call.
internal fun readFemaleNotificationTimeDraft(draft: MutableState<LocalTime?>): LocalTime =
    draft.value ?: AppSettingsPrefs.parseLocalTime(null)

/**
 * Shows or hides the female notification time dialog.
 */
internal fun setShowFemaleNotificationTimePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the draft as it stands, without consulting the stored days.
 */
internal fun readBirthdayReminderLeadDaysDraft(draft: MutableState<Set<Int>>): Set<Int> = draft.value

/**
 * Shows or hides the birthday lead days dialog.
 */
internal fun setShowBirthdayReminderLeadDaysPicker(state: MutableState<Boolean>, shouldShow: Boolean) {
    state.value = shouldShow
}

/**
 * Returns the protected calendar ids currently checked in the draft.
 */
internal fun readSelectedProtectedCalendarIds(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Shows or hides the security dialog.
 */
internal fun setShowSecuritySettingsPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null value removes the error text from the dialog.
 */
internal fun setSecurityErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Resets all three states, so reopening the picker starts with no error and no pending exit
 * prompt.
 */
internal fun closeSecuritySettingsPicker(
    showSecuritySettingsPicker: MutableState<Boolean>,
    showSecuritySettingsExitDialog: MutableState<Boolean>,
    securityErrorMessage: MutableState<String?>
) {
    showSecuritySettingsPicker.value = false
    showSecuritySettingsExitDialog.value = false
    securityErrorMessage.value = null
}

/**
 * Shows or hides the launcher icon dialog.
 */
internal fun setShowLauncherIconPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null value hides the message on the File tab.
 */
internal fun setCalendarBackgroundFileMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Null while the stored background has not loaded yet.
 */
internal fun readCalendarBackgroundSettingsDraft(state: MutableState<CalendarBackgroundSettings?>): CalendarBackgroundSettings? =
    state.value

/**
 * Replacing the draft updates the preview and the tabs on the next composition.
 */
internal fun setCalendarBackgroundSettingsDraft(state: MutableState<CalendarBackgroundSettings?>, value: CalendarBackgroundSettings?) {
    state.value = value
}

/**
 * The chosen id counts as selected only while no file preview is pending.
 */
internal fun setSelectedStoredCalendarBackgroundImageId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * A null value drops the pending file, so a stored thumb can show as selected again.
 */
internal fun setCalendarBackgroundFilePreviewState(state: MutableState<HeaderFilePreviewState?>, value: HeaderFilePreviewState?) {
    state.value = value
}

/**
 * Replaces the whole thumb list, which the File tab then redraws.
 */
internal fun setStoredCalendarBackgroundImages(
    state: MutableState<List<StoredCalendarBackgroundImage>>,
    value: List<StoredCalendarBackgroundImage>
) {
    state.value = value
}
