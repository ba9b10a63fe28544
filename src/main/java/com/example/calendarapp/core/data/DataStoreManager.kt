/*
 * Stores the calendar definitions as one JSON array string in a Preferences DataStore and reads
 * them back, parsing each element on its own so that one bad element does not lose the rest. On
 * load, each element's "functionType" picks a Gson model class. Blank text and color fields are
 * then filled with defaults, and work-calendar money amounts are converted through WorkMoney. The
 * repaired list is written back only when every element parsed and something actually changed. On
 * save, the list first goes through ensureAtLeastOneEnabledCalendar, then editForBackup, and then
 * both widget providers are handed to BackupDataCoordinator for refresh.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.editForBackup
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.MainCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.ensureAtLeastOneEnabledCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.widget.CalendarMonthWidgetProvider
import com.example.calendarapp.widget.ScheduleWidgetProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// 1. Создаем DataStore
val Context.calendarDefinitionDataStore: DataStore<Preferences> by preferencesDataStore(name = "calendar_data")

// 2. Ключи
private val KEY_CALENDARS = stringPreferencesKey("calendars_json")
private val KEY_NOTES = stringPreferencesKey("notes_json")
/**
 * Female data lives in the same "calendar_data" DataStore as the calendar list, under its own key.
 */
private val KEY_FEMALE_DATA = stringPreferencesKey("female_data_json") 

// 3. Настройка Gson
private val gson: Gson = GsonBuilder()
    .setPrettyPrinting()
    .create()

/**
 * Goes through loadCalendars, so the result already has defaults and migration applied, not the
 * raw stored string.
 */
suspend fun encodeCalendarsToJson(context: Context): String {
    val list = loadCalendars(context)
    return encodeCalendarsToJson(list)
}

// Кодирует список календарей в строковый JSON Array (без миграции)
fun encodeCalendarsToJson(list: List<BaseCalendar>): String {
    // Each calendar is serialized through toJsonElement, and array.toString() gives compact JSON;
    // the pretty-printing setting only affects gson.toJson calls.
    val array = JsonArray()
    list.forEach { array.add(it.toJsonElement()) }
    return array.toString()
}

// Декодирует строку в список календарей и применяет миграцию; при ошибке возвращает пустой список
fun decodeCalendarsFromJson(raw: String): List<BaseCalendar> {
    // Blank input, invalid JSON, a non-array root, or any exception during parsing or migration
    // all yield an empty list.
    if (raw.isBlank()) return emptyList()
    return runCatching {
        // The inner return leaves decodeCalendarsFromJson directly, because runCatching is inline.
        val arr = JsonParser.parseString(raw).asJsonArrayOrNull() ?: return emptyList()
        arr.mapNotNull { element ->
            val obj = element.asJsonObjectOrNull() ?: return@mapNotNull null
            // An element with no functionType is read as a main calendar; a non-string
            // functionType throws and empties the whole result through runCatching.
            val type = obj.get("functionType")?.asString ?: "main"
            // Elements that fail typed parsing are dropped silently here; loadCalendars instead
            // records that this happened.
            type.toCalendarOrNull(obj)
        }.migrateCalendarsIfNeeded()
    }.getOrDefault(emptyList())
}

suspend fun saveCalendars(context: Context, list: List<BaseCalendar>) {
    // Saving always applies the enabled-calendar guard, so the list that reaches storage can
    // differ from the one passed in.
    val safeList = ensureAtLeastOneEnabledCalendar(list)
    
    context.calendarDefinitionDataStore.editForBackup { prefs ->
        prefs[KEY_CALENDARS] = encodeCalendarsToJson(safeList)
    }
    
    // После обновления DataStore обновляем виджеты
    BackupDataCoordinator.afterWrite("calendar_widget") {
        // Each widget refresh is passed to BackupDataCoordinator.afterWrite under its own string
        // key, after the DataStore edit has returned.
        CalendarMonthWidgetProvider.requestUpdateAll(context)
    }
    BackupDataCoordinator.afterWrite("schedule_widget") {
        ScheduleWidgetProvider.requestUpdateAll(context)
    }
}

