/*
 * Sorts sync groups by the number after an optional leading "S" in their id, so "S10" comes after
 * "S9".
 */
package com.example.calendarapp.core.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues
import kotlin.text.removePrefix

internal class SyncGroupIdOrder<T> : Comparator<SyncGroupInfo> {
    /**
     * An id whose remainder isn't an integer makes toInt throw NumberFormatException.
     */
    override fun compare(first: SyncGroupInfo, second: SyncGroupInfo): Int = compareValues(
        first.id.removePrefix("S").toInt(),
        second.id.removePrefix("S").toInt()
    )
}
