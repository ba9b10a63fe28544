package com.example.calendarapp.core.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FatePredictionRepository {

    // Returns null on a non-2xx response or any failure while loading or parsing.
    suspend fun fetchPrediction(style: String, date: LocalDate): CalendarDataStorage.FatePredictionEntry? = withContext(Dispatchers.IO) {
        // Encoded so spaces, ampersands or other reserved characters in the style cannot break the
        // query string.
        val encodedStyle = URLEncoder.encode(style, "UTF-8")
        // LocalDate formats as ISO yyyy-MM-dd, so the date needs no encoding.
        val url = URL("https://api.fate-calendar.example/fate-api/prediction?style=$encodedStyle&date=$date")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.setRequestProperty("Accept", "application/json")
        return@withContext try {
            val code = connection.responseCode
            // Any status outside 200..299 yields null; the finally block still disconnects.
            if (code !in 200..299) {
                return@withContext null
            }
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val payload = json.decodeFromString(FatePredictionResponse.serializer(), responseText)
            // A blank style from the server falls back to the requested one, so the entry never
            // carries an empty style.
            val normalizedStyle = if (payload.style.isNotBlank()) payload.style else style
            with(payload) {
                toPredictionEntry(
                    style = normalizedStyle,
                    summary = summary,
                    attention = attention,
                    avoid = avoid,
                    luckyNumber = luckyNumber,
                    luckyColor = luckyColor,
                    source = "server"
                )
            }
        } catch (_: Exception) {
            // Timeouts, IO errors and malformed JSON all collapse to null, matching the fetch
            // contract.
            null
        } finally {
            connection.disconnect()
        }
    }

    // Fetches one prediction for the chosen warmup date and stores it in the pool.
    private suspend fun runPoolWarmup(
        appContext: Context,
        calendarId: String,
        style: String,
        anchorDate: LocalDate
    ) {
        val warmupDate = selectPoolWarmupDate(appContext, calendarId, style, anchorDate)
        val cached = fetchPrediction(style, warmupDate) ?: return
        // createdAt is reset to now so newest-first ordering in the pool reflects when this warmup
        // stored it.
        val template = cached.copy(createdAt = System.currentTimeMillis()).toTemplate()
        addPredictionTemplateToPool(appContext, calendarId, template)
    }

}
