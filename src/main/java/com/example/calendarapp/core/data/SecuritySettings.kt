/*
 * Derives isConfigured: scope None is never configured, and scopes App and Calendars need a
 * non-blank pinHash whenever lockType is Pin.
 */
package com.example.calendarapp.core.data

/**
 * Настройки «Безопасность» из настроек приложения.
 */
data class SecuritySettings(
    val scope: SecurityLockScope = SecurityLockScope.None,
    val protectedCalendarIds: Set<String> = emptySet(),
    val lockType: SecurityLockType = SecurityLockType.DeviceCredential,
    val pinHash: String? = null
) {
    val isConfigured: Boolean
        get() = when (scope) {
            SecurityLockScope.None -> false
            SecurityLockScope.App -> !(lockType == SecurityLockType.Pin && pinHash.isNullOrBlank())
            // Calendars also needs a non-empty protectedCalendarIds, so an empty set reports false
            // even with a valid PIN.
            SecurityLockScope.Calendars -> protectedCalendarIds.isNotEmpty() &&
                !(lockType == SecurityLockType.Pin && pinHash.isNullOrBlank())
        }
}
