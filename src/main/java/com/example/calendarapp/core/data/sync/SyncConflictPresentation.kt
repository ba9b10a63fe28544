/*
 * Turns the sync engine's conflicting record versions into entries the user can read and pick
 * from. conflicts() groups each conflicted key's versions by identical value, labels each group by
 * the devices that wrote it, and gets per-variant text from differences(). differences() flattens
 * each JSON value into path-to-leaf maps and reports only the paths whose leaves disagree, named
 * through label(). title() builds a heading from the key's first segment plus a name taken from
 * the newest parseable version in the document. signature() hashes the conflict set into one
 * string.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SyncConflictPresentation {
    /**
     * Operation ids are sorted within each line and the lines are sorted too, so the same
     * conflicts in any order give the same digest. Titles and values are left out, so only the
     * archive flag, key and ids affect it.
     */
    fun signature(conflicts: List<CloudSyncConflict>): String {
        val material = conflicts.map { "${it.fromArchive}:${it.key}:${it.operationIds.sorted().joinToString()}" }
            .sorted()
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
        return SyncLocalStore.sha256(material)
    }
    fun conflicts(replica: SyncReplica): List<CloudSyncConflict> = SyncDocumentEngine.conflicts(replica.document).map { (key, versions) ->
        val variants = versions.groupBy { it.value }.values.toList()
        val values = variants.map { it.first().value }
        val differences = differences(key, values)
        CloudSyncConflict(
            key = key,
            title = title(key, replica.document),
            variants = variants.mapIndexed { index, group ->
                val devices = group.map { it.device }.distinct()
                // A group written by several devices shows the device count. A group from one
                // device is either this replica's phone or another phone, shown by the first six
                // characters of its device id.
                val source = when {
                    devices.size > 1 -> "Одинаково на ${devices.size} телефонах"
                    devices.single() == replica.device -> "Этот телефон"
                    else -> "Другой телефон (${devices.single().take(6)})"
                }
                CloudSyncVariant(
                    id = group.first().id,
                    value = group.first().value,
                    label = "Вариант ${index + 1} · $source",
                    details = differences[index],
                    isLocal = replica.device in devices
                )
            },
            operationIds = versions.map { it.id }.toSet()
        )
    }

    fun title(key: String, document: SyncDocument = SyncDocument()): String {
        val parts = SyncKeys.parts(key)
        fun name() = titleName(document, key)
        // For task and note keys, parts[1] and parts[2] are read without a size check, so those
        // keys must carry these segments. Task titles add the owning list's name, or its raw id if
        // no name is found.
        return when (parts[0]) {
            "schedule" -> "Расписание${name()?.let { ": $it" }.orEmpty()}"
            "taskList" -> "Список задач${name()?.let { ": $it" }.orEmpty()}"
            "calendar" -> "Календарь${name()?.let { ": $it" }.orEmpty()}"
            "task" -> "Задача${name()?.let { ": $it" }.orEmpty()} · ${titleName(document, SyncKeys.key("taskList", parts[1])) ?: parts[1]}"
            "note" -> "Заметка ${parts[2]} · ${titleName(document, SyncKeys.key("calendar", parts[1])) ?: parts[1]}"
            "holiday" -> "Настройки событий · ${label(parts.last())}"
            "extra" -> "Данные календаря · ${label(parts.last())}"
            else -> "Настройка · ${label(parts.last())}"
        }
    }

    /**
     * Null values are skipped and the highest id is tried first. It reads title, or else text,
     * from a nested data object if there is one, otherwise from the root. Unparseable or
     * non-primitive values yield null, so the next version is tried. The name is cut to 100
     * characters.
     */
    private fun titleName(document: SyncDocument, key: String): String? = document.records[key].orEmpty()
        .asSequence()
        .filter { it.value != null }
        .sortedByDescending { it.id }
        .mapNotNull { version ->
            runCatching {
                val root = Json.parseToJsonElement(version.value!!).jsonObject
                val data = root["data"] as? JsonObject ?: root
                (data["title"] ?: data["text"])?.let { (it as? JsonPrimitive)?.content }
            }.getOrNull()
        }
        .firstOrNull()
        ?.take(100)

    fun differences(key: String, values: List<String?>): List<String> {
        val preference = SyncKeys.parts(key).first()
        val trees = values.map { raw ->
            raw?.let {
                val element = Json.parseToJsonElement(it)
                // For extra keys, a string that itself holds JSON is parsed once more so its inner
                // fields are compared one by one. If it does not parse, the plain string is kept.
                val decodedValue = if (preference == "extra" && element is JsonPrimitive && element.isString) {
                    runCatching { Json.parseToJsonElement(element.content) }.getOrElse { element }
                } else element
                decodedValue.flatten()
            }
        }
        // Sorting by each path's JSON-array text gives every variant the same order. For example,
        // ["a"] comes before ["b","c"].
        val paths = trees.filterNotNull().flatMap { it.keys }.distinct().sortedBy { path -> JsonArray(path.map(::JsonPrimitive)).toString() }
        // When no path differs between variants, every path is shown.
        val changed = paths.filter { path -> trees.map { it?.get(path) }.distinct().size > 1 }.takeIf { it.isNotEmpty() } ?: paths
        return values.indices.map { index ->
            val tree = trees[index]
            if (tree == null) {
                "Удалить запись"
            } else {
                changed.joinToString("\n\n") { path ->
                    val element = tree[path]
                    // A root-level primitive has an empty path and is shown under the value label.
                    // Any data segments are dropped from the displayed name.
                    val name = (path.ifEmpty { listOf("value") })
                        .filterNot { it == "data" }
                        .joinToString(" → ") { label(it) }
                    val value = when {
                        element == null -> "Отсутствует"
                        // Image byte fields are shown as the first 12 characters of a hash of
                        // their JSON text, not as their contents.
                        path.lastOrNull() in setOf("headerBytes", "backgroundBytes") && element != JsonNull -> {
                            "Изображение ${SyncLocalStore.sha256(element.toString().toByteArray(Charsets.UTF_8)).take(12)}"
                        }
                        // The position is shown plus one, so a stored 0 displays as 1.
                        path.lastOrNull() == "position" && element is JsonPrimitive && element.intOrNull != null -> {
                            (element.jsonPrimitive.int + 1L).toString()
                        }
                        element == JsonNull -> "Не задано"
                        // booleanOrNull also accepts the strings "true" and "false", so the
                        // isString checks keep quoted text as it is. Only real JSON booleans
                        // become yes or no.
                        element is JsonPrimitive -> when (element.booleanOrNull) {
                            true -> if (!element.isString) "Да" else element.content
                            false -> if (!element.isString) "Нет" else element.content
                            null -> element.content.ifEmpty { "Пустой текст" }
                        }
                        else -> element.toString()
                    }
                    "$name: $value"
                }
            }
        }
    }

    // Array elements get 1-based "[n]" path segments.
    private fun JsonElement.flatten(): Map<List<String>, JsonElement> {
        // A linked map keeps paths in walk order.
        val map = linkedMapOf<List<String>, JsonElement>()
        fun walk(current: JsonElement, path: List<String>) {
            // Empty objects and arrays are stored as leaves themselves, so a change such as {} to
            // a missing field still shows up.
            if (current is JsonObject && current.isNotEmpty()) {
                current.forEach { (key, value) -> walk(value, path + key) }
            } else if (current is JsonArray && current.isNotEmpty()) {
                current.forEachIndexed { index, value -> walk(value, path + "[${index + 1}]") }
            } else {
                map[path] = current
            }
        }
        walk(this, emptyList())
        return map
    }

    /**
     * Keys without a mapping are displayed unchanged.
     */
    private fun label(key: String) = when (key) {
        "themeMode" -> "Тема"
        "items" -> "Элементы"
        "date" -> "Дата"
        "title" -> "Название"
        "text" -> "Текст"
        "time" -> "Время"
        "colorId" -> "Цвет вкладки"
        "value" -> "Текст"
        "isChecked" -> "Выполнена"
        "cookingRecipes" -> "Рецепты"
        "days" -> "Дни"
        "header" -> "Шапка"
        "position" -> "Порядок"
        "todayBorder" -> "Рамка сегодняшнего дня"
        "headerBytes" -> "Изображение шапки"
        "backgroundBytes" -> "Изображение фона"
        "birthdays" -> "Дни рождения"
        "calendarBackground" -> "Фон календаря"
        "overrides" -> "Выбранные события"
        "appearance" -> "Оформление"
        "launcherIconId" -> "Значок"
        "iconName" -> "Значок"
        "solidColorHex" -> "Цвет"
        "styleMode" -> "Стиль"
        "uiScale" -> "Масштаб"
        "enabled", "isEnabled" -> "Включено"
        "emptyTile" -> "Цвет пустых дней"
        "pastTile" -> "Цвет прошедших дней"
        "activeTile" -> "Цвет активных дней"
        "textActive" -> "Текст активных дней"
        "textPast" -> "Текст прошедших дней"
        "reminders" -> "Напоминания"
        "appFont" -> "Шрифт"
        else -> key
    }
}
