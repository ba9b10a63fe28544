package com.example.calendarapp.core.store

/**
 * Outcome of the subscription call-to-action: the message to show the user.
 */
data class SubscriptionActionResult(
    val message: String,
)
