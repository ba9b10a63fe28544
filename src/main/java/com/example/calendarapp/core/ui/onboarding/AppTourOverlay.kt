/*
 * Draws a full-screen onboarding overlay that first asks whether to take a tour and then pages
 * through a fixed list of tour slides. AppTourOverlay holds all the state: showInvitation switches
 * the card between TourInvitation and a row of two TourSideArrow controls around a
 * HorizontalPager. tourVisible becomes true after the first composition, so TourAnimatedAppearance
 * plays its fade-and-scale entrance. Each pager page is drawn by TourPageContent, which orders
 * FadedTourImage, TourPageIndicator and TourPageText by the page's photo position. Declining, the
 * close button, system back and the right arrow on the last slide all call onDismiss, and the
 * overlay keeps no state for hiding itself.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.R
import kotlinx.coroutines.launch

/**
 * topInset shifts the whole column down from the top edge. The caller must remove this composable
 * in onDismiss, because nothing here closes it.
 */
@Composable
fun AppTourOverlay(
    modifier: Modifier = Modifier,
    topInset: Dp = 0.dp,
    onDismiss: () -> Unit,
) {
    // The page count comes from appTourPages, so the pager, the indicator dots and the last-index
    // check on the right arrow all follow that one list (six pages, indices 0 to 5).
    val pagerState = rememberPagerState(pageCount = { appTourPages.size })
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    var showInvitation by remember { mutableStateOf(true) }
    var tourVisible by remember { mutableStateOf(false) }
    // tourVisible starts false and flips to true once the first composition has run.
    // AnimatedVisibility therefore sees a false-to-true change and plays its enter animation;
    // starting at true would show the card without animating.
    LaunchedEffect(Unit) { tourVisible = true }
    // Back always dismisses the whole overlay, even mid-tour; it does not step to the previous
    // slide or return to the invitation.
    BackHandler(onBack = onDismiss)
    // The empty clickable with no indication consumes taps over the whole translucent backdrop, so
    // they do not reach the screen underneath, and no ripple is drawn.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White.copy(alpha = 0.58f))
            .clickable(interactionSource = interaction, indication = null, onClick = {}),
    ) {
        // The card height is a fraction of the available height, clamped per mode. For maxHeight
        // 800dp, the invitation gives 0.34×800=272, raised to 285dp, and the tour gives
        // 0.40×800=320dp, which is within range. For 1000dp the results are 310dp and 360dp (the
        // caps).
        val imageHeight = if (showInvitation) {
            (maxHeight * 0.34f).coerceIn(285.dp, 310.dp)
        } else {
            (maxHeight * 0.40f).coerceIn(320.dp, 360.dp)
        }
        // The same clamping applies to the picture. At 800dp the invitation gives 176, raised to
        // 185dp, and the tour gives 200, raised to 205dp.
        val guideImageHeight = if (showInvitation) {
            (maxHeight * 0.22f).coerceIn(185.dp, 200.dp)
        } else {
            (maxHeight * 0.25f).coerceIn(205.dp, 235.dp)
        }
        // During the invitation the band is centred vertically. During the tour it is top-aligned,
        // and the weighted Spacer at the end takes the leftover height.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = topInset),
            verticalArrangement = if (showInvitation) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This white fade strip sits above the card; its mirror below the card fades from
            // white back to transparent.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.White))),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(imageHeight),
            ) {
                TourAnimatedAppearance(
                    visible = tourVisible,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
                        AnimatedContent(
                            targetState = showInvitation,
                            modifier = Modifier.fillMaxSize(),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "tourInvitation",
                        ) { invitationVisible ->
                            if (invitationVisible) {
                                // pagerState lives outside AnimatedContent, so its position
                                // survives while the pager is not composed. Accepting scrolls back
                                // to the first slide before the tour is shown.
                                TourInvitation(
                                    photoHeight = guideImageHeight,
                                    onDecline = onDismiss,
                                    onAccept = {
                                        showInvitation = false
                                        scope.launch { pagerState.animateScrollToPage(0) }
                                    },
                                )
                            } else {
                                Row(modifier = Modifier.fillMaxSize()) {
                                    TourSideArrow(
                                        pointsLeft = true,
                                        onClick = {
                                            if (pagerState.currentPage == 0) {
                                                showInvitation = true
                                            } else {
                                                scope.launch {
                                                    pagerState.animateScrollToPage(pagerState.currentPage - 1)
                                                }
                                            }
                                        },
                                    )
                                    HorizontalPager(
                                        state = pagerState,
                                        modifier = Modifier.weight(1f).fillMaxHeight(),
                                    ) { page ->
                                        TourPageContent(
                                            page = appTourPages[page],
                                            selectedPage = pagerState.currentPage,
                                            photoHeight = guideImageHeight,
                                        )
                                    }
                                    TourSideArrow(
                                        pointsLeft = false,
                                        onClick = {
                                            if (pagerState.currentPage == appTourPages.lastIndex) {
                                                onDismiss()
                                            } else {
                                                scope.launch {
                                                    pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                        // The close button is declared after AnimatedContent in the same Box, so
                        // it draws on top at the top-end corner in both the invitation and the
                        // tour.
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.align(Alignment.TopEnd).size(width = 44.dp, height = 40.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Закрыть",
                                modifier = Modifier.size(18.dp),
                                tint = Color.Black.copy(alpha = 0.62f),
                            )
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(Brush.verticalGradient(listOf(Color.White, Color.Transparent))),
            )
            if (!showInvitation) Spacer(modifier = Modifier.weight(1f))
        }
    }
}
@Composable
private fun TourAnimatedAppearance(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The enter animation is a fade plus a scale from 92% to full size, both over 280 ms. No exit
    // is given, so the library's default exit applies.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(280)) +
            scaleIn(animationSpec = tween(280), initialScale = 0.92f),
    ) {
        content()
    }
}
@Composable
private fun TourInvitation(
    photoHeight: Dp,
    onDecline: () -> Unit,
    onAccept: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The invitation always shows tour_portrait_01 at the guide picture height computed by the
        // caller.
        FadedTourImage(R.drawable.tour_portrait_01, photoHeight)
        Text(
            text = "Сделать тебе небольшую экскурсию по приложению?",
            color = Color.Black.copy(alpha = 0.82f),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button gets weight(1f), so decline and accept split the row width equally at
            // the same 42dp height.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.weight(1f).height(42.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Black.copy(alpha = 0.06f),
                    contentColor = Color.Black.copy(alpha = 0.55f),
                ),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color.Black.copy(alpha = 0.14f)),
            ) {
                Text("Нет, спасибо")
            }
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f).height(42.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFDEA09),
                    contentColor = Color(0xFF241D00),
                ),
            ) {
                Text("Да, покажи как работает")
            }
        }
    }
}