suspend fun loadCalendars(context: Context): List<BaseCalendar> {
    // first() takes a single snapshot of the preferences instead of collecting the flow.
    val prefs = context.calendarDefinitionDataStore.data.first()
    val json = prefs[KEY_CALENDARS]
    // Only a missing or blank key leads to defaults being saved; unreadable content below returns
    // defaults without writing them.
    if (json.isNullOrBlank()) return restoreDefaultCalendars(context)

    return try {
        // A root that is not an array returns a default main calendar and leaves the stored string
        // untouched.
        val arr = JsonParser.parseString(json).asJsonArrayOrNull() ?: return listOf(CalendarDefaults.defaultMain())
        var hadInvalidElement = false
        val parsed = arr.mapNotNull { element ->
            val obj = element.asJsonObjectOrNull() ?: return@mapNotNull null
            val type = obj.get("functionType")?.asString ?: "main"
            // A null from typed parsing marks the batch as partly unreadable; non-object elements
            // are dropped earlier and do not set this flag.
            type.toCalendarOrNull(obj).also { if (it == null) hadInvalidElement = true }
        }
        // If nothing survives parsing, a single default main calendar is used. For a stored "[]",
        // parsed is empty and the flag is false, so this default gets written back.
        val calendars = if (parsed.isEmpty()) {
            listOf(CalendarDefaults.defaultMain())
        } else {
            parsed.migrateCalendarsIfNeeded()
        }

        // Не перезаписываем хранилище, если часть записей не удалось разобрать
        if (!hadInvalidElement && calendars != parsed) {
            // saveCalendars does not call loadCalendars, so this write-back cannot loop.
            saveCalendars(context, calendars)
        }
        calendars
    } catch (e: Exception) {
        // Any thrown exception, such as malformed JSON, is logged and the default is returned
        // without touching storage.
        e.printStackTrace()
        listOf(CalendarDefaults.defaultMain())
    }
}

private suspend fun restoreDefaultCalendars(context: Context): List<BaseCalendar> {
    val defaults = CalendarDefaults.defaultMain().let { listOf(it) }
    // A failed save is swallowed, so the caller still gets the defaults even if storage could not
    // be written.
    runCatching { saveCalendars(context, defaults) }
    return defaults
}

// --- Типизированный парсинг через Gson ---

private fun String.toCalendarOrNull(obj: JsonObject): BaseCalendar? = when (this) {
    "female" -> obj.fromJsonOrNull(FemaleCalendar::class.java)
    "schedule" -> obj.fromJsonOrNull(ScheduleCalendar::class.java)?.sanitizeSchedulePersistentFields()
    "work" -> obj.fromJsonOrNull(WorkCalendar::class.java)
        ?.runCatching { sanitizeWorkCalendar() }
        ?.getOrNull()
        ?: manualWorkCalendarOrNull(obj)
    "fate" -> obj.fromJsonOrNull(FateCalendar::class.java)
    "intimate" -> obj.fromJsonOrNull(IntimateCalendar::class.java)
    "cooking" -> obj.fromJsonOrNull(CookingCalendar::class.java)
    else -> obj.fromJsonOrNull(MainCalendar::class.java)
}

/**
 * Values missing from the JSON can come back null from Gson, so each text and color field is
 * passed through the nullable-receiver default helpers.
 */
private fun ScheduleCalendar.sanitizeSchedulePersistentFields(): ScheduleCalendar {
    // Drops blank ids and duplicates while keeping first occurrences, e.g. ["a","","a","b"]
    // becomes ["a","b"].
    val scheduleIds = scheduleIds.orEmpty()
        .filter { it.isNotBlank() }
        .distinct()
    // Removes week-start entries whose key or value is blank.
    val scheduleWeekStarts = scheduleWeekStarts.orEmpty()
        .filterKeys { it.isNotBlank() }
        .filterValues { it.isNotBlank() }
    return copy(
        title = title.orDefaultText("Расписание"),
        iconName = iconName.orDefaultText("Schedule"),
        functionType = functionType.orDefaultText("schedule"),
        activeTile = activeTile.orDefaultColor("#D7ECFF"),
        pastTile = pastTile.orDefaultColor("#EAF6FF"),
        emptyTile = emptyTile.orDefaultColor("#EAF6FF"),
        textActive = textActive.orDefaultColor("#24415C"),
        textPast = textPast.orDefaultColor("#7C98AD"),
        todayBorder = todayBorder.orDefaultColor("#2F7DBD"),
        scheduleDayColor = scheduleDayColor.orDefaultColor("#68B7FF"),
        scheduleIds = scheduleIds,
        scheduleWeekStarts = scheduleWeekStarts
    )
}

/**
 * Used for "work" elements when Gson fails or sanitizing throws; each field is read separately so
 * that one wrong-typed field only falls back to its default.
 */
