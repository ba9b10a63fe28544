/*
 * Converts each preferences snapshot into a SecuritySettings value and emits it downstream. The
 * value is built from the lock scope, the protected calendar ids, the lock type and the stored PIN
 * hash.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_SECURITY_CALENDAR_IDS
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_SECURITY_LOCK_SCOPE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_SECURITY_LOCK_TYPE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_SECURITY_PIN_HASH
import com.example.calendarapp.core.data.AppSettingsPrefs.parseSecurityCalendarIds
import kotlinx.coroutines.flow.FlowCollector

internal class SecuritySettingsMappingCollector(
    private val collector: FlowCollector<SecuritySettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Values are passed positionally in the order scope, calendar ids, type, hash. Scope and
        // type parsing is left to their fromStorageValue lookups. A blank stored PIN hash is
        // turned into null, the same as an absent one.
        collector.emit(
            SecuritySettings(
                SecurityLockScope.fromStorageValue(value[KEY_SECURITY_LOCK_SCOPE]),
                parseSecurityCalendarIds(value[KEY_SECURITY_CALENDAR_IDS]),
                SecurityLockType.fromStorageValue(value[KEY_SECURITY_LOCK_TYPE]),
                value[KEY_SECURITY_PIN_HASH]?.takeIf { it.isNotBlank() }
            )
        )
    }
}
