package com.example.calendarapp.widget

/**
 * Where a widget tap lands in the app: a calendar's month, one day of it, or the tasks screen.
 */
enum class WidgetOpenTarget {
    /**
     * The names travel in intent extras, so renaming an entry changes what is read back.
     */
    MONTH,
    DAY,
    TASKS
}
