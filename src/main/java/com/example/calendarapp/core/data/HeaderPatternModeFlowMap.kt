/*
 * Exposes the header pattern mode as its own flow built on a HeaderStyleSettings flow. Each
 * collection subscribes to upstream through HeaderPatternModeFlowCollector and adds no buffering
 * or filtering of repeated modes.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.ui.theme.HeaderPatternMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HeaderPatternModeFlowMap(
    private val upstream: Flow<HeaderStyleSettings>,
) : Flow<HeaderPatternMode> {
    override suspend fun collect(collector: FlowCollector<HeaderPatternMode>) {
        upstream.collect(HeaderPatternModeFlowCollector(collector))
    }
}
