/*
 * Builds the 42 colored day cells that a month widget draws, plus the contrast and JSON-decoding
 * helpers they use. buildWidgetDayRenderModels takes one WidgetCalendarSnapshot for the month,
 * lays the month out as a padded 6x7 grid, and passes each cell to buildWidgetDayRenderModel. That
 * function picks a background from the calendar type and the day's category, then adjusts today's
 * text and border colors so they stay readable. Every contrast decision goes through
 * widgetColorContrastRatio, which blends the foreground over the background and compares relative
 * luminances. The decoders turn JSON date arrays or object keys into LocalDate sets and drop
 * anything they cannot parse.
 */
package com.example.calendarapp.widget

import android.content.Context
import android.graphics.Color
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.ui.grid.monthAsWeeks
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

private val widgetRenderJson = Json { ignoreUnknownKeys = true }

/**
 * Six weeks of seven days, so every month fills the same number of widget cells.
 */
private const val WIDGET_DAY_CELL_COUNT = 42

/**
 * Today's number must reach at least this contrast ratio against its tile.
 */
private const val TODAY_TEXT_MIN_CONTRAST = 4.5

private const val TODAY_BORDER_MIN_CONTRAST = 3.0

/**
 * Hue distance in degrees from 0/360 within which a color counts as red.
 */
private const val RED_HUE_MAX_DISTANCE = 25.0

/**
 * Colors with HSV saturation below this never count as red, so greys and washed-out tints are
 * excluded.
 */
private const val RED_MIN_SATURATION = 0.18

private const val TODAY_RED_COLOR = 0xFFC62828.toInt()

private const val CONTRAST_DARK_COLOR = 0xFF000000.toInt()

private const val CONTRAST_LIGHT_COLOR = 0xFFFFFFFF.toInt()

fun buildWidgetDayRenderModels(
    context: Context,
    month: YearMonth,
    activeCalendar: BaseCalendar,
    calendarData: CalendarDataStorage.CalendarDataMap,
    today: LocalDate,
    indicatorDates: Set<LocalDate>
): List<WidgetDayRenderModel> {
    // The snapshot is built once and shared by all cells, so each cell only does set lookups.
    val snapshot = WidgetCalendarSnapshot.from(
        context = context,
        month = month,
        calendar = activeCalendar,
        calendarData = calendarData,
        today = today
    )
    // Only months strictly before today's month count as past; the current month uses the active
    // colors.
    val isPastMonth = month.isBefore(YearMonth.from(today))
    // Always produce a fixed 6x7 grid, padding with empty cells
    val monthCells = monthAsWeeks(month.year, month.monthValue)
        .flatten()
        .take(WIDGET_DAY_CELL_COUNT)
        .let { cells ->
            if (cells.size >= WIDGET_DAY_CELL_COUNT) cells
            else cells + List(WIDGET_DAY_CELL_COUNT - cells.size) { null }
        }

    // For example, if monthAsWeeks yields five weeks (35 cells), seven null cells are appended and
    // rendered as empty tiles.
    return monthCells.map { date ->
        buildWidgetDayRenderModel(
            date = date,
            calendar = activeCalendar,
            snapshot = snapshot,
            isPastMonth = isPastMonth,
            today = today,
            hasIndicator = date != null && date in indicatorDates
        )
    }
}

