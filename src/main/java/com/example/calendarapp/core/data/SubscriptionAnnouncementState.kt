package com.example.calendarapp.core.data

internal data class SubscriptionAnnouncementState(
    val eligibleAnnouncementId: Int = 0,
    val eligibleSinceMillis: Long = 0L,
    val dismissedAnnouncementId: Int = 0
)
