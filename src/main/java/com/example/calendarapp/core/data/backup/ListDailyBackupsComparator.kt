/*
 * Orders archives newest first by creation time.
 */
package com.example.calendarapp.core.data.backup

import kotlin.comparisons.compareValues

class ListDailyBackupsComparator : Comparator<AutoBackupArchive> {
    override fun compare(o1: AutoBackupArchive, o2: AutoBackupArchive): Int {
        // Arguments are swapped to give descending order.
        return compareValues(o2.createdAtMillis, o1.createdAtMillis)
    }
}
