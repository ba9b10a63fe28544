/*
 * Reports whether purchases were restored, with a message to show.
 */
package com.example.calendarapp.core.store

data class SubscriptionRestoreResult(
    val restored: Boolean,
    val message: String
)
