/*
 * Orders sync variants so local ones sort before non-local ones.
 */
package com.example.calendarapp.core.data.sync

private class LocalFirstComparator : Comparator<CloudSyncVariant> {
    override fun compare(first: CloudSyncVariant, second: CloudSyncVariant): Int =
        compareValues(second.isLocal, first.isLocal)
}
