/*
 * Defines the two tone values a dialog can take: Default and Destructive.
 */
package com.example.calendarapp.core.ui.components

enum class AppDialogTone {
    Default,
    Destructive,
}
