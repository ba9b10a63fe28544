/*
 * Identifies a tab color choice by id, with separate inactive and active colors.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.ui.graphics.Color

internal data class TaskTabColorOption(
    val id: String,
    val inactiveColor: Color,
    val activeColor: Color
)
