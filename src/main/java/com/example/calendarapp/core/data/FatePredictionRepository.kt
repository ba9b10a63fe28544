/*
 * Produces one fate prediction per calendar and date. It tries the server first, falls back to a
 * stored entry of the same style, and otherwise builds a local one from a template pool. Each
 * server result is saved as that day's entry and added to a per-calendar pool capped per style,
 * and it launches a background warmup that fetches a later date to grow the pool. Local generation
 * merges stored templates with built-in ones and picks each field with a seed taken from style and
 * date, so an unchanged pool gives the same text for the same day. Storage goes through
 * CalendarDataStorage, and network calls go through FateHttpClient.
 */
package com.example.calendarapp.core.data

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage.FatePredictionEntry
import com.example.calendarapp.core.data.CalendarDataStorage.FatePredictionTemplate
import com.example.calendarapp.core.models_calendar.FateCalendar
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

object FatePredictionRepository {
    /**
     * Used whenever the system property named by ENDPOINT_PROPERTY is unset.
     */
    private const val PREDICTION_ENDPOINT = "https://predictions.example/fate-api/prediction"
    // JVM system property that points the endpoint elsewhere (e.g. a stand-in server on this machine).
    private const val ENDPOINT_PROPERTY = "calendarapp.fate.endpoint"
    /**
     * The limit covers the whole fetch, including reading and decoding the body; when it expires,
     * fetchPrediction yields null.
     */
    private const val REQUEST_TIMEOUT_MS = 3_000
    /**
     * Caps the merged stored-plus-built-in list used for local picks, so with 32 stored templates
     * of a style no built-in one is used.
     */
    private const val MAX_RUNTIME_POOL_PER_STYLE = 32
    /**
     * Caps stored templates per style; adding past the cap drops the oldest.
     */
    private const val MAX_SERVER_POOL_PER_STYLE = 24
    private const val SOURCE_SERVER = "server"
    private const val SOURCE_LOCAL = "local"

    /**
     * Unknown keys from the server are ignored, but a missing required key still fails decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The SupervisorJob keeps one failed warmup from cancelling the scope for later warmups.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Order: a stored server entry of the current style is returned with no network call;
     * otherwise the server is tried, then a stored entry of that style, then local generation.
     * Every path returns a non-null entry.
     */
    suspend fun ensureTodayPrediction(
        context: Context,
        calendar: FateCalendar
    ): FatePredictionEntry? {
        val today = LocalDate.now()
        // Takes a single snapshot of the stored data instead of collecting the flow.
        val calendarData = CalendarDataStorage.getCalendarDataFlow(context).first()
        val current = CalendarDataStorage.extractFatePrediction(calendarData.calendars[calendar.id], today)
        val style = normalizeStyle(calendar.fateTheme)

        // A local entry does not match here, so each call retries the server until a server entry
        // replaces it.
        if (current?.style == style && current.source == SOURCE_SERVER) {
            return current
        }

        val fromServer = fetchPrediction(style, today)
        if (fromServer != null) {
            return persistServerPrediction(context, calendar.id, today, fromServer, style, today)
        }

        // After a server failure this keeps an existing local entry instead of regenerating it, so
        // the day's text stays put.
        if (current?.style == style) {
            return current
        }

        return generateAndStoreLocalPrediction(context, calendar.id, style, today)
    }

    /**
     * Unlike ensureTodayPrediction, this always asks the server first, so a stored server entry
     * can be replaced.
     */
    suspend fun refreshPredictionForDate(
        context: Context,
        calendar: FateCalendar,
        date: LocalDate
    ): FatePredictionEntry? {
        val style = normalizeStyle(calendar.fateTheme)
        // Read before the fetch; used only if the fetch fails.
        val current = CalendarDataStorage.getFatePrediction(context, calendar.id, date)
        val fromServer = fetchPrediction(style, date)
        if (fromServer != null) {
            return persistServerPrediction(context, calendar.id, date, fromServer, style, date)
        }

        if (current?.style == style) {
            return current
        }

        return generateAndStoreLocalPrediction(context, calendar.id, style, date)
    }

    /**
     * "Mystical" becomes "mystical", while "dark" or an empty string becomes "normal"; lowercase()
     * uses the root locale.
     */
    private fun normalizeStyle(theme: String): String {
        return when (theme.lowercase()) {
            "mystical", "ironic" -> theme.lowercase()
            else -> "normal"
        }
    }

