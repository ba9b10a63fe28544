/*
 * Picks one of two fixed palettes for the widgets. resolveWidgetPalette maps the cached theme
 * mode, or the device's night flag for System, to the dark or light instance. Callers apply its
 * resource ids as backgrounds and its ARGB ints as text colours, and applyScheduleWidgetTheme does
 * this for the schedule widget.
 */
package com.example.calendarapp.widget

import android.content.Context
import android.content.res.Configuration
import android.widget.RemoteViews
import com.example.calendarapp.R
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.ui.theme.AppThemeMode

/**
 * Colours and backgrounds shared by the widgets, light or dark after the app's theme mode.
 */
data class WidgetPalette(
    val isDark: Boolean,
    val backgroundRes: Int,
    val panelBackgroundRes: Int,
    val tabBackgroundRes: Int,
    val activeTabBackgroundRes: Int,
    val primaryTextColor: Int,
    val mutedTextColor: Int,
    val accentTextColor: Int
)

/**
 * Backgrounds are colour resource ids, while text colours are opaque ARGB ints set directly on
 * views.
 */
private val lightWidgetPalette = WidgetPalette(
    isDark = false,
    backgroundRes = R.color.widget_background_light,
    panelBackgroundRes = R.color.widget_panel_light,
    tabBackgroundRes = R.color.widget_tab_light,
    activeTabBackgroundRes = R.color.widget_tab_active_light,
    primaryTextColor = 0xFF1F1F1F.toInt(),
    mutedTextColor = 0xFF6B6B6B.toInt(),
    accentTextColor = 0xFF8A6D00.toInt()
)

private val darkWidgetPalette = WidgetPalette(
    isDark = true,
    backgroundRes = R.color.widget_background_dark,
    panelBackgroundRes = R.color.widget_panel_dark,
    tabBackgroundRes = R.color.widget_tab_dark,
    activeTabBackgroundRes = R.color.widget_tab_active_dark,
    primaryTextColor = 0xFFF2F2F2.toInt(),
    mutedTextColor = 0xFFA6A6A6.toInt(),
    accentTextColor = 0xFFFDEA09.toInt()
)

/**
 * Reads the cached theme mode, since widgets are drawn outside the Compose theme; System follows
 * the device's night mode.
 */
fun resolveWidgetPalette(context: Context): WidgetPalette {
    val isDark = when (AppSettingsPrefs.getCachedThemeMode(context)) {
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
        // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts as dark, so an
        // undefined night mode gives the light palette.
        AppThemeMode.System -> (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
    return if (isDark) darkWidgetPalette else lightWidgetPalette
}

/**
 * Sets only the root background and the empty text's colour.
 */
internal fun RemoteViews.applyScheduleWidgetTheme(palette: WidgetPalette) {
    setInt(R.id.widget_schedule_root, "setBackgroundResource", palette.backgroundRes)
    setTextColor(R.id.widget_schedule_empty, palette.mutedTextColor)
}
