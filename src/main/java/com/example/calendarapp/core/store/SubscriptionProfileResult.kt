/*
 * Wraps a subscription profile with an optional status message from loading it.
 */
package com.example.calendarapp.core.store

data class SubscriptionProfileResult(
    val profile: SubscriptionProfile,
    val statusMessage: String? = null
)
