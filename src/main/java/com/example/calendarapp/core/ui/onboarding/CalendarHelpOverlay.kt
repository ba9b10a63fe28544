/*
 * Shows a full-screen, swipeable run of help images for a calendar, with the images picked by
 * helpDeckFor from the calendar's type or its function string. CalendarHelpOverlay builds the deck
 * and passes it to HelpImageOverlay. HelpImageOverlay owns the pager state and the hasNavigated
 * flag, and shows the content either inside a Dialog or in place with a back handler.
 * HelpImageOverlayContent draws the pager, close button, page dots and back/next buttons, fades
 * and scales in once, and nudges the first page sideways until the user moves off it. The next
 * button moves forward one page and closes the overlay on the last page, and an optional
 * onboarding button appears only on the second page.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.calendarapp.R
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Picks the help deck for the given calendar and always shows it as a dialog. The onboarding label
 * and callback are passed through unchanged, and the extra button is drawn only when both are
 * non-null.
 */
@Composable
fun CalendarHelpOverlay(
    calendar: BaseCalendar,
    onDismiss: () -> Unit,
    onboardingAddCalendarLabel: String? = null,
    onOnboardingAddCalendar: (() -> Unit)? = null
) {
    // Keyed on calendar, so the deck is rebuilt only when a different (non-equal) calendar is
    // passed, not on every recomposition.
    val deck = remember(calendar) { helpDeckFor(calendar) }
    HelpImageOverlay(
        deck = deck,
        onDismiss = onDismiss,
        onboardingAddCalendarLabel = onboardingAddCalendarLabel,
        onOnboardingAddCalendar = onOnboardingAddCalendar
    )
}

/**
 * Hosts the pager over a deck and holds the pager state, the coroutine scope for animated page
 * changes and the hasNavigated flag that the content reads to stop the swipe hint. With useDialog
 * false the content is drawn in place, so the caller must already place this above other content.
 */
@Composable
internal fun HelpImageOverlay(
    deck: CalendarHelpDeck,
    onDismiss: () -> Unit,
    onboardingAddCalendarLabel: String? = null,
    onOnboardingAddCalendar: (() -> Unit)? = null,
    useDialog: Boolean = true
) {
    // pageCount is a lambda, so the pager reads deck.pages.size whenever it needs the count. With
    // the decks from helpDeckFor that count is always five.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { deck.pages.size })
    val scope = rememberCoroutineScope()
    // Once set to true this is never set back to false for this overlay, so returning to the first
    // page does not restart the swipe hint.
    var hasNavigated by remember { mutableStateOf(false) }

    val overlayContent: @Composable () -> Unit = {
        HelpImageOverlayContent(
            deck = deck,
            pagerState = pagerState,
            onDismiss = onDismiss,
            onPrevious = {
                if (pagerState.currentPage > 0) {
                    // Set before the scroll starts, so the hint turns off at once instead of
                    // waiting for the page to change.
                    hasNavigated = true
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                }
            },
            onNext = {
                if (pagerState.currentPage < deck.pages.lastIndex) {
                    hasNavigated = true
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                } else {
                    // On the last page the next button closes the overlay instead of scrolling,
                    // which matches the done label shown there.
                    onDismiss()
                }
            },
            hasNavigated = hasNavigated,
            onUserNavigated = { hasNavigated = true },
            onboardingAddCalendarLabel = onboardingAddCalendarLabel,
            onOnboardingAddCalendar = onOnboardingAddCalendar
        )
    }

    if (useDialog) {
        // usePlatformDefaultWidth = false lets the content fill the screen width instead of the
        // platform's dialog width. Back presses reach onDismissRequest and so close the overlay.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            overlayContent()
        }
    } else {
        // Without a dialog nothing else catches the system back press here, so it is sent to
        // onDismiss.
        BackHandler(onBack = onDismiss)
        overlayContent()
    }
}

/**
 * Draws the overlay from state owned by HelpImageOverlay. Its only state of its own is for
 * animation (the appear flag and the hint offset), and it reports swipes made by hand through
 * onUserNavigated.
 */
