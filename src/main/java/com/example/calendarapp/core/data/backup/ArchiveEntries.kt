/*
 * Holds archive contents as two mutable maps keyed by string, one for text entries and one for
 * binary entries.
 */
package com.example.calendarapp.core.data.backup

internal data class ArchiveEntries(
    val textEntries: MutableMap<String, String>,
    val binaryEntries: MutableMap<String, ByteArray>
)