private fun manualWorkCalendarOrNull(obj: JsonObject): WorkCalendar? {
    // Without a non-blank id the element cannot be rebuilt and is dropped.
    val id = obj.stringValue("id").takeIf { it.isNotBlank() } ?: return null
    // A missing or unreadable moneyFormatVersion counts as 0, and every amount below is converted
    // from that version.
    val legacyMoneyFormatVersion = obj.intValue("moneyFormatVersion", 0)
    return WorkCalendar(
        id = id,
        title = obj.stringValue("title").ifBlank { "Рабочий календарь" },
        iconName = obj.stringValue("iconName").ifBlank { "Work" },
        functionType = "work",
        enabled = obj.booleanValue("enabled", true),

        // Мои местные цвета ячеек
        activeTile = obj.stringValue("activeTile").ifBlank { "#FDEA09" },
        pastTile = obj.stringValue("pastTile").ifBlank { "#FFF7D3" },
        emptyTile = obj.stringValue("emptyTile").ifBlank { "#FFF7D3" },
        textActive = obj.stringValue("textActive").ifBlank { "#4D4D4D" },
        textPast = obj.stringValue("textPast").ifBlank { "#B9B4B4" },
        todayBorder = obj.stringValue("todayBorder").ifBlank { "#818181" },

        typeSchedule = obj.stringValue("typeSchedule").ifBlank { "shift" },
        workDayColor = obj.stringValue("workDayColor").ifBlank { "#78A9FF" },
        workNightColor = obj.stringValue("workNightColor").ifBlank { "#BFBAFF" },
        offColor = obj.stringValue("offColor").ifBlank { "#BDFFFE" },
        vacationColor = obj.stringValue("vacationColor").ifBlank { "#FFDFA8" },

        workDaysCount = obj.intValue("workDaysCount", 0),
        workNightsCount = obj.intValue("workNightsCount", 0),
        offDaysCount = obj.intValue("offDaysCount", 0),
        defaultShiftHours = obj.intValue("defaultShiftHours", 8),

        // Суммы переводятся из сохранённого формата через WorkMoney; итоговая версия формата — 2.
        moneyFormatVersion = 2,

        payPerHour = WorkMoney.migrateStoredAmount(obj.longValue("payPerHour", 0L), legacyMoneyFormatVersion),
        nightPayPerHour = WorkMoney.migrateStoredAmount(obj.longValue("nightPayPerHour", 0L), legacyMoneyFormatVersion),

        payMode = obj.stringValue("payMode").ifBlank { "hourly" },
        dayPay = WorkMoney.migrateStoredAmount(obj.longValue("dayPay", 0L), legacyMoneyFormatVersion),
        nightPay = WorkMoney.migrateStoredAmount(obj.longValue("nightPay", 0L), legacyMoneyFormatVersion),
        overtimePayPerHour = WorkMoney.migrateStoredAmount(obj.longValue("overtimePayPerHour", 0L), legacyMoneyFormatVersion),

        customSchedulePattern = obj.nullableStringValue("customSchedulePattern"),
        customScheduleParts = obj.arrayValue("customScheduleParts")
            ?.mapNotNull { element ->
                element.asJsonObjectOrNull()?.toWorkCustomSchedulePart(legacyMoneyFormatVersion)
            },
    ).sanitizeWorkCalendar()
}

private fun WorkCalendar.sanitizeWorkCalendar(): WorkCalendar {
    // The stored version is captured before copy sets it to 2, so amounts are converted from the
    // format they were saved in.
    val legacyMoneyFormatVersion = moneyFormatVersion

    return copy(
        title = title.orDefaultText("Рабочий календарь"),
        iconName = iconName.orDefaultText("Work"),
        functionType = functionType.orDefaultText("work"),

        activeTile = activeTile.orDefaultColor("#FDEA09"),
        pastTile = pastTile.orDefaultColor("#FFF7D3"),
        emptyTile = emptyTile.orDefaultColor("#FFF7D3"),
        textActive = textActive.orDefaultColor("#4D4D4D"),
        textPast = textPast.orDefaultColor("#B9B4B4"),
        todayBorder = todayBorder.orDefaultColor("#818181"),

        typeSchedule = typeSchedule.orDefaultText("shift"),
        workDayColor = workDayColor.orDefaultColor("#78A9FF"),
        workNightColor = workNightColor.orDefaultColor("#BFBAFF"),
        offColor = offColor.orDefaultColor("#BDFFFE"),
        vacationColor = vacationColor.orDefaultColor("#FFDFA8"),

        moneyFormatVersion = 2,

        payPerHour = WorkMoney.migrateStoredAmount(payPerHour, legacyMoneyFormatVersion),
        nightPayPerHour = WorkMoney.migrateStoredAmount(nightPayPerHour, legacyMoneyFormatVersion),

        payMode = payMode.orDefaultText("hourly"),
        dayPay = WorkMoney.migrateStoredAmount(dayPay, legacyMoneyFormatVersion),
        nightPay = WorkMoney.migrateStoredAmount(nightPay, legacyMoneyFormatVersion),
        overtimePayPerHour = WorkMoney.migrateStoredAmount(overtimePayPerHour, legacyMoneyFormatVersion),
        customScheduleParts = customScheduleParts?.map { part ->
            part.copy(shiftPay = WorkMoney.migrateStoredAmount(part.shiftPay, legacyMoneyFormatVersion))
        },
    )
}

