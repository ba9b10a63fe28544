/*
 * Builds the top chrome of a yearly calendar screen in Jetpack Compose: a strip the height of the
 * status bar, then a patterned surface that holds a rounded control bar and, below it, either a
 * row of weekday labels or a thin divider. YearHeader keeps no calendar state of its own. The year
 * comes in as a value, and the year arrows, the menu button and the menu choices all report back
 * through callbacks, so the caller decides what each action does. The only local state is whether
 * the overflow menu is open. Nearly every size is multiplied by the theme's UI scale factor, which
 * WeekdayHeaderRow also receives as its scale argument.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ImportExport
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.components.HeaderPatternStrip
import com.example.calendarapp.core.ui.components.HeaderPatternSurface
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * The year shown changes only when the caller passes a new value; onPrev and onNext just report
 * the taps. showWeekdays defaults to false, so callers that omit it get the divider under the
 * control bar instead of the weekday labels.
 */
@Composable
fun YearHeader(
    year: Int,
    showWeekdays: Boolean = false,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onMenuClick: () -> Unit,
    onCloudSyncLongClick: () -> Unit,
    onNotesClick: () -> Unit,
    onRemindersClick: () -> Unit,
    onSchedulesClick: () -> Unit,
    onStatsClick: () -> Unit,
    onEditClick: () -> Unit,
    onExportClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val headerAppearance = AppChromeTheme.headerAppearance
    val context = LocalContext.current
    val density = LocalDensity.current

    // Kept with remember so the open state survives recomposition. The overflow button sets it to
    // true, and it goes back to false on dismissal or when any menu item is chosen, before that
    // item's callback runs.
    var menuOpen by remember { mutableStateOf(false) }
    val uiScale = AppChromeTheme.uiScale.scaleFactor
    // The bar height grows linearly with the scale factor. For example, a factor of 1.25 gives 80
    // × 1.25 = 100 dp. The same value sets the Box height and the pixel size handed to the pattern
    // surface.
    val controlHeight = 80.dp * uiScale
    val controlBackdroppColor = headerAppearance.controlBackdropColor

    // Read from the display metrics rather than from layout constraints, so this is the whole
    // screen width in pixels whatever space the header is actually given.
    val screenWidthPx = context.resources.displayMetrics.widthPixels
    // Converted with the current density; at 2.75 pixels per dp, an unscaled 80 dp bar becomes 220
    // px.
    val controlHeightPx = with(density) { controlHeight.roundToPx() }

    // Pixel size of the pattern surface: full screen width by control height
    val headerSurfaceSize = IntSize(
        width = screenWidthPx.coerceAtLeast(1),
        height = controlHeightPx.coerceAtLeast(1)
    )

    Column {
        // Takes exactly the status bar inset height, so the controls below start under the system
        // icons while the header colour still reaches the top edge.
        HeaderPatternStrip(
            containerColor = colors.headerSurface,
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
        )

        // Receives headerSurfaceSize as its reference size. That size covers only the control bar
        // height, not the weekday row or divider drawn inside the same surface.
        HeaderPatternSurface(
            containerColor = colors.headerSurface,
            shadowElevation = 8.dp,
            fileReferenceSize = headerSurfaceSize
        ) {
            Column {
                // Modifier order matters here. The first padding sits outside the background and
                // leaves a margin around the rounded backdrop, while the second comes after it and
                // insets the buttons inside. At scale 1, the 80 dp height minus 12 dp top and
                // bottom leaves a 56 dp backdrop, and content starts 8 + 4 = 12 dp from each side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(controlHeight)
                        .padding(horizontal = 8.dp * uiScale, vertical = 12.dp * uiScale)
                        .background(
                            color = controlBackdroppColor,
                            shape = RoundedCornerShape(20.dp * uiScale)
                        )
                        .padding(horizontal = 4.dp * uiScale),
                    contentAlignment = Alignment.Center
                ) {
                    // Pinned to the left edge with align, independently of the centred year
                    // controls and the right-hand actions, which are all children of the same Box.
                    IconButton(
                        onClick = onMenuClick,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(48.dp * uiScale)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = "Меню",
                            modifier = Modifier.size(32.dp * uiScale),
                            tint = headerAppearance.iconTint
                        )
                    }

                    // Centred on the whole Box rather than on the gap between the side groups, so
                    // the year stays mid-screen however wide the left and right groups are.
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = onPrev,
                            modifier = Modifier.size(36.dp * uiScale)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronLeft,
                                contentDescription = "Предыдущий год",
                                modifier = Modifier.size(28.dp * uiScale),
                                tint = headerAppearance.iconTint
                            )
                        }

                        // A string template of an Int, so the year appears as plain digits with no
                        // grouping separator.
                        Text(
                            text = "$year",
                            style = MaterialTheme.typography.headlineMedium,
                            color = headerAppearance.contentColor,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp * uiScale)
                        )

                        IconButton(
                            onClick = onNext,
                            modifier = Modifier.size(36.dp * uiScale)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "Следующий год",
                                modifier = Modifier.size(28.dp * uiScale),
                                tint = headerAppearance.iconTint
                            )
                        }
                    }

                    // Holds the sync indicator and the overflow button against the right edge of
                    // the backdrop.
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A long press on the indicator is routed to onCloudSyncLongClick through
                        // the onOpenSettings parameter; the rest of its behaviour lives in
                        // CloudSyncIndicator.
                        CloudSyncIndicator(
                            onOpenSettings = onCloudSyncLongClick
                        )

                        // Wraps the button and the menu together, so the DropdownMenu is anchored
                        // to this Box and its offset is measured from the overflow button's
                        // position.
                        Box(contentAlignment = Alignment.TopStart) {
                            IconButton(
                                onClick = { menuOpen = true },
                                modifier = Modifier.size(48.dp * uiScale)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.MoreVert,
                                    contentDescription = "Действия",
                                    modifier = Modifier.size(30.dp * uiScale),
                                    tint = headerAppearance.iconTint
                                )
                            }

                            // The offset and the item sizes use plain dp, not the UI scale, so the
                            // menu keeps the same size when the header is scaled.
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false },
                                offset = DpOffset((-6).dp, (-2).dp),
                                containerColor = colors.menuSurface
                            ) {
                                // Every item follows the same pattern: close the menu first, then
                                // call its callback, so the menu is already closed if the callback
                                // navigates or opens a dialog. Leading icons have a null content
                                // description because the text label already names the item.
                                DropdownMenuItem(
                                    text = { Text("Редактировать") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.Edit,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onEditClick()
                                    }
                                )

                                DropdownMenuItem(
                                    text = { Text("Заметки") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.Description,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onNotesClick()
                                    }
                                )

                                DropdownMenuItem(
                                    text = { Text("Напоминания") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.Notifications,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onRemindersClick()
                                    }
                                )

                                DropdownMenuItem(
                                    text = { Text("Расписание") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.CalendarMonth,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onSchedulesClick()
                                    }
                                )

                                DropdownMenuItem(
                                    text = { Text("Статистика") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.Analytics,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onStatsClick()
                                    }
                                )

                                DropdownMenuItem(
                                    text = { Text("Импорт / Экспорт") },
                                    modifier = Modifier.heightIn(min = 34.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.ImportExport,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onExportClick()
                                    }
                                )
                            }
                        }
                    }
                }

                // Only one of the two is drawn beneath the control bar, inside the same pattern
                // surface.
                if (showWeekdays) {
                    WeekdayHeaderRow(scale = uiScale)
                } else {
                    // Fixed 1 dp thickness, not scaled with the rest of the header.
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = headerAppearance.dividerColor
                    )
                }
            }
        }
    }
}

