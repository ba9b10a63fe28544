/*
 * Draws a horizontal bar of calendar tabs followed by a create tab, and lets the user long-press a
 * tab and drag it to a new position. CalendarBottomBar keeps its own observable copy of the id
 * order. Drag gestures rewrite that copy through reorderCalendarIdsForDrag. A per-frame loop
 * scrolls the row, using calendarBarAutoScrollVelocity, while the pointer is near an edge. The new
 * order is reported only when the drag ends normally. Slot widths come from
 * measureBottomBarSlotWidth when the tabs overflow the bar; otherwise every slot gets an equal
 * share, and a floating scaled copy follows the pointer during a drag.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import kotlin.math.roundToInt

/**
 * Key of the trailing create item in the lazy row. Drag start, layout collection and reorder
 * targets all exclude it, so it can never be dragged or displaced. It stays distinct only as long
 * as no calendar uses this id.
 */
private const val CreateItemKey = "__create_calendar__"

/**
 * Renders enabledCalendars in their given order unless a drag is running. activeCalendarId only
 * chooses the highlighted tab, and onSelectCalendar and onAddCalendar fire on taps.
 * onReorderCalendars receives the full id list after a committed drag that changed the order.
 * onDragStateChanged reports true while a tab is dragged and false when the drag ends or the bar
 * leaves composition.
 */
