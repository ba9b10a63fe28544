/*
 * Holds the calendar background settings as a data class that kotlinx.serialization can write to
 * and read from a backup.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

/**
 * Only fileImageId and imagePath have defaults, so decoding succeeds without them (giving null),
 * while every other field must be present in the input.
 */
@Serializable
data class BackupCalendarBackgroundSettings(
    val isEnabled: Boolean,
    val styleMode: String,
    val lastNonFileStyleMode: String,
    val solidColorHex: String,
    val gradientStartColorHex: String,
    val gradientEndColorHex: String,
    val gradientMidpoint: Float,
    val gradientSoftness: Float,
    val gradientAngleDegrees: Float,
    val fileImageId: String? = null,
    val fileScale: Float,
    val fileRotationDegrees: Float,
    val fileOffsetXFraction: Float,
    val fileOffsetYFraction: Float,
    val backgroundAlpha: Float,
    val tileAlpha: Float,
    val imagePath: String? = null
)
