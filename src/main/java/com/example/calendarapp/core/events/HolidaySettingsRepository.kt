/*
 * Keeps the holiday settings as one JSON string in a preferences DataStore and offers them as a
 * flow plus suspend helpers that edit them. Reads decode that string and fall back to a blank
 * HolidaySettings when it is missing or malformed. If the stored value was never initialized, they
 * also fill in country defaults from the device locale. ensureInitialized writes those defaults
 * once and takes the birthdays flag from the legacy app setting; getSettings calls it before
 * reading. Every write goes through editForBackup and stores the result with initialized set to
 * true.
 */
package com.example.calendarapp.core.events

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.backup.editForBackup
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

object HolidaySettingsRepository {

    private val KEY_HOLIDAY_SETTINGS = stringPreferencesKey("holiday_settings")
    /**
     * ignoreUnknownKeys lets stored JSON with fields that HolidaySettings doesn't declare still
     * decode, instead of falling back to defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    fun settingsFlow(context: Context): Flow<HolidaySettings> {
        // Uninitialized data is emitted with birthdays enabled, but this default is not persisted
        // here; only ensureInitialized or a write stores it.
        return context.holidaySettingsDataStore.data.map { prefs ->
            decodeSettings(prefs[KEY_HOLIDAY_SETTINGS])
                .defaultInitialized(googleBirthdaysEnabled = true)
        }
    }

    suspend fun getSettings(context: Context): HolidaySettings {
        ensureInitialized(context)
        return settingsFlow(context).first()
    }

    suspend fun ensureInitialized(context: Context) {
        // Read outside the edit block; it becomes the birthdays flag only when no initialized
        // settings are stored yet.
        val legacyGoogleBirthdaysEnabled = AppSettingsPrefs.getGoogleCalendarBirthdaysEnabled(context)
        context.holidaySettingsDataStore.editForBackup { prefs ->
            val current = decodeSettings(prefs[KEY_HOLIDAY_SETTINGS])
            // Already-initialized settings are left untouched, so after the first write, later
            // calls change nothing.
            if (!current.initialized) {
                prefs[KEY_HOLIDAY_SETTINGS] = json.encodeToString(
                    current.defaultInitialized(googleBirthdaysEnabled = legacyGoogleBirthdaysEnabled)
                )
            }
        }
    }

    suspend fun setSettings(context: Context, settings: HolidaySettings) {
        // Replaces the whole stored value, so existing overrides not present in settings are
        // dropped.
        context.holidaySettingsDataStore.editForBackup { prefs ->
            prefs[KEY_HOLIDAY_SETTINGS] = json.encodeToString(settings.copy(initialized = true))
        }
    }

    suspend fun updateSettings(
        context: Context,
        transform: (HolidaySettings) -> HolidaySettings
    ) {
        // Decode, default and transform run inside one edit, so concurrent updates don't overwrite
        // each other. Unlike ensureInitialized, defaults here enable birthdays.
        context.holidaySettingsDataStore.editForBackup { prefs ->
            val updated = transform(
                decodeSettings(prefs[KEY_HOLIDAY_SETTINGS])
                    .defaultInitialized(googleBirthdaysEnabled = true)
            )
            prefs[KEY_HOLIDAY_SETTINGS] = json.encodeToString(updated.copy(initialized = true))
        }
    }

    suspend fun setOverrides(context: Context, values: Map<String, Boolean>) {
        // putAll keeps existing overrides and replaces only the given ids: {a=true} with values
        // {a=false, b=true} gives {a=false, b=true}.
        updateSettings(context) { settings ->
            settings.copy(
                initialized = true,
                overrides = settings.overrides.toMutableMap().apply { putAll(values) }
            )
        }
    }

    suspend fun setGoogleBirthdaysEnabled(context: Context, enabled: Boolean) {
        updateSettings(context) { settings -> settings.withGoogleBirthdaysEnabled(enabled) }
    }

    suspend fun setOverride(context: Context, id: String, enabled: Boolean) {
        updateSettings(context) { settings -> settings.withOverride(id, enabled) }
    }

    private fun decodeSettings(raw: String?): HolidaySettings {
        // Null, empty or whitespace-only strings give default settings.
        if (raw.isNullOrBlank()) return HolidaySettings()
        // Any decode failure is swallowed and yields defaults.
        return runCatching { json.decodeFromString<HolidaySettings>(raw) }.getOrElse { HolidaySettings() }
    }

    private fun HolidaySettings.defaultInitialized(googleBirthdaysEnabled: Boolean): HolidaySettings {
        if (initialized) return this
        // Countries without their own holiday set fall back to the Russian one.
        val countryDefault = when (Locale.getDefault().country.uppercase(Locale.ROOT)) {
            "RU" -> "country.ru"
            "AM" -> "country.am"
            "AZ" -> "country.az"
            "BY" -> "country.by"
            "KG" -> "country.kg"
            "KZ" -> "country.kz"
            "MD" -> "country.md"
            "TJ" -> "country.tj"
            "TM" -> "country.tm"
            "UA" -> "country.ua"
            "UZ" -> "country.uz"
            else -> "country.ru"
        }
        // Russian defaults enable three groups and explicitly disable professional; any other
        // country enables only its own id, so locale KZ adds country.kz=true.
        val countryOverrides = if (countryDefault == "country.ru") {
            mapOf(
                "country.ru" to true,
                "country.ru.non_working" to true,
                "country.ru.traditional" to true,
                "country.ru.professional" to false
            )
        } else {
            mapOf(countryDefault to true)
        }
        // Map + lets country defaults win over existing overrides, so for locale RU a stored
        // country.ru.professional=true becomes false.
        return copy(
            initialized = true,
            googleBirthdaysEnabled = googleBirthdaysEnabled,
            overrides = overrides + countryOverrides
        )
    }
}
