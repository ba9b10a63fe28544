/*
 * Defines two placement values, Top and Bottom, visible only inside this file.
 */
package com.example.calendarapp.core.ui.onboarding

private enum class TourPhotoPosition {
    Top,
    Bottom,
}
