/*
 * Holds rolling backup state, with one computed flag.
 */
package com.example.calendarapp.core.data.backup

data class RollingBackupStatus(
    val dataRevision: Long? = null,
    val latestBackupRevision: Long? = null,
    val createdAtMillis: Long? = null,
    val isCreating: Boolean = false,
    val error: String? = null
) {
    /**
     * False only when both revisions are non-null and equal and error is null; revisions 5 and 5
     * with no error give false.
     */
    val backupDirty: Boolean
        get() = dataRevision == null || latestBackupRevision == null || dataRevision != latestBackupRevision || error != null
}
