/*
 * Turns a token lifetime in seconds into an expiry time in milliseconds, and back into remaining
 * seconds less a 30-second margin; bad input gives null.
 */
package com.example.calendarapp.core.auth

internal object YandexTokenLifetime {
    fun expiresAtMillis(nowMillis: Long, expiresInSeconds: Long): Long? {
        if (nowMillis < 0L || expiresInSeconds <= 0L) return null
        // Caps the seconds so the sum below cannot overflow Long.
        val safeSeconds = expiresInSeconds.coerceAtMost((Long.MAX_VALUE - nowMillis) / MILLIS_PER_SECOND)
        return nowMillis + (safeSeconds * MILLIS_PER_SECOND)
    }

    fun remainingSeconds(nowMillis: Long, expiresAtMillis: Long): Long? {
        if (nowMillis < 0L || expiresAtMillis <= nowMillis) return null
        // For example, 45,500 ms left becomes 15,500, so 15 seconds.
        val remainingMillis = expiresAtMillis - nowMillis - EXPIRY_SAFETY_WINDOW_MILLIS
        if (remainingMillis <= 0L) return null
        return (remainingMillis / MILLIS_PER_SECOND).coerceAtLeast(1L)
    }

    private const val MILLIS_PER_SECOND = 1_000L
    private const val EXPIRY_SAFETY_WINDOW_MILLIS = 30_000L
}
