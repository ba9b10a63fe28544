/*
 * Two fully opaque ARGB Compose colors: a year-header accent and a fallback for today.
 */
package com.example.calendarapp.core.ui

import androidx.compose.ui.graphics.Color

val YearHeaderAccentColor = Color(0xFFFF4D00)


val TodayFallbackYellow = Color(0xFFFDEA09)