/**
 * Draws seven equal-width weekday labels, starting with Monday. Scale multiplies the height, the
 * gaps, the leading gutter and the font size, while the 5 dp horizontal padding stays fixed.
 */
@Composable
private fun WeekdayHeaderRow(scale: Float) {
    val colors = AppChromeTheme.colors

    // remember keeps the same list instance across recompositions instead of building a new one
    // each time.
    val weekDays = remember {
        listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
    }

    // The 13 dp × scale height is tight for text, which is why the labels below use a small line
    // height and drop font padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(13.dp * scale)
            .background(colors.headerSurface)
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A gutter before the day columns; together with the 5 dp × scale spacing, it shifts the
        // first column to the right of the row start.
        Spacer(modifier = Modifier.width(15.dp * scale))

        // weight(1f) gives this inner Row all the width left after the gutter. At scale 1 on a 360
        // dp screen: 360 − 10 padding = 350, minus the 15 gutter and 5 spacing = 330, minus six 3
        // dp gaps = 312, so each of the seven boxes is about 44.6 dp wide.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(3.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each Box also takes weight(1f), which splits the inner Row evenly whatever the label
            // length.
            weekDays.forEach { dayName ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // includeFontPadding = false removes the extra platform padding above and
                    // below the glyphs, and maxLines = 1 stops a label from wrapping. At scale 1
                    // this is 9 sp text with a 10 sp line height inside a 13 dp row.
                    Text(
                        text = dayName,
                        color = colors.secondaryText,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = (9f * scale).sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = (10f * scale).sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
    }
}
