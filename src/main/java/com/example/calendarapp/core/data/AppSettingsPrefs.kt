/*
 * Stores the app's appearance, reminder, security and auto-backup settings as DataStore
 * preferences. Each group is read through a Flow that maps raw stored values into typed values,
 * and each group has a suspend setter that writes through editForBackup. Reads repair bad data on
 * the way out: colors must be six-digit hex, fractions are clamped, angles are folded toward
 * -180..180, and lists are parsed from comma-joined strings. The theme mode is also mirrored into
 * a SharedPreferences cache that can be read without suspending, and setThemeMode updates the
 * store, then the cache, then the AppCompat night mode. The one-shot getters take the first
 * emission of the matching flow.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.calendarapp.core.data.backup.editForBackup
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.HeaderPatternMode
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.ui.theme.defaultCalendarBackgroundSettings
import java.security.MessageDigest
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own. The data methods take a Context and go through the shared
 * appSettingsDataStore, and the key name strings below are the stored format. Renaming one leaves
 * existing values unread, while renaming the Kotlin constant is harmless.
 */
object AppSettingsPrefs {

    /**
     * Uses the same name as the DataStore key KEY_THEME_MODE, but lives in the separate
     * SharedPreferences file named by THEME_MODE_CACHE_PREFS, so the two never collide.
     */
    private const val KEY_THEME_MODE_CACHE = "theme_mode"
    private const val THEME_MODE_CACHE_PREFS = "app_settings_cache"

    internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")

    internal val KEY_HEADER_STYLE_MODE = stringPreferencesKey("header_style_mode")
    internal val KEY_HEADER_PATTERN_MODE = stringPreferencesKey("header_pattern_mode")
    internal val KEY_HEADER_SOLID_COLOR = stringPreferencesKey("header_solid_color")
    internal val KEY_HEADER_GRADIENT_START = stringPreferencesKey("header_gradient_start")
    internal val KEY_HEADER_GRADIENT_END = stringPreferencesKey("header_gradient_end")
    internal val KEY_HEADER_GRADIENT_MIDPOINT = floatPreferencesKey("header_gradient_midpoint")
    internal val KEY_HEADER_GRADIENT_SOFTNESS = floatPreferencesKey("header_gradient_softness")
    internal val KEY_HEADER_GRADIENT_ANGLE = floatPreferencesKey("header_gradient_angle")
    /**
     * The stored name says "year" while the constant says text color. Readers and writers depend
     * only on the stored string, so it must stay as it is.
     */
    internal val KEY_HEADER_TEXT_COLOR = stringPreferencesKey("header_year_color")
    internal val KEY_HEADER_BUTTONS_COLOR = stringPreferencesKey("header_buttons_color")
    internal val KEY_HEADER_LAST_NON_FILE_STYLE_MODE = stringPreferencesKey("header_last_non_file_style_mode")
    internal val KEY_HEADER_FILE_IMAGE_ID = stringPreferencesKey("header_file_image_id")
    internal val KEY_HEADER_FILE_IS_DARK = booleanPreferencesKey("header_file_is_dark")
    internal val KEY_TASK_FAB_ENABLED = booleanPreferencesKey("task_fab_enabled")
    internal val KEY_WEEKDAY_HEADER_ENABLED = booleanPreferencesKey("weekday_header_enabled")

    internal val KEY_FEMALE_NOTIFICATION_TIME = stringPreferencesKey("female_notification_time")
    /**
     * Holds a comma-joined list of day counts, for example "1,7", rather than a set type. The flow
     * and setter below parse and build that string.
     */
    internal val KEY_BIRTHDAY_REMINDER_LEAD_DAYS = stringPreferencesKey("birthday_reminder_lead_days")

