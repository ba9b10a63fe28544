/*
 * Moves app data between local storage and a sync layer as a flat map of string keys to string
 * values. capture builds a full backup, embeds the appearance images as Base64 in the settings
 * JSON, and flattens everything through SyncProjection. validate parses every section without
 * writing anything. apply runs validate, compares the incoming map with a fresh capture, and
 * rewrites only the categories whose keys differ. The didApply flag is set by apply and read by
 * refreshNotifications to decide which schedulers to rerun.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.decodeCalendarsFromJson
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.data.backup.BackupAppSettings
import com.example.calendarapp.core.data.backup.BackupArchiveExporter
import com.example.calendarapp.core.data.backup.BackupArchiveImporter
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.BackupImageCompression
import com.example.calendarapp.core.data.backup.FullBackupOptions
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.notifications.BirthdayNotificationScheduler
import com.example.calendarapp.core.notifications.NotificationScheduler
import com.example.calendarapp.core.notifications.ReminderScheduler

import java.time.LocalTime
import java.util.Base64

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AndroidSyncData(private val context: Context) : SyncLocalData {
    /**
     * encodeDefaults writes every field, even default values. With ignoreUnknownKeys false,
     * decoding throws on any unknown field, so validate rejects unexpected keys.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
    /**
     * Once set to true, this flag is never reset in this class. It stays true after any apply
     * whose values differed from the local capture.
     */
    var didApply = false
        private set

    override suspend fun capture(): Map<String, String> {
        // Collects a full local backup with default options. This supplies the serialized sections
        // and the raw image bytes used below.
        val backup = BackupArchiveExporter.collectFullBackup(
            context,
            "sync",
            FullBackupOptions(),
            "automatic"
        )
        // Both image paths are cleared, so the synced settings never carry a local file path. The
        // image contents travel inside appearance instead.
        val settings = backup.appSettings
            .copy(
                appearance = backup.appSettings.appearance.copy(
                    header = backup.appSettings.appearance.header.copy(imagePath = null),
                    calendarBackground = backup.appSettings.appearance.calendarBackground
                        .copy(imagePath = null)
                )
            )
        val settingsJson = json.encodeToJsonElement(BackupAppSettings.serializer(), settings)
            .jsonObject.toMutableMap()
        val appearance = settingsJson.getValue("appearance").jsonObject.toMutableMap()
        // A missing image becomes an explicit JsonNull, so both byte fields are always present.
        // settings() treats both null and JsonNull as having no image.
        appearance["headerBytes"] = backup.headerImageBytes
            ?.let { JsonPrimitive(Base64.getEncoder().encodeToString(it)) }
            ?: JsonNull
        appearance["backgroundBytes"] = backup.calendarBackgroundImageBytes
            ?.let { JsonPrimitive(Base64.getEncoder().encodeToString(it)) }
            ?: JsonNull
        settingsJson["appearance"] = JsonObject(appearance)
        // requireNotNull throws if the backup lacks calendars or calendar data. Holiday settings
        // are decoded and re-encoded with this json instance, and googleBirthdaysEnabled is
        // dropped. apply later restores the local value for that flag.
        return SyncProjection.flatten(
            SyncAppData(
                calendars = requireNotNull(backup.calendarsJson),
                calendarData = requireNotNull(backup.calendarDataJson),
                tasks = backup.tasksJson,
                schedules = backup.schedulesJson,
                settings = JsonObject(settingsJson).toString(),
                holidays = JsonObject(
                    json.encodeToJsonElement(
                        HolidaySettings.serializer(),
                        json.decodeFromString(HolidaySettings.serializer(), backup.holidaySettingsJson)
                    ).jsonObject.minus("googleBirthdaysEnabled")
                ).toString()
            )
        )
    }

    /**
     * Returns the appearance key only when the incoming value matches the local one after both
     * images are run through normalizeJpeg. Otherwise it returns an empty set.
     */
    override suspend fun forcedReconcileKeys(
        replica: SyncReplica,
        current: Map<String, String>
    ): Set<String> {
        val key = SyncKeys.key("setting", "appearance")
        val records = replica.document.records[key].orEmpty()
        // Stops when there are no records, or when the records hold more than one distinct value.
        // For example, two records with the same value give a distinct count of 1, so the check
        // continues.
        if (records.isEmpty() || records.map { it.value }.distinct().size != 1) return emptySet()
        val incoming = SyncDocumentEngine.visible(replica.document)[key] ?: return emptySet()
        val local = current[key] ?: return emptySet()
        if (incoming == local) return emptySet()
        // Each non-null image field is decoded, passed through
        // BackupImageCompression.normalizeJpeg, and re-encoded. Null and JsonNull fields are left
        // as they are.
        val equivalent = Json.parseToJsonElement(incoming).jsonObject.toMutableMap().also { values ->
            listOf("headerBytes", "backgroundBytes").forEach { field ->
                val value = values[field]
                if (value != null && value != JsonNull) {
                    values[field] = JsonPrimitive(
                        Base64.getEncoder().encodeToString(
                            BackupImageCompression.normalizeJpeg(
                                Base64.getDecoder().decode(value.jsonPrimitive.content)
                            )
                        )
                    )
                }
            }
        }
        // The rebuilt object is canonicalized by SyncProjection before it is compared with the
        // local string.
        return if (SyncProjection.canonical(JsonObject(equivalent)) == local) setOf(key) else emptySet()
    }

    /**
     * Splits the synced settings JSON into decoded BackupAppSettings and a map from archive image
     * path to image bytes. Both validate and apply use it.
     */
    private fun settings(data: SyncAppData): Pair<BackupAppSettings, Map<String, ByteArray>> {
        // The LinkedHashMap keeps insertion order, so the header image comes before the background
        // image.
        val entries = LinkedHashMap<String, ByteArray>()
        val objectValue = Json.parseToJsonElement(data.settings).jsonObject.toMutableMap()
        val appearance = objectValue.getValue("appearance").jsonObject.toMutableMap()
        listOf("headerBytes" to "images/header_background.jpg", "backgroundBytes" to "images/calendar_background.jpg")
            .forEach { (field, path) ->
                val value = appearance.remove(field)
                if (value != null && value != JsonNull) {
                    val bytes = Base64.getDecoder().decode(value.jsonPrimitive.content)
                    // Accepts decoded images of 1 to 12,582,912 bytes inclusive. A Base64 value
                    // that decodes to zero bytes also fails.
                    require(bytes.size in 1..<12_582_913) { "Изображение синхронизации слишком большое." }
                    entries[path] = bytes
                }
            }
        objectValue["appearance"] = JsonObject(appearance)
        val settings = json.decodeFromJsonElement(BackupAppSettings.serializer(), JsonObject(objectValue))
        // Every image path still set in the decoded settings must have bytes in entries. Settings
        // produced by capture have both paths null, so they pass this check.
        listOf(settings.appearance.header.imagePath, settings.appearance.calendarBackground.imagePath).filterNotNull()
            .forEach { path ->
                require(path in entries) { "В облачной копии отсутствует изображение оформления." }
            }
        // LocalTime.parse throws on a malformed time. The parsed result is discarded, because the
        // line only validates.
        LocalTime.parse(settings.femaleNotificationTime)
        return settings to entries
    }

    /**
     * Throws on the first section that fails to parse or check, and writes nothing.
     */
    override suspend fun validate(values: Map<String, String>) {
        val data = SyncProjection.inflate(values)
        val imported = decodeCalendarsFromJson(data.calendars)
        // The count of decoded calendars must equal the raw array length, so any entry that
        // decodeCalendarsFromJson drops fails the check. At least one calendar must be enabled,
        // which means an empty array is rejected.
        require(imported.size == Json.parseToJsonElement(data.calendars).jsonArray.size && imported.any { it.enabled }) {
            "Не удалось проверить календари облачной копии."
        }
        val calendarData = json.decodeFromString(
            CalendarDataStorage.CalendarDataMap.serializer(),
            data.calendarData
        )
        // Every calendar-data key must match an imported calendar id. Calendars that have no data
        // entry are allowed.
        require(calendarData.calendars.keys.all { id -> imported.any { it.id == id } })
        require(json.decodeFromString(TasksState.serializer(), data.tasks).lists.isNotEmpty()) {
            "Все списки задач удалены. Сначала разрешите конфликт."
        }
        SchedulesPrefs.validateBackupJson(data.schedules)
        json.decodeFromString(HolidaySettings.serializer(), data.holidays)
        // Runs the settings split, including the image size and path checks, and discards the
        // result.
        settings(data)
    }

    /**
     * validate runs first, so an invalid map leaves local storage untouched.
     */
    override suspend fun apply(values: Map<String, String>) {
        validate(values)
        val data = SyncProjection.inflate(values)
        // The fresh capture is the baseline for each category check that follows.
        val current = capture()
        didApply = didApply || current != values
        if (current.hasChanged(values, "calendar")) {
            saveCalendars(context, decodeCalendarsFromJson(data.calendars))
        }
        // Calendar data is rewritten when any calendar, note or extra key changes.
        if (current.hasChanged(values, "calendar", "note", "extra")) {
            val imported = json.decodeFromString(CalendarDataStorage.CalendarDataMap.serializer(), data.calendarData)
            val existing = CalendarDataStorage.getCalendarDataFlow(context).first()
            // Collects every local reminder whose id is missing from the same calendar in the
            // imported data. For example, local reminders {a, b} against imported {b} yield
            // (calendarId, a). If a calendar is absent from the import, all of its reminders are
            // listed.
            val removed = buildList {
                existing.calendars.forEach { (calendarId, calendar) ->
                    val kept = imported.calendars[calendarId]?.let(CalendarDataStorage::extractReminders)
                        .orEmpty().mapTo(HashSet()) { it.id }
                    CalendarDataStorage.extractReminders(calendar)
                        .filter { it.id !in kept }
                        .forEach { add(calendarId to it.id) }
                }
            }
            // The local birthdaysDeviceCalendar value overrides the incoming one. When the local
            // calendar lacks this value, the incoming value is kept.
            imported.calendars.forEach { (calendarId, calendar) ->
                existing.calendars[calendarId]?.extra?.get("birthdaysDeviceCalendar")
                    ?.let { localId ->
                        calendar.extra["birthdaysDeviceCalendar"] = localId
                    }
            }
            CalendarDataStorage.saveCalendarData(context, imported)
            // Cancelling the removed reminders is handed to BackupDataCoordinator.afterWrite under
            // this tag rather than run inline.
            BackupDataCoordinator.afterWrite("sync_cancel_reminders") {
                removed.forEach { (calendarId, eventId) ->
                    ReminderScheduler.cancelReminder(context, calendarId, eventId)
                }
            }
        }
        if (current.hasChanged(values, "task", "taskList")) {
            TasksPrefs.setState(context, json.decodeFromString(TasksState.serializer(), data.tasks))
        }
        if (current.hasChanged(values, "schedule")) {
            SchedulesPrefs.setSchedules(
                context,
                SchedulesPrefs.decodeSchedulesFromJson(data.schedules)
            )
        }
        if (current.hasChanged(values, "holiday")) {
            val imported = json.decodeFromString(HolidaySettings.serializer(), data.holidays)
            // googleBirthdaysEnabled is not synced, so the local value is carried into the
            // imported settings.
            val local = HolidaySettingsRepository.getSettings(context)
            HolidaySettingsRepository.setSettings(
                context,
                imported.copy(googleBirthdaysEnabled = local.googleBirthdaysEnabled)
            )
        }
        if (current.hasChanged(values, "setting")) {
            val (settings, entries) = settings(data)
            // Imports only the common and appearance sections. check throws IllegalStateException
            // when the importer returns false.
            check(
                BackupArchiveImporter.importAppSettings(
                    context,
                    json.encodeToString(BackupAppSettings.serializer(), settings),
                    entries,
                    setOf("settings.common", "settings.appearance")
                )
            ) { "Не удалось применить оформление." }
        }
    }

    /**
     * Reminders are always resynced. The daily check and birthday notifications are rescheduled
     * only after an apply has changed data.
     */
    suspend fun refreshNotifications() {
        ReminderScheduler.syncAll(context)
        if (!didApply) return
        NotificationScheduler.syncDailyCheck(context)
        BirthdayNotificationScheduler.sync(context)
    }

    // True when any key of the given categories differs between the two maps.
    private fun Map<String, String>.hasChanged(
        old: Map<String, String>,
        vararg categories: String
    ): Boolean = (keys + old.keys).any { key ->
        SyncKeys.parts(key)[0] in categories && this[key] != old[key]
    }
}
