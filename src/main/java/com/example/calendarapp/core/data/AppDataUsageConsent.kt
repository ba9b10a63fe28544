/*
 * Stores the user's data-usage choice as a lowercase string; only Accepted enables analytics and
 * ad personalization, and unknown or null stored values read back as Undecided.
 */
package com.example.calendarapp.core.data

enum class AppDataUsageConsent(val storageValue: String) {
    Undecided("undecided"),
    Accepted("accepted"),
    Declined("declined");

    val allowsAnalytics: Boolean
        get() = this == Accepted

    val allowsAdPersonalization: Boolean
        get() = this == Accepted

    /**
     * Short user-facing status text, in Russian, for each choice.
     */
    val statusTitle: String
        get() = when (this) {
            Undecided -> "Решение ещё не принято"
            Accepted -> "Аналитика и персонализация разрешены"
            Declined -> "Аналитика отключена, реклама без персонализации"
        }

    companion object {
        fun fromStorage(value: String?): AppDataUsageConsent {
            return entries.firstOrNull { options -> options.storageValue == value } ?: Undecided
        }
    }
}
