/*
 * Converts the app's synced data between its stored JSON strings and a flat map from row keys to
 * canonical JSON text, with one row per calendar, note, extra value, task list, task, schedule,
 * setting and holiday. flatten validates the payload and splits it into rows. inflate groups rows
 * by the first key part, rebuilds each string, then flattens the result again and fails unless it
 * gets back exactly the input rows with positions renumbered. Both directions go through
 * canonical, so object key order never affects the compared text.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SyncProjection {
    private val json = Json

    /**
     * Serialises with object keys sorted and no whitespace, recursing into arrays without
     * reordering them; for example {"b":1,"a":[{"d":2,"c":3}]} becomes
     * {"a":[{"c":3,"d":2}],"b":1}. Keys go through JsonPrimitive so they get the same quoting and
     * escaping as string values.
     */
    fun canonical(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries
            .sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                "${JsonPrimitive(key)}:${canonical(value)}"
            }
        is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { canonical(it) }
        else -> element.toString() // JsonPrimitive emits standard JSON scalar escaping.
    }

    private fun objectOf(raw: String) = json.parseToJsonElement(raw).jsonObject

    /**
     * Reads the field as primitive text, so a numeric id 7 yields "7". A missing field throws from
     * getValue and a blank one fails the require, so no row is ever keyed by a blank id.
     */
    private fun id(obj: JsonObject, field: String = "id"): String {
        val value = obj.getValue(field).jsonPrimitive.content
        require(value.isNotBlank())
        return value
    }

    /**
     * Keeps list order in the flat map; an item at index 1 canonicalises to
     * {"data":{...},"position":1}.
     */
    private fun ordered(obj: JsonObject, index: Int) =
        buildJsonObject {
            put("position", index)
            put("data", obj)
        }

    fun flatten(data: SyncAppData): Map<String, String> {
        val rows = mutableMapOf<String, String>()
        fun add(key: String, element: JsonElement) {
            // Throws when two items map to the same key, such as two calendars sharing an id,
            // instead of letting the later one overwrite the first.
            check(rows.put(key, canonical(element)) == null) { "Повтор идентификатора в данных синхронизации." }
        }

        val calendars = json.parseToJsonElement(data.calendars).jsonArray
        require(calendars.isNotEmpty()) {
            "Синхронизация пустого списка календарей остановлена."
        }
        // Collected before the loops so calendarData payloads can be matched against the calendar
        // list.
        val calendarIds = calendars.map { id(it.jsonObject) }.toSet()
        calendars.forEachIndexed { position, calendar ->
            val obj = calendar.jsonObject
            // A missing functionType gives null, which is not in the set, so the require rejects
            // it just like an unknown type.
            val type = obj["functionType"]?.jsonPrimitive?.content
            require(
                type in setOf(
                    "base",
                    "main",
                    "female",
                    "intimate",
                    "cooking",
                    "schedule",
                    "work",
                    "fate"
                )
            )
            add(SyncKeys.key("calendar", id(obj)), ordered(obj, position))
        }

        val payloads = objectOf(data.calendarData)["calendars"]?.jsonObject.orEmpty()
        payloads.forEach { (calendarId, payload) ->
            if (calendarId !in calendarIds) return@forEach
            payload.jsonObject["notes"]?.jsonArray.orEmpty().forEach { note ->
                val noteObject = note.jsonObject
                val text = noteObject.getValue("text").jsonPrimitive.content
                // Blank notes produce no row. Notes are keyed by date, so two notes on the same
                // date in one calendar trip the duplicate check.
                if (text.isNotBlank()) add(
                    SyncKeys.key("note", calendarId, id(noteObject, "date")),
                    JsonPrimitive(text)
                )
            }
            payload.jsonObject["extra"]?.jsonObject.orEmpty().forEach { (extraId, value) ->
                if (extraId == "birthdaysDeviceCalendar") return@forEach
                add(SyncKeys.key("extra", calendarId, extraId), value)
            }
        }

        val taskLists = objectOf(data.tasks).getValue("lists").jsonArray
        taskLists.forEachIndexed { listPosition, list ->
            val listObject = list.jsonObject
            val listId = id(listObject)
            // The list row leaves out its items, which get their own task rows keyed by list id;
            // inflate puts them back under items.
            add(SyncKeys.key("taskList", listId), ordered(JsonObject(listObject - "items"), listPosition))
            val tasks = listObject["items"]?.jsonArray.orEmpty()
            // Blank tasks are filtered out before indexing, so positions stay contiguous: texts a,
            // blank, b give positions 0 and 1.
            tasks.filter { it.jsonObject.getValue("text").jsonPrimitive.content.isNotBlank() }
                .forEachIndexed { taskPosition, task ->
                    add(SyncKeys.key("task", listId, id(task.jsonObject)), ordered(task.jsonObject, taskPosition))
                }
        }

        json.parseToJsonElement(data.schedules).jsonArray.forEachIndexed { position, schedule ->
            add(SyncKeys.key("schedule", id(schedule.jsonObject)), ordered(schedule.jsonObject, position))
        }
        // Settings and holidays carry no position; inflate rebuilds them as objects whose key
        // order canonical sorts anyway.
        objectOf(data.settings).forEach { (key, value) -> add(SyncKeys.key("setting", key), value) }
        objectOf(data.holidays).forEach { (key, value) -> add(SyncKeys.key("holiday", key), value) }
        // Sorted so iteration order depends only on the keys.
        return rows.toSortedMap()
    }

    /** Rebuilds the domain payload from flattened rows and checks that it flattens back to the same rows. */
    fun inflate(values: Map<String, String>): SyncAppData {
        // The code reads the table name from part [0] and ids from parts [1] and [2]; any value
        // that is not valid JSON throws here.
        val all = values.map { (key, value) -> SyncKeys.parts(key) to json.parseToJsonElement(value) }
        // sorted updates this copy with renumbered positions, so the final comparison expects the
        // normalised rows.
        val result = values.toMutableMap()
        fun sorted(items: List<Pair<List<String>, JsonElement>>) =
            items.sortedWith(compareBy<Pair<List<String>, JsonElement>> {
                // Sorts by stored position and breaks ties by full key, then renumbers from zero:
                // positions 0, 2, 2 become 0, 1, 2.
                it.second.jsonObject.getValue("position").jsonPrimitive.int
            }.thenBy { SyncKeys.key(*it.first.toTypedArray()) })
                .onEachIndexed { position, pair ->
                    require(id(pair.second.jsonObject.getValue("data").jsonObject) == pair.first.last()) {
                        "Идентификатор записи синхронизации не совпадает с её ключом."
                    }
                    result[SyncKeys.key(*pair.first.toTypedArray())] =
                        canonical(JsonObject(pair.second.jsonObject + ("position" to JsonPrimitive(position))))
                }
        fun entries(table: String) = all.filter { it.first[0] == table }
        fun unwrapped(pair: Pair<List<String>, JsonElement>) =
            pair.second.jsonObject.getValue("data").jsonObject

        val calendars = sorted(entries("calendar")).map(::unwrapped)
        require(calendars.isNotEmpty()) { "Все календари удалены. Сначала разрешите конфликт." }
        val calendarData = calendars.associate { calendar ->
            val calendarId = id(calendar)
            calendarId to buildJsonObject {
                // Notes and extras are regrouped by the calendar id in their key. Rows whose
                // calendar is gone are left out here, so the final check rejects them.
                put("notes", JsonArray(entries("note").filter { it.first[1] == calendarId }
                    .sortedBy { it.first[2] }
                    .map { (key, value) -> buildJsonObject {
                        put("date", key[2]); put("text", value) } }))
                put("extra", JsonObject(entries("extra").filter { it.first[1] == calendarId }
                    .associate { it.first[2] to it.second }))
            }
        }
        val taskLists = sorted(entries("taskList")).map { (listKey, listValue) ->
            val listObject = unwrapped(listKey to listValue)
            // Tasks attach to a list through the list id in their key and are renumbered within
            // that list only.
            val items = sorted(entries("task").filter { it.first[1] == listKey[1] })
                .map(::unwrapped)
            JsonObject(listObject + ("items" to JsonArray(items)))
        }
        val projection = SyncAppData(
            calendars = canonical(JsonArray(calendars)),
            calendarData = canonical(JsonObject(mapOf("calendars" to JsonObject(calendarData)))),
            tasks = canonical(JsonObject(mapOf("lists" to JsonArray(taskLists)))),
            schedules = canonical(JsonArray(sorted(entries("schedule")).map(::unwrapped))),
            settings = canonical(JsonObject(entries("setting").associate { it.first[1] to it.second })),
            holidays = canonical(JsonObject(entries("holiday").associate { it.first[1] to it.second }))
        )
        // Flattening reruns every check in flatten, and comparing against the renumbered input
        // catches rows that were lost or changed. Examples are orphan notes, blank note or task
        // texts, and extras stored under birthdaysDeviceCalendar.
        require(flatten(projection) == result.toSortedMap()) {
            "Некорректные связи данных синхронизации."
        }
        return projection
    }
}
