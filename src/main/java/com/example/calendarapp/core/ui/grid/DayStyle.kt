/*
 * Colors, optional border and bold flag for a day cell; border width defaults to 2 dp.
 */
package com.example.calendarapp.core.ui.grid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class DayStyle(
    val backgroundColor: Color,
    val textColor: Color,
    val borderColor: Color? = null,
    val borderWidth: Dp = 2.dp,
    val fontWeightBold: Boolean = false
)
