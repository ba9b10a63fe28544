package com.example.calendarapp.widget

/**
 * The widget kinds the app can ask the launcher to pin.
 */
enum class WidgetPinTarget {
    /**
     * TASKS and SCHEDULE are the two list widgets that have services in this package.
     */
    CALENDAR,
    TASKS,
    SCHEDULE
}