@Composable
fun CalendarBottomBar(
    enabledCalendars: List<BaseCalendar>,
    activeCalendarId: String,
    onSelectCalendar: (String) -> Unit,
    onAddCalendar: () -> Unit,
    showIcons: Boolean = true,
    onReorderCalendars: (List<String>) -> Unit = {},
    onDragStateChanged: (Boolean) -> Unit = {},
) {
    val colors = AppChromeTheme.colors
    val scale = AppChromeTheme.uiScale
    val scaleFactor = scale.scaleFactor
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val textMeasurer = rememberTextMeasurer()
    val listState = rememberLazyListState()
    // Every size scales with the theme's UI factor. For example, at scaleFactor 1.5 the side
    // padding becomes 15 dp and the minimum slot width becomes 84 dp.
    val horizontalPadding = 10.dp * scaleFactor
    val verticalPadding = 6.dp * scaleFactor
    val addItemWidth = 56.dp * scaleFactor
    val itemHorizontalPadding = 12.dp * scaleFactor
    val itemSidePadding = 4.dp * scaleFactor
    val dividerWidth = 1.dp
    // The edge zone and speed range are converted to pixels because the frame loop and
    // calendarBarAutoScrollVelocity both work in px.
    val autoScrollEdgeSize = with(density) { (64.dp * scaleFactor).toPx() }
    val minAutoScrollVelocity = with(density) { (180.dp * scaleFactor).toPx() }
    val maxAutoScrollVelocity = with(density) { (920.dp * scaleFactor).toPx() }
    // Both derived collections are rebuilt only when a new enabledCalendars list arrives.
    val orderedCalendarIdsSource = remember(enabledCalendars) {
        enabledCalendars.map { calendar -> calendar.id }
    }
    val calendarsById = remember(enabledCalendars) {
        enabledCalendars.associateBy { calendar -> calendar.id }
    }

    // Working order that drag gestures mutate. It is a snapshot state list, so every change
    // recomposes the row. Because it is keyed on the source ids, a new source order seeds a fresh
    // list.
    val orderedCalendarIds = remember(orderedCalendarIdsSource) {
        mutableStateListOf<String>().apply {
            addAll(orderedCalendarIdsSource)
        }
    }
    // Drag state. It holds the dragged id (null when idle), the pointer x in px, the pointer's
    // distance from the tab's left edge, and the tab's width in px. Together these place the
    // floating copy and give its center.
    var draggingCalendarId by remember { mutableStateOf<String?>(null) }
    val dragPositionX = remember { mutableFloatStateOf(0f) }
    val dragGrabOffsetX = remember { mutableFloatStateOf(0f) }
    val draggedItemWidth = remember { mutableIntStateOf(0) }

    // Copies a new source order into the working list only while no drag is running, so the order
    // under the user's finger is not overwritten by this effect.
    LaunchedEffect(orderedCalendarIdsSource) {
        if (draggingCalendarId == null) {
            orderedCalendarIds.clear()
            orderedCalendarIds.addAll(orderedCalendarIdsSource)
        }
    }

    // Reports each change between dragging and idle. It also runs once on first composition,
    // reporting false.
    LaunchedEffect(draggingCalendarId) {
        onDragStateChanged(draggingCalendarId != null)
    }

    // Makes sure listeners see false if the bar is removed while a drag is still active.
    DisposableEffect(Unit) {
        onDispose {
            onDragStateChanged(false)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bottomBarSurface),
    ) {
        // Ids with no matching calendar are dropped, so stale ids in the working order do not
        // break layout.
        val visibleCalendars = orderedCalendarIds.mapNotNull { calendarId ->
            calendarsById[calendarId]
        }
        // With a single tab there is nothing to reorder, so startDrag refuses to begin.
        val canReorder = visibleCalendars.size > 1
        val itemLabelStyle = MaterialTheme.typography.labelSmall.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Natural width of each tab, including its trailing divider.
        val calendarSlotWidths = visibleCalendars.associate { calendar ->
            calendar.id to measureBottomBarSlotWidth(
                label = bottomBarLabel(calendar.title),
                textMeasurer = textMeasurer,
                density = density,
                minWidth = addItemWidth,
                horizontalPadding = itemHorizontalPadding,
                slotSidePadding = itemSidePadding,
                dividerWidth = dividerWidth,
                showIcons = showIcons,
                textStyle = itemLabelStyle,
                scale = scaleFactor,
            )
        }
        // The create slot has no divider, so 0.dp is passed as the divider width.
        val createItemWidth = measureBottomBarSlotWidth(
            label = bottomBarLabel("Новый календарь"),
            textMeasurer = textMeasurer,
            density = density,
            minWidth = addItemWidth,
            horizontalPadding = itemHorizontalPadding,
            slotSidePadding = itemSidePadding,
            dividerWidth = 0.dp,
            showIcons = showIcons,
            textStyle = itemLabelStyle,
            scale = scaleFactor,
        )
        val itemsWidth = calendarSlotWidths.values.fold(0.dp) { acc, width -> acc + width }
        val totalBottomBarItemsWidth = itemsWidth + createItemWidth
        // Chooses between natural widths with scrolling and equal widths that fill the bar.
        // Example: a 360 dp bar with 10 dp padding holds three 80 dp tabs and a 70 dp create slot.
        // They need 310 + 20 = 330 dp, which fits, so each of the four slots gets (360 - 20) / 4 =
        // 85 dp.
        val shouldScrollItems = totalBottomBarItemsWidth + horizontalPadding * 2 > maxWidth
        val equalItemWidth = (
            (maxWidth - horizontalPadding * 2) / (visibleCalendars.size + 1).coerceAtLeast(1)
            ).coerceAtLeast(1.dp)
        val calendarItemWidth = if (shouldScrollItems) {
            calendarSlotWidths
        } else {
            visibleCalendars.associate { calendar -> calendar.id to equalItemWidth }
        }
        val finalCreateItemWidth = if (shouldScrollItems) createItemWidth else equalItemWidth
        // Upper bound for the pointer x while dragging.
        val maxWidthPx = with(density) { maxWidth.toPx() }

        // Builds the center x of each calendar tab in the current layout info. It skips the create
        // item and ids no longer in the working order. Only tabs laid out in the last pass can
        // therefore act as reorder targets.
        fun visibleCalendarLayouts(): List<CalendarDragItemLayout> {
            val orderedIdSet = orderedCalendarIds.toSet()
            return listState.layoutInfo.visibleItemsInfo.mapNotNull { item ->
                val calendarId = item.key as? String
                calendarId
                    ?.takeIf { key -> key != CreateItemKey && key in orderedIdSet }
                    ?.let { key ->
                        CalendarDragItemLayout(
                            calendarId = key,
                            centerX = item.offset + item.size / 2f,
                        )
                    }
            }
        }

        // The dragged center is pointer x minus the grab offset plus half the tab width; for
        // example, pointer 200, grab 30 and width 80 give 210. The list is rewritten only when the
        // order differs, which avoids needless recomposition.
        fun updateOrderForPointer(calendarId: String) {
            val newOrder = reorderCalendarIdsForDrag(
                orderedIds = orderedCalendarIds,
                draggedCalendarId = calendarId,
                draggedCenterX = dragPositionX.floatValue -
                        dragGrabOffsetX.floatValue +
                        draggedItemWidth.intValue / 2f,
                visibleItems = visibleCalendarLayouts(),
            )
            if (newOrder != orderedCalendarIds) {
                orderedCalendarIds.clear()
                orderedCalendarIds.addAll(newOrder)
            }
        }

        // Nonzero only while a drag runs in a row that overflows. The viewport is taken as 0 to
        // the bar's width in px.
        fun autoScrollVelocity(): Float {
            if (shouldScrollItems && draggingCalendarId != null) {
                return calendarBarAutoScrollVelocity(
                    pointerX = dragPositionX.floatValue,
                    viewportStartX = 0f,
                    viewportEndX = maxWidthPx,
                    edgeSizePx = autoScrollEdgeSize,
                    minVelocityPxPerSecond = minAutoScrollVelocity,
                    maxVelocityPxPerSecond = maxAutoScrollVelocity,
                    canScrollBackward = listState.canScrollBackward,
                    canScrollForward = listState.canScrollForward,
                )
            }
            return 0f
        }

        // offset is relative to the pressed item
        fun startDrag(calendarId: String, offset: Offset) {
            // Returns early if reordering is off or the tab is not currently laid out. That leaves
            // draggingCalendarId null, and the gesture handler then ignores the rest of the
            // gesture. The grab offset is clamped into the tab, and the start position is the
            // tab's offset plus that grab, clamped into the bar.
            if (!canReorder) return
            val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { itemInfo ->
                itemInfo.key == calendarId
            } ?: return
            draggingCalendarId = calendarId
            draggedItemWidth.intValue = item.size
            dragGrabOffsetX.floatValue = offset.x.coerceIn(0f, item.size.toFloat())
            dragPositionX.floatValue = (item.offset + dragGrabOffsetX.floatValue).coerceIn(0f, maxWidthPx)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }

        // Ignores deltas for any id except the one being dragged. Each move clamps the pointer
        // into the bar and then re-evaluates the order.
        fun dragBy(calendarId: String, deltaX: Float) {
            if (draggingCalendarId != calendarId) return
            dragPositionX.floatValue = (dragPositionX.floatValue + deltaX).coerceIn(0f, maxWidthPx)
            updateOrderForPointer(calendarId)
        }

        // The dragged id and final order are read before the state is cleared, because both are
        // needed after the reset. A cancelled drag restores the source order. A committed drag
        // reports only if a drag was active and the order differs from the source, so a drop in
        // place fires no callback.
        fun finishDrag(commit: Boolean) {
            val draggedId = draggingCalendarId
            val finalOrder = orderedCalendarIds.toList()
            draggingCalendarId = null
            dragPositionX.floatValue = 0f
            dragGrabOffsetX.floatValue = 0f
            draggedItemWidth.intValue = 0
            if (!commit) {
                orderedCalendarIds.clear()
                orderedCalendarIds.addAll(orderedCalendarIdsSource)
                return
            }
            if (draggedId != null && finalOrder != orderedCalendarIdsSource) {
                onReorderCalendars(finalOrder)
            }
        }

        // Scrolls the row while the dragged tab is held near one of its edges.
        LaunchedEffect(draggingCalendarId, shouldScrollItems) {
            // The effect restarts whenever a drag starts or ends or the overflow mode changes. The
            // loop stops once draggingCalendarId, read as snapshot state each frame, becomes null.
            if (!shouldScrollItems) return@LaunchedEffect
            var lastFrameTime = 0L
            while (draggingCalendarId != null) {
                val frameTimeMs = withFrameNanos { frameTime -> frameTime / 1_000_000L }
                // The first frame has no predecessor, so its delta is clamped up to 8 ms. Later
                // gaps are kept within 8..32 ms, so a stalled frame cannot cause a large jump.
                // Example: at 400 px/s, a 16 ms frame scrolls the row 6.4 px.
                val previousTime = if (lastFrameTime == 0L) frameTimeMs else lastFrameTime
                val deltaMillis = (frameTimeMs - previousTime).coerceIn(8L, 32L)
                lastFrameTime = frameTimeMs

                val velocity = autoScrollVelocity()
                if (velocity == 0f) continue
                val consumedDistance = listState.scrollBy(velocity * deltaMillis / 1_000f)
                // At the end of the list nothing is consumed and the order stays as it is.
                // Otherwise the tabs have moved under a still pointer, so the order is recomputed.
                if (consumedDistance == 0f) continue
                // The id is read again because the drag may have ended while scrollBy was
                // suspended.
                val draggedId = draggingCalendarId ?: break
                updateOrderForPointer(draggedId)
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(
                    canReorder,
                    orderedCalendarIdsSource,
                ) {
                    // Records whether this gesture actually started a drag, so the move, end and
                    // cancel events of an ignored long press do nothing. The handler restarts when
                    // canReorder or the source order changes.
                    var activeDragId: String? = null
                    detectDragGesturesAfterLongPress(
                        onDragStart = { offset ->
                            val contentX = offset.x - listState.layoutInfo.beforeContentPadding
                            val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { itemInfo ->
                                contentX >= itemInfo.offset && contentX < itemInfo.offset + itemInfo.size
                            }
                            val calendarId = (item?.key as? String)?.takeIf { key -> key != CreateItemKey }
                            if (item != null && calendarId != null) {
                                // The press x is shifted by the leading content padding so it
                                // matches item offsets, and the item under it is found by its
                                // span. The create item is skipped. The offset passed on is
                                // relative to the pressed item.
                                startDrag(calendarId, Offset(contentX - item.offset, offset.y))
                                // startDrag may refuse, so the gesture adopts the id only once the
                                // drag state confirms it.
                                if (draggingCalendarId == calendarId) {
                                    activeDragId = calendarId
                                }
                            }
                        },
                        onDragEnd = {
                            if (activeDragId != null) {
                                activeDragId = null
                                finishDrag(true)
                            }
                        },
                        onDragCancel = {
                            if (activeDragId != null) {
                                activeDragId = null
                                // Cancellation throws away the working order and returns to the
                                // source order.
                                finishDrag(false)
                            }
                        },
                        onDrag = { change, dragAmount ->
                            val calendarId = activeDragId
                            if (calendarId != null) {
                                // Consumes the move so the row does not also treat it as a scroll;
                                // userScrollEnabled is off during a drag as well.
                                change.consume()
                                dragBy(calendarId, dragAmount.x)
                            }
                        },
                    )
                }
                .padding(vertical = verticalPadding),
            state = listState,
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
            userScrollEnabled = draggingCalendarId == null,
        ) {
            // Calendar ids are the keys, so each tab keeps its item identity when the order
            // changes.
            items(
                items = visibleCalendars,
                key = { calendar -> calendar.id },
            ) { calendar ->
                val isDraggingCalendar = draggingCalendarId == calendar.id
                // The dragged tab keeps its slot width, so its neighbours do not close the gap
                // while it is hidden.
                CalendarBottomBarSlot(
                    modifier = Modifier
                        .width(calendarItemWidth[calendar.id] ?: 0.dp)
                        .graphicsLayer {
                            // The floating copy is drawn instead while dragging.
                            alpha = if (isDraggingCalendar) 0f else 1f
                        },
                    showDivider = true,
                    sidePadding = itemSidePadding,
                ) {
                    CalendarBottomBarItem(
                        label = bottomBarLabel(calendar.title),
                        isActive = activeCalendarId == calendar.id,
                        showIcons = showIcons,
                        icon = { color ->
                            Text(
                                text = calendar.title.take(1).uppercase(),
                                color = color,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        },
                        onClick = { onSelectCalendar(calendar.id) },
                    )
                }
            }

            // Always the last item and never draggable. Its width is the one chosen for the create
            // slot.
            item(key = CreateItemKey) {
                CalendarBottomBarSlot(
                    modifier = Modifier.width(finalCreateItemWidth),
                    showDivider = false,
                    sidePadding = itemSidePadding,
                ) {
                    CalendarBottomBarItem(
                        label = bottomBarLabel("Новый календарь"),
                        isActive = false,
                        showIcons = showIcons,
                        icon = { color ->
                            Text(
                                text = "+",
                                color = color,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        },
                        onClick = onAddCalendar,
                    )
                }
            }
        }

        // The floating copy appears only after startDrag has recorded a nonzero width and while
        // the calendar is still present.
        val draggedCalendar = draggingCalendarId?.let(calendarsById::get)
        if (draggedCalendar != null && draggedItemWidth.intValue > 0) {
            // Starts false for each newly dragged id and turns true when the effect runs. The
            // spring then animates the scale from 0.96 up to 1.07.
            var isDraggingToReorder by remember(draggedCalendar.id) { mutableStateOf(false) }
            LaunchedEffect(draggedCalendar.id) {
                isDraggingToReorder = true
            }
            val draggingScale by animateFloatAsState(
                targetValue = if (isDraggingToReorder) 1.07f else 0.96f,
                animationSpec = spring(),
                label = "calendarTabLift",
            )

            // Left edge in the bar's frame: the pointer minus the grab offset, with the leading
            // content padding added back. Example: pointer 200 px, grab 30 px and padding 25 px
            // give 195 px.
            val ghostLeft = dragPositionX.floatValue - dragGrabOffsetX.floatValue +
                    listState.layoutInfo.beforeContentPadding

            Box(modifier = Modifier.matchParentSize()) {
                Surface(
                    modifier = Modifier
                        .offset {
                            // The vertical offset equals the row's vertical padding, so the copy
                            // lines up with the tabs.
                            IntOffset(
                                x = ghostLeft.roundToInt(),
                                y = density.run { verticalPadding.roundToPx() },
                            )
                        }
                        .width(with(density) { draggedItemWidth.intValue.toDp() })
                        .zIndex(10f)
                        .clip(RoundedCornerShape(8.dp * scaleFactor))
                        .graphicsLayer {
                            scaleX = draggingScale
                            scaleY = draggingScale
                            alpha = 0.98f
                        },
                    shape = RoundedCornerShape(8.dp * scaleFactor),
                    color = colors.menuSurface,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, colors.cardBorder),
                ) {
                    CalendarBottomBarItem(
                        label = bottomBarLabel(draggedCalendar.title),
                        isActive = activeCalendarId == draggedCalendar.id,
                        showIcons = showIcons,
                        icon = { color ->
                            Text(
                                text = draggedCalendar.title.take(1).uppercase(),
                                color = color,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        },
                        onClick = {},
                    )
                }
            }
        }
    }
}

/**
 * Lays out a tab as a weighted, centred content box, followed by a 1 dp line when showDivider is
 * true. measureBottomBarSlotWidth counts sidePadding on both sides and the divider, matching this
 * layout.
 */
@Composable
private fun CalendarBottomBarSlot(
    modifier: Modifier = Modifier,
    showDivider: Boolean,
    sidePadding: Dp,
    content: @Composable () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val scale = AppChromeTheme.uiScale
    val scaleFactor = scale.scaleFactor
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = sidePadding),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
        if (showDivider) {
            Box(
                modifier = Modifier
                    .height(26.dp * scaleFactor)
                    .widthIn(min = 1.dp, max = 1.dp)
                    .background(colors.divider),
            )
        }
    }
}

/**
 * Draws an optional icon box, a single-line label and a 2 dp indicator bar. Taps show no ripple
 * because indication is null. When isActive is true, the label turns bold and both icon and label
 * use the active colour.
 */
@Composable
private fun CalendarBottomBarItem(
    label: String,
    isActive: Boolean,
    showIcons: Boolean,
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val scale = AppChromeTheme.uiScale
    val scaleFactor = scale.scaleFactor
    val inactiveColor = colors.bottomBarInactive
    val activeColor = colors.bottomBarActive
    val contentColor = if (isActive) activeColor else inactiveColor
    val itemSpacing = 4.dp * scaleFactor
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 6.dp * scaleFactor, vertical = itemSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showIcons) {
            Box(
                modifier = Modifier.size(30.dp * scaleFactor),
                contentAlignment = Alignment.Center,
            ) {
                icon(contentColor)
            }
            Spacer(modifier = Modifier.height(itemSpacing))
        }
        // bottomBarLabel has already shortened the label, but the ellipsis still applies when the
        // slot is narrower than the text, as in equal-width mode.
        Text(
            text = label,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.height(itemSpacing))
        // The bar is drawn transparent when inactive, so active and inactive tabs keep the same
        // height.
        Box(
            modifier = Modifier
                .height(2.dp)
                .width(20.dp * scaleFactor)
                .background(if (isActive) colors.bottomBarIndicator else Color.Transparent),
        )
    }
}

