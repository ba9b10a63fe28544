/*
 * Shows a full-screen overlay with a crystal ball that presents a stored fate prediction for one
 * calendar date as swipeable pages. CrystalBallOverlay loads the entry off the main thread
 * whenever the calendar, date or theme changes. buildCrystalBallFacets then turns the entry into a
 * list of facets, using the entry's positional lines when a named field is blank. The lucky colour
 * in the entry is matched by normalized name against LuckyColorPalette, and the matching colour
 * tints the theme palette, whose ball colours animate toward the new tint. A visible flag drives
 * the fade and scale animations, and every close path clears it first and calls onClose only after
 * the exit animation has had time to run.
 */
package com.example.calendarapp.core.ui.overlays.fate

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.ui.overlays.daySwipeNavigation
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kinds of pager page: MESSAGE is a single placeholder page, and the other kinds map to prediction
 * fields and choose the layout in CrystalBallFacetPage.
 */
private enum class CrystalBallFacetKind {
    MESSAGE,
    SUMMARY,
    ATTENTION,
    AVOID,
    LUCKY_NUMBER,
    LUCKY_COLOR
}

/**
 * One pager page: title is the small caption above and value the main text; for LUCKY_COLOR the
 * value is also looked up by name to pick the swatch colour.
 */
private data class CrystalBallFacet(
    val kind: CrystalBallFacetKind,
    val title: String,
    val value: String
)

/**
 * Colours for one card. skyTop and skyBottom form the card gradient. glow, ballCore, ballMid,
 * ballEdge and rim paint the ball, and they are the ones tinted by the lucky colour and animated;
 * title, text and secondaryText colour the text.
 */
private data class CrystalBallPalette(
    val skyTop: Color,
    val skyBottom: Color,
    val glow: Color,
    val ballCore: Color,
    val ballMid: Color,
    val ballEdge: Color,
    val rim: Color,
    val title: Color,
    val text: Color,
    val secondaryText: Color
)

/**
 * label and aliases are used only for name matching through normalizeLuckyColorName; color is what
 * the swatch and the ball tint use.
 */
private data class LuckyColorDescriptor(
    val label: String,
    val color: Color,
    val aliases: List<String> = emptyList()
)

/**
 * Two-digit day and month and a four-digit year, separated by dots, for the line under the badge.
 */
private val CrystalBallDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Lookup table for lucky colour names. resolveLuckyColorDescriptor walks it in order and takes the
 * first entry whose label or alias normalizes to the same text, so list order decides ties.
 * Matching ignores case, ё versus е, a leading "цвет " and a trailing dot, so aliases only need to
 * cover other wordings.
 */
