/*
 * Reports whether an authorization restore succeeded, along with an accompanying message.
 */
package com.example.calendarapp.core.store

data class SubscriptionAuthorizationRestoreResult(
    val restored: Boolean,
    val message: String,
)
