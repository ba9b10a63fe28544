/*
 * Reports whether a purchase succeeded, always with a message to show.
 */
package com.example.calendarapp.core.store

data class SubscriptionPurchaseResult(
    val success: Boolean,
    val message: String
)
