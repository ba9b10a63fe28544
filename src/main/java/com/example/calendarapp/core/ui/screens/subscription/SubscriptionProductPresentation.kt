/*
 * Holds display-ready text for one subscription product, with an optional discount badge.
 */
package com.example.calendarapp.core.ui.screens.subscription

internal data class SubscriptionProductPresentation(
    val title: String,
    val description: String,
    val priceText: String,
    val discountBadge: String? = null
)
