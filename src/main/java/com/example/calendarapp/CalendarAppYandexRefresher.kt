/*
 * Collects Long values and reloads the Yandex auth session from its store on each one; the value
 * itself is ignored.
 */
package com.example.calendarapp

import com.example.calendarapp.core.auth.YandexAuthSession

import kotlinx.coroutines.flow.FlowCollector

internal class CalendarAppYandexRefresher(
    private val yandexAuthSession: YandexAuthSession
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        yandexAuthSession.refreshFromStore()
    }
}
