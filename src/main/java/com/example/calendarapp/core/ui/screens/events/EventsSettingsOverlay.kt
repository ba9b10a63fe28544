/*
 * Renders a scrollable tree of event settings: a system calendar row first, then each source from
 * HolidayCatalog with its categories and holidays, and a three-state checkbox on every row.
 * Checkbox states are derived from HolidaySettings on each composition: holidays are checked
 * through HolidayResolver.isEnabled, and those results roll up into category and source states.
 * The screen never changes settings itself. It only forwards toggles through the caller's
 * callbacks, so the caller must pass updated settings back in for the checkboxes to change.
 * Expansion is kept in one remembered map keyed by ids and shared with every source block, so it
 * survives recomposition but not leaving the composition. All rows use one of two layouts, an
 * expandable row with an arrow or a plain row, and both end in the same custom checkbox.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.events.HolidayCatalog
import com.example.calendarapp.core.events.HolidayCategory
import com.example.calendarapp.core.events.HolidayDefinition
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySource
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Key for the system calendar row in the shared expansion map, stored next to catalog source and
 * category ids.
 */
private const val SYSTEM_CALENDAR_SOURCE_ID = "system.calendar"

/**
 * Month names in holiday labels come from this locale, both through the formatter below and
 * through the short month name used in formatHolidayRuleDates.
 */
private val holidayDateLocale = Locale.forLanguageTag("ru")
/**
 * The pattern gives the day without a leading zero followed by the abbreviated month name in the
 * locale above.
 */
private val holidayDateFormatter = DateTimeFormatter.ofPattern("d MMM", holidayDateLocale)

/**
 * Holds no selection state of its own; each checkbox shows whatever the incoming settings say, so
 * a callback that does not lead to new settings leaves the row visually unchanged.
 */
@Composable
fun EventsSettingsScreen(
    settings: HolidaySettings,
    onBack: () -> Unit,
    onGoogleBirthdaysEnabledChange: (Boolean) -> Unit,
    onSourceEnabledChange: (HolidaySource, Boolean) -> Unit,
    onCategoryEnabledChange: (HolidaySource, HolidayCategory, Boolean) -> Unit,
    onHolidayEnabledChange: (String, Boolean) -> Unit
) {
    val appColors = AppChromeTheme.colors
    val scrollState = rememberScrollState()
    // Seeded once: the system row and every source start expanded, and every category starts
    // collapsed; because this is a snapshot state map, writes from the toggle lambdas recompose
    // the rows that read it.
    val expandedItems = remember {
        mutableStateMapOf<String, Boolean>().apply {
            put(SYSTEM_CALENDAR_SOURCE_ID, true)
            HolidayCatalog.sources.forEach { source ->
                put(source.id, true)
                source.categories.forEach { category ->
                    put(category.id, false)
                }
            }
        }
    }

    // System back goes to the same onBack as the top bar.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Настройка событий",
                onBack = onBack
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appColors.screenBackground)
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The fallback matches the seeded value, so a missing key renders the same as a
            // freshly seeded one.
            val systemExpanded = expandedItems[SYSTEM_CALENDAR_SOURCE_ID] ?: true
            // Only googleBirthdaysEnabled drives this row, so it is never Partial, and checking it
            // calls the same callback as the birthdays child row.
            SystemCalendarRow(
                state = if (settings.googleBirthdaysEnabled) EventSelectionState.Checked else EventSelectionState.Unchecked,
                expanded = systemExpanded,
                onToggleExpanded = { expandedItems[SYSTEM_CALENDAR_SOURCE_ID] = !systemExpanded },
                onCheckedChange = onGoogleBirthdaysEnabledChange
            )
            // The single child mirrors its parent: both read and write the same setting, so
            // toggling either one flips both.
            EventSettingsChildrenVisibility(expanded = systemExpanded) {
                EventSettingsSwitchRow(
                    title = "Дни рождения",
                    state = if (settings.googleBirthdaysEnabled) EventSelectionState.Checked else EventSelectionState.Unchecked,
                    indentNumber = 1,
                    onCheckedChange = onGoogleBirthdaysEnabledChange
                )
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = appColors.divider
            )

            // The jokes source is listed last, separated by its own divider.
            val jokesSource = HolidayCatalog.sources.firstOrNull { it.id == "common.jokes" }
            // The remaining sources keep catalog order; if no source has the jokes id, all of them
            // render here.
            val otherSources = HolidayCatalog.sources.filterNot { it.id == "common.jokes" }
            otherSources.forEach { source ->
                HolidaySourceSettingsBlock(
                    source = source,
                    settings = settings,
                    expandedItems = expandedItems,
                    onSourceEnabledChange = onSourceEnabledChange,
                    onCategoryEnabledChange = onCategoryEnabledChange,
                    onHolidayEnabledChange = onHolidayEnabledChange
                )
            }

            // When the catalog has no such source, neither the extra divider nor the block is
            // drawn.
            if (jokesSource != null) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = appColors.divider
                )
                HolidaySourceSettingsBlock(
                    source = jokesSource,
                    settings = settings,
                    expandedItems = expandedItems,
                    onSourceEnabledChange = onSourceEnabledChange,
                    onCategoryEnabledChange = onCategoryEnabledChange,
                    onHolidayEnabledChange = onHolidayEnabledChange
                )
            }
        }
    }
}

