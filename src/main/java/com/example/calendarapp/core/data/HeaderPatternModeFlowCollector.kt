/*
 * Projects each HeaderStyleSettings value to its patternMode and forwards only that. Changes to
 * other fields therefore still re-emit the same mode downstream.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.ui.theme.HeaderPatternMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import kotlinx.coroutines.flow.FlowCollector

internal class HeaderPatternModeFlowCollector(
    private val downstream: FlowCollector<HeaderPatternMode>,
) : FlowCollector<HeaderStyleSettings> {
    override suspend fun emit(value: HeaderStyleSettings) {
        downstream.emit(value.patternMode)
    }
}
