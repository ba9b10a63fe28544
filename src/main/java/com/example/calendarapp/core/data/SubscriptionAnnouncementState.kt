/*
 * Holds three announcement values: an eligible announcement id, the time in milliseconds since it
 * became eligible, and a dismissed announcement id, each defaulting to zero.
 */
package com.example.calendarapp.core.data

data class SubscriptionAnnouncementState(
    val eligibleAnnouncementId: Int = 0,
    val eligibleSinceMillis: Long = 0L,
    val dismissedAnnouncementId: Int = 0
)