    internal val KEY_BOTTOM_BAR_ICONS_ENABLED = booleanPreferencesKey("bottom_bar_icons_enabled")
    internal val KEY_GOOGLE_CALENDAR_BIRTHDAYS_ENABLED = booleanPreferencesKey("google_calendar_birthdays_enabled")
    internal val KEY_LAUNCHER_ICON_ID = stringPreferencesKey("launcher_icon_id")
    internal val KEY_APP_FONT = stringPreferencesKey("app_font")
    internal val KEY_UI_SCALE = stringPreferencesKey("ui_scale")
    internal val KEY_CALENDAR_TILE_ROUNDNESS = floatPreferencesKey("calendar_tile_roundness")
    internal val KEY_CALENDAR_BACKGROUND_ENABLED = booleanPreferencesKey("calendar_background_enabled")
    internal val KEY_CALENDAR_BACKGROUND_STYLE_MODE = stringPreferencesKey("calendar_background_style_mode")
    internal val KEY_CALENDAR_BACKGROUND_LAST_NON_FILE_STYLE_MODE = stringPreferencesKey("calendar_background_last_non_file_style_mode")
    internal val KEY_CALENDAR_BACKGROUND_SOLID_COLOR = stringPreferencesKey("calendar_background_solid_color")
    internal val KEY_CALENDAR_BACKGROUND_GRADIENT_START = stringPreferencesKey("calendar_background_gradient_start")
    internal val KEY_CALENDAR_BACKGROUND_GRADIENT_END = stringPreferencesKey("calendar_background_gradient_end")
    internal val KEY_CALENDAR_BACKGROUND_GRADIENT_MIDPOINT = floatPreferencesKey("calendar_background_gradient_midpoint")
    internal val KEY_CALENDAR_BACKGROUND_GRADIENT_SOFTNESS = floatPreferencesKey("calendar_background_gradient_softness")
    internal val KEY_CALENDAR_BACKGROUND_GRADIENT_ANGLE = floatPreferencesKey("calendar_background_gradient_angle")
    internal val KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID = stringPreferencesKey("calendar_background_file_image_id")
    internal val KEY_CALENDAR_BACKGROUND_FILE_SCALE = floatPreferencesKey("calendar_background_file_scale")
    internal val KEY_CALENDAR_BACKGROUND_FILE_ROTATION = floatPreferencesKey("calendar_background_file_rotation")
    internal val KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X = floatPreferencesKey("calendar_background_file_offset_x")
    internal val KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y = floatPreferencesKey("calendar_background_file_offset_y")
    internal val KEY_CALENDAR_BACKGROUND_ALPHA = floatPreferencesKey("calendar_background_alpha")
    internal val KEY_CALENDAR_TILE_ALPHA = floatPreferencesKey("calendar_tile_alpha")
    internal val KEY_SECURITY_LOCK_SCOPE = stringPreferencesKey("security_lock_scope")
    internal val KEY_SECURITY_LOCK_TYPE = stringPreferencesKey("security_lock_type")
    /**
     * Holds calendar ids joined with commas, so an id that itself contains a comma would be split
     * into two on read.
     */
    internal val KEY_SECURITY_CALENDAR_IDS = stringPreferencesKey("security_calendar_ids")
    /**
     * Holds whatever pinHash the settings carry. hashPin below turns a PIN into a 64-character
     * lowercase hex string.
     */
    internal val KEY_SECURITY_PIN_HASH = stringPreferencesKey("security_pin_hash")
    internal val KEY_AUTO_BACKUP_ENABLED = booleanPreferencesKey("auto_backup_enabled")
    internal val KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD = booleanPreferencesKey("auto_backup_use_custom_password")
    internal val KEY_AUTO_BACKUP_PASSWORD = stringPreferencesKey("auto_backup_password")
    /**
     * Returned by autoBackupPasswordFlow whenever the custom-password flag is off or the stored
     * custom value is missing or blank.
     */
    const val DEFAULT_AUTO_BACKUP_PASSWORD = "<default-auto-backup-password>"

    /**
     * Fallback for a missing, blank or unparsable stored notification time.
     */
    val DEFAULT_FEMALE_NOTIFICATION_TIME: LocalTime = LocalTime.of(20, 0)
    /**
     * These defaults supply a value field by field whenever a stored value is missing or rejected
     * by a normalizer.
     */
    internal val DEFAULT_HEADER_SETTINGS = HeaderStyleSettings()
    internal val DEFAULT_CALENDAR_BACKGROUND_SETTINGS = defaultCalendarBackgroundSettings

