/*
 * Passes the application context, not the caller's context, to
 * SubscriptionAnnouncementPrefs.dismiss and suspends until it finishes.
 */
package com.example.calendarapp

import android.content.Context

import com.example.calendarapp.core.data.SubscriptionAnnouncementPrefs

suspend fun dismissSubscriptionAnnouncementAction2(context: Context) {
    SubscriptionAnnouncementPrefs.dismiss(context.applicationContext)
}
