/*
 * Distribution channels the app can come from, with UNKNOWN as catch-all.
 */
package com.example.calendarapp.core.store

enum class AppStore {
    RUSTORE,
    SITE,
    GP,
    HUAWEI,
    UNKNOWN,
}
