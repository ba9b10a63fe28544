package com.example.calendarapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.OnboardingState
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.store.StoreRuntime
import com.example.calendarapp.core.store.SubscriptionStatusCache
import com.example.calendarapp.core.ui.onboarding.WelcomeOnboardingScreen
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.requiresAppLock
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import kotlinx.coroutines.CoroutineScope

// Root content of the calendar app: picks the onboarding, permission or main surface
// and sets up the launched effects, back handlers and disposable effects that keep state in sync.
@Composable
private fun calendarAppContent(
    scope: CoroutineScope,
    context: Context,
    securitySessionState: SecurityUiSessionState,
    drawerState: DrawerState,
    subscriptionAnnouncementState: State<SubscriptionAnnouncementState>,
    lifecycleOwner: LifecycleOwner,
    securitySettingsState: State<SecuritySettings>,
    widgetOpenRequest: WidgetOpenRequest?,
    reminderOpenRequest: ReminderOpenRequest?,
    widgetPinSuccessNotice: WidgetPinSuccessNotice?,
    onWidgetPinSuccessNoticeShown: () -> Unit,
    onboardingState: State<OnboardingState?>,
    currentScreen: MutableState<String>,
    syncOnStartPending: MutableState<Boolean>,
    drawerSwipeEnabled: MutableState<Boolean>,
    pendingWidgetRequest: MutableState<WidgetOpenRequest?>,
    pendingReminderRequest: MutableState<ReminderOpenRequest?>,
    allowAutomaticSyncAfterOnboarding: MutableState<Boolean>,
    currentPage: MutableIntState,
    previousPage: MutableIntState,
    pageCounter: MutableIntState,
    screenArgument: MutableState<*>,
    screenDialog: MutableState<*>,
    screenSheet: MutableState<*>,
    screenSelection: MutableState<*>,
    screenEditor: MutableState<*>,
    previousScreen: MutableState<*>,
    startupState: MutableState<*>,
    externalOpenState: MutableState<*>,
    widgetPinNoticeState: MutableState<*>,
    eventDialogState: MutableState<*>,
    eventSheetState: MutableState<*>,
    premiumState: State<*>,
    syncStatusState: State<*>,
    yandexSession: YandexAuthSession,
    onExternalAction: () -> Unit,
    overlayState: MutableState<*>,
    searchState: MutableState<*>,
    tourStepState: MutableState<*>,
) {
    val appColors = AppChromeTheme.colors
    // Until onboarding state is known, only a placeholder is shown and this returns early, so none
    // of the effects or back handlers below exist yet.
    val onboarding = onboardingOf(onboardingState) ?: run {
        androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = appColors.screenBackground) { startupPlaceholder() }
        return
    }
    // Welcome and permission steps also return early, so sync, tour and request effects start only
    // once both steps are done.
    if (onboarding.needsWelcomeFlow) {
        // Keyed on scope and context so the callback keeps its identity across recompositions and
        // the welcome screen is not handed a new lambda each time.
        val onAccept = remember(scope, context) { { consent: AppDataUsageConsent -> onConsentAccepted(scope, context, consent) } }
        WelcomeOnboardingScreen(onAccept)
        return
    }
    if (onboarding.needsCalendarPermissionStep) {
        androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = appColors.screenBackground) { calendarPermissionStep() }
        return
    }
    // Locked only when the settings require a lock and this session has not been unlocked yet.
    val isAppLocked = requiresAppLock(securitySettingsOf(securitySettingsState)) && !securitySessionState.appUnlocked
    val storeRuntime = StoreRuntime.premiumAccessState
    // A change to any key cancels the running syncOnLaunch and starts it again with the new
    // values.
    androidx.compose.runtime.LaunchedEffect(
        subscriptionAnnouncementOf(subscriptionAnnouncementState),
        screenNameOf(currentScreen),
        isAppLocked,
        onboarding.tourVersion,
        syncPendingOf(syncOnStartPending),
        drawerEnabledOf(drawerSwipeEnabled),
        storeRuntime.hasPremiumAccess,
        SubscriptionStatusCache.initialRestoreCompleted,
        drawerState.currentValue,
        pendingWidgetRequestOf(pendingWidgetRequest),
        pendingReminderRequestOf(pendingReminderRequest),
    ) {
        syncOnLaunch(
            storeRuntime = storeRuntime,
            drawerState = drawerState,
            isAppLocked = isAppLocked,
            onboarding = onboarding,
            drawerSwipeEnabled = drawerSwipeEnabled,
            subscriptionAnnouncementState = subscriptionAnnouncementState,
            currentScreen = currentScreen,
            pendingWidgetRequest = pendingWidgetRequest,
            pendingReminderRequest = pendingReminderRequest,
            easingSyncOnStart = syncOnStartPending,
            allowAutomaticSync = allowAutomaticSyncAfterOnboarding,
            context = context,
        )
    }
    // Restarts on tour version, screen, lock state or page index.
    androidx.compose.runtime.LaunchedEffect(onboarding.tourVersion, screenNameOf(currentScreen), isAppLocked, pageIndexOf(currentPage)) {
        tourEffect(onboarding = onboarding, isAppLocked = isAppLocked, currentScreen = currentScreen, drawerSwipeEnabled = drawerSwipeEnabled, currentPage = currentPage, syncOnStartPending = syncOnStartPending, previousPage = previousPage)
    }
    androidx.compose.runtime.LaunchedEffect(pageIndexOf(currentPage)) { pageCountEffect(currentPage, pageCounter, currentScreen, syncOnStartPending, drawerSwipeEnabled, previousPage) }
    // Consumes back presses while locked. The dispatcher calls the most recently added enabled
    // callback first, so the handlers below take precedence over this one when they are enabled
    // too.
    androidx.activity.compose.BackHandler(enabled = isAppLocked) {}
    androidx.activity.compose.BackHandler(enabled = drawerState.isOpen) { closeDrawerOnBack(scope, drawerState) }
    // Enabled only while the drawer is closed, so this and the drawer handler are never enabled
    // together. Back on a non-main screen clears the screen state.
    androidx.activity.compose.BackHandler(enabled = !drawerState.isOpen && screenNameOf(currentScreen) != "main") { resetScreenState(currentScreen, screenArgument, screenDialog, screenSheet, screenSelection, screenEditor) }
    androidx.compose.runtime.LaunchedEffect(screenNameOf(currentScreen)) { screenChangeEffect(currentScreen = currentScreen, previousScreen = previousScreen) }
    // Keyed on Unit, so it runs each time this branch enters composition, including again after an
    // early return above leaves and re-enters it.
    androidx.compose.runtime.LaunchedEffect(Unit) { contextEffect(context = context) }
    // Disposed and registered again on every screen change.
    androidx.compose.runtime.DisposableEffect(screenNameOf(currentScreen)) { observeContext(context, currentScreen, this) }
    androidx.compose.runtime.LaunchedEffect(Unit) { tourEffect2(startupState) }
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) { observeLifecycle(lifecycleOwner, context, this) }
    // Restarts when the lock scope, protected calendars, lock type or PIN hash change.
    androidx.compose.runtime.LaunchedEffect(
        securitySettingsOf(securitySettingsState).scope,
        securitySettingsOf(securitySettingsState).protectedCalendarIds,
        securitySettingsOf(securitySettingsState).lockType,
        securitySettingsOf(securitySettingsState).pinHash,
    ) { securityEffect(securitySessionState = securitySessionState, securitySettingsState = securitySettingsState) }
    // Used as a key below so the security observer is registered again when settings switch
    // between configured and not configured.
    val securitySettingsConfigured = securitySettingsOf(securitySettingsState).isConfigured()
    androidx.compose.runtime.DisposableEffect(lifecycleOwner, securitySettingsConfigured) { observeSecurity(lifecycleOwner, securitySessionState, securitySettingsState, this) }
    // Keyed on the request id, so a new request restarts the effect even if its content matches
    // the last one. A null request also runs it, with null passed in.
    androidx.compose.runtime.LaunchedEffect(widgetOpenRequest?.requestId) { widgetRequestEffect(widgetOpenRequest = widgetOpenRequest, currentScreen = currentScreen, pendingWidgetRequest = pendingWidgetRequest, externalOpenState = externalOpenState) }
    androidx.compose.runtime.LaunchedEffect(reminderOpenRequest?.requestId) { reminderRequestEffect(reminderOpenRequest = reminderOpenRequest, externalOpenState = externalOpenState, currentScreen = currentScreen, pendingReminderRequest = pendingReminderRequest) }
    androidx.compose.runtime.LaunchedEffect(widgetPinSuccessNotice?.requestId) { noticeEffect(widgetPinSuccessNotice = widgetPinSuccessNotice, onWidgetPinSuccessNoticeShown = onWidgetPinSuccessNoticeShown, currentScreen = currentScreen, widgetPinNoticeState = widgetPinNoticeState) }
    // The outer background comes from the Material color scheme, not from appColors as on the
    // earlier surfaces.
    androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = androidx.compose.material3.MaterialTheme.colorScheme.background) {
        calendarAppScaffold(
            isAppLocked,
            drawerState,
            securitySessionState,
            scope,
            context,
            appColors,
            currentScreen,
            eventDialogState,
            eventSheetState,
            premiumState,
            syncStatusState,
            yandexSession,
            onExternalAction,
            externalOpenState,
            startupState,
            pendingWidgetRequest,
            pendingReminderRequest,
            securitySettingsState,
            previousScreen,
            overlayState,
            searchState,
            screenSelection,
            screenEditor,
            screenSheet,
            syncOnStartPending,
            drawerSwipeEnabled,
            previousPage,
            tourStepState,
            widgetPinNoticeState,
            screenArgument,
            screenDialog,
            currentPage,
            allowAutomaticSyncAfterOnboarding,
        )
    }
}