    /**
     * Any failure, whether timeout, non-2xx status, I/O error or decode error, ends as null
     * through runCatching and getOrNull.
     */
    private suspend fun fetchPrediction(
        style: String,
        date: LocalDate
    ): FatePredictionEntry? = withTimeoutOrNull(REQUEST_TIMEOUT_MS.toLong()) {
        runCatching {
            withContext(Dispatchers.IO) {
                // Produces "<endpoint>?date=<ISO date>&style=mystical&theme=mystical"; style and
                // theme carry the same value.
                val endpoint = buildString {
                    append(System.getProperty(ENDPOINT_PROPERTY) ?: PREDICTION_ENDPOINT)
                    append("?date=")
                    append(date.toString())
                    // Encoded so reserved characters in the style cannot break the query string.
                    val encodedStyle = URLEncoder.encode(style, "UTF-8")
                    append("&style=")
                    append(encodedStyle)
                    append("&theme=")
                    append(encodedStyle)
                }
                val requestBuilder = Request.Builder()
                    .url(endpoint)
                    .header("Accept", "application/json")
                    .get()

                val response = FateHttpClient.instance.newCall(requestBuilder.build()).execute()

                response.use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("Prediction request failed with ${resp.code}")
                    }

                    // A missing body becomes an empty string, which fails decoding and so yields
                    // null.
                    val body = resp.body?.string().orEmpty()
                    val data = json.decodeFromString(FatePredictionResponse.serializer(), body)

                    toPredictionEntry(
                        style = data.style.ifBlank { style },
                        summary = data.summary,
                        attention = data.attention,
                        avoid = data.avoid,
                        luckyNumber = data.luckyNumber,
                        luckyColor = data.luckyColor,
                        source = SOURCE_SERVER
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Traces: 100 gives 1, 99 gives 99, and -5 gives 5. Nonzero inputs land in 1..99, while 0
     * gives (-1 % 99) + 1 = 0.
     */
    private fun normalizeLuckyNumber(value: Int): Int {
        return ((kotlin.math.abs(value) - 1) % 99) + 1
    }

    /**
     * Saving the day entry before touching the pool means the entry is stored even if the pool
     * update throws.
     */
    private suspend fun persistServerPrediction(
        context: Context,
        calendarId: String,
        date: LocalDate,
        prediction: FatePredictionEntry,
        style: String,
        warmupAnchorDate: LocalDate
    ): FatePredictionEntry {
        val normalized = prediction.copy(
            style = style,
            source = SOURCE_SERVER,
            savedAt = System.currentTimeMillis()
        )

        CalendarDataStorage.saveFatePrediction(context, calendarId, date, normalized)
        // The template's createdAt comes from the savedAt just set, so it ranks newest in the
        // pool.
        addPredictionTemplateToPool(context, calendarId, normalized.toTemplate())
        // The warmup is launched and not awaited, so this returns before the warmup runs.
        schedulePoolWarmup(context, calendarId, style, warmupAnchorDate)
        return normalized
    }

    /**
     * Local results are saved as the day entry but never added to the pool; only server data
     * enters it.
     */
    private suspend fun generateAndStoreLocalPrediction(
        context: Context,
        calendarId: String,
        style: String,
        date: LocalDate
    ): FatePredictionEntry {
        val local = generateLocalPrediction(context, calendarId, style, date)
        CalendarDataStorage.saveFatePrediction(context, calendarId, date, local)
        return local
    }

    /**
     * Each field gets its own xor mask on one seed, so fields are picked independently and can
     * come from different templates. A fixed fallback text applies when no usable value exists.
     */
    private suspend fun generateLocalPrediction(
        context: Context,
        calendarId: String,
        style: String,
        date: LocalDate
    ): FatePredictionEntry {
        val pool = buildRuntimePool(context, calendarId, style)
        val seed = predictionSeed(style, date)

        val summary = pickText(pool.map { it.summary }, seed xor 0x13579BDFL, "оракул молчит")
        val attention = pickText(pool.map { it.attention }, seed xor 0x2468ACE0L, "держи курс на спокойствие")
        val avoid = pickText(pool.map { it.avoid }, seed xor 0x10293847L, "не спорь с пустотой")
        // Only templates that have a number take part; with none, the number comes from the seed
        // alone.
        val luckyNumber = pickLuckyNumber(pool.mapNotNull { it.luckyNumber }, seed xor 0x55AA55AAL)
        val luckyColor = pickText(pool.map { it.luckyColor }, seed xor 0x0F0F0F0FL, "Серебристый")

        return toPredictionEntry(
            style = style,
            summary = summary,
            attention = attention,
            avoid = avoid,
            luckyNumber = luckyNumber,
            luckyColor = luckyColor,
            source = SOURCE_LOCAL
        )
    }

    /**
     * Stored templates of the style are sorted newest first and deduplicated, with distinctBy
     * keeping the newest copy. Built-ins whose fingerprint matches no stored template are appended
     * after them, and the result is capped at 32. Because picks index into this order, a newly
     * stored template can change local text for a date.
     */
    private suspend fun buildRuntimePool(
        context: Context,
        calendarId: String,
        style: String
    ): List<FatePredictionTemplate> {
        val stored = CalendarDataStorage.getFatePredictionPool(context, calendarId)
            .asSequence()
            .filter { normalizeStyle(it.style) == style }
            .sortedByDescending { it.createdAt }
            .distinctBy { templateFingerprint(it) }
            .toList()

        val builtInFallback = BuiltInFatePredictions.forStyle(style)
        return (stored + builtInFallback.filterNot { fallback ->
            stored.any { templateFingerprint(it) == templateFingerprint(fallback) }
        }).take(MAX_RUNTIME_POOL_PER_STYLE)
    }

    /**
     * Puts the new template first and drops same-style templates with an equal fingerprint. The
     * rest are ordered newest first and the style is trimmed to 24, so with 24 stored the oldest
     * goes. Templates of other styles are kept unchanged.
     */
    private suspend fun addPredictionTemplateToPool(
        context: Context,
        calendarId: String,
        template: FatePredictionTemplate
    ) {
        val style = normalizeStyle(template.style)
        val current = CalendarDataStorage.getFatePredictionPool(context, calendarId)
        val sameStyle = current.filter { normalizeStyle(it.style) == style }
        val rest = sameStyle.filterNot { templateFingerprint(it) == templateFingerprint(template) }
            .sortedByDescending { it.createdAt }
        val nextSameStyle = listOf(
            template.copy(
                style = style,
                source = SOURCE_SERVER,
                createdAt = template.createdAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            )
        ).plus(rest)
            .take(MAX_SERVER_POOL_PER_STYLE)
        // Other styles come first in the saved list; readers re-sort by createdAt, so this order
        // carries no meaning.
        val nextPool = current.filterNot { normalizeStyle(it.style) == style }
            .plus(nextSameStyle)

        CalendarDataStorage.saveFatePredictionPool(context, calendarId, nextPool)
    }

    private fun schedulePoolWarmup(
        context: Context,
        calendarId: String,
        style: String,
        anchorDate: LocalDate
    ) {
        // The application context is captured so the background coroutine does not hold the
        // caller's Context.
        val appContext = context.applicationContext
        // Fetches one more server prediction in the background to grow the template pool.
        backgroundScope.launch {
            // Warmup errors are swallowed here and never reach the caller.
            runCatching { runPoolWarmup(appContext, calendarId, style, anchorDate) }
        }
    }

    // Fetches one prediction for the chosen warmup date and stores it in the pool.
    private suspend fun runPoolWarmup(
        appContext: Context,
        calendarId: String,
        style: String,
        anchorDate: LocalDate
    ) {
        // The warmup date only feeds the request; nothing is saved as that date's entry.
        val warmupDate = selectPoolWarmupDate(appContext, calendarId, style, anchorDate)
        val cached = fetchPrediction(style, warmupDate) ?: return
        // savedAt (the template's createdAt) is reset to now so newest-first ordering in the pool
        // reflects when this warmup stored it.
        val template = cached.copy(savedAt = System.currentTimeMillis()).toTemplate()
        addPredictionTemplateToPool(appContext, calendarId, template)
    }

    /**
     * The offset falls in 11..190 days after the anchor. Because the style's pool size feeds the
     * seed, repeated warmups from one anchor pick new dates as the pool grows. Once the count
     * stays at 24 the date repeats. floorMod keeps the term non-negative even when the xor gives a
     * negative value.
     */
    private suspend fun selectPoolWarmupDate(
        context: Context,
        calendarId: String,
        style: String,
        anchorDate: LocalDate
    ): LocalDate {
        val currentCount = CalendarDataStorage.getFatePredictionPool(context, calendarId)
            .count { normalizeStyle(it.style) == style }
        val offset = 11L + positiveMod(
            0x6A09E667L xor (predictionSeed(style, anchorDate) + currentCount * 31L),
            180
        )
        return anchorDate.plusDays(offset)
    }

    /**
     * Text is trimmed, the number is mapped through normalizeLuckyNumber, display lines are built,
     * and savedAt is stamped with the current time.
     */
    private fun toPredictionEntry(
        style: String,
        summary: String,
        attention: String,
        avoid: String,
        luckyNumber: Int,
        luckyColor: String,
        source: String
    ): FatePredictionEntry {
        val summaryText = summary.trim()
        val attentionText = attention.trim()
        val avoidText = avoid.trim()
        val colorText = luckyColor.trim()
        val numberValue = normalizeLuckyNumber(luckyNumber)
        val lines = buildPredictionLines(summaryText, attentionText, avoidText, numberValue, colorText)
        val savedAt = System.currentTimeMillis()

        return FatePredictionEntry(
            style = style,
            lines = lines,
            summary = summaryText,
            attention = attentionText,
            avoid = avoidText,
            luckyNumber = numberValue,
            luckyColor = colorText,
            source = source,
            savedAt = savedAt
        )
    }

    /**
     * Blank text parts are skipped, but the number line is always added. Summary "A", blank
     * attention, avoid "B" and a blank color give three lines: "- A", "- B", then the number line.
     */
    private fun buildPredictionLines(
        summary: String,
        attention: String,
        avoid: String,
        luckyNumber: Int,
        luckyColor: String
    ): List<String> {
        val lines = mutableListOf<String>()
        if (summary.isNotBlank()) lines += "- $summary"
        if (attention.isNotBlank()) lines += "- $attention"
        if (avoid.isNotBlank()) lines += "- $avoid"
        lines += "Счастливое число:$luckyNumber."
        if (luckyColor.isNotBlank()) lines += "Цвет дня: $luckyColor."
        return lines
    }

    /**
     * A blank source becomes server, and a non-positive savedAt is replaced by the current time as
     * createdAt.
     */
    private fun FatePredictionEntry.toTemplate(): FatePredictionTemplate {
        return FatePredictionTemplate(
            style = normalizeStyle(style),
            summary = summary.trim(),
            attention = attention.trim(),
            avoid = avoid.trim(),
            luckyNumber = luckyNumber?.let { normalizeLuckyNumber(it) },
            luckyColor = luckyColor.trim(),
            source = source.ifBlank { SOURCE_SERVER },
            createdAt = savedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        )
    }

    /**
     * Trims, drops blanks and removes exact duplicates, so case differences survive. With three
     * values and seed -7, floorMod gives index 2.
     */
    private fun pickText(values: List<String>, seed: Long, fallback: String): String {
        val normalized = values
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) return fallback
        return normalized[positiveMod(seed, normalized.size)]
    }

    /**
     * With no numbers, positiveMod(seed, 99) + 1 lies in 1..99, and normalizeLuckyNumber leaves
     * that range unchanged.
     */
    private fun pickLuckyNumber(values: List<Int>, seed: Long): Int {
        val normalized = values.map { normalizeLuckyNumber(it) }.distinct()
        if (normalized.isEmpty()) return normalizeLuckyNumber(positiveMod(seed, 99) + 1)
        return normalized[positiveMod(seed, normalized.size)]
    }

    /**
     * The key is trimmed and lowercased, and it leaves out source and createdAt, so equal text
     * saved at different times counts as a duplicate. A null number gives an empty segment.
     */
    private fun templateFingerprint(template: FatePredictionTemplate): String {
        return listOf(
            normalizeStyle(template.style),
            template.summary.trim().lowercase(),
            template.attention.trim().lowercase(),
            template.avoid.trim().lowercase(),
            template.luckyNumber?.let { normalizeLuckyNumber(it).toString() }.orEmpty(),
            template.luckyColor.trim().lowercase()
        ).joinToString("|")
    }

    /**
     * Polynomial hash with base 33: "ab" gives (97 * 33) + 98 = 3299. The same style and date
     * always yield the same seed.
     */
    private fun predictionSeed(style: String, date: LocalDate): Long {
        val styleHash = style.fold(0L) { acc, char -> acc * 33L + char.code.toLong() }
        return date.toEpochDay() * 131L + styleHash
    }

    /**
     * The result lies in 0 until mod even for negative input: floorMod(-1, 5) is 4 where -1 % 5 is
     * -1. Callers check for empty lists first, so mod is positive.
     */
    private fun positiveMod(value: Long, mod: Int): Int {
        return java.lang.Math.floorMod(value, mod.toLong()).toInt()
    }

    /**
     * No field has a default, so a response missing any of these ten keys fails to decode.
     */
    @Serializable
    private data class FatePredictionResponse(
        val date: String,
        val style: String,
        val theme: String,
        val energy: String,
        val negative: Int,
        val summary: String,
        val attention: String,
        val avoid: String,
        val luckyNumber: Int,
        val luckyColor: String
    )
}
