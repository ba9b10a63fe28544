/*
 * Serializable index of the latest backup generation plus an optional previous one.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
internal data class RollingBackupIndex(
    val latest: RollingBackupGeneration,
    val previous: RollingBackupGeneration? = null
)