@Composable
private fun HelpImageOverlayContent(
    deck: CalendarHelpDeck,
    pagerState: PagerState,
    onboardingAddCalendarLabel: String?,
    onOnboardingAddCalendar: (() -> Unit)?,
    onDismiss: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    hasNavigated: Boolean,
    onUserNavigated: () -> Unit
) {
    val colors = AppChromeTheme.colors
    var appeared by remember { mutableStateOf(false) }
    val swipeHintAnim = remember { Animatable(0f) }
    // appeared starts false and is flipped by the first LaunchedEffect, so the transition runs
    // once each time this enters composition: alpha goes from 0 to 1 in 260 ms and scale from
    // 0.985 to 1 in 320 ms.
    val transition = updateTransition(appeared, label = "helpOverlayAppear")
    val alpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 260, easing = LinearEasing) },
        label = "helpOverlayAlpha"
    ) { target -> if (target) 1f else 0f }
    val scale by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 320, easing = FastOutSlowInEasing) },
        label = "helpOverlayScale"
    ) { target -> if (target) 1f else 0.985f }

    // The hint shows only while resting exactly on the first of several pages and before any
    // navigation. A drag makes the offset fraction non-zero, which turns the hint off while the
    // finger is down.
    val showSwipeHint =
        deck.pages.size > 1 &&
            pagerState.currentPage == 0 &&
            pagerState.currentPageOffsetFraction == 0f &&
            !hasNavigated
    // At density 2.0 this is 44 px, so during each nudge the first page slides up to 44 px left
    // and back.
    val hintDistance = with(LocalDensity.current) { 22.dp.toPx() }
    // When the hint is off, the offset is forced to 0 whatever the animatable holds, so no
    // leftover shift remains.
    val currentHintOffset = if (showSwipeHint) hintDistance * swipeHintAnim.value else 0f

    LaunchedEffect(Unit) {
        appeared = true
    }

    // Periodically nudges the first page sideways to hint that the pages can be swiped.
    LaunchedEffect(showSwipeHint) {
        // Snapping to 0 first clears any half-finished nudge left behind when the key changed
        // mid-animation.
        swipeHintAnim.snapTo(0f)
        if (!showSwipeHint) return@LaunchedEffect
        delay(3000)
        // showSwipeHint is fixed for this run of the effect, so the loop ends only when the key
        // changes and the effect is cancelled. After the first 3000 ms wait, each cycle takes 220
        // + 260 ms of motion plus 4000 ms of rest.
        while (showSwipeHint) {
            swipeHintAnim.animateTo(1f, animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing))
            swipeHintAnim.animateTo(0f, animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing))
            delay(4000)
        }
    }

    // Catches page changes made by swiping, which do not go through onPrevious or onNext, so the
    // hint also stops after a swipe by hand.
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage > 0) onUserNavigated()
    }

    // alpha is applied after background, so the dim backdrop fades in together with the pages and
    // buttons. The scale acts on the whole box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f))
            .alpha(alpha)
            .graphicsLayer(scaleX = scale, scaleY = scale)
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            Image(
                painter = painterResource(id = deck.pages[page]),
                contentDescription = "Помощь: ${deck.typeLabel}, экран ${page + 1}",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Only page 0 is shifted, and the negative value moves it left, toward the
                        // side the next page comes in from.
                        translationX = if (page == 0) -currentHintOffset else 0f
                        // Each image is drawn at 0.88 alpha so the dark backdrop shows through
                        // slightly.
                        this.alpha = 0.88f
                    }
            )
        }

        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 18.dp, end = 14.dp)
                .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(999.dp))
                .size(42.dp)
        ) {
            ComposableSingletonsCalendarHelpOverlayKt.close_icon()
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The onboarding button appears only on the page at index 1, and only when both the
            // label and the callback are given. On other pages the column loses the button and its
            // spacer, so the dots and buttons sit lower.
            if (onboardingAddCalendarLabel != null && onOnboardingAddCalendar != null && pagerState.currentPage == 1) {
                HelpPrimaryButton(
                    text = onboardingAddCalendarLabel,
                    onClick = onOnboardingAddCalendar
                )
                Spacer(modifier = Modifier.height(14.dp))
            }

            PageDots(total = deck.pages.size, current = pagerState.currentPage)

            Spacer(modifier = Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Matches the guard inside onPrevious. On the first page the button is disabled
                // and greyed, so it cannot be tapped.
                val canGoBack = pagerState.currentPage > 0
                OutlinedButton(
                    onClick = onPrevious,
                    modifier = Modifier.weight(1f),
                    enabled = canGoBack,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White.copy(alpha = 0.10f),
                        contentColor = Color.White,
                        disabledContainerColor = Color.White.copy(alpha = 0.05f),
                        disabledContentColor = Color.White.copy(alpha = 0.32f)
                    ),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.20f))
                ) {
                    AdaptiveButtonText(
                        text = "Назад",
                        color = if (canGoBack) Color.White.copy(alpha = 0.92f) else Color.White.copy(alpha = 0.36f)
                    )
                }
                Button(
                    onClick = onNext,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primaryText,
                        contentColor = colors.surface
                    )
                ) {
                    // The label depends on whether this is the last index, which is the same test
                    // onNext uses to choose between scrolling and dismissing.
                    AdaptiveButtonText(
                        text = if (pagerState.currentPage < deck.pages.lastIndex) "Дальше" else "Готово",
                        weight = FontWeight.SemiBold,
                        color = colors.surface
                    )
                }
            }
        }
    }
}

