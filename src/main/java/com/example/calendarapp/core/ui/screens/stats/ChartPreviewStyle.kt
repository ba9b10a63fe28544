/*
 * Lists the three preview styles a placeholder card can use.
 */
package com.example.calendarapp.core.ui.screens.stats

internal enum class ChartPreviewStyle { Bars, Line, Split }
