/*
 * Tests the pure functions that turn a schedule draft into the rows shown for one date. Main
 * lessons are keyed by "day:lesson" strings. With several weeks the day index passes 6 and depends
 * on a first-week start date. Custom month schedules pick dates from a listed-days text or a rule,
 * and they read completion flags by a date-based key.
 */
package com.example.calendarapp.core.ui.screens.schedules

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleDayRowsTest {
    /**
     * 7 December 2026 is a Monday, so it maps to day 0.
     */
    private val monday = LocalDate.of(2026, 12, 7)
    private fun t(h: Int, m: Int = 0) = LocalTime.of(h, m)

    @Test
    fun schoolDayKeepsFilledLessonsInTimeOrder() {
        // Key "0:0" is Monday's first lesson; with the zero lesson enabled, its number is shown as
        // 0.
        val schedule = UserScheduleDraft(
            zeroLessonEnabled = true,
            bells = listOf(ScheduleBellRow(t(8), t(8, 45)), ScheduleBellRow(t(9), t(9, 45)), ScheduleBellRow(t(10), t(10, 45))),
            mainLessons = mapOf(
                "0:0" to ScheduleLessonCell(subject = "Математика", cabinet = "12"),
                "0:1" to ScheduleLessonCell(active = false, subject = "Физика"),
                "0:2" to ScheduleLessonCell(subject = " "),
                "1:0" to ScheduleLessonCell(subject = "Химия")
            ),
            additionalLessons = listOf(AdditionalLessonRow(start = t(8, 50), title = "Кружок", days = setOf(0, 2)))
        )
        val rows = scheduleRowsForDate(schedule, monday)
        // The inactive physics cell and the blank third cell are dropped. The club at 8:50 on days
        // 0 and 2 sorts after the 8:00 lesson.
        assertEquals(listOf("Математика", "Кружок"), rows.map { it.title })
        assertEquals("0", rows[0].number)
        assertEquals("12", rows[0].cabinet)
        // Tuesday, day 1, keeps only its own lesson, because the club's days are 0 and 2.
        assertEquals(listOf("Химия"), scheduleRowsForDate(schedule, monday.plusDays(1)).map { it.title })
        // Thursday, day 3, has no main lessons and no club, so it gets no rows.
        assertTrue(scheduleRowsForDate(schedule, monday.plusDays(3)).isEmpty())
    }

    @Test
    fun severalWeeksNeedTheFirstWeekAndRotate() {
        val schedule = UserScheduleDraft(
            weekCount = 2,
            mainLessons = mapOf("0:0" to ScheduleLessonCell(subject = "A"), "7:0" to ScheduleLessonCell(subject = "B"))
        )
        // With two weeks and no first-week start, the date cannot be placed in a week, so the
        // index is null.
        assertNull(scheduleDayIndexForDate(schedule, monday, firstWeekStart = null))
        val firstWeek = monday.minusWeeks(1)
        // With the first week starting a week earlier, this Monday is in the second week, so its
        // index is 7 and the lesson is B.
        assertEquals("B", scheduleRowsForDate(schedule, monday, firstWeek).single().title)
        // One week later the rotation wraps back to the first week.
        assertEquals("A", scheduleRowsForDate(schedule, monday.plusWeeks(1), firstWeek).single().title)
        // Dates before the first week also rotate: one week before it gives -1, which maps to the
        // second week.
        assertEquals("B", scheduleRowsForDate(schedule, monday.minusWeeks(2), firstWeek).single().title)
    }

    @Test
    fun monthCardsFollowTheirRuleAndReadCompletions() {
        val row = CustomScheduleRow(id = "r", start = t(7), title = "Счета")
        // customTrackDone makes rows read their done flag from customCompletions.
        val schedule = UserScheduleDraft(
            type = ScheduleType.Custom,
            customPeriod = CustomSchedulePeriod.Month,
            customTrackDone = true,
            customMonthCards = listOf(
                CustomMonthScheduleCard(rows = listOf(row), datesText = "1, 15"),
                CustomMonthScheduleCard(rows = listOf(row.copy(id = "e", title = "Отчёт")), rule = CustomMonthRule.LastDay, offsetDays = "1")
            ),
            customCompletions = mapOf("2026-12-15:month:0:r" to true)
        )
        // The 15th appears in the first card's dates text "1, 15".
        val fifteenth = scheduleRowsForDate(schedule, LocalDate.of(2026, 12, 15)).single()
        assertTrue(fifteenth.done)
        // The key is the date, "month", the card index 0 and the row id, joined by colons.
        assertEquals("2026-12-15:month:0:r", fifteenth.completionKey)
        // The second card's rule gives the last day, 31 December, and the offset of 1 moves it
        // back to the 30th.
        assertEquals("Отчёт", scheduleRowsForDate(schedule, LocalDate.of(2026, 12, 30)).single().title)
        // The 31st has no rows: the offset moved the rule's date off it, and 31 is not in the
        // first card's list.
        assertTrue(scheduleRowsForDate(schedule, LocalDate.of(2026, 12, 31)).isEmpty())
    }
}
