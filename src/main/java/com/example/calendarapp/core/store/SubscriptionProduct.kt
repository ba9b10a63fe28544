/*
 * Display data for one subscription offer, with its price already formatted as text.
 */
package com.example.calendarapp.core.store

data class SubscriptionProduct(
    val productId: String,
    val title: String,
    val description: String,
    val priceText: String,
)
