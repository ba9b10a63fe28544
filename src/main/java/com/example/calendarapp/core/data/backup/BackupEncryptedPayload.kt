/*
 * Pairs encrypted backup bytes with the BackupEncryptionInfo that describes them.
 */
package com.example.calendarapp.core.data.backup

data class BackupEncryptedPayload(
    val info: BackupEncryptionInfo,
    val bytes: ByteArray)