private val LuckyColorPalette = listOf(
    LuckyColorDescriptor("Красный", Color(0xFFE34D4D), aliases = listOf("алый")),
    LuckyColorDescriptor("Бордовый", Color(0xFF8A2E45), aliases = listOf("винный")),
    LuckyColorDescriptor("Вишневый", Color(0xFFB13B5C), aliases = listOf("вишневый")),
    LuckyColorDescriptor("Рубиновый", Color(0xFFC63F57), aliases = listOf("рубиновый")),
    LuckyColorDescriptor("Оранжевый", Color(0xFFF28E2B)),
    LuckyColorDescriptor("Янтарный", Color(0xFFE39A2D), aliases = listOf("янтарный")),
    LuckyColorDescriptor("Коралловый", Color(0xFFF07C6C), aliases = listOf("коралловый")),
    LuckyColorDescriptor("Персиковый", Color(0xFFF4A981), aliases = listOf("персиковый")),
    LuckyColorDescriptor("Абрикосовый", Color(0xFFF1B060), aliases = listOf("абрикосовый")),
    LuckyColorDescriptor("Желтый", Color(0xFFF1CC4A), aliases = listOf("желтый", "жёлтый")),
    LuckyColorDescriptor("Лимонный", Color(0xFFD6E45A), aliases = listOf("лимонный")),
    LuckyColorDescriptor("Золотой", Color(0xFFCFA83A), aliases = listOf("золотой")),
    LuckyColorDescriptor("Медовый", Color(0xFFBC8F2F), aliases = listOf("медовый")),
    LuckyColorDescriptor("Оливковый", Color(0xFF8D9950), aliases = listOf("оливковый")),
    LuckyColorDescriptor("Лаймовый", Color(0xFF93C84C), aliases = listOf("лаймовый")),
    LuckyColorDescriptor("Зеленый", Color(0xFF4FA768), aliases = listOf("зеленый", "зелёный")),
    LuckyColorDescriptor("Изумрудный", Color(0xFF1F8D68), aliases = listOf("изумрудный")),
    LuckyColorDescriptor("Мятный", Color(0xFF78C7B2), aliases = listOf("мятный")),
    LuckyColorDescriptor("Нефритовый", Color(0xFF3E907F), aliases = listOf("нефритовый")),
    LuckyColorDescriptor("Бирюзовый", Color(0xFF4AB7B2), aliases = listOf("бирюзовый")),
    LuckyColorDescriptor("Цвет морской волны", Color(0xFF2B8C88), aliases = listOf("цвет морской волны", "морской волны", "морская волна")),
    LuckyColorDescriptor("Аквамариновый", Color(0xFF6CC9C6), aliases = listOf("аквамариновый")),
    LuckyColorDescriptor("Кальмаровый", Color(0xFF5D7686), aliases = listOf("кальмаровый")),
    LuckyColorDescriptor("Голубой", Color(0xFF6DBDEB), aliases = listOf("голубой")),
    LuckyColorDescriptor("Небесный", Color(0xFF83C8F5), aliases = listOf("небесный")),
    LuckyColorDescriptor("Лазурный", Color(0xFF3E94E6), aliases = listOf("лазурный")),
    LuckyColorDescriptor("Сапфировый", Color(0xFF356FB7), aliases = listOf("сапфировый")),
    LuckyColorDescriptor("Кобальтовый", Color(0xFF2D5DA8), aliases = listOf("кобальтовый")),
    LuckyColorDescriptor("Синий", Color(0xFF496FD4), aliases = listOf("синий")),
    LuckyColorDescriptor("Индиго", Color(0xFF4A4AB2), aliases = listOf("индиго")),
    LuckyColorDescriptor("Фиолетовый", Color(0xFF7B61C8), aliases = listOf("фиолетовый")),
    LuckyColorDescriptor("Сиреневый", Color(0xFF9A79D6), aliases = listOf("сиреневый")),
    LuckyColorDescriptor("Лавандовый", Color(0xFFB199E6), aliases = listOf("лавандовый")),
    LuckyColorDescriptor("Аметистовый", Color(0xFF8D65C5), aliases = listOf("аметистовый")),
    LuckyColorDescriptor("Пурпурный", Color(0xFFB04FB5), aliases = listOf("пурпурный")),
    LuckyColorDescriptor("Розовый", Color(0xFFE08BBC), aliases = listOf("розовый")),
    LuckyColorDescriptor("Фуксия", Color(0xFFD14FA5), aliases = listOf("фуксия")),
    LuckyColorDescriptor("Пудровый", Color(0xFFDDB1B2), aliases = listOf("пудровый")),
    LuckyColorDescriptor("Жемчужный", Color(0xFFE9E4DA), aliases = listOf("жемчужный")),
    LuckyColorDescriptor("Молочный", Color(0xFFF5EEDF), aliases = listOf("молочный")),
    LuckyColorDescriptor("Кремовый", Color(0xFFF1E1BC), aliases = listOf("кремовый")),
    LuckyColorDescriptor("Серебристый", Color(0xFFC8CDD8), aliases = listOf("серебристый")),
    LuckyColorDescriptor("Серый", Color(0xFF8D95A4), aliases = listOf("серый")),
    LuckyColorDescriptor("Дымчатый", Color(0xFF7B8596), aliases = listOf("дымчатый")),
    LuckyColorDescriptor("Графитовый", Color(0xFF4E5564), aliases = listOf("графитовый")),
    LuckyColorDescriptor("Черный", Color(0xFF2B2F39), aliases = listOf("черный", "чёрный")),
    LuckyColorDescriptor("Угольный", Color(0xFF1F232D), aliases = listOf("угольный")),
    LuckyColorDescriptor("Шоколадный", Color(0xFF6B4A34), aliases = listOf("шоколадный")),
    LuckyColorDescriptor("Терракотовый", Color(0xFFB76548), aliases = listOf("терракотовый")),
    LuckyColorDescriptor("Песочный", Color(0xFFD2B27C), aliases = listOf("песочный"))
)

