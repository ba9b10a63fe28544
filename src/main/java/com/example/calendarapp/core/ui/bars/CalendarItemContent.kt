/*
 * Renders one calendar slot of a lazy bar. The slot width comes from a per-id map, and position
 * changes are animated. The shared dragging id decides which graphics layer the slot uses.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.example.calendarapp.core.models_calendar.BaseCalendar

private class CalendarItemContent(
    private val items: List<BaseCalendar>,
    private val calendarWidths: Map<String, Dp>,
    private val slotSidePadding: Dp,
    private val draggingCalendarIdDelegate: MutableState<String?>,
    private val activeCalendarId: String,
    private val showIcons: Boolean,
    private val onSelectCalendar: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items; an out-of-range index throws.
        val calendar = items[index]
        // A null dragging id matches no calendar, so no slot counts as dragging.
        val isDragging = draggingCalendarIdDelegate.value == calendar.id
        // run makes the LazyItemScope the receiver, which animateItem needs, and getValue throws
        // if the map holds no width for this id.
        val dragModifier = scope.run {
            Modifier.width(calendarWidths.getValue(calendar.id)).animateItem(placementSpec = spring())
        }
        // The layer block is rebuilt only when this slot's dragging flag flips.
        val graphicsLayer = remember(isDragging) {
            slotGraphicsLayerBlock(isDragging)
        }
        CalendarBottomBarSlot(
            modifier = dragModifier.graphicsLayer(graphicsLayer),
            selected = true,
            slotSidePadding = slotSidePadding,
            content = {
                calendarSlotContent(calendar, activeCalendarId, showIcons, onSelectCalendar, draggingCalendarIdDelegate)
            },
        )
    }
}
