/*
 * Passes the protection-key lookup to CloudSyncManager; the result may be null.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun protectionKeyFor(context: Context): String? = CloudSyncManager.protectionKey(context)