/**
 * Returns the order with [draggedCalendarId] moved in front of the first visible item whose
 * center lies to the right of [draggedCenterX], or after the last visible item otherwise.
 * The input list is returned unchanged when no reordering is possible.
 */
fun reorderCalendarIdsForDrag(
    orderedIds: List<String>,
    draggedCalendarId: String,
    draggedCenterX: Float,
    visibleItems: List<CalendarDragItemLayout>,
): List<String> {
    if (draggedCalendarId !in orderedIds || orderedIds.size < 2) return orderedIds
    val remainingIds = orderedIds.filter { id -> id != draggedCalendarId }
    // Targets are only laid-out tabs other than the dragged one. They are sorted by center so the
    // first one to the right of the dragged center can be found.
    val targets = visibleItems
        .filter { item -> item.calendarId != draggedCalendarId && item.calendarId in remainingIds }
        .sortedBy { item -> item.centerX }
    if (targets.isEmpty()) return orderedIds
    // Example: order A,B,C, dragging A, with B at 100 and C at 180. A center of 150 picks C, so A
    // goes to index 1 of [B, C], giving B,A,C. A center of 200 finds no next item, so A goes after
    // C.
    val nextItem = targets.firstOrNull { item -> draggedCenterX < item.centerX }
    // Indices refer to remainingIds, which lacks the dragged id. Every target is in that list, and
    // the clamp keeps add within bounds.
    val insertIndex = (
        if (nextItem != null) {
            remainingIds.indexOf(nextItem.calendarId)
        } else {
            remainingIds.indexOf(targets.last().calendarId) + 1
        }
        ).coerceIn(0, remainingIds.size)
    return remainingIds.toMutableList().apply { add(insertIndex, draggedCalendarId) }
}

