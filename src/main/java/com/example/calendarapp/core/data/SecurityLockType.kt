package com.example.calendarapp.core.data

/**
 * Способ разблокировки для защищённых областей (системная блокировка устройства или PIN).
 */
enum class SecurityLockType(val storageValue: String, val displayName: String) {
    DeviceCredential(storageValue = "device", displayName = "Как в системе"),
    Pin(storageValue = "pin", displayName = "PIN");

    companion object {
        /**
         * An unknown or null stored value falls back to DeviceCredential, so old or corrupt
         * settings still resolve to the system lock.
         */
        fun fromStorageValue(raw: String?): SecurityLockType =
            entries.firstOrNull { it.storageValue == raw } ?: DeviceCredential
    }
}