private fun buildWidgetDayRenderModel(
    date: LocalDate?,
    calendar: BaseCalendar,
    snapshot: WidgetCalendarSnapshot,
    isPastMonth: Boolean,
    today: LocalDate,
    hasIndicator: Boolean
): WidgetDayRenderModel {
    val defaultTextColor = parseColor(
        raw = if (isPastMonth) calendar.textPast else calendar.textActive,
        fallback = if (isPastMonth) "#B9B4B4" else "#4D4D4D"
    )

    // Padding cells get the empty-tile background and never show a border, an indicator or today
    // styling.
    if (date == null) {
        return WidgetDayRenderModel(
            date = null,
            isToday = false,
            backgroundColor = parseColor(calendar.emptyTile, "#FFF7D3"),
            textColor = defaultTextColor,
            borderColor = null,
            indicatorColor = null
        )
    }

    // The first matching branch wins. A work vacation therefore hides the shift color, factual
    // days outrank predicted ones, and the past-month tile applies only when no data matched.
    val backgroundColor = when {
        calendar is IntimateCalendar && date in snapshot.intimateDays -> {
            parseColor(calendar.sexColor, calendar.activeTile)
        }
        calendar is WorkCalendar && snapshot.findWorkVacation(date) != null -> {
            parseColor(calendar.vacationColor, "#FFDFA8")
        }
        // This guard stops resolveWorkShiftColor from running for dates the snapshot cannot place
        // in a schedule.
        calendar is WorkCalendar && snapshot.canResolveWorkSchedule(calendar, date) -> {
            parseColor(snapshot.resolveWorkShiftColor(calendar, date), calendar.activeTile)
        }
        calendar is CookingCalendar && date in snapshot.cookingDays -> {
            parseColor(calendar.cookingDayColor, calendar.activeTile)
        }
        date in snapshot.factualDays -> parseColor(snapshot.factualColor, calendar.activeTile)
        date in snapshot.predictedDays -> parseColor(snapshot.predictedColor, calendar.activeTile)
        isPastMonth -> parseColor(calendar.pastTile, calendar.activeTile)
        else -> parseColor(calendar.activeTile, "#FDEA09")
    }

    val isToday = date == today
    val textColor = if (isToday) {
        resolveWidgetTodayTextColor(backgroundColor, defaultTextColor)
    } else {
        defaultTextColor
    }
    // The configured today border keeps its color only if it reaches a 3.0 contrast ratio;
    // otherwise it becomes black or white.
    val borderColor = if (isToday) {
        ensureWidgetColorContrast(
            foregroundColor = parseColor(calendar.todayBorder, "#818181"),
            backgroundColor = backgroundColor,
            minimumContrast = TODAY_BORDER_MIN_CONTRAST
        )
    } else {
        null
    }

    // The indicator reuses the final text color, so on today it matches the contrast-adjusted
    // number.
    return WidgetDayRenderModel(
        date = date,
        isToday = isToday,
        backgroundColor = backgroundColor,
        textColor = textColor,
        borderColor = borderColor,
        indicatorColor = if (hasIndicator) textColor else null
    )
}

// Prefers red for today's number; otherwise picks black or white, favouring readability on the
// background and then distinction from the other days' text color.
fun resolveWidgetTodayTextColor(
    backgroundColor: Int,
    otherDaysTextColor: Int
): Int {
    if (
        !isWidgetColorNearRed(backgroundColor) &&
        widgetColorContrastRatio(TODAY_RED_COLOR, backgroundColor) >= TODAY_TEXT_MIN_CONTRAST
    ) {
        return TODAY_RED_COLOR
    }

    val readableCandidates = listOf(CONTRAST_DARK_COLOR, CONTRAST_LIGHT_COLOR)
        .filter { candidateColor ->
            widgetColorContrastRatio(candidateColor, backgroundColor) >= TODAY_TEXT_MIN_CONTRAST
        }
        .ifEmpty {
            // When neither black nor white reaches 4.5 on this background, both remain candidates
            // instead of leaving nothing to choose from.
            listOf(CONTRAST_DARK_COLOR, CONTRAST_LIGHT_COLOR)
        }

    // Among readable candidates, the one farthest from the other days' text wins. With dark grey
    // day text on a light tile, only black is readable, so black is returned even though white
    // would differ more.
    return readableCandidates.maxBy { candidateColor ->
        widgetColorContrastRatio(candidateColor, otherDaysTextColor)
    }
}

fun ensureWidgetColorContrast(
    foregroundColor: Int,
    backgroundColor: Int,
    minimumContrast: Double
): Int {
    if (widgetColorContrastRatio(foregroundColor, backgroundColor) >= minimumContrast) {
        return foregroundColor
    }

    val darkContrast = widgetColorContrastRatio(CONTRAST_DARK_COLOR, backgroundColor)
    val lightContrast = widgetColorContrastRatio(CONTRAST_LIGHT_COLOR, backgroundColor)
    // A tie goes to black.
    return if (darkContrast >= lightContrast) CONTRAST_DARK_COLOR else CONTRAST_LIGHT_COLOR
}