    fun themeModeFlow(context: Context): Flow<AppThemeMode> {
        // DataStore re-emits on every change to any key, so collectors may see the same mode
        // repeated.
        return context.appSettingsDataStore.data.map { prefs ->
            AppThemeMode.fromStorageValue(prefs[KEY_THEME_MODE])
        }
    }

    suspend fun getThemeMode(context: Context): AppThemeMode {
        return themeModeFlow(context).first()
    }

    /**
     * Reads only what cacheThemeMode last wrote. A write to KEY_THEME_MODE that skips
     * cacheThemeMode leaves this value stale until the next setThemeMode.
     */
    fun getCachedThemeMode(context: Context): AppThemeMode {
        val prefs = context.applicationContext.getSharedPreferences(THEME_MODE_CACHE_PREFS, Context.MODE_PRIVATE)
        return AppThemeMode.fromStorageValue(prefs.getString(KEY_THEME_MODE_CACHE, null))
    }

    fun cacheThemeMode(context: Context, mode: AppThemeMode) {
        val prefs = context.applicationContext.getSharedPreferences(THEME_MODE_CACHE_PREFS, Context.MODE_PRIVATE)
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // immediate getCachedThemeMode already sees the new value.
        prefs.edit()
            .putString(KEY_THEME_MODE_CACHE, mode.storageValue)
            .apply()
    }

