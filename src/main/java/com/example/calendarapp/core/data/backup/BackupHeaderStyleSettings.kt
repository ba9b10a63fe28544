/*
 * Serializable snapshot of header style settings for backups, holding mode strings, color hex
 * strings, gradient values and an optional file image reference.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be absent from decoded input, while all the others are required.
 */
@Serializable
data class BackupHeaderStyleSettings(
    val styleMode: String,
    val lastNonFileStyleMode: String,
    val patternMode: String,
    val solidColorHex: String,
    val gradientStartColorHex: String,
    val gradientEndColorHex: String,
    val gradientMidpoint: Float,
    val gradientSoftness: Float,
    val gradientAngleDegrees: Float,
    val headerTextColorHex: String? = null,
    val headerButtonsColorHex: String? = null,
    val fileImageId: String? = null,
    val fileIsDarkBackground: Boolean,
    val imagePath: String? = null
)
