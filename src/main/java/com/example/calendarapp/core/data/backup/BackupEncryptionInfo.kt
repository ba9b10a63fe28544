/*
 * Serializable record of how a backup payload was encrypted and where it is, with salt and IV kept
 * as Base64 text.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupEncryptionInfo(
    val algorithm: String,
    val kdf: String,
    val iterations: Int,
    val saltBase64: String,
    val ivBase64: String,
    val payloadPath: String
)
