/*
 * Enumerates monthly, half-year and yearly subscription periods, plus an UNKNOWN value.
 */
package com.example.calendarapp.core.ui.screens.subscription

internal enum class SubscriptionPeriod {
    MONTHLY,
    HALF_YEAR,
    YEARLY,
    UNKNOWN
}
