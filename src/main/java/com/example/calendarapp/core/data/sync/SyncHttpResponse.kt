/*
 * Carries a sync HTTP reply: status code, raw body bytes and an optional location.
 */
package com.example.calendarapp.core.data.sync

data class SyncHttpResponse(
    val status: Int,
    val body: ByteArray,
    val location: String? = null
)