@Composable
private fun TourPageContent(page: AppTourPage, selectedPage: Int, photoHeight: Dp) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A Top page stacks picture, dots and text, then a spacer pushes the empty space to the
        // bottom. A Bottom page stacks text and dots, then the spacer, so the picture sits at the
        // lower edge. In appTourPages the first four pages are Bottom and the last two are Top.
        if (page.photoPosition == TourPhotoPosition.Top) {
            FadedTourImage(page.imageRes, photoHeight)
            TourPageIndicator(selectedPage)
            TourPageText(page)
            Spacer(modifier = Modifier.weight(1f))
        } else {
            TourPageText(page, Modifier.padding(top = 10.dp))
            TourPageIndicator(selectedPage)
            Spacer(modifier = Modifier.weight(1f))
            FadedTourImage(page.imageRes, photoHeight)
        }
    }
}

@Composable
private fun TourPageText(page: AppTourPage, modifier: Modifier = Modifier) {
    // The annotated string is rebuilt only when the page text or its icon flag changes, not on
    // every recomposition.
    val text = remember(page.text, page.showsMoreMenuIcon) {
        buildAnnotatedString {
            if (!page.showsMoreMenuIcon) {
                append(page.text)
            } else {
                // The icon is inserted right after the marker phrase, preceded by a space. For the
                // fifth page's text, the marker starts at index 7 and is 9 characters long, so
                // pictureEnd is 16, and the text reads "В меню три точки", then a space, the icon,
                // then " можно…". If the marker is absent, the icon goes after a space at the end
                // of the text.
                val marker = "три точки"
                val markerIndex = page.text.indexOf(marker)
                val pictureEnd = if (markerIndex >= 0) {
                    markerIndex + marker.length
                } else {
                    page.text.length
                }
                append(page.text.substring(0, pictureEnd))
                append(" ")
                // The id must match the "more_menu" key in inlineContent below. The alternate text
                // stands for the icon within the string itself.
                appendInlineContent("more_menu", "⋮")
                append(page.text.substring(pictureEnd))
            }
        }
    }
    // The placeholder reserves an 18sp square centred on the text line, and the MoreVert icon
    // fills it. Pages without the flag pass an empty map.
    val inlineContent = if (page.showsMoreMenuIcon) {
        mapOf(
            "more_menu" to InlineTextContent(
                Placeholder(
                    width = 18.sp,
                    height = 18.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                ),
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = null,
                    tint = Color.Black.copy(alpha = 0.62f),
                )
            },
        )
    } else {
        emptyMap()
    }
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 2.dp),
        color = Color.Black.copy(alpha = 0.82f),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp,
        inlineContent = inlineContent,
    )
}

