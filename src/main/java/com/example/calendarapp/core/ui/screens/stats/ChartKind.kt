/*
 * Names the three kinds of chart a card can show.
 */
package com.example.calendarapp.core.ui.screens.stats

internal enum class ChartKind { Bars, Line, Ranking }
