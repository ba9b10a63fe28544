/*
 * Reads events from the device calendar provider on the IO dispatcher and keeps those whose title
 * contains "день рождения" or "birthday". For each kept event it pulls a person name from the
 * title and converts the start time to a local date. It passes each new date and name pair to
 * CalendarDataStorage.setDeviceCalendarBirthday under the caller's calendarId. Pairs are compared
 * by date and lowercased name, and at most 1000 rows are read.
 */
package com.example.calendarapp.core.data

import android.content.Context
import android.provider.CalendarContract.Events
import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SystemCalendarImporter {
    private const val TAG = "CalImport"
    /**
     * Read once when the object is initialised, so a later change of the device time zone is not
     * picked up.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    suspend fun importBirthdays(
        context: Context,
        calendarId: String
    ) {
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver

            val projection = arrayOf(
                "",
                Events.TITLE,
                Events.DTSTART,
                Events.ALL_DAY,
                Events.CALENDAR_ID
            )

            val cursor = resolver.query(
                Events.CONTENT_URI,
                projection,
                null,
                null,
                null
            ) ?: return@withContext null

            // use closes the cursor even if a row throws, and the function returns after this
            // block.
            cursor.use { cur ->
                // (дата + нормализованное имя) — чтобы не дублировать
                val seen = LinkedHashSet<Pair<LocalDate, String>>()

                Log.d(TAG, "start importBirthdays()")

                var processed = 0
                var importedUnique = 0
                val maxEvents = 1000

                // moveToNext runs before the limit check, so after 1000 rows the cursor moves one
                // more time but that row is not handled.
                while (cur.moveToNext() && processed < maxEvents) {
                    processed++

                    val eventId = cur.getLong(0)
                    // A null title becomes empty and is then skipped by the blank check.
                    val rawTitle = cur.getString(1) ?: ""
                    val title = rawTitle.replace('\n', ' ').replace('\r', ' ').trim()

                    // Columns are read by position, so they depend on the projection order: 2 is
                    // DTSTART and 4 is CALENDAR_ID. ALL_DAY is never read.
                    val dtStart = cur.getLong(2)
                    val calId = cur.getLong(4)

                    if (title.isBlank()) continue

                    val lower = title.lowercase()
                    val looksLikeBirthday =
                        lower.contains("день рождения") || lower.contains("birthday")
                    if (!looksLikeBirthday) continue

                    val date = Instant.ofEpochMilli(dtStart).atZone(zone).toLocalDate()
                    val nameOnly = extractPersonName(title).trim()
                    if (nameOnly.isBlank()) continue

                    // For example, "Anna birthday" and "anna Birthday" on the same date both give
                    // the key (date, "anna"), so the second one is skipped.
                    val key = date to nameOnly.lowercase()
                    if (!seen.add(key)) {
                        Log.d(
                            TAG,
                            "skip duplicate birthday in import: eventId=$eventId$calId, date=$date, name=$nameOnly, title=$title"
                        )
                        continue
                    }

                    Log.d(
                        TAG,
                        "birthday from system: eventId=$eventId$calId, date=$date, name=$nameOnly, title=$title"
                    )

                    CalendarDataStorage.setDeviceCalendarBirthday(context, calendarId, date, nameOnly)

                    importedUnique++
                }

                Log.d(TAG, "import finished: processed=$processed, uniqueBirthdaysAdded=$importedUnique")
            }
        }
    }

    /**
     * Tries the "у пользователя" marker first, then any text before either phrase. Otherwise it
     * returns the whole trimmed title.
     */
    private fun extractPersonName(title: String): String {
        val t = title.trim()
        val lower = t.lowercase()

        if (lower.startsWith("день рождения")) {
            val mark = " у пользователя "
            val idx = lower.indexOf(mark)
            // The index is found in the lowercased copy but used to cut the original text, so the
            // name keeps its case.
            if (idx != -1) return t.substring(idx + mark.length).trim()

            val idx2 = lower.indexOf("")
            if (idx2 != -1) return t.substring(idx2 + "".length).trim()
        }

        val i1 = lower.indexOf("день рождения")
        // The value must be greater than 0, so the phrase needs text before it. "Anna birthday"
        // gives "Anna", while "Birthday Anna" falls through.
        if (i1 > 0) {
            val name = t.substring(0, i1).trim().trimEnd(*charArrayOf()).trim()
            if (name.isNotEmpty()) return name
        }

        val i2 = lower.indexOf("birthday")
        if (i2 > 0) {
            val name = t.substring(0, i2).trim().trimEnd(*charArrayOf()).trim()
            if (name.isNotEmpty()) return name
        }

        // Here the returned name can still contain the birthday phrase itself.
        return t
    }
}