/**
 * Scroll speed in px per second for a pointer inside one of the edge zones: negative near the
 * start, positive near the end, growing linearly from min to max towards the viewport border.
 */
fun calendarBarAutoScrollVelocity(
    pointerX: Float,
    viewportStartX: Float,
    viewportEndX: Float,
    edgeSizePx: Float,
    minVelocityPxPerSecond: Float,
    maxVelocityPxPerSecond: Float,
    canScrollBackward: Boolean,
    canScrollForward: Boolean,
): Float {
    // An empty or inverted viewport, or a zero-width edge zone, disables scrolling.
    if (viewportEndX <= viewportStartX || edgeSizePx <= 0f) return 0f
    val startEdge = viewportStartX + edgeSizePx
    if (pointerX < startEdge && canScrollBackward) {
        // Example: edge 64 px, min 180, max 920 and a pointer at 16 px give strength 0.75. The
        // result is -(180 + 740 × 0.75) = -735 px/s. A pointer at exactly the zone border gets
        // zero, and a zone whose direction cannot scroll falls through to zero.
        val strength = ((startEdge - pointerX) / edgeSizePx).coerceIn(0f, 1f)
        return -(minVelocityPxPerSecond + (maxVelocityPxPerSecond - minVelocityPxPerSecond) * strength)
    }
    val endEdge = viewportEndX - edgeSizePx
    if (pointerX > endEdge && canScrollForward) {
        val strength = ((pointerX - endEdge) / edgeSizePx).coerceIn(0f, 1f)
        return minVelocityPxPerSecond + (maxVelocityPxPerSecond - minVelocityPxPerSecond) * strength
    }
    return 0f
}

