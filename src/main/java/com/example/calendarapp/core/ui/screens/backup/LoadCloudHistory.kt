/*
 * Forwards a cloud history load to cloudHistoryScreenLoad, passing the busy flag, message, date
 * list and loaded flag states through unchanged.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal suspend fun loadCloudHistory(
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    dates: MutableState<List<LocalDate>>,
    loaded: MutableState<Boolean>
) = cloudHistoryScreenLoad(context, busy, message, dates, loaded)
