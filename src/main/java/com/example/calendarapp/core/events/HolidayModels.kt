/*
 * Computes Easter Sunday for a year: Orthodox Easter via the Julian computus shifted onto
 * Gregorian dates, and Western Easter via the anonymous Gregorian algorithm.
 */
package com.example.calendarapp.core.events

import java.time.LocalDate

/**
 * Days the Julian calendar trails the Gregorian; for 2024, 20 - 5 - 2 = 13.
 */
private fun julianToGregorianDeltaDays(year: Int): Int =
    year / 100 - year / 400 - 2

// Julian computus, shifted to the Gregorian calendar.
internal fun orthodoxEaster(year: Int): LocalDate {
    val cycle = year % 19
    val yearPosition = year % 4
    val weekPosition = year % 7
    val epact = (cycle * 19 + 15) % 30
    val paschalMonthDay =
        epact + (yearPosition * 2 + weekPosition * 4 - epact + 34) % 7 + 114
    // The day is packed as month*31 + day-1; for 2024, 145 gives Julian April 22, plus 13 is May
    // 5.
    return LocalDate.of(year, paschalMonthDay / 31, paschalMonthDay % 31 + 1)
        .plusDays(julianToGregorianDeltaDays(year).toLong())
}

// Anonymous Gregorian algorithm.
internal fun gregorianEaster(year: Int): LocalDate {
    val century = year / 100
    val yearOfCentury = year % 100
    val centuryQuarter = century / 4
    val centuryRemainder = century % 4
    val solarCorrection = (century + 8) / 25
    val lunarCorrection = (century - solarCorrection + 1) / 3
    val epact = (19 * (year % 19) + century - centuryQuarter - lunarCorrection + 15) % 30
    val weekdayCorrection =
        (32 + 2 * centuryRemainder + 2 * (yearOfCentury / 4) - epact - yearOfCentury % 4) % 7
    val correction =
        (year % 19 + 11 * epact + 22 * weekdayCorrection) / 451
    val easterMonthDay = epact + weekdayCorrection - correction * 7 + 114
    // Same packing: for 2024, 123 gives month 3, day 30 + 1, so March 31.
    return LocalDate.of(year, easterMonthDay / 31, easterMonthDay % 31 + 1)
}
