/*
 * Records which backup sections an import changed, with one flag per area.
 */
package com.example.calendarapp.core.data.backup

data class BackupImportSummary(
    val calendarsChanged: Boolean,
    val calendarDataChanged: Boolean,
    val tasksChanged: Boolean,
    val schedulesChanged: Boolean,
    val appSettingsChanged: Boolean,
    val eventSettingsChanged: Boolean
) {
    /**
     * True if any of the six flags is set, and false only when all are false.
     */
    val changed: Boolean
        get() = calendarsChanged ||
            calendarDataChanged ||
            tasksChanged ||
            schedulesChanged ||
            appSettingsChanged ||
            eventSettingsChanged
}
