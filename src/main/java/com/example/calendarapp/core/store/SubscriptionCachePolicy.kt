/*
 * Decides whether a cached subscription flag can still be treated as active.
 */
package com.example.calendarapp.core.store

const val TRANSIENT_INACTIVE_GRACE_MS: Long = 3 * 24 * 60 * 60 * 1000L

fun shouldKeepCachedSubscriptionActive(
    hasActiveSubscription: Boolean,
    activeUntilMillis: Long,
    lastActiveConfirmedAtMillis: Long,
    nowMillis: Long,
): Boolean {
    if (!hasActiveSubscription) {
        return false
    }

    if (activeUntilMillis > nowMillis) {
        return true
    }

    // An expired entry survives 259,200,000 ms (three days) past its last confirmation, while zero
    // means it was never confirmed.
    return lastActiveConfirmedAtMillis > 0L &&
        nowMillis - lastActiveConfirmedAtMillis <= TRANSIENT_INACTIVE_GRACE_MS
}
