/*
 * Decorates another sync HTTP client: each request passes through unchanged, and a 401 response
 * triggers a callback.
 */
package com.example.calendarapp.core.data.sync

internal class UnauthorizedReportingSyncHttpClient(
    private val client: SyncHttpClient,
    private val onUnauthorized: () -> Unit
) : SyncHttpClient {
    override suspend fun request(method: String, path: String, token: String, body: ByteArray?): SyncHttpResponse {
        val response = client.request(method, path, token, body)
        // The callback runs before the caller sees the response, which is still returned rather
        // than thrown.
        if (response.status == 401) onUnauthorized()
        return response
    }
}
