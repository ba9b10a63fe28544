package com.example.calendarapp.core.store

/**
 * One labelled line of an active subscription's details, e.g. "Оплачено до" and a date.
 */
data class SubscriptionFact(
    val label: String,
    val value: String,
)
