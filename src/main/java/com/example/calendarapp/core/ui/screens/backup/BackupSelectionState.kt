package com.example.calendarapp.core.ui.screens.backup

/**
 * Partial marks a node with only some descendants checked.
 */
private enum class BackupSelectionState {
    Checked,
    Unchecked,
    Partial
}
