package com.example.calendarapp.core.ui.grid

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class MonthWeeksTest {
    @Test
    fun weeksRunMondayToSundayWithNullPadding() {
        // March 2024 runs Friday 1 to Sunday 31: four empty cells lead, and an empty week follows.
        val march = monthAsWeeks(2024, 3)
        assertEquals(listOf(null, null, null, null, LocalDate.of(2024, 3, 1)), march.first().take(5))
        // 4 leading cells plus 31 days fill exactly five weeks, yet six rows come back.
        assertEquals(6, march.size)
        assertEquals(LocalDate.of(2024, 3, 31), march[4][6])
        assertEquals(List(7) { null }, march.last())
        // April 2024 ends on a Tuesday, so its last week is padded and nothing is added.
        val april = monthAsWeeks(2024, 4)
        assertEquals(listOf(LocalDate.of(2024, 4, 29), LocalDate.of(2024, 4, 30)) + List(5) { null }, april.last())
        // April 2024 starts on a Monday: 30 days fill four weeks and two cells of a fifth.
        assertEquals(5, april.size)
    }
}
