/*
 * Ranks each conflict key into a bucket (0, 1 or 2) and compares only the ranks, so conflicts in
 * the same bucket compare equal.
 */
package com.example.calendarapp.core.data.sync

// Orders conflicts: child keys first, then top-level keys, "schedule" entries last.
class ConflictComparator : Comparator<CloudSyncConflict> {
    override fun compare(first: CloudSyncConflict, second: CloudSyncConflict): Int =
        compareValues(
            if (SyncKeys.parent(first.key) != null) {
                0
            } else if (SyncKeys.parts(first.key)[0] == "schedule") {
                2
            } else {
                1
            },
            if (SyncKeys.parent(second.key) != null) {
                0
            } else if (SyncKeys.parts(second.key)[0] == "schedule") {
                2
            } else {
                1
            }
        )
}
