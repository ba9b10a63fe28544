package com.example.calendarapp.core.data.sync

/** Sends one request with the OAuth token; a null body sends none. */
interface SyncHttpClient {
    suspend fun request(method: String, url: String, token: String, body: ByteArray?): SyncHttpResponse
}
