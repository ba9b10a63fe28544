/*
 * Sends one HTTP request on the IO dispatcher with HttpURLConnection and returns the status code,
 * the body read into memory up to SyncWire.MAX_BYTES, and the Location header. Redirects are not
 * followed, so a 3xx response comes back with its Location for the caller to act on.
 */
package com.example.calendarapp.core.data.sync

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlSyncHttpClient : SyncHttpClient {
    override suspend fun request(method: String, url: String, token: String, body: ByteArray?): SyncHttpResponse =
        withContext(Dispatchers.IO) {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "OAuth $token")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    // Fixed-length mode streams the body with a known Content-Length instead of
                    // buffering it.
                    setFixedLengthStreamingMode(body.size)
                    setRequestProperty("Content-Type", "application/octet-stream")
                }
            }
            try {
                if (body != null) connection.outputStream.use { it.write(body) }
                val code = connection.responseCode
                val answer = ByteArrayOutputStream()
                // Non-2xx bodies come from errorStream, which can be null; in that case the body
                // is empty.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                stream?.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The check runs before writing, so the buffer never grows past MAX_BYTES.
                        if (answer.size() + read > SyncWire.MAX_BYTES) {
                            throw IllegalArgumentException("Ответ Яндекса слишком большой.")
                        }
                        answer.write(buffer, 0, read)
                    }
                }
                SyncHttpResponse(code, answer.toByteArray(), connection.getHeaderField("Location"))
            } finally {
                // Runs even when the size check throws.
                connection.disconnect()
            }
        }
}
