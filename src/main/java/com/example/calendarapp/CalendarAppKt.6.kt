package com.example.calendarapp

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.calendarapp.core.data.OnboardingState
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.SubscriptionAnnouncementState
import com.example.calendarapp.core.data.sync.CloudSyncStatus
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers that update state and start coroutines, plus small readers and setters
// for composition state.
private fun dismissReminderThen(
    onConfirmed: () -> Unit,
    reminderRequest: MutableState<ReminderOpenRequest?>,
) {
    // The request is cleared before onConfirmed runs, so a new request set by onConfirmed is kept
    // rather than wiped.
    reminderRequest.setReminderOpenRequest(null)
    onConfirmed()
}

private fun CoroutineScope.closeDrawer(
    drawerState: DrawerState,
) {
    // DrawerState.close suspends for the animation, so it runs in a coroutine; cancelling this
    // scope stops it midway.
    launch { drawerState.close() }
}

private fun CoroutineScope.openDrawer(
    drawerState: DrawerState,
) {
    launch { drawerState.open() }
}

private fun CoroutineScope.deleteScheduleFromList(
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    index: Int,
) {
    // An index out of range or a draft with no id does nothing; getOrNull avoids an exception on a
    // stale index.
    schedules.readScheduleDrafts().getOrNull(index)?.let { schedule ->
        schedule.id?.let { launch { deleteScheduleAction(context, it) } }
    }
}

private fun CoroutineScope.editScheduleSelected(
    selectedIndex: MutableState<Int?>,
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    deletingIndex: MutableState<Int?>,
    navigationTarget: MutableState<String>,
) {
    // Deletion is launched and not awaited; both indices are reset and navigation happens at once,
    // even when no deletion was started.
    val editingIndex = selectedIndex.value
    if (editingIndex != null) {
        schedules.readScheduleDrafts().getOrNull(editingIndex)?.let { schedule ->
            schedule.id?.let { launch { deleteSelectedScheduleAction(context, it) } }
        }
    }
    selectedIndex.setEditingScheduleIndex(null)
    deletingIndex.setDeletingScheduleIndex(null)
    navigationTarget.setNavigationTarget("schedules")
}

private fun CoroutineScope.saveScheduleDraft(
    context: Context,
    schedules: State<List<UserScheduleDraft>>,
    navigationTarget: MutableState<String>,
    schedule: UserScheduleDraft,
) {
    // Navigation does not wait for the save, so the schedules screen can show before the new draft
    // is stored.
    launch { saveScheduleAction(context, schedule, schedules) }
    navigationTarget.setNavigationTarget("schedules")
}

private fun CoroutineScope.updateScheduleAtIndex(
    selectedIndex: MutableState<Int?>,
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    navigationTarget: MutableState<String>,
    schedule: UserScheduleDraft,
) {
    val index = selectedIndex.value
    // A stale index writes nothing but still navigates; with 3 drafts, index 3 fails the check.
    if (index != null && index in schedules.readScheduleDrafts().indices) {
        // The list is copied so the list held by the state is never changed in place; the whole
        // replaced list is handed to replaceSchedulesAction.
        val updated = schedules.readScheduleDrafts().toMutableList()
        updated[index] = schedule
        launch { replaceSchedulesAction(context, updated) }
    }
    selectedIndex.setPendingScheduleIndex(null)
    navigationTarget.setNavigationTarget("schedules")
}

private fun CoroutineScope.incrementRefresh(
    refreshVersion: MutableState<Int>,
    context: Context,
) {
    // The version is raised at once, before the refresh coroutine runs, so readers see the change
    // even if the refresh later fails; 4 becomes 5.
    refreshVersion.value = refreshVersion.value + 1
    launch { refreshSchedulesAction(context) }
}

private fun CoroutineScope.openSubscriptionPrompt(
    subscriptionPromptVisible: MutableState<Boolean>,
    context: Context,
    navigationTarget: MutableState<String>,
) {
    // The prompt is hidden first so it cannot be tapped twice while subscribeAction is still
    // running.
    subscriptionPromptVisible.value = false
    launch { subscribeAction(context) }
    navigationTarget.setNavigationTarget("subscription")
}

private fun CoroutineScope.dismissSubscriptionPrompt(
    subscriptionPromptVisible: MutableState<Boolean>,
    context: Context,
) {
    subscriptionPromptVisible.value = false
    // The prompt is hidden at once; dismissSubscriptionAction is not awaited.
    launch { dismissSubscriptionAction(context) }
}

private fun State<CloudSyncStatus>.readCloudSyncStatus(): CloudSyncStatus = value

internal fun MutableState<String>.setNavigationTarget(value: String) {
    this.value = value
}

private fun MutableState<BaseCalendar>.setSelectedCalendar(value: BaseCalendar) {
    this.value = value
}

private fun MutableState<BaseCalendar>.setDefaultCalendar(value: BaseCalendar) {
    this.value = value
}

private fun MutableState<String>.setSearchQuery(value: String) {
    this.value = value
}

private fun MutableState<Int?>.setPendingScheduleIndex(value: Int?) {
    this.value = value
}

private fun MutableState<Int?>.setEditingScheduleIndex(value: Int?) {
    this.value = value
}

private fun MutableState<Int?>.setDeletingScheduleIndex(value: Int?) {
    this.value = value
}

private fun MutableState<String?>.setPendingText(value: String?) {
    this.value = value
}

private fun MutableState<File?>.setPendingFile(value: File?) {
    this.value = value
}

internal fun MutableState<WidgetOpenRequest?>.setWidgetOpenRequest(value: WidgetOpenRequest?) {
    this.value = value
}

internal fun MutableState<ReminderOpenRequest?>.setReminderOpenRequest(value: ReminderOpenRequest?) {
    this.value = value
}

internal fun MutableState<WidgetPinSuccessNotice?>.setWidgetPinNotice(value: WidgetPinSuccessNotice?) {
    this.value = value
}

/**
 * MutableIntState holds a primitive int, so writing intValue avoids boxing.
 */
internal fun MutableIntState.setDisplayedPage(value: Int) {
    this.intValue = value
}

private fun MutableIntState.setHeaderIndex(value: Int) {
    this.intValue = value
}

internal fun MutableIntState.setRefreshVersion(value: Int) {
    this.intValue = value
}

private fun MutableState<String>.setPendingName(value: String) {
    this.value = value
}

private fun MutableState<String>.setPendingLabel(value: String) {
    this.value = value
}

private fun State<AppThemeMode>.readThemeMode(): AppThemeMode = value

private fun State<AppFontOption>.readFontOption(): AppFontOption = value

private fun State<AppUiScaleOption>.readUiScaleOption(): AppUiScaleOption = value

private fun State<Float>.readFloat(): Float = value

private fun State<CalendarBackgroundSettings>.readBackgroundSettings(): CalendarBackgroundSettings = value

private fun State<HeaderStyleSettings>.readHeaderStyle(): HeaderStyleSettings = value

internal fun State<SecuritySettings>.readSecuritySettings(): SecuritySettings = value

private fun State<Boolean>.readBoolean(): Boolean = value

internal fun State<List<UserScheduleDraft>>.readScheduleDrafts(): List<UserScheduleDraft> = value

private fun State<OnboardingState>.readOnboardingState(): OnboardingState = value

internal fun State<SubscriptionAnnouncementState>.readSubscriptionAnnouncementState(): SubscriptionAnnouncementState =
    value
