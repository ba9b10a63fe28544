/*
 * Outcome of a download: a success flag and a message, with an Intent that defaults to null.
 */
package com.example.calendarapp.core.update

import android.content.Intent

data class SiteUpdateDownloadResult(
    val success: Boolean,
    val message: String,
    val intent: Intent? = null
)