/**
 * Entry point of the overlay; the caller keeps it in composition until onClose fires. onSwipeLeft
 * and onSwipeRight are wired to the header and footer, so a horizontal swipe there asks the caller
 * for another day, which changes selectedDate and restarts loading.
 */
@Composable
fun CrystalBallOverlay(
    selectedDate: LocalDate,
    calendar: FateCalendar,
    onOpenSubscription: () -> Unit,
    onClose: () -> Unit,
    onSwipeLeft: () -> Unit = {},
    onSwipeRight: () -> Unit = {}
) {
    // The context is passed both to the local fetch and to the cloud request.
    val context = LocalContext.current
    // Scope tied to this composition; it runs the delayed close and the cloud request, so both are
    // cancelled if the overlay leaves composition.
    val scope = rememberCoroutineScope()
    // Captured once per composition instance, so all date comparisons here use the day on which
    // the overlay opened, even if it stays open past midnight.
    val today = remember { LocalDate.now() }
    val isFuture = selectedDate.isAfter(today)
    // Separate interaction sources for the dim layer and the card; both are clickable with no
    // indication, so neither shows a ripple.
    val dimInteractionSource = remember { MutableInteractionSource() }
    val cardInteractionSource = remember { MutableInteractionSource() }
    // Starts false and is flipped to true after the first composition, so the enter animations run
    // from their hidden values instead of appearing fully shown.
    var visible by remember { mutableStateOf(false) }
    // Keyed on calendar and date, so swiping to another day resets this flag, the prediction and
    // the request flag instead of showing the previous day's data while the new load runs.
    var isLoading by remember(calendar.id, selectedDate) { mutableStateOf(true) }
    // Kept as a MutableState object and not only as a delegated variable, because the cloud
    // request receives the holder itself and can write its result into it.
    val predictionState = remember(calendar.id, selectedDate) { mutableStateOf<CalendarDataStorage.FatePredictionEntry?>(null) }
    var prediction by predictionState
    val isRequestingState = remember(calendar.id, selectedDate) { mutableStateOf(false) }
    var isRequesting by isRequestingState

    // Single exit path for back, dim tap and the close button. The visible check makes repeated
    // triggers a no-op, so onClose is scheduled only once. Setting visible to false starts the 180
    // ms fade and scale-down, and the delay lets that play before onClose removes the overlay.
    fun requestClose(animOutMs: Int) {
        if (!visible) return
        visible = false
        scope.launch {
            delay(animOutMs.toLong())
            onClose()
        }
    }

    // Always enabled while the overlay is shown, so the system back gesture closes it with the
    // exit animation instead of reaching the screen below.
    BackHandler(enabled = true) {
        requestClose(180)
    }

    // Runs once on entry and starts the enter animations; see visible above.
    LaunchedEffect(Unit) { visible = true }
    // Reloads whenever the calendar, date or fate theme changes, and a new key cancels a load that
    // is still running. isLoading is set true again here because a theme change does not reset the
    // keyed state above. The fetch runs on the IO dispatcher, and its result, which may be null,
    // is assigned back in the effect's own context.
    LaunchedEffect(calendar.id, selectedDate, calendar.fateTheme) {
        isLoading = true
        prediction = withContext(Dispatchers.IO) {
            fetchPredictionForDate(selectedDate, today, context, calendar)
        }
        isLoading = false
    }

    // Enter transitions take 260 ms and exit transitions 180 ms, matching the delay passed to
    // requestClose, so onClose fires when the fade reaches zero.
    val cardAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(if (visible) 260 else 180),
        label = "crystalCardAlpha"
    )
    // The dim layer reaches only 0.42 black, so the screen behind stays partly visible.
    val dimAlpha by animateFloatAsState(
        targetValue = if (visible) 0.42f else 0f,
        animationSpec = tween(if (visible) 260 else 180),
        label = "crystalDimAlpha"
    )
    // The ball grows from 92% to full size over 360 ms on entry, slower than the card fade, and
    // shrinks back in 180 ms on exit.
    val ballScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.92f,
        animationSpec = tween(if (visible) 360 else 180),
        label = "crystalBallScale"
    )

    // Rebuilt only when one of its inputs changes. While loading this is a single placeholder
    // page, and the pager and dots follow the list size as it changes.
    val facets = remember(prediction, isLoading, selectedDate, today) {
        buildCrystalBallFacets(prediction, isLoading, selectedDate, today)
    }
    // pageCount reads facets.size through a lambda, so the pager picks up a new page count after a
    // load without recreating its state.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { facets.size })
    // The lucky colour name is resolved to a table entry, which is null when the name is blank or
    // unknown; a null entry leaves the theme palette untinted.
    val currentLuckyColor = remember(prediction) { extractLuckyColor(prediction) }
    val currentLuckyColorDescriptor = remember(currentLuckyColor) { resolveLuckyColorDescriptor(currentLuckyColor) }
    // Recomputed only when the theme or the resolved colour changes.
    val basePalette = remember(calendar.fateTheme, currentLuckyColorDescriptor) {
        crystalBallPalette(calendar.fateTheme, currentLuckyColorDescriptor?.color)
    }
    // Only the five ball colours animate, over 520 ms, so a newly loaded lucky colour fades into
    // the ball while the card background and text colours switch at once.
    val palette = basePalette.copy(
        skyTop = basePalette.skyTop,
        skyBottom = basePalette.skyBottom,
        glow = animateColorAsState(basePalette.glow, animationSpec = tween(520), label = "crystalGlow").value,
        ballCore = animateColorAsState(basePalette.ballCore, animationSpec = tween(520), label = "crystalCore").value,
        ballMid = animateColorAsState(basePalette.ballMid, animationSpec = tween(520), label = "crystalMid").value,
        ballEdge = animateColorAsState(basePalette.ballEdge, animationSpec = tween(520), label = "crystalEdge").value,
        rim = animateColorAsState(basePalette.rim, animationSpec = tween(520), label = "crystalRim").value,
        title = basePalette.title,
        text = basePalette.text,
        secondaryText = basePalette.secondaryText
    )

    // Header wording depends only on where the date falls relative to today: today, past or
    // future.
    val badgeText = when {
        selectedDate == today -> "Предсказание дня"
        selectedDate.isBefore(today) -> "Отголосок судьбы"
        else -> "Туман будущего"
    }
    val canUseServerPrediction = isFuture
    // The cloud request is offered only for future dates that have no server prediction yet
    val showServerPredictionButton = canUseServerPrediction && prediction?.source != "server"

    // Full-screen dim layer drawn under the card; a tap anywhere outside the card lands here and
    // closes the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dimAlpha))
            .clickable(interactionSource = dimInteractionSource, indication = null) { requestClose(180) }
    )

    // Centring box with outer margins; the card inside takes its height from its content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        // The empty click handler consumes taps on the card, so they do not fall through to the
        // dim layer and close the overlay.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(colors = listOf(palette.skyTop, palette.skyBottom)))
                .padding(horizontal = 18.dp, vertical = 18.dp)
                .alpha(cardAlpha)
                .clickable(interactionSource = cardInteractionSource, indication = null) {},
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header box: title and date are centred, and the close button is pinned to the
            // top-right corner of the same box. Day swipes are accepted here and in the footer but
            // not over the ball, where horizontal drags go to the pager.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .daySwipeNavigation(onSwipeLeft = onSwipeLeft, onSwipeRight = onSwipeRight),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = badgeText,
                        color = palette.title,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = selectedDate.format(CrystalBallDateFormatter),
                            color = palette.secondaryText,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        // The source indicator appears only once an entry exists, so it is absent
                        // while loading and when nothing is stored.
                        prediction?.let { entry ->
                            FatePredictionSourceIndicator(
                                source = entry.source,
                                color = palette.secondaryText
                            )
                        }
                    }
                }
                // Same close path as the back gesture and a tap on the dim layer.
                IconButton(
                    onClick = { requestClose(180) },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = palette.secondaryText)
                }
            }

            // Ball stack. Children are drawn in order: the halo at the back, then the 270 dp
            // sphere, the highlight and sheen layers, and the pager last on top. The graphics
            // layer scales all of them together around the centre.
            Box(
                modifier = Modifier
                    .size(322.dp)
                    .graphicsLayer {
                        scaleX = ballScale
                        scaleY = ballScale
                    },
                contentAlignment = Alignment.Center
            ) {
                // Outer halo: the glow colour at 0.54 alpha fading to transparent across the full
                // 322 dp.
                Box(
                    modifier = Modifier
                        .size(322.dp)
                        .background(Brush.radialGradient(listOf(palette.glow.copy(alpha = 0.54f), Color.Transparent)), CircleShape)
                )
                // The sphere itself: a radial gradient from the light core to the darker edge,
                // outlined by the rim colour at 0.72 alpha.
                Box(
                    modifier = Modifier
                        .size(270.dp)
                        .border(1.4.dp, palette.rim.copy(alpha = 0.72f), CircleShape)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    palette.ballCore,
                                    palette.ballMid,
                                    palette.ballEdge
                                )
                            ),
                            CircleShape
                        )
                )
                // Top-left highlight; the 999 dp corner radius turns the 98 x 56 dp box into a
                // pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 72.dp, top = 44.dp)
                        .size(98.dp, 56.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.22f))
                )
                // Faint inner sheen: the alpha modifier dims the whole gradient further, to 16%.
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .alpha(0.16f)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    palette.rim.copy(alpha = 0.32f),
                                    palette.glow.copy(alpha = 0.16f),
                                    Color.Transparent
                                )
                            )
                        )
                )
                // Smaller reflection in the lower right, tinted with the glow colour.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 62.dp, bottom = 54.dp)
                        .size(78.dp, 36.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(palette.glow.copy(alpha = 0.12f))
                )

                // The 228 dp square is smaller than the 270 dp sphere, so the page text stays
                // inside the circle. Swiping is disabled when there is only one page, as with the
                // loading and empty messages.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .size(228.dp)
                        .padding(horizontal = 4.dp),
                    userScrollEnabled = facets.size > 1
                ) { page ->
                    val pageOffset = abs(
                        pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                    ).coerceIn(0f, 1f)
                    // pageOffset is how far this page is from the settled position, clamped to one
                    // page. Example: currentPage 1, page 2 and fraction 0.5 give |1 - 2 + 0.5| =
                    // 0.5, so alpha is 1 - 0.5 × 0.28 = 0.86; a page a full step away is drawn at
                    // 0.72.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                alpha = 1f - pageOffset * 0.28f
                            }
                            .padding(horizontal = 18.dp, vertical = 22.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CrystalBallFacetPage(
                            facet = facets[page],
                            palette = palette
                        )
                    }
                }
            }

            // Footer column; it shares the day-swipe gesture with the header.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .daySwipeNavigation(onSwipeLeft = onSwipeLeft, onSwipeRight = onSwipeRight),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Page dots appear only when there is more than one facet; the dot for the current
                // page is larger and drawn in the rim colour.
                if (facets.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        repeat(facets.size) { index ->
                            Box(
                                modifier = Modifier
                                    .size(if (pagerState.currentPage == index) 10.dp else 8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (pagerState.currentPage == index) {
                                            palette.rim.copy(alpha = 0.95f)
                                        } else {
                                            palette.secondaryText.copy(alpha = 0.35f)
                                        }
                                    )
                            )
                        }
                    }
                }

                // Shown only for future dates whose entry did not come from the server. The button
                // is disabled while the local load runs or isRequesting is true, so taps during
                // either start no new request.
                if (showServerPredictionButton) {
                    val refreshEnabled = !isLoading && !isRequesting
                    Button(
                        onClick = {
                            scope.launch {
                                // The state holders, not their current values, are handed over, so
                                // the request can update the flag and the prediction that this
                                // screen reads.
                                requestFuturePrediction(
                                    context = context,
                                    isRequestingFuturePrediction = isRequestingState,
                                    calendar = calendar,
                                    selectedDate = selectedDate,
                                    prediction = predictionState
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = refreshEnabled,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.rim.copy(alpha = 0.92f),
                            contentColor = Color(0xFF1A2033),
                            disabledContainerColor = palette.rim.copy(alpha = 0.45f),
                            disabledContentColor = Color(0xFF1A2033).copy(alpha = 0.7f)
                        )
                    ) {
                        // Label order: an active request comes first, then an empty entry gets the
                        // reveal wording, and otherwise the refresh wording is shown.
                        Text(
                            if (isRequesting) {
                                "Шар открывает прогноз..."
                            } else if (prediction == null) {
                                "Развеять туман будущего"
                            } else {
                                "Обновить прогноз из облака"
                            },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // With several pages the footer explains swiping; otherwise it describes the date.
                Text(
                    text = crystalBallFooterText(selectedDate, today, hasMultipleFacets = facets.size > 1),
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.secondaryText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * Lays out one facet. The column scrolls vertically, so long texts stay reachable inside the
 * fixed-size pager page.
 */
@Composable
private fun CrystalBallFacetPage(
    facet: CrystalBallFacet,
    palette: CrystalBallPalette
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = facet.title,
            modifier = Modifier.fillMaxWidth(),
            color = palette.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The lucky number is shown large, the lucky colour as a swatch circle above its name, and
        // every other kind as body text, which is semibold only for SUMMARY.
        when (facet.kind) {
            CrystalBallFacetKind.LUCKY_NUMBER -> {
                Text(
                    text = facet.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.text,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            CrystalBallFacetKind.LUCKY_COLOR -> {
                // The swatch colour comes from the name table, or from the rim colour when the
                // name is unknown.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(luckyColorSwatch(facet.value, palette))
                        .border(1.dp, palette.rim.copy(alpha = 0.65f), CircleShape)
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = facet.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            else -> {
                Text(
                    text = facet.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.text,
                    fontSize = 16.sp,
                    fontWeight = if (facet.kind == CrystalBallFacetKind.SUMMARY) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            }
        }
    }
}

/**
 * The swipe hint takes precedence over the date-based message whenever more than one facet exists.
 */
private fun crystalBallFooterText(
    selectedDate: LocalDate,
    today: LocalDate,
    hasMultipleFacets: Boolean
): String = when {
    hasMultipleFacets -> "Проведи по шару, чтобы открыть следующую сторону предсказания."
    selectedDate == today -> "Шар показывает дыхание текущего дня."
    selectedDate.isBefore(today) -> "Это эхо уже прожитого дня."
    else -> "Судьба не любит раскрывать будущее слишком рано."
}

/**
 * Turns the loaded state into pager pages. Loading yields one placeholder, and a missing entry
 * yields one message chosen by past, today or future. Otherwise each named field is used, or, when
 * it is blank, the cleaned line at its fixed position: 0 summary, 1 attention, 2 avoid, 3 number,
 * 4 colour. Blank results are dropped, and if none remain a single silent-oracle message is
 * returned, so the list is never empty.
 */
private fun buildCrystalBallFacets(
    prediction: CalendarDataStorage.FatePredictionEntry?,
    isLoading: Boolean,
    selectedDate: LocalDate,
    today: LocalDate
): List<CrystalBallFacet> {
    // Loading takes precedence over any entry still held, so an old prediction is not shown as
    // pages while a new one is fetched.
    if (isLoading) {
        return listOf(
            CrystalBallFacet(
                kind = CrystalBallFacetKind.MESSAGE,
                title = "Настройка шара",
                value = "Шар собирает туман..."
            )
        )
    }
    // The silent-oracle wording covers today; past and future dates get their own titles.
    if (prediction == null) {
        return listOf(
            CrystalBallFacet(
                kind = CrystalBallFacetKind.MESSAGE,
                title = when {
                    selectedDate.isAfter(today) -> "Будущее"
                    selectedDate.isBefore(today) -> "Прошлое"
                    else -> "Оракул"
                },
                value = when {
                    selectedDate.isAfter(today) -> "Будущее туманно"
                    selectedDate.isBefore(today) -> "Прошлое не определено"
                    else -> "Оракул молчит"
                }
            )
        )
    }

    // Example: with a blank summary and lines[0] set to "- Сегодня спокойно.", cleaning gives
    // "Сегодня спокойно", which becomes the summary page.
    val cleanLines = prediction.lines.map(::cleanPredictionLine)
    val summary = prediction.summary.ifBlank { cleanLines.getOrNull(0).orEmpty() }
    val attention = prediction.attention.ifBlank { cleanLines.getOrNull(1).orEmpty() }
    val avoid = prediction.avoid.ifBlank { cleanLines.getOrNull(2).orEmpty() }
    val luckyNumber = prediction.luckyNumber?.toString()
        ?: parseLuckyNumber(cleanLines.getOrNull(3))
    // The colour line is cleaned and then split at a colon, so a label left in the line is still
    // dropped.
    val luckyColor = prediction.luckyColor.ifBlank { parseLuckyColor(cleanLines.getOrNull(4)) }

    // Page order is fixed: summary, attention, avoid, number, colour.
    return buildList {
        if (summary.isNotBlank()) {
            add(CrystalBallFacet(CrystalBallFacetKind.SUMMARY, "Суть дня", summary))
        }
        if (attention.isNotBlank()) {
            add(CrystalBallFacet(CrystalBallFacetKind.ATTENTION, "На что смотреть", attention))
        }
        if (avoid.isNotBlank()) {
            add(CrystalBallFacet(CrystalBallFacetKind.AVOID, "Чего избегать", avoid))
        }
        if (!luckyNumber.isNullOrBlank()) {
            add(CrystalBallFacet(CrystalBallFacetKind.LUCKY_NUMBER, "Счастливое число", luckyNumber))
        }
        if (luckyColor.isNotBlank()) {
            add(CrystalBallFacet(CrystalBallFacetKind.LUCKY_COLOR, "Цвет дня", luckyColor))
        }
    }.ifEmpty {
        // Reached when every field and every fallback line is blank.
        listOf(
            CrystalBallFacet(
                kind = CrystalBallFacetKind.MESSAGE,
                title = "Оракул",
                value = "Оракул молчит"
            )
        )
    }
}

/**
 * Strips decoration from one line: outer spaces, one leading dash, one of the two labels and one
 * trailing dot. A label is removed only when it starts the string at that step. So "- Цвет дня:
 * Синий." keeps its label because of the space after the dash and becomes "Цвет дня: Синий", which
 * parseLuckyColor later splits at the colon, while "Цвет дня: Синий." becomes "Синий".
 */
private fun cleanPredictionLine(line: String): String {
    return line.trim()
        .removePrefix("-")
        .removePrefix("Счастливое число:")
        .removePrefix("Цвет дня:")
        .trim()
        .removeSuffix(".")
        .trim()
}

/**
 * Keeps every digit and joins them, so "число 1 и 2" reads as 12. Null, blank or digit-free input
 * gives null, as does a digit run too long for an Int. Otherwise the result is folded by
 * normalizeLuckyNumber.
 */
private fun parseLuckyNumber(raw: String?): String? {
    val number = raw.orEmpty().trim().filter { it.isDigit() }.takeIf { it.isNotBlank() }
        ?.toIntOrNull()
    return number?.let(::normalizeLuckyNumber)?.toString()
}

/**
 * Takes the text after the first colon, or the whole string when there is no colon, then trims it
 * and drops one trailing dot. Example: "Цвет дня: Изумрудный." gives "Изумрудный", and null gives
 * an empty string.
 */
private fun parseLuckyColor(raw: String?): String {
    return raw.orEmpty().substringAfter(":", raw.orEmpty()).trim().removeSuffix(".").trim()
}

/**
 * Swatch for the colour page: the table colour for a known name, otherwise the rim colour at 0.9
 * alpha, so an unknown name still gets a visible circle.
 */
private fun luckyColorSwatch(
    luckyColor: String,
    palette: CrystalBallPalette
): Color {
    val descriptor = resolveLuckyColorDescriptor(luckyColor)
    return descriptor?.color ?: palette.rim.copy(alpha = 0.9f)
}

/**
 * Picks the base palette by theme string, with any unrecognised value falling back to the default
 * set, then blends the five ball colours toward the lucky colour. lerp moves each channel, alpha
 * included, the given fraction of the way. Glow at 0.78 ends up mostly the lucky colour, while
 * ballCore at 0.32 keeps most of the theme's core. The lucky colour's alpha is set per layer, so
 * the ball layers stay partly transparent while the rim stays opaque.
 */
private fun crystalBallPalette(
    theme: String,
    luckyColor: Color?
): CrystalBallPalette {
    val basePalette = when (theme) {
        "mystical" -> CrystalBallPalette(
            skyTop = Color(0xFF0D2020),
            skyBottom = Color(0xFF102E2D),
            glow = Color(0xFF8DE3C2),
            ballCore = Color(0xAAE9FFF7),
            ballMid = Color(0x8893D9C9),
            ballEdge = Color(0xCC2E5C59),
            rim = Color(0xFFA7F1D6),
            title = Color(0xFFF4FFF9),
            text = Color(0xFFF7FFFC),
            secondaryText = Color(0xFFC1E5D9)
        )
        "ironic" -> CrystalBallPalette(
            skyTop = Color(0xFF2A1A12),
            skyBottom = Color(0xFF4A2C18),
            glow = Color(0xFFFFC47D),
            ballCore = Color(0xAAFFF6E8),
            ballMid = Color(0x88F2BF8E),
            ballEdge = Color(0xCC82553A),
            rim = Color(0xFFFFD39F),
            title = Color(0xFFFFF6EA),
            text = Color(0xFFFFFAF2),
            secondaryText = Color(0xFFF2D0B0)
        )
        else -> CrystalBallPalette(
            skyTop = Color(0xFF101A32),
            skyBottom = Color(0xFF1D2F52),
            glow = Color(0xFF8BBEFF),
            ballCore = Color(0xAADFEFFF),
            ballMid = Color(0x887AA9D6),
            ballEdge = Color(0xCC38527C),
            rim = Color(0xFFAED0FF),
            title = Color(0xFFF6FAFF),
            text = Color(0xFFF7FBFF),
            secondaryText = Color(0xFFCADBF6)
        )
    }

    return if (luckyColor == null) {
        basePalette
    } else {
        basePalette.copy(
            glow = lerp(basePalette.glow, luckyColor, fraction = 0.78f),
            ballCore = lerp(basePalette.ballCore, luckyColor.copy(alpha = 0.72f), fraction = 0.32f),
            ballMid = lerp(basePalette.ballMid, luckyColor.copy(alpha = 0.58f), fraction = 0.46f),
            ballEdge = lerp(basePalette.ballEdge, luckyColor.copy(alpha = 0.88f), fraction = 0.38f),
            rim = lerp(basePalette.rim, luckyColor.copy(alpha = 1f), fraction = 0.62f)
        )
    }
}

private fun extractLuckyColor(prediction: CalendarDataStorage.FatePredictionEntry?): String {
    prediction ?: return ""
    prediction.luckyColor.takeIf { it.isNotBlank() }?.let { return it }
    return parseLuckyColor(prediction.lines.getOrNull(4))
}

/**
 * Normalizes the input and each candidate the same way and returns the first table entry whose
 * label or any alias matches, or null for blank or unmatched input. Example: "Жёлтый." becomes
 * "желтый" and matches the label "Желтый"; "Цвет морской волны" loses its "цвет " prefix on both
 * sides and also matches its label.
 */
private fun resolveLuckyColorDescriptor(luckyColor: String): LuckyColorDescriptor? {
    val normalized = normalizeLuckyColorName(luckyColor)
    if (normalized.isBlank()) return null

    return LuckyColorPalette.firstOrNull { descriptor ->
        val labels = buildList {
            add(descriptor.label)
            addAll(descriptor.aliases)
        }
        labels.any { alias -> normalizeLuckyColorName(alias) == normalized }
    }
}

/**
 * Lowercasing must come first, because the ё replacement and the "цвет " prefix are written in
 * lower case and would miss capitalised input. Only one trailing dot is removed, and the final
 * trim clears any spaces left in front of it.
 */
private fun normalizeLuckyColorName(value: String): String {
    return value
        .trim()
        .lowercase()
        .replace('ё', 'е')
        .removePrefix("цвет ")
        .removeSuffix(".")
        .trim()
}

/**
 * Folds a positive value into 1 to 99 and leaves 1 to 99 unchanged: 150 gives ((150 - 1) % 99) + 1
 * = 51, 100 gives 1, and 99 stays 99.
 */
private fun normalizeLuckyNumber(value: Int): Int {
    return ((abs(value) - 1) % 99) + 1
}
