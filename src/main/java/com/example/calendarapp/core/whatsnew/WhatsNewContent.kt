package com.example.calendarapp.core.whatsnew

/**
 * Release notes shown by WhatsNewScreen, newest first; currentId is the newest note's id (0 when
 * there is none), which WhatsNewPrefs compares with the last seen id.
 */
object WhatsNewContent {
    /**
     * This list holds one note, so currentId is 10015.
     */
    val releases: List<ReleaseNote> = listOf(ReleaseNote(10015, "1.15", "", emptyList()))

    val currentId: Long
        get() = releases.maxOfOrNull { it.id } ?: 0L
}
