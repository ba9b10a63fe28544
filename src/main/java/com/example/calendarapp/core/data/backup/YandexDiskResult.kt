/*
 * Outcome of a cloud storage call: a value, an unauthorized response, or a failure carrying a
 * message.
 */
package com.example.calendarapp.core.data.backup

sealed interface YandexDiskResult<out T> {
    data class Success<T>(val value: T) : YandexDiskResult<T>
    data object Unauthorized : YandexDiskResult<Nothing>
    data class Failed(val message: String) : YandexDiskResult<Nothing>
}
