/*
 * Holds one optional product, a product list and optional active-subscription details.
 */
package com.example.calendarapp.core.store

data class SubscriptionProfile(
    val product: SubscriptionProduct? = null,
    val products: List<SubscriptionProduct> = emptyList(),
    val activeDetails: ActiveSubscriptionDetails? = null
)
