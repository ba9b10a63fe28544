/*
 * Declares file-private constants: a log tag and a 5000 ms throttle interval.
 */
package com.example.calendarapp

private const val SUBSCRIPTION_RETURN_LOG_TAG = "SubscriptionReturn"

private const val SUBSCRIPTION_RESUME_RESTORE_THROTTLE_MS = 5000L
