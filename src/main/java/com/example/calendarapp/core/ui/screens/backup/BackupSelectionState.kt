/*
 * Selection states for a backup checkbox: Checked, Unchecked, or a third Partial state.
 */
package com.example.calendarapp.core.ui.screens.backup

internal enum class BackupSelectionState {
    Checked,
    Unchecked,
    Partial
}