/**
 * Renders one source row and, while it is expanded, its categories and their holidays; each id's
 * expansion is read from and written to the shared map independently.
 */
@Composable
private fun HolidaySourceSettingsBlock(
    source: HolidaySource,
    settings: HolidaySettings,
    expandedItems: MutableMap<String, Boolean>,
    onSourceEnabledChange: (HolidaySource, Boolean) -> Unit,
    onCategoryEnabledChange: (HolidaySource, HolidayCategory, Boolean) -> Unit,
    onHolidayEnabledChange: (String, Boolean) -> Unit
) {
    val appColors = AppChromeTheme.colors
    // Sources default to expanded and categories (below) to collapsed, matching the seeding in
    // EventsSettingsScreen.
    val sourceExpanded = expandedItems[source.id] ?: true
    // Recomputed from all categories and holidays on every recomposition of this block; see
    // sourceSelectionState.
    val sourceState = sourceSelectionState(source, settings)

    SourceRow(
        source = source,
        state = sourceState,
        expanded = sourceExpanded,
        onToggleExpanded = { expandedItems[source.id] = !sourceExpanded },
        onCheckedChange = { enabled -> onSourceEnabledChange(source, enabled) }
    )
    EventSettingsChildrenVisibility(expanded = sourceExpanded) {
        Column {
            source.categories.forEach { category ->
                val categoryExpanded = expandedItems[category.id] ?: false
                val categoryState = categorySelectionState(category, settings)
                CategoryRow(
                    category = category,
                    state = categoryState,
                    expanded = categoryExpanded,
                    onToggleExpanded = { expandedItems[category.id] = !categoryExpanded },
                    onCheckedChange = { enabled ->
                        onCategoryEnabledChange(source, category, enabled)
                    }
                )
                EventSettingsChildrenVisibility(expanded = categoryExpanded) {
                    Column {
                        // A category without holidays shows a placeholder instead of rows, and its
                        // checkbox falls back to the category's own id in categorySelectionState.
                        if (category.holidays.isEmpty()) {
                            Text(
                                text = "Пока нет событий",
                                modifier = Modifier.padding(start = 56.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
                                color = appColors.secondaryText,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            category.holidays.forEach { holiday ->
                                HolidayRow(
                                    holiday = holiday,
                                    state = if (HolidayResolver.isEnabled(holiday.id, settings)) {
                                        EventSelectionState.Checked
                                    } else {
                                        EventSelectionState.Unchecked
                                    },
                                    onCheckedChange = { enabled ->
                                        onHolidayEnabledChange(holiday.id, enabled)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same layout as a source row: no indent and a semibold title.
 */
@Composable
private fun SystemCalendarRow(
    state: EventSelectionState,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCheckedChange: (Boolean) -> Unit
) {
    EventSettingsExpandableSwitchRow(
        title = "Системный календарь",
        state = state,
        expanded = expanded,
        onToggleExpanded = onToggleExpanded,
        onCheckedChange = onCheckedChange,
        indentNumber = 0,
        bold = true
    )
}

@Composable
private fun SourceRow(
    source: HolidaySource,
    state: EventSelectionState,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCheckedChange: (Boolean) -> Unit
) {
    EventSettingsExpandableSwitchRow(
        title = source.title,
        state = state,
        expanded = expanded,
        onToggleExpanded = onToggleExpanded,
        onCheckedChange = onCheckedChange,
        indentNumber = 0,
        bold = true
    )
}

/**
 * One indent level deeper than sources, with a normal-weight title.
 */
@Composable
private fun CategoryRow(
    category: HolidayCategory,
    state: EventSelectionState,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCheckedChange: (Boolean) -> Unit
) {
    EventSettingsExpandableSwitchRow(
        title = category.title,
        state = state,
        expanded = expanded,
        onToggleExpanded = onToggleExpanded,
        onCheckedChange = onCheckedChange,
        indentNumber = 1,
        bold = false
    )
}

@Composable
private fun HolidayRow(
    holiday: HolidayDefinition,
    state: EventSelectionState,
    onCheckedChange: (Boolean) -> Unit
) {
    // The label is cached per holiday, so the current year is read once when the label is first
    // built and is not re-read while this row stays composed with the same holiday.
    val label = remember(holiday) {
        "${formatHolidayRuleDates(holiday, LocalDate.now().year)} - ${holiday.title}"
    }

    // Indent 2 gives a start inset of 2 * 18 + 40 = 76 dp.
    EventSettingsSwitchRow(
        title = label,
        state = state,
        indentNumber = 2,
        onCheckedChange = onCheckedChange
    )
}

/**
 * Shared layout for rows that have children: the arrow button toggles expansion, the title fills
 * the middle, and the checkbox sits at the end, so expanding and checking are separate tap
 * targets.
 */
@Composable
private fun EventSettingsExpandableSwitchRow(
    title: String,
    state: EventSelectionState,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    indentNumber: Int,
    bold: Boolean
) {
    val appColors = AppChromeTheme.colors
    // The arrow animates between 0 and 90 degrees, pointing right when collapsed and turning a
    // quarter turn when expanded.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "eventSettingsArrow"
    )

    // The start inset is 18 dp per indent level; for example, indent 1 gives 18 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (indentNumber * 18).dp, top = 2.dp, end = 0.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onToggleExpanded,
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.rotate(rotation),
                tint = appColors.iconTint
            )
        }

        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = appColors.primaryText,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        )

        EventSettingsCheckbox(
            state = state,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Wraps child rows so that expanding and collapsing animate height and opacity together; the
 * content leaves the composition once the exit animation finishes.
 */
@Composable
private fun EventSettingsChildrenVisibility(
    expanded: Boolean,
    content: @Composable () -> Unit
) {
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        content()
    }
}

/**
 * A leaf row without an arrow; the extra 40 dp equals the 32 dp arrow button plus 8 dp of spacing,
 * so its title lines up with an expandable row's title at the same indent (indent 1 puts the text
 * at 58 dp in both).
 */
@Composable
private fun EventSettingsSwitchRow(
    title: String,
    state: EventSelectionState,
    indentNumber: Int,
    onCheckedChange: (Boolean) -> Unit
) {
    val appColors = AppChromeTheme.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (indentNumber * 18 + 40).dp, top = 2.dp, end = 0.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = appColors.primaryText,
            style = MaterialTheme.typography.bodyMedium
        )

        EventSettingsCheckbox(
            state = state,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * A custom circular checkbox; the 32 dp box keeps the slot the same width as the arrow button,
 * while the visible circle is 18 dp.
 */
@Composable
private fun EventSettingsCheckbox(
    state: EventSelectionState,
    onCheckedChange: (Boolean) -> Unit
) {
    val appColors = AppChromeTheme.colors
    val checkedColor = Color(0xFFB0B0B0)
    // Paired with indication = null below, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Partial counts as checked for the fill and border colours, so a partly enabled group looks
    // filled and shows a dash instead of a tick.
    val checked = state != EventSelectionState.Unchecked

    Box(
        modifier = Modifier.size(32.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the 18 dp circle is clickable, not the surrounding 32 dp box.
        Surface(
            modifier = Modifier
                .size(18.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        onCheckedChange(state != EventSelectionState.Checked)
                    }
                ),
            shape = CircleShape,
            color = if (checked) {
                checkedColor.copy(alpha = 0.95f)
            } else {
                appColors.surface
            },
            border = BorderStroke(
                width = 1.dp,
                color = if (checked) checkedColor else appColors.secondaryText.copy(alpha = 0.32f)
            )
        ) {
            Box(contentAlignment = Alignment.Center) {
                when (state) {
                    EventSelectionState.Checked -> {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "Включено",
                            modifier = Modifier.size(12.dp),
                            tint = Color.White
                        )
                    }
                    EventSelectionState.Partial -> {
                        Box(
                            modifier = Modifier
                                .size(width = 9.dp, height = 2.dp)
                                .background(color = Color.White, shape = RoundedCornerShape(1.dp))
                        )
                    }
                    // Unchecked draws nothing inside the circle; only the border marks it.
                    EventSelectionState.Unchecked -> Unit
                }
            }
        }
    }
}

/**
 * Rolls category states up into one source state: all Checked gives Checked, all Unchecked gives
 * Unchecked, and any mix or any Partial child gives Partial; for example, [Checked, Partial] gives
 * Partial.
 */
private fun sourceSelectionState(
    source: HolidaySource,
    settings: HolidaySettings
): EventSelectionState {
    val childStates = source.categories.map { categorySelectionState(it, settings) }
    // A source with no categories falls back to the resolver's flag for the source id itself.
    return if (childStates.isEmpty()) {
        if (HolidayResolver.isEnabled(source.id, settings)) EventSelectionState.Checked else EventSelectionState.Unchecked
    } else {
        when {
            childStates.all { it == EventSelectionState.Checked } -> EventSelectionState.Checked
            childStates.all { it == EventSelectionState.Unchecked } -> EventSelectionState.Unchecked
            else -> EventSelectionState.Partial
        }
    }
}

/**
 * Same roll-up one level down, over holidays that are each only Checked or Unchecked; for example,
 * 3 of 5 enabled gives Partial.
 */
private fun categorySelectionState(
    category: HolidayCategory,
    settings: HolidaySettings
): EventSelectionState {
    val childStates = category.holidays.map {
        if (HolidayResolver.isEnabled(it.id, settings)) EventSelectionState.Checked else EventSelectionState.Unchecked
    }
    // With no holidays, the category's own id is looked up instead.
    return if (childStates.isEmpty()) {
        if (HolidayResolver.isEnabled(category.id, settings)) EventSelectionState.Checked else EventSelectionState.Unchecked
    } else {
        when {
            childStates.all { it == EventSelectionState.Checked } -> EventSelectionState.Checked
            childStates.all { it == EventSelectionState.Unchecked } -> EventSelectionState.Unchecked
            else -> EventSelectionState.Partial
        }
    }
}

/**
 * Builds the date prefix of a holiday label from the dates the holiday's rule resolves to in the
 * given year.
 */
private fun formatHolidayRuleDates(
    holiday: HolidayDefinition,
    year: Int
): String {
    // Sorting makes first and last the earliest and latest dates whatever order the rule returns
    // them in; only these two are shown, so gaps between them are not visible.
    val dates = holiday.rule.resolve(year).sorted()
    // A rule that resolves to no date in this year gets a fixed placeholder text.
    if (dates.isEmpty()) return "дата не задана"
    if (dates.size == 1) return dates.first().format(holidayDateFormatter)

    val first = dates.first()
    val last = dates.last()
    // Dates in the same month share one month name, so the 1st, 2nd and 3rd render as "1-3" plus
    // the short month; dates spanning months, such as the 30th and the 2nd of the next month,
    // render as two full dates joined by a hyphen.
    return if (first.monthValue == last.monthValue) {
        "${first.dayOfMonth}-${last.dayOfMonth} ${first.month.getDisplayName(TextStyle.SHORT, holidayDateLocale)}"
    } else {
        "${first.format(holidayDateFormatter)}-${last.format(holidayDateFormatter)}"
    }
}
