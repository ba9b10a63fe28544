/*
 * Bundles fill, optional border and indicator colours into one value-equal key.
 */
package com.example.calendarapp.widget

internal data class TileBitmapKey(
    val fillColor: Int,
    val borderColor: Int?,
    val indicatorColor: Int?
)