// Исправляет устаревшие цвета базового календаря и нормализует рабочие календари
private fun List<BaseCalendar>.migrateCalendarsIfNeeded(): List<BaseCalendar> {
    var changed = false

    val migrated = map { calendar ->
        when (calendar) {
            is MainCalendar -> {
                // Matches only the "base" calendar, by functionType or id, when every color equals
                // the listed values, compared case-insensitively; past and empty tiles may each be
                // #FFF6D3 or #FFFFFF. Any other color leaves the calendar as it is.
                val isBrokenMainDefaults =
                    (calendar.functionType == "base" || calendar.id == "base") &&
                        calendar.activeTile.equals("#FDEA09", ignoreCase = true) &&
                        (
                            calendar.pastTile.equals("#FFF6D3", ignoreCase = true) ||
                                calendar.pastTile.equals("#FFFFFF", ignoreCase = true)
                            ) &&
                        (
                            calendar.emptyTile.equals("#FFF6D3", ignoreCase = true) ||
                                calendar.emptyTile.equals("#FFFFFF", ignoreCase = true)
                            ) &&
                        calendar.textActive.equals("#4D4D4D", ignoreCase = true) &&
                        calendar.textPast.equals("#B9B4B4", ignoreCase = true) &&
                        calendar.todayBorder.equals("#818181", ignoreCase = true)

                if (isBrokenMainDefaults) {
                    changed = true
                    // Only the past and empty tiles are replaced; the other colors already match
                    // the current defaults.
                    calendar.copy(
                        pastTile = "#FFF7D3",
                        emptyTile = "#FFF7D3"
                    )
                } else {
                    calendar
                }
            }

            is WorkCalendar -> {
                val sanitized = calendar.sanitizeWorkCalendar()
                // Any difference produced by sanitizing, including the moneyFormatVersion change,
                // counts as a change.
                changed = changed || sanitized != calendar
                sanitized
            }

            else -> calendar
        }
    }

    // The guard's result is compared with the mapped list to detect whether it altered anything.
    val ensured = ensureAtLeastOneEnabledCalendar(migrated)
    // Returning this unchanged receiver is what lets loadCalendars skip its write-back.
    return if (ensured != migrated || changed) ensured else this
}

private fun String?.orDefaultColor(default: String): String {
    // Null, empty and whitespace-only values all take the default, e.g. "  " becomes the default
    // color.
    return if (this.isNullOrBlank()) default else this
}

private fun String?.orDefaultText(default: String): String {
    return if (this.isNullOrBlank()) default else this
}

/**
 * A missing key, a JSON null, or a reader that throws (such as asInt on "abc") all give null, so
 * callers fall back to their own defaults.
 */
private fun <T> JsonObject.valueOrNull(key: String, reader: JsonElement.() -> T): T? =
    this[key]
        ?.takeIf { !it.isJsonNull }
        ?.runCatching { reader() }
        ?.getOrNull()

/**
 * A missing value becomes "", which lets the callers' ifBlank defaults apply.
 */
private fun JsonObject.stringValue(key: String): String = valueOrNull(key) { asString }.orEmpty()
/**
 * Keeps an absent value as null instead of turning it into an empty string.
 */
private fun JsonObject.nullableStringValue(key: String): String? = valueOrNull(key) { asString }
private fun JsonObject.intValue(key: String, default: Int): Int = valueOrNull(key) { asInt } ?: default
private fun JsonObject.longValue(key: String, default: Long): Long = valueOrNull(key) { asLong } ?: default

/**
 * Reads a Long amount, with 0 when absent, and converts it through WorkMoney from the given stored
 * format version.
 */
private fun JsonObject.moneyValue(key: String, legacyMoneyFormatVersion: Int): Long =
    WorkMoney.migrateStoredAmount(longValue(key, 0L), legacyMoneyFormatVersion)