/**
 * Labels longer than maxVisibleChars are cut to maxVisibleChars - 1 characters plus an ellipsis,
 * so the result never exceeds the limit. For example, a 25-character title becomes its first 17
 * characters and the ellipsis.
 */
private fun bottomBarLabel(
    label: String,
    maxVisibleChars: Int = 18,
): String {
    if (label.length <= maxVisibleChars) return label
    return label.take(maxVisibleChars - 1) + "…"
}

/**
 * Computes a tab's natural width. It takes the widest of the one-line label, the icon box when
 * icons show and the indicator. It adds horizontalPadding, which matches the item's 6 dp on each
 * side at scale 1, and slot padding on both sides. The sum is floored at minWidth and widened by
 * the divider. Example at scale 1: a 50 dp label gives max(50, 30, 20) + 12 + 8 = 70 dp, plus 1
 * dp, so 71 dp.
 */
private fun measureBottomBarSlotWidth(
    label: String,
    textMeasurer: TextMeasurer,
    density: Density,
    minWidth: Dp,
    horizontalPadding: Dp,
    slotSidePadding: Dp,
    dividerWidth: Dp,
    textStyle: TextStyle,
    showIcons: Boolean,
    scale: Float,
): Dp {
    // Measured on one line in the item's label style, so this is the width of the whole label
    // without wrapping.
    val textWidth = with(density) {
        textMeasurer.measure(
            text = AnnotatedString(label),
            style = textStyle,
            maxLines = 1,
        ).size.width.toDp()
    }
    val contentWidth = maxOf(
        textWidth,
        if (showIcons) 30.dp * scale else 0.dp,
        20.dp * scale,
    )
    return maxOf(
        minWidth,
        contentWidth + horizontalPadding + slotSidePadding * 2,
    ) + dividerWidth
}
