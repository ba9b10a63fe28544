/*
 * Maps lock scopes to stored strings; null or unknown stored values read back as None.
 */
package com.example.calendarapp.core.data

enum class SecurityLockScope(val storageValue: String) {
    None("none"),
    App("app"),
    Calendars("calendars");

    companion object {
        fun fromStorageValue(raw: String?): SecurityLockScope {
            return entries.firstOrNull { it.storageValue == raw } ?: None
        }
    }
}
