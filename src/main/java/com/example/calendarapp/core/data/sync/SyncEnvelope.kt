/*
 * Serializable sync payload holding a protocol number (default 1), encryption parameters and the
 * ciphertext as text.
 */
package com.example.calendarapp.core.data.sync

import com.example.calendarapp.core.data.backup.BackupEncryptionInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class SyncEnvelope(
    val protocol: Int = 1,
    val encryption: BackupEncryptionInfo,
    val ciphertext: String
)
