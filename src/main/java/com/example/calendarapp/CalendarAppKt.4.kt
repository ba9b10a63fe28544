package com.example.calendarapp

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.support.buildDeveloperSupportEmailIntent
import com.example.calendarapp.core.ui.bars.DrawerContent
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.SecurityUnlockDialog
import com.example.calendarapp.core.ui.security.SecurityUnlockTarget
import com.example.calendarapp.core.ui.security.securityUnlockBlur
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope

// Root content of the app: the modal navigation drawer with its sheet, the animated
// screen switch, the app unlock dialog and the subscription prompt.
@Composable
private fun CalendarAppContent(
    isLocked: Boolean,
    drawerState: DrawerState,
    securityState: SecurityUiSessionState,
    scope: CoroutineScope,
    context: Context,
    colors: AppChromeColors,
    screenState: MutableState<String>,
    pendingState: MutableState<*>,
    pendingRouteState: MutableState<*>,
    drawerItemsState: State<*>,
    contentState1: State<*>,
    session: YandexAuthSession?,
    onSignIn: () -> Unit,
    contentState2: MutableState<*>,
    contentState3: MutableState<*>,
    contentState4: MutableState<*>,
    contentState5: MutableState<*>,
    securitySettingsState: State<SecuritySettings>,
    contentState6: MutableState<*>,
    contentState7: MutableState<*>,
    contentState8: MutableState<*>,
    contentState9: MutableState<*>,
    contentState10: MutableState<*>,
    contentState11: MutableState<*>,
    contentState12: MutableState<*>,
    contentState13: MutableState<*>,
    contentIntState1: MutableIntState,
    contentState14: MutableState<*>,
    contentState15: MutableState<*>,
    contentState16: MutableState<*>,
    contentState17: MutableState<*>,
    contentIntState2: MutableIntState,
    subscriptionPromptState: MutableState<Boolean>,
) {
    // Box draws its children in order, so the unlock dialog and the subscription prompt come after
    // the drawer and sit above it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Gestures are enabled only while the drawer is already open, so it can be swiped closed
        // but never swiped open. Opening has to come from drawerState. The blur covers the drawer
        // and the screens while the app is locked.
        ModalNavigationDrawer(
            modifier = Modifier.securityUnlockBlur(isLocked),
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
            drawerContent = {
                ModalDrawerSheet(
                    // The drawer sheet takes two thirds of the screen width.
                    modifier = Modifier.width(LocalConfiguration.current.screenWidthDp.dp * 2 / 3),
                    drawerContainerColor = colors.drawerContainer,
                ) {
                    // Every section entry gets the same scope, drawer state and screen state.
                    // Habits and timers also receive the pending state holders, and the item list
                    // is read from state so the drawer recomposes when it changes.
                    DrawerContent(
                        onSupport = {},
                        onEmail = {
                            context.startActivity(buildDeveloperSupportEmailIntent())
                        },
                        onCalendar = { drawerAction2(scope, drawerState, screenState) },
                        onSettings = { drawerAction3(scope, drawerState, screenState) },
                        onBirthdays = { drawerAction4(scope, drawerState, screenState) },
                        onWeather = { drawerAction5(scope, drawerState, screenState) },
                        onNotes = { drawerAction6(scope, drawerState, screenState) },
                        onWidgets = { drawerAction7(scope, drawerState, screenState) },
                        onHabits = { drawerAction8(scope, drawerState, pendingState, screenState) },
                        onTasks = { drawerAction9(scope, drawerState, screenState) },
                        onTimers = { drawerAction10(scope, drawerState, pendingRouteState, screenState) },
                        onQuotes = { drawerAction11(scope, drawerState, screenState) },
                        onCourseWeek = { drawerAction12(scope, drawerState, screenState) },
                        drawerItems = drawerItemsState.value,
                    )
                }
            },
        ) {
            // The content lambda must render targetScreen, not screenState.value. During a
            // transition the outgoing copy keeps its old key, so reading the live state would draw
            // the new screen twice. Equal indices count as forward. With a width of 1080 px, the
            // incoming screen enters from +1080 and the outgoing one leaves toward −1080; going
            // backward mirrors both. The exit (160 ms) is shorter than the enter (220 ms), so the
            // old screen is gone before the new one settles. clip = false lets sliding content
            // draw outside the bounds while the size changes.
            AnimatedContent(
                targetState = screenState.value,
                transitionSpec = {
                    // Slide forward when the target screen comes later in the screen order.
                    val forward = screenIndex(initialState) <= screenIndex(targetState)
                    val direction = if (forward) 1 else -1
                    (
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            initialOffsetX = { fullWidth -> fullWidth * direction },
                        ) + fadeIn(animationSpec = tween(durationMillis = 220))
                        ) togetherWith (
                        slideOutHorizontally(
                            animationSpec = tween(durationMillis = 160),
                            targetOffsetX = { fullWidth -> -fullWidth * direction },
                        ) + fadeOut(animationSpec = tween(durationMillis = 160))
                        ) using SizeTransform(clip = false)
                },
                label = "screen_transition",
            ) { targetScreen ->
                screenContent(
                    securityState,
                    contentState1,
                    scope,
                    context,
                    session,
                    onSignIn,
                    drawerState,
                    contentState2,
                    contentState3,
                    contentState4,
                    contentState5,
                    securitySettingsState,
                    screenState,
                    contentState6,
                    pendingState,
                    pendingRouteState,
                    contentState7,
                    contentState8,
                    contentState9,
                    contentState10,
                    contentState11,
                    contentState12,
                    contentState13,
                    contentIntState1,
                    contentState14,
                    contentState15,
                    contentState16,
                    contentState17,
                    contentIntState2,
                    targetScreen,
                )
            }
        }
        // The unlock dialog is composed only while isLocked is true. It is removed as soon as the
        // lock state clears, and the blur modifier above follows the same flag.
        if (isLocked) {
            SecurityUnlockDialog(
                securitySettingsState.value,
                SecurityUnlockTarget.App,
                false,
                securityState::unlockApp,
                {},
            )
        }
        // The prompt is always composed, and subscriptionPromptState alone decides whether it
        // shows. Confirm and dismiss both get that state and the scope, and only confirm also gets
        // screenState.
        AppConfirmationDialog(
            visible = subscriptionPromptState.value,
            title = "Теперь доступна подписка",
            message = "В версии из Google Play появилась подписка через RuStore Pay. Она отключает рекламу и открывает полные версии виджетов. Покупка выполняется только после вашего подтверждения в RuStore/VK ID.",
            confirmText = "Посмотреть",
            dismissText = "Понятно",
            onConfirm = {
                drawerAction4Subscription(scope, subscriptionPromptState, context, screenState)
            },
            onDismiss = {
                drawerAction5Subscription(scope, subscriptionPromptState, context)
            },
        )
    }
}