private fun isWidgetColorNearRed(color: Int): Boolean {
    val red = (color shr 16 and 0xFF) / 255.0
    val green = (color shr 8 and 0xFF) / 255.0
    val blue = (color and 0xFF) / 255.0
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    val chroma = maxChannel - minChannel
    // This rejects black, pure greys and low-saturation colors; chroma / maxChannel is the HSV
    // saturation.
    if (maxChannel == 0.0 || chroma == 0.0 || chroma / maxChannel < RED_MIN_SATURATION) {
        return false
    }

    // HSV hue in degrees
    var hue = when (maxChannel) {
        // mod keeps the result non-negative. For example, RGB (255, 0, 40) gives (0 - 0.157) mod 6
        // = 5.843, so the hue is about 350.6, which is 9.4 degrees from red and counts as red.
        red -> 60.0 * ((green - blue) / chroma).mod(6.0)
        green -> 60.0 * (2.0 + (blue - red) / chroma)
        else -> 60.0 * (4.0 + (red - green) / chroma)
    }
    if (hue < 0.0) hue += 360.0
    return min(hue, 360.0 - hue) <= RED_HUE_MAX_DISTANCE
}

// Contrast ratio based on relative luminance, with the foreground blended over the background
private fun widgetColorContrastRatio(foregroundColor: Int, backgroundColor: Int): Double {
    val foreground = compositeWidgetColor(foregroundColor, backgroundColor)
    val foregroundLuminance = widgetRelativeLuminance(foreground)
    val backgroundLuminance = widgetRelativeLuminance(backgroundColor)
    val lighter = max(foregroundLuminance, backgroundLuminance)
    val darker = min(foregroundLuminance, backgroundLuminance)
    // The result ranges from 1 (equal luminance) to 21 (black against white).
    return (lighter + 0.05) / (darker + 0.05)
}

private fun compositeWidgetColor(foregroundColor: Int, backgroundColor: Int): Int {
    val foregroundAlpha = (foregroundColor ushr 24 and 0xFF) / 255.0
    // An opaque foreground is returned unchanged. Otherwise each channel is blended with the
    // background's channel, ignoring the background's alpha, and the result is opaque.
    if (foregroundAlpha >= 1.0) return foregroundColor

    fun channel(shift: Int): Int {
        val foreground = foregroundColor ushr shift and 0xFF
        val background = backgroundColor ushr shift and 0xFF
        return (foreground * foregroundAlpha + background * (1.0 - foregroundAlpha)).toInt()
    }

    return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
}

private fun widgetRelativeLuminance(color: Int): Double {
    fun channel(colorChannel: Int): Double {
        val value = (color ushr colorChannel and 0xFF) / 255.0
        // Converts the gamma-encoded sRGB channel to linear light before the luminance weights are
        // applied.
        return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
}

internal fun decodeDateList(raw: String?): Set<LocalDate> {
    if (raw.isNullOrBlank()) return emptySet()
    // Expects a JSON array of strings. Malformed JSON yields an empty set, and entries that are
    // not ISO dates are skipped.
    return runCatching {
        widgetRenderJson.decodeFromString(ListSerializer(String.serializer()), raw)
            .mapNotNull { it.parseLocalDate() }
            .toSet()
    }.getOrDefault(emptySet())
}

internal fun decodeMapKeys(raw: String?): Set<LocalDate> {
    if (raw.isNullOrBlank()) return emptySet()
    return runCatching {
        // Reads only the keys of a JSON object. A non-object root throws inside runCatching and
        // yields an empty set.
        widgetRenderJson.parseToJsonElement(raw).jsonObject.keys
            .mapNotNull { it.parseLocalDate() }
            .toSet()
    }.getOrDefault(emptySet())
}

/**
 * Accepts ISO yyyy-MM-dd text; anything else becomes null instead of throwing.
 */
internal fun String.parseLocalDate(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

/**
 * A null, blank or unparseable raw value falls back. The fallback itself is parsed outside the
 * catch, so it must be a valid color string or the call throws.
 */
private fun parseColor(raw: String?, fallback: String): Int = runCatching {
    Color.parseColor(raw?.takeIf { it.isNotBlank() } ?: fallback)
}.getOrElse { Color.parseColor(fallback) }

/**
 * Custom schedules need at least one part. Day/night schedules need a positive total of day, night
 * and off counts, and other schedules need a positive total of day and off counts.
 */
internal fun hasConfiguredWorkCycle(calendar: WorkCalendar): Boolean = when {
    WorkCustomScheduleCalculator.isCustomSchedule(calendar) ->
        WorkCustomScheduleCalculator.partsForEditing(calendar).isNotEmpty()
    WorkScheduleCalculator.isDayNightSchedule(calendar) ->
        calendar.workDaysCount + calendar.workNightsCount + calendar.offDaysCount > 0
    else -> calendar.workDaysCount + calendar.offDaysCount > 0
}