    fun applyAppCompatNightMode(mode: AppThemeMode) {
        // This when has no else branch, so adding an AppThemeMode value fails compilation here
        // until it is mapped.
        val nightMode = when (mode) {
            AppThemeMode.System -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            AppThemeMode.Light -> AppCompatDelegate.MODE_NIGHT_NO
            AppThemeMode.Dark -> AppCompatDelegate.MODE_NIGHT_YES
        }
        // Sets the night mode for the whole process, and AppCompat recreates running activities to
        // apply it.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    suspend fun setThemeMode(context: Context, mode: AppThemeMode) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_THEME_MODE] = mode.storageValue
        }
        // Runs only after the DataStore edit returns. If the edit throws, the cache and night mode
        // keep their old values and stay consistent with the store.
        cacheThemeMode(context, mode)
        applyAppCompatNightMode(mode)
    }

    /**
     * Builds a fresh settings object from the stored values. Colors fall back to the defaults when
     * they are not valid #RRGGBB, midpoint and softness are clamped to 0..1, and the angle is
     * folded into -180..180. The text and button colors become null when missing or invalid.
     */
    fun headerStyleSettingsFlow(context: Context): Flow<HeaderStyleSettings> {
        return context.appSettingsDataStore.data.map { prefs ->
            HeaderStyleSettings(
                styleMode = HeaderStyleMode.fromStorageValue(prefs[KEY_HEADER_STYLE_MODE]),
                lastNonFileStyleMode = HeaderStyleMode.fromStorageValue(prefs[KEY_HEADER_LAST_NON_FILE_STYLE_MODE]),
                patternMode = HeaderPatternMode.fromStorageValue(prefs[KEY_HEADER_PATTERN_MODE]),
                solidColorHex = normalizeHeaderHex(prefs[KEY_HEADER_SOLID_COLOR], DEFAULT_HEADER_SETTINGS.solidColorHex),
                gradientStartColorHex = normalizeHeaderHex(prefs[KEY_HEADER_GRADIENT_START], DEFAULT_HEADER_SETTINGS.gradientStartColorHex),
                gradientEndColorHex = normalizeHeaderHex(prefs[KEY_HEADER_GRADIENT_END], DEFAULT_HEADER_SETTINGS.gradientEndColorHex),
                gradientMidpoint = normalizeAlpha(prefs[KEY_HEADER_GRADIENT_MIDPOINT], DEFAULT_HEADER_SETTINGS.gradientMidpoint),
                gradientSoftness = normalizeAlpha(prefs[KEY_HEADER_GRADIENT_SOFTNESS], DEFAULT_HEADER_SETTINGS.gradientSoftness),
                gradientAngleDegrees = normalizeRotationDegrees(prefs[KEY_HEADER_GRADIENT_ANGLE] ?: DEFAULT_HEADER_SETTINGS.gradientAngleDegrees),
                headerTextColorHex = normalizeOptionalHeaderHex(prefs[KEY_HEADER_TEXT_COLOR]),
                headerButtonsColorHex = normalizeOptionalHeaderHex(prefs[KEY_HEADER_BUTTONS_COLOR]),
                fileImageId = prefs[KEY_HEADER_FILE_IMAGE_ID],
                fileIsDarkBackground = prefs[KEY_HEADER_FILE_IS_DARK] ?: DEFAULT_HEADER_SETTINGS.fileIsDarkBackground,
            )
        }
    }

    /**
     * Writes every field exactly as given, with no normalization. Out-of-range or malformed values
     * are stored as they are and only corrected when headerStyleSettingsFlow reads them back.
     */
    suspend fun setHeaderStyleSettings(context: Context, settings: HeaderStyleSettings) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_HEADER_STYLE_MODE] = settings.styleMode.storageValue
            prefs[KEY_HEADER_LAST_NON_FILE_STYLE_MODE] = settings.lastNonFileStyleMode.storageValue
            prefs[KEY_HEADER_PATTERN_MODE] = settings.patternMode.storageValue
            prefs[KEY_HEADER_SOLID_COLOR] = settings.solidColorHex
            prefs[KEY_HEADER_GRADIENT_START] = settings.gradientStartColorHex
            prefs[KEY_HEADER_GRADIENT_END] = settings.gradientEndColorHex
            prefs[KEY_HEADER_GRADIENT_MIDPOINT] = settings.gradientMidpoint
            prefs[KEY_HEADER_GRADIENT_SOFTNESS] = settings.gradientSoftness
            prefs[KEY_HEADER_GRADIENT_ANGLE] = settings.gradientAngleDegrees
            val textColor = settings.headerTextColorHex
            // Removes the key when the value is null, so the reader sees absence and yields null.
            // It does not write a placeholder string.
            if (textColor != null) prefs[KEY_HEADER_TEXT_COLOR] = textColor else prefs.remove(KEY_HEADER_TEXT_COLOR)
            val buttonsColor = settings.headerButtonsColorHex
            if (buttonsColor != null) prefs[KEY_HEADER_BUTTONS_COLOR] = buttonsColor else prefs.remove(KEY_HEADER_BUTTONS_COLOR)
            val fileImageId = settings.fileImageId
            if (fileImageId != null) prefs[KEY_HEADER_FILE_IMAGE_ID] = fileImageId else prefs.remove(KEY_HEADER_FILE_IMAGE_ID)
            // Always written, even when no file image is set, so the stored flag keeps its last
            // value across style changes.
            prefs[KEY_HEADER_FILE_IS_DARK] = settings.fileIsDarkBackground
        }
    }

    fun headerPatternModeFlow(context: Context): Flow<HeaderPatternMode> {
        return headerStyleSettingsFlow(context).map { settings -> settings.patternMode }
    }

    /**
     * Reads a snapshot and then writes the full settings back in a separate edit. Header changes
     * made between the two steps are overwritten by the snapshot. It also forces styleMode to
     * Pattern, so choosing a pattern always switches the header into pattern style.
     */
    suspend fun setHeaderPatternMode(context: Context, mode: HeaderPatternMode) {
        val current = headerStyleSettingsFlow(context).first()
        setHeaderStyleSettings(
            context = context,
            settings = current.copy(
                styleMode = HeaderStyleMode.Pattern,
                patternMode = mode,
            )
        )
    }

    /**
     * Defaults to true when the key has never been written. The weekday header and bottom bar
     * icons follow the same rule.
     */
    fun taskFabEnabledFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_TASK_FAB_ENABLED] ?: true
        }
    }

    suspend fun setTaskFabEnabled(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_TASK_FAB_ENABLED] = enabled
        }
    }

    fun weekdayHeaderEnabledFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_WEEKDAY_HEADER_ENABLED] ?: true
        }
    }

    suspend fun setWeekdayHeaderEnabled(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_WEEKDAY_HEADER_ENABLED] = enabled
        }
    }

    fun bottomBarIconsEnabledFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_BOTTOM_BAR_ICONS_ENABLED] ?: true
        }
    }

    suspend fun setBottomBarIconsEnabled(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_BOTTOM_BAR_ICONS_ENABLED] = enabled
        }
    }

    /**
     * Unlike the other toggles above, this one defaults to false when unset.
     */
    fun googleCalendarBirthdaysEnabledFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_GOOGLE_CALENDAR_BIRTHDAYS_ENABLED] ?: false
        }
    }

    suspend fun getGoogleCalendarBirthdaysEnabled(context: Context): Boolean {
        return googleCalendarBirthdaysEnabledFlow(context).first()
    }

    suspend fun setGoogleCalendarBirthdaysEnabled(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_GOOGLE_CALENDAR_BIRTHDAYS_ENABLED] = enabled
        }
    }

    /**
     * Yields an empty string when no icon id has been stored.
     */
    fun launcherIconIdFlow(context: Context): Flow<String> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_LAUNCHER_ICON_ID].orEmpty()
        }
    }

    suspend fun getLauncherIconId(context: Context): String {
        return launcherIconIdFlow(context).first()
    }

    suspend fun setLauncherIconId(context: Context, iconId: String) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_LAUNCHER_ICON_ID] = iconId
        }
    }

    fun appFontFlow(context: Context): Flow<AppFontOption> {
        return context.appSettingsDataStore.data.map { prefs ->
            AppFontOption.fromStorageValue(prefs[KEY_APP_FONT])
        }
    }

    suspend fun setAppFont(context: Context, appFont: AppFontOption) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_APP_FONT] = appFont.storageValue
        }
    }

    fun uiScaleFlow(context: Context): Flow<AppUiScaleOption> {
        return context.appSettingsDataStore.data.map { prefs ->
            AppUiScaleOption.fromStorageValue(prefs[KEY_UI_SCALE])
        }
    }

    suspend fun setUiScale(context: Context, uiScale: AppUiScaleOption) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_UI_SCALE] = uiScale.storageValue
        }
    }

    /**
     * A missing value becomes 0.22, and any stored value is clamped to 0..1.
     */
    fun calendarTileRoundnessFlow(context: Context): Flow<Float> {
        return context.appSettingsDataStore.data.map { prefs ->
            normalizeCalendarTileRoundness(prefs[KEY_CALENDAR_TILE_ROUNDNESS])
        }
    }

    suspend fun setCalendarTileRoundness(context: Context, roundness: Float) {
        // Clamps before storing, so this key never holds a value outside 0..1 when written through
        // this method.
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_CALENDAR_TILE_ROUNDNESS] = normalizeCalendarTileRoundness(roundness)
        }
    }

    fun calendarBackgroundSettingsFlow(context: Context): Flow<CalendarBackgroundSettings> {
        return context.appSettingsDataStore.data.map { prefs ->
            val defaults = DEFAULT_CALENDAR_BACKGROUND_SETTINGS
            // Starting from a copy of the defaults means any CalendarBackgroundSettings field not
            // listed here keeps its default value. File rotation and offsets fall back to 0 rather
            // than to the defaults, and fileScale is taken as stored without clamping.
            defaults.copy(
                isEnabled = prefs[KEY_CALENDAR_BACKGROUND_ENABLED] ?: defaults.isEnabled,
                styleMode = CalendarBackgroundStyleMode.fromStorageValue(prefs[KEY_CALENDAR_BACKGROUND_STYLE_MODE]),
                lastNonFileStyleMode = CalendarBackgroundStyleMode.fromStorageValue(prefs[KEY_CALENDAR_BACKGROUND_LAST_NON_FILE_STYLE_MODE]),
                solidColorHex = normalizeHeaderHex(prefs[KEY_CALENDAR_BACKGROUND_SOLID_COLOR], defaults.solidColorHex),
                gradientStartColorHex = normalizeHeaderHex(prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_START], defaults.gradientStartColorHex),
                gradientEndColorHex = normalizeHeaderHex(prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_END], defaults.gradientEndColorHex),
                gradientMidpoint = normalizeAlpha(prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_MIDPOINT], defaults.gradientMidpoint),
                gradientSoftness = normalizeAlpha(prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_SOFTNESS], defaults.gradientSoftness),
                gradientAngleDegrees = normalizeRotationDegrees(prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_ANGLE] ?: defaults.gradientAngleDegrees),
                fileImageId = prefs[KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID],
                fileScale = prefs[KEY_CALENDAR_BACKGROUND_FILE_SCALE] ?: defaults.fileScale,
                fileRotationDegrees = normalizeRotationDegrees(prefs[KEY_CALENDAR_BACKGROUND_FILE_ROTATION]),
                fileOffsetXFraction = normalizeFileOffsetFraction(prefs[KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X]),
                fileOffsetYFraction = normalizeFileOffsetFraction(prefs[KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y]),
                backgroundAlpha = normalizeAlpha(prefs[KEY_CALENDAR_BACKGROUND_ALPHA], defaults.backgroundAlpha),
                tileAlpha = normalizeAlpha(prefs[KEY_CALENDAR_TILE_ALPHA], defaults.tileAlpha),
            )
        }
    }

    /**
     * Writes every field as given. Clamping and angle folding happen only when
     * calendarBackgroundSettingsFlow reads the values back.
     */
    suspend fun setCalendarBackgroundSettings(context: Context, settings: CalendarBackgroundSettings) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_CALENDAR_BACKGROUND_ENABLED] = settings.isEnabled
            prefs[KEY_CALENDAR_BACKGROUND_STYLE_MODE] = settings.styleMode.storageValue
            prefs[KEY_CALENDAR_BACKGROUND_LAST_NON_FILE_STYLE_MODE] = settings.lastNonFileStyleMode.storageValue
            prefs[KEY_CALENDAR_BACKGROUND_SOLID_COLOR] = settings.solidColorHex
            prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_START] = settings.gradientStartColorHex
            prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_END] = settings.gradientEndColorHex
            prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_MIDPOINT] = settings.gradientMidpoint
            prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_SOFTNESS] = settings.gradientSoftness
            prefs[KEY_CALENDAR_BACKGROUND_GRADIENT_ANGLE] = settings.gradientAngleDegrees
            val fileImageId = settings.fileImageId
            if (fileImageId != null) {
                prefs[KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID] = fileImageId
            } else {
                // Removing the key makes the reader yield a null fileImageId instead of a stale
                // id.
                prefs.remove(KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID)
            }
            prefs[KEY_CALENDAR_BACKGROUND_FILE_SCALE] = settings.fileScale
            prefs[KEY_CALENDAR_BACKGROUND_FILE_ROTATION] = settings.fileRotationDegrees
            prefs[KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X] = settings.fileOffsetXFraction
            prefs[KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y] = settings.fileOffsetYFraction
            prefs[KEY_CALENDAR_BACKGROUND_ALPHA] = settings.backgroundAlpha
            prefs[KEY_CALENDAR_TILE_ALPHA] = settings.tileAlpha
        }
    }

    /**
     * Parsing goes through parseLocalTime, so a corrupt stored value yields 20:00 instead of an
     * error.
     */
    fun femaleNotificationTimeFlow(context: Context): Flow<LocalTime> {
        return context.appSettingsDataStore.data.map { prefs ->
            parseLocalTime(prefs[KEY_FEMALE_NOTIFICATION_TIME])
        }
    }

    suspend fun getFemaleNotificationTime(context: Context): LocalTime {
        return femaleNotificationTimeFlow(context).first()
    }

    suspend fun setFemaleNotificationTime(context: Context, time: LocalTime) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_FEMALE_NOTIFICATION_TIME] = formatLocalTime(time)
        }
    }

    /**
     * Parses leniently. For example, stored "1, abc,7" splits into "1", " abc" and "7"; "abc" is
     * dropped, and 1 and 7 remain only if they are in BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS. A
     * missing key gives an empty set.
     */
    fun birthdayReminderLeadDaysFlow(context: Context): Flow<Set<Int>> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_BIRTHDAY_REMINDER_LEAD_DAYS]
                ?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.filter { it in BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS }
                ?.toSet()
                ?: emptySet()
        }
    }

    suspend fun getBirthdayReminderLeadDays(context: Context): Set<Int> {
        return birthdayReminderLeadDaysFlow(context).first()
    }

    suspend fun setBirthdayReminderLeadDays(context: Context, days: Set<Int>) {
        // Sorting makes the stored string independent of the set's iteration order. For example,
        // {7, 1} is stored as "1,7". An empty set stores "", which the flow reads back as empty
        // because "" fails toIntOrNull.
        val normalized = days
            .filter { it in BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS }
            .distinct()
            .sorted()
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_BIRTHDAY_REMINDER_LEAD_DAYS] = normalized.joinToString(",")
        }
    }

    /**
     * pinHash is null when the key is absent. Scope, lock type and calendar ids are each decoded
     * independently of the others.
     */
    fun securitySettingsFlow(context: Context): Flow<SecuritySettings> {
        return context.appSettingsDataStore.data.map { prefs ->
            SecuritySettings(
                scope = SecurityLockScope.fromStorageValue(prefs[KEY_SECURITY_LOCK_SCOPE]),
                lockType = SecurityLockType.fromStorageValue(prefs[KEY_SECURITY_LOCK_TYPE]),
                protectedCalendarIds = parseSecurityCalendarIds(prefs[KEY_SECURITY_CALENDAR_IDS]),
                pinHash = prefs[KEY_SECURITY_PIN_HASH],
            )
        }
    }

    suspend fun getSecuritySettings(context: Context): SecuritySettings {
        return securitySettingsFlow(context).first()
    }

    suspend fun setSecuritySettings(context: Context, settings: SecuritySettings) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_SECURITY_LOCK_SCOPE] = settings.scope.storageValue
            prefs[KEY_SECURITY_LOCK_TYPE] = settings.lockType.storageValue
            // An empty set is stored as "", which parseSecurityCalendarIds reads back as an empty
            // set because blank entries are dropped.
            prefs[KEY_SECURITY_CALENDAR_IDS] = settings.protectedCalendarIds.joinToString(",")
            val pinHash = settings.pinHash
            // A null hash removes the key rather than storing an empty string, so a later read
            // yields null.
            if (pinHash != null) prefs[KEY_SECURITY_PIN_HASH] = pinHash else prefs.remove(KEY_SECURITY_PIN_HASH)
        }
    }

    /**
     * Removes all four security keys in one edit, so a reader never sees a partly cleared state.
     * Afterwards each field decodes from null.
     */
    suspend fun clearSecuritySettings(context: Context) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs.remove(KEY_SECURITY_LOCK_SCOPE)
            prefs.remove(KEY_SECURITY_LOCK_TYPE)
            prefs.remove(KEY_SECURITY_CALENDAR_IDS)
            prefs.remove(KEY_SECURITY_PIN_HASH)
        }
    }

    fun autoBackupEnabledFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_AUTO_BACKUP_ENABLED] ?: false
        }
    }

    suspend fun getAutoBackupEnabled(context: Context): Boolean {
        return autoBackupEnabledFlow(context).first()
    }

    suspend fun setAutoBackupEnabled(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_AUTO_BACKUP_ENABLED] = enabled
        }
    }

    fun autoBackupPasswordFlow(context: Context): Flow<String> {
        return context.appSettingsDataStore.data.map { prefs ->
            // Built-in password unless a non-blank custom one is switched on
            val useCustom = prefs[KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] ?: false
            val custom = prefs[KEY_AUTO_BACKUP_PASSWORD]
            // For example, a flag of true with a stored custom value of "   " still gives the
            // default. A custom value stored while the flag is off is kept and takes effect again
            // when the flag is turned back on.
            if (useCustom && !custom.isNullOrBlank()) custom else DEFAULT_AUTO_BACKUP_PASSWORD
        }
    }

    fun autoBackupUseCustomPasswordFlow(context: Context): Flow<Boolean> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] ?: false
        }

    }

    /**
     * Returns the stored custom value regardless of the flag, or "" if none was stored. It does
     * not return the effective password.
     */
    fun autoBackupCustomPasswordFlow(context: Context): Flow<String> {
        return context.appSettingsDataStore.data.map { prefs ->
            prefs[KEY_AUTO_BACKUP_PASSWORD].orEmpty()
        }
    }

    suspend fun getAutoBackupPassword(context: Context): String {
        return autoBackupPasswordFlow(context).first()
    }

    /**
     * Stores the value as given, without trimming. A blank value is accepted here but ignored by
     * autoBackupPasswordFlow.
     */
    suspend fun setAutoBackupPassword(context: Context, password: String) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_AUTO_BACKUP_PASSWORD] = password
        }
    }

    suspend fun setAutoBackupUseCustomPassword(context: Context, enabled: Boolean) {
        context.appSettingsDataStore.editForBackup { prefs ->
            prefs[KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] = enabled
        }
    }

    fun hashPin(pin: String): String {
        // SHA-256 always produces 32 bytes, so the result is always 64 characters long. The same
        // PIN always gives the same string, so a candidate PIN is checked by hashing it and
        // comparing the strings.
        val bytes = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
        // %02x renders a negative byte as its unsigned value, so each byte becomes exactly two
        // lowercase hex digits. For example, -1 becomes "ff".
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Reads "H:m" leniently and ignores anything after the minutes. For example, "7:5" gives 07:05
     * and "20:15:30" gives 20:15. "20" has no parts[1], and "25:00" is an invalid hour; both throw
     * inside runCatching and give 20:00.
     */
    internal fun parseLocalTime(raw: String?): LocalTime {
        if (raw.isNullOrBlank()) {
            return DEFAULT_FEMALE_NOTIFICATION_TIME
        }
        val parts = raw.split(":")
        return runCatching {
            LocalTime.of(parts[0].toInt(), parts[1].toInt())
        }.getOrDefault(DEFAULT_FEMALE_NOTIFICATION_TIME)
    }

    internal fun formatLocalTime(time: LocalTime): String {
        // Zero-pads hours and minutes. For example, 7:05 becomes "07:05", which parseLocalTime
        // reads back unchanged.
        return String.format("%02d:%02d", time.hour, time.minute)
    }

    /**
     * Accepts only # followed by exactly six hex digits, after trimming, and returns it
     * uppercased. For example, " #1a2b3c " becomes "#1A2B3C", while "#abc" or an eight-digit
     * "#FF1A2B3C" returns the fallback.
     */
    internal fun normalizeHeaderHex(raw: String?, fallback: String): String {
        val value = raw?.trim().orEmpty()
        return if (value.matches(Regex("^#[0-9A-Fa-f]{6}$"))) value.uppercase(Locale.ROOT) else fallback
    }

    /**
     * Same check as normalizeHeaderHex, but an invalid or missing value yields null instead of a
     * fallback color.
     */
    internal fun normalizeOptionalHeaderHex(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        return if (value.matches(Regex("^#[0-9A-Fa-f]{6}$"))) value.uppercase(Locale.ROOT) else null
    }

    internal fun normalizeCalendarTileRoundness(raw: Float?): Float {
        // For example, null gives 0.22, 1.5 gives 1.0, and -0.2 gives 0.0.
        return (raw ?: 0.22f).coerceIn(0f, 1f)
    }

    internal fun normalizeAlpha(
        raw: Float?,
        fallback: Float,
    ): Float {
        // Also used for gradient midpoint and softness, not only for alpha, since all of them
        // share the 0..1 range.
        return (raw ?: fallback).coerceIn(0f, 1f)
    }

    internal fun normalizeRotationDegrees(raw: Float?): Float {
        // Kotlin's % keeps the sign of the dividend. For example, 540 % 360 is 180 and -270 % 360
        // is -270, so the result so far lies in (-360, 360).
        val value = (raw ?: 0f) % 360f
        // Folds the remainder into [-180, 180]. For example, 270 gives -90 and -270 gives 90. An
        // input of 540 gives 180, while -540 gives -180, so both ends of the range can occur.
        return when {
            value > 180f -> value - 360f
            value < -180f -> value + 360f
            else -> value
        }
    }

    internal fun normalizeFileOffsetFraction(raw: Float?): Float {
        // A missing offset means 0, and stored values are clamped to ±8. For example, 12 gives 8.
        return (raw ?: 0f).coerceIn(-8f, 8f)
    }

    /**
     * Trims each entry, drops blank entries and removes duplicates. For example, " a, ,b,a" gives
     * {"a", "b"}, and null or "" gives an empty set.
     */
    internal fun parseSecurityCalendarIds(raw: String?): Set<String> {
        return raw
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    }
}
