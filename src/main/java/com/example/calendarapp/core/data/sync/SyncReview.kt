/*
 * Keys a conflict for review by joining fromArchive and key with a colon.
 */
package com.example.calendarapp.core.data.sync

internal val CloudSyncConflict.reviewKey: String
    get() = "$fromArchive:$key"
