/*
 * Carries loaded subscription products together with an optional status message for display.
 */
package com.example.calendarapp.core.store

data class SubscriptionProductsResult(
    val products: List<SubscriptionProduct>,
    val statusMessage: String? = null
)
