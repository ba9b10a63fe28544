/*
 * Display data for an active subscription: status label, fact rows and management text.
 */
package com.example.calendarapp.core.store

data class ActiveSubscriptionDetails(
    val statusLabel: String,
    val facts: List<SubscriptionFact>,
    val manageText: String,
)
