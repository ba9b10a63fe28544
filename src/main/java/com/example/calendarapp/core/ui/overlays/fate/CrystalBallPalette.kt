/*
 * Holds the ten colors of one crystal ball look, from the sky gradient and glow through ball
 * shading to text.
 */
package com.example.calendarapp.core.ui.overlays.fate

import androidx.compose.ui.graphics.Color

private data class CrystalBallPalette(
    val skyTop: Color,
    val skyBottom: Color,
    val glow: Color,
    val ballCore: Color,
    val ballMid: Color,
    val ballEdge: Color,
    val rim: Color,
    val title: Color,
    val text: Color,
    val secondaryText: Color,
)
