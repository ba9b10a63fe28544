/*
 * Increments a shared Int state once per positive value received, so a value of 3 adds 1 and a
 * value of 0 adds nothing.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DataRestoreRefreshCollector(
    private val dataRestoreRefreshKeyDelegate: MutableState<Int>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value > 0L) {
            dataRestoreRefreshKeyDelegate.value += 1
        }
    }
}
