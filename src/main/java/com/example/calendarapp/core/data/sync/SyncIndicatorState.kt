/*
 * Lists the six states a sync indicator can be in, from Hidden to Failed.
 */
package com.example.calendarapp.core.data.sync

enum class SyncIndicatorState {
    Hidden, Waiting, Running, Success, Attention, Failed
}
