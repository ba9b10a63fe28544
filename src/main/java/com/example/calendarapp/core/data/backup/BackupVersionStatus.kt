/*
 * A closed set of four outcomes of a backup version check, each with a message, so a when over
 * them can be exhaustive.
 */
package com.example.calendarapp.core.data.backup

sealed class BackupVersionStatus {
    abstract val message: String

    data class Compatible(override val message: String) : BackupVersionStatus()

    data class CompatibleWithMigration(
        override val message: String
    ) : BackupVersionStatus()

    data class Unsupported(override val message: String) : BackupVersionStatus()

    data class PasswordRequired(override val message: String) : BackupVersionStatus()
}
