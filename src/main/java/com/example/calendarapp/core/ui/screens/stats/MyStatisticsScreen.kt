/*
 * Shows one calendar's statistics for a chosen year. The calendars load once, the one matching
 * calendarId (or else the first) is picked, and the year, calendar and list-or-charts flag go to
 * the content for its type. The year lives in local state, while the mode is read from
 * StatisticsChartsPrefs and written through saveStatisticsScreenMode, so the screen follows the
 * stored value. Each content reports its year text back through onYearCopyText, and that text is
 * what enables the copy button.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.StatisticsChartsPrefs
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.MainCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.isCalendarProtected
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Statistics of one calendar for one year, by the calendar's type. A protected calendar that this
 * session has not unlocked shows nothing. The copy button copies the whole year's text; the mode
 * button switches between the month list and the charts, and the choice is kept.
 */
@Composable
fun MyStatisticsScreen(
    onBack: () -> Unit,
    calendarId: String,
    securitySettings: SecuritySettings,
    securityUiSession: SecurityUiSessionState,
    onBadgeChange: (Boolean) -> Unit,
    onCreateCalendar: () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    BackHandler { onBack() }

    // Null means still loading. LaunchedEffect(Unit) fills it once when the screen enters
    // composition, and nothing shows below the year row until then.
    var calendars by remember { mutableStateOf<List<BaseCalendar>?>(null) }
    LaunchedEffect(Unit) { calendars = loadCalendars(context) }
    // Starts at the current year and has no bound in either direction.
    var year by remember { mutableIntStateOf(LocalDate.now().year) }
    // Set only by the content, through onYearCopyText; null disables the copy button.
    var yearCopyText by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered per context, so the flow is created once. collectAsState starts from null, so
    // List mode is shown until the first stored value arrives.
    val savedMode by remember(context) { StatisticsChartsPrefs.uiStateFlow(context) }.collectAsState(null)
    // List is used when the saved state or its mode is missing.
    val mode = savedMode?.statisticsScreenMode?.toStatisticsScreenMode() ?: StatisticsScreenMode.List
    val charts = mode == StatisticsScreenMode.Charts
    // Falls back to the first calendar when calendarId matches none; the result is null only while
    // loading or when there are no calendars.
    val calendar = calendars?.let { list -> list.firstOrNull { it.id == calendarId } ?: list.firstOrNull() }
    // Locked when the settings mark the calendar as protected and this UI session has not unlocked
    // it.
    val locked = calendar != null && securitySettings.isCalendarProtected(calendar.id) &&
        !securityUiSession.isCalendarUnlocked(calendar.id)

    Column(Modifier.fillMaxSize().background(colors.screenBackground)) {
        AppTopBar(title = calendar?.title ?: "Статистика", onBack = onBack)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { year -= 1 }) { Icon(Icons.Filled.ChevronLeft, contentDescription = "Предыдущий год", tint = colors.iconTint) }
            Text("$year", color = colors.primaryText, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            IconButton(onClick = { year += 1 }) { Icon(Icons.Filled.ChevronRight, contentDescription = "Следующий год", tint = colors.iconTint) }
            IconButton(
                enabled = yearCopyText != null,
                onClick = {
                    yearCopyText?.let { clipboard.setText(AnnotatedString(it)) }
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                }
            ) { Icon(Icons.Filled.ContentCopy, contentDescription = "Копировать год", tint = colors.iconTint) }
            // Saves the opposite mode without touching local state; the icon and content switch
            // once the flow emits the saved value.
            IconButton(onClick = {
                scope.launch { saveStatisticsScreenMode(context, if (charts) StatisticsScreenMode.List else StatisticsScreenMode.Charts) }
            }) {
                if (charts) Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Список", tint = colors.iconTint)
                else Icon(Icons.Filled.BarChart, contentDescription = "Графики", tint = colors.iconTint)
            }
        }
        val modifier = Modifier.fillMaxSize()
        // One shared setter, passed to every content below.
        val onYearCopyText: (String?) -> Unit = { yearCopyText = it }
        when {
            // Order matters: loading, no calendar and locked are checked before any type, so a
            // locked calendar's statistics are never composed.
            calendars == null -> Unit
            // Reached only when the loaded list is empty.
            calendar == null -> Box(modifier, contentAlignment = Alignment.Center) {
                TextButton(onClick = onCreateCalendar) { Text("Создать календарь", color = colors.primaryText) }
            }
            locked -> Box(modifier, contentAlignment = Alignment.Center) {
                Text("Календарь защищён", color = colors.secondaryText)
            }
            calendar is WorkCalendar -> WorkStatisticsContent(year, calendar, modifier, onYearCopyText, charts)
            calendar is FemaleCalendar -> FemaleStatisticsContent(year, calendar, modifier, onYearCopyText, charts)
            calendar is FateCalendar -> FateStatisticsContent(year, calendar, modifier, onYearCopyText, charts)
            // These three contents take only the id, while the ones above take the calendar
            // object.
            calendar is IntimateCalendar -> IntimateStatisticsContent(year, calendar.id, modifier, onYearCopyText, charts)
            calendar is CookingCalendar -> CookingStatisticsContent(year, calendar.id, modifier, onYearCopyText, charts)
            // A MainCalendar with id "base", like any type not listed, falls through to
            // BaseStatisticsContent, which gets no calendar at all.
            calendar is MainCalendar && calendar.id != "base" -> MainStatisticsContent(year, calendar.id, modifier, onYearCopyText, charts)
            else -> BaseStatisticsContent(year, modifier, onYearCopyText, charts)
        }
    }
}