@Composable
private fun TourPageIndicator(selectedPage: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One dot is drawn per page, six in all. The selected dot widens to a 22dp pill while the
        // others stay 7dp circles; the 999dp corner radius is clamped to full rounding.
        repeat(appTourPages.size) { page ->
            Box(
                modifier = Modifier
                    .height(7.dp)
                    .width(if (page == selectedPage) 22.dp else 7.dp)
                    .background(
                        color = if (page == selectedPage) Color(0xFFFDEA09) else Color.Black.copy(alpha = 0.18f),
                        shape = RoundedCornerShape(999.dp),
                    ),
            )
        }
    }
}

@Composable
private fun TourSideArrow(pointsLeft: Boolean, onClick: () -> Unit) {
    // Each arrow is a 40dp-wide column spanning the full card height, so the whole side strip is
    // the touch target.
    Box(
        modifier = Modifier
            .width(40.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (pointsLeft) Icons.AutoMirrored.Filled.KeyboardArrowLeft else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = if (pointsLeft) "Назад" else "Далее",
            modifier = Modifier.size(30.dp),
            tint = Color.Black.copy(alpha = 0.62f),
        )
    }
}

@Composable
private fun FadedTourImage(imageRes: Int, photoHeight: Dp) {
    // The picture is at most 300dp wide at the given height, fitted without cropping.
    Image(
        painter = painterResource(imageRes),
        contentDescription = null,
        modifier = Modifier
            .widthIn(max = 300.dp)
                .height(photoHeight)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // DstIn keeps the drawn image only where the brush is opaque, scaled by the brush
                // alpha. This fades the top 5% and the bottom 10% to transparent; on a 200dp-tall
                // image that is 10dp at the top and 20dp at the bottom.
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.00f to Color.Transparent,
                            0.05f to Color.Black,
                            0.90f to Color.Black,
                            1.00f to Color.Transparent,
                        ),
                    ),
                    blendMode = BlendMode.DstIn,
                )
                // A second mask fades the left and right 5% edges; it multiplies with the vertical
                // one, so the corners fade on both axes.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0.00f to Color.Transparent,
                            0.05f to Color.Black,
                            0.95f to Color.Black,
                            1.00f to Color.Transparent,
                        ),
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
       contentScale = ContentScale.Fit,
    )
}

/**
 * List order sets page indices. The first two pages share one picture, and only the fifth page
 * sets showsMoreMenuIcon; its text contains the marker phrase that TourPageText searches for.
 */
private val appTourPages = listOf(
    AppTourPage(R.drawable.tour_portrait_02, "Это главный календарь. Его цвет можно настроить в разделе «Мои календари» в боковом меню.", TourPhotoPosition.Bottom),
    AppTourPage(R.drawable.tour_portrait_02, "Создать рабочий, женский, интимный и другие календари можно с помощью кнопки «Новый календарь» внизу. После создания переключаться между ними можно с помощью нижней панели.", TourPhotoPosition.Bottom),
    AppTourPage(R.drawable.tour_portrait_03, "На плитку дня можно нажать, чтобы открыть заметку. А можно зажать — тогда откроются дополнительные функции календаря и напоминания. Попробуй — дальше быстро разберёшься)", TourPhotoPosition.Bottom),
    AppTourPage(R.drawable.tour_portrait_04, "Нижние круглые кнопки открывают список задач и заметку на сегодняшний день.", TourPhotoPosition.Bottom),
    AppTourPage(R.drawable.tour_portrait_05, "В меню три точки можно быстро зайти в экраны заметок, напоминаний и расписаний.", TourPhotoPosition.Top, showsMoreMenuIcon = true),
    AppTourPage(R.drawable.tour_portrait_06, "В боковом меню ты сможешь работать с календарями, настраивать внешний вид и функции приложения. Там же продублированы практически все переходы к основным разделам.", TourPhotoPosition.Top),
)

/**
 * TourPhotoPosition picks which of the two stack orders TourPageContent uses.
 */
private enum class TourPhotoPosition { Top, Bottom }

/**
 * One tour slide: a drawable id, its caption, where the picture sits, and whether the caption gets
 * the inline menu icon.
 */
private data class AppTourPage(
    @param:DrawableRes val imageRes: Int,
    val text: String,
    val photoPosition: TourPhotoPosition,
    val showsMoreMenuIcon: Boolean = false,
)