private fun JsonObject.booleanValue(key: String, default: Boolean): Boolean = valueOrNull(key) { asBoolean } ?: default
/**
 * A value that is not an array makes getAsJsonArray throw, which is caught here; a missing key
 * gives null.
 */
private fun JsonObject.arrayValue(key: String): JsonArray? = runCatching { getAsJsonArray(key) }.getOrNull()
/**
 * Non-object elements give null instead of throwing, so mapNotNull can skip them.
 */
private fun JsonElement.asJsonObjectOrNull(): JsonObject? = runCatching {
    if (isJsonObject) asJsonObject else null
}.getOrNull()

private fun JsonElement.asJsonArrayOrNull(): JsonArray? = runCatching {
    if (isJsonArray) asJsonArray else null
}.getOrNull()

/**
 * Missing lengths and hours become 0, a blank color becomes #78A9FF, and shiftPay is converted
 * using the enclosing calendar's stored format version.
 */
private fun JsonObject.toWorkCustomSchedulePart(legacyMoneyFormatVersion: Int): WorkCustomSchedulePart =
    WorkCustomSchedulePart(
        lengthDays = intValue("lengthDays", 0),
        title = stringValue("title"),
        color = stringValue("color").orDefaultColor("#78A9FF"),
        shiftHours = intValue("shiftHours", 0),
        shiftPay = moneyValue("shiftPay", legacyMoneyFormatVersion),
    )

// --- Toolkit ---

private fun <T> JsonObject.fromJsonOrNull(type: Class<T>): T? =
    runCatching { gson.fromJson(this, type) }.getOrNull()

/**
 * No type tag is added here; decoding depends on each calendar's own functionType field appearing
 * in the serialized object.
 */
private fun BaseCalendar.toJsonElement(): JsonElement = when (this) {
    is MainCalendar -> gson.toJsonTree(this, MainCalendar::class.java)
    is FemaleCalendar -> gson.toJsonTree(this, FemaleCalendar::class.java)
    is IntimateCalendar -> gson.toJsonTree(this, IntimateCalendar::class.java)
    is CookingCalendar -> gson.toJsonTree(this, CookingCalendar::class.java)
    is ScheduleCalendar -> gson.toJsonTree(this, ScheduleCalendar::class.java)
    is WorkCalendar -> gson.toJsonTree(this, WorkCalendar::class.java)
    is FateCalendar -> gson.toJsonTree(this, FateCalendar::class.java)
    else -> gson.toJsonTree(this)
}

// --- Female data ---

suspend fun saveFemaleCalendarData(context: Context, data: FemaleCalendarData) {
    // Uses the pretty-printing gson, unlike the calendar list; no widget refresh follows this
    // write.
    val json = gson.toJson(data)
    context.calendarDefinitionDataStore.editForBackup { prefs ->
        prefs[KEY_FEMALE_DATA] = json
    }
}

// --- Extra helpers ---

suspend fun getCalendarById(context: Context, calendarId: String): BaseCalendar? =
    loadCalendars(context).firstOrNull { it.id == calendarId }

/**
 * runBlocking holds the calling thread until loading, and any write-back it triggers, has
 * finished.
 */
fun getCalendarByIdBlocking(context: Context, calendarId: String): BaseCalendar? {
    val list = runBlocking { loadCalendars(context) }
    return list.firstOrNull { it.id == calendarId }
}

fun reorderCalendarsByIds(
    calendars: List<BaseCalendar>,
    orderedIds: List<String>
): List<BaseCalendar> {
    // Empty input on either side returns the calendars unchanged.
    if (calendars.isEmpty() || orderedIds.isEmpty()) return calendars

    // If two calendars share an id, associateBy keeps the last one.
    val byId = calendars.associateBy { it.id }
    // Ids with no matching calendar are skipped.
    val reorderedUnique = orderedIds.mapNotNull { id -> byId[id] }
    // When none of the ids match, the original list is returned as it is.
    if (reorderedUnique.isEmpty()) return calendars

    val reorderedIds = reorderedUnique.map { it.id }.toSet()
    val iterator = reorderedUnique.iterator()

    // Calendars named in orderedIds are placed into the positions those calendars already hold, in
    // the requested order. For example, [A,B,C,D] with [C,A] becomes [C,B,A,D]; unnamed calendars
    // keep their places.
    return calendars.map { calendar ->
        if (calendar.id in reorderedIds) iterator.next() else calendar
    }
}
