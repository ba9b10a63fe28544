/*
 * Checks how HolidayResolver turns HolidaySettings overrides into the built-in holidays shown for
 * 2025. Each assertion chains withOverride onto default settings. An override can be keyed by a
 * single holiday id, a category prefix such as RU_PROFESSIONAL, or a source prefix such as
 * country.ru. The assertions show that a holiday's own override beats its category's, and a source
 * switched off hides everything under it.
 */
package com.example.calendarapp.core.events

import com.example.calendarapp.core.events.HolidayCatalog.RU_NON_WORKING
import com.example.calendarapp.core.events.HolidayCatalog.RU_PROFESSIONAL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HolidayResolverTest {
    /**
     * A holiday id is its category prefix, a dot and a short key, so startsWith on a prefix
     * selects a whole category or source.
     */
    private val victory = "$RU_NON_WORKING.victory_day"
    private val programmer = "$RU_PROFESSIONAL.programmer_day"
    /**
     * Collected into a set, so membership checks ignore order and duplicates.
     */
    private fun ids(settings: HolidaySettings) = HolidayResolver.builtInForYear(settings, 2025).map { it.id }.toSet()

    @Test
    fun overridesDecideWhichBuiltInHolidaysShow() {
        val defaults = HolidaySettings()
        // With defaults, 9 May 2025 maps to exactly one title, so no other default holiday shares
        // that date.
        assertEquals(listOf("День Победы"), HolidayResolver.builtInMapForYear(defaults, 2025)[LocalDate.of(2025, 5, 9)])
        // Professional days and the country.kz source are both off until an override turns them
        // on.
        assertFalse(programmer in ids(defaults))
        assertTrue(ids(defaults).none { it.startsWith("country.kz") })

        // Disabling one holiday hides only it.
        val noVictory = ids(defaults.withOverride(victory, false))
        assertFalse(victory in noVictory)
        assertTrue("$RU_NON_WORKING.russia_day" in noVictory)
        // A category turned on shows its holidays, less one turned off by its own override.
        val professional = ids(defaults.withOverride(RU_PROFESSIONAL, true).withOverride(programmer, false))
        assertTrue("$RU_PROFESSIONAL.teacher_day" in professional)
        assertFalse(programmer in professional)
        // A source turned off hides everything under it; another one turned on shows its holidays.
        assertTrue(ids(defaults.withOverride("country.ru", false)).none { it.startsWith("country.ru") })
        assertTrue(ids(defaults.withOverride("country.kz", true)).any { it.startsWith("country.kz.non_working") })
        // A category with no override of its own counts as enabled once any holiday under it is
        // switched on.
        assertFalse(HolidayResolver.isEnabled(RU_PROFESSIONAL, defaults))
        assertTrue(HolidayResolver.isEnabled(RU_PROFESSIONAL, defaults.withOverride(programmer, true)))
    }
}