@Composable
private fun HelpPrimaryButton(
    text: String,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Uses the same shape and colors as the next button, but fills the full width because it sits
    // alone above the page dots.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primaryText,
            contentColor = colors.surface
        )
    ) {
        Text(
            text = text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Uses the largest candidate font size at which the text fits on one line.
@Composable
private fun AdaptiveButtonText(
    text: String,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.White
) {
    // The measurer is remembered, so measuring each candidate size on recomposition reuses the
    // same instance.
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        // maxWidth comes from the button's content slot through BoxWithConstraints. With two
        // weighted buttons, each label is measured against roughly half the row, minus the 10 dp
        // gap and the button's own padding.
        val maxWidthPx = with(density) { maxWidth.roundToPx() }
        val candidateSizes = listOf(15.sp, 14.sp, 13.sp, 12.sp)
        // Tries sizes from largest to smallest and keeps the first one that fits on one line
        // without overflow. For example, a label needing 120 px at 15 sp in a 110 px slot is tried
        // next at 14 sp, and kept there if it fits.
        val fittedSize =
            candidateSizes.firstOrNull { size ->
                !textMeasurer.measure(
                    text = AnnotatedString(text),
                    style = TextStyle(fontSize = size, fontWeight = weight),
                    maxLines = 1,
                    constraints = Constraints(maxWidth = maxWidthPx)
                ).hasVisualOverflow
            }

        Text(
            text = text,
            maxLines = 1,
            softWrap = false,
            fontSize = fittedSize ?: candidateSizes.last(),
            fontWeight = weight,
            color = color
        )
    }
}

@Composable
private fun PageDots(total: Int, current: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Draws one pill per page. The current one is 18 dp wide instead of 8 dp and uses a
        // distinct color, and a current index outside 0 until total highlights none.
        repeat(total) { index ->
            Box(
                modifier = Modifier
                    .size(
                        width = if (index == current) 18.dp else 8.dp,
                        height = 8.dp
                    )
                    .background(
                        color = if (index == current) Color(0xFFFDEA09) else Color.White.copy(alpha = 0.22f),
                        shape = RoundedCornerShape(999.dp)
                    )
            )
        }
    }
}

/**
 * Branches are checked top to bottom and the first match wins, so a calendar whose id or
 * functionType is "base" gets the base deck even if it is also one of the typed subclasses. Each
 * later branch accepts either the subclass or the matching functionType string, and anything else
 * falls back to the standard deck. Every deck has five images.
 */
private fun helpDeckFor(calendar: BaseCalendar): CalendarHelpDeck = when {
    calendar.id == "base" || calendar.functionType == "base" -> CalendarHelpDeck(
        typeLabel = "Основной календарь",
        pages = listOf(
            R.drawable.help_base_01,
            R.drawable.help_base_02,
            R.drawable.help_base_03,
            R.drawable.help_base_04,
            R.drawable.help_base_05
        )
    )
    calendar is FemaleCalendar || calendar.functionType == "female" -> CalendarHelpDeck(
        typeLabel = "Женский календарь",
        pages = listOf(
            R.drawable.help_female_01,
            R.drawable.help_female_02,
            R.drawable.help_female_03,
            R.drawable.help_female_04,
            R.drawable.help_female_05
        )
    )
    calendar is IntimateCalendar || calendar.functionType == "intimate" -> CalendarHelpDeck(
        typeLabel = "Интимный календарь",
        pages = listOf(
            R.drawable.help_intimate_01,
            R.drawable.help_intimate_02,
            R.drawable.help_intimate_03,
            R.drawable.help_intimate_04,
            R.drawable.help_intimate_05
        )
    )
    calendar is CookingCalendar || calendar.functionType == "cooking" -> CalendarHelpDeck(
        typeLabel = "Календарь готовки",
        pages = listOf(
            R.drawable.help_cooking_01,
            R.drawable.help_cooking_02,
            R.drawable.help_cooking_03,
            R.drawable.help_cooking_04,
            R.drawable.help_cooking_05
        )
    )
    calendar is FateCalendar || calendar.functionType == "fate" -> CalendarHelpDeck(
        typeLabel = "Календарь судьбы",
        pages = listOf(
            R.drawable.help_fate_01,
            R.drawable.help_fate_02,
            R.drawable.help_fate_03,
            R.drawable.help_fate_04,
            R.drawable.help_fate_05
        )
    )
    calendar is WorkCalendar || calendar.functionType == "work" -> CalendarHelpDeck(
        typeLabel = "Рабочий календарь",
        pages = listOf(
            R.drawable.help_work_01,
            R.drawable.help_work_02,
            R.drawable.help_work_03,
            R.drawable.help_work_04,
            R.drawable.help_work_05
        )
    )
    else -> CalendarHelpDeck(
        typeLabel = "Стандартный календарь",
        pages = listOf(
            R.drawable.help_standard_01,
            R.drawable.help_standard_02,
            R.drawable.help_standard_03,
            R.drawable.help_standard_04,
            R.drawable.help_standard_05
        )
    )
}
