/*
 * Four plain constants with no fields; callers branch on the one returned.
 */
package com.example.calendarapp.widget

/**
 * Outcome of WidgetAccessController.requestPin.
 */
enum class WidgetPinRequestResult {
    REQUESTED,
    ALREADY_EXISTS,
    UNSUPPORTED,
    NOT_REQUESTED
}
