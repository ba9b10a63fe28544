/*
 * Three widget info actions: None, Retry, or opening the app settings.
 */
package com.example.calendarapp.core.ui.screens

internal enum class WidgetInfoAction {
    None,
    Retry,
    OpenAppSettings
}
