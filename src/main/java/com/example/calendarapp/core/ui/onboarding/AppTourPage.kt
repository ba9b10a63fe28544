/*
 * Describes one tour page: its image resource, caption, photo placement, and an optional more-menu
 * icon flag that defaults to off.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.annotation.DrawableRes

private data class AppTourPage(
    @DrawableRes val imageRes: Int,
    val text: String,
    val photoPosition: TourPhotoPosition,
    val showsMoreMenuIcon: Boolean = false,
)
