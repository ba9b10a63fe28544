/*
 * Builds the list of built-in holidays for one year from the static catalog and its per-year
 * patches, filtered by the user's holiday settings, then groups them into per-date title lists and
 * merges them with the user's own holidays from storage. Enablement is resolved at three levels:
 * source, category and holiday. An explicit setting on a child can switch its parent on even when
 * the parent is off by default.
 */
package com.example.calendarapp.core.events

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import java.time.LocalDate
import java.util.Locale

object HolidayResolver {

    fun builtInForYear(settings: HolidaySettings, year: Int): List<HolidayOccurrence> {
        // This set only suppresses holidays coming from the catalog; additions made by the same
        // patches are not filtered by it.
        val disabledHolidayIds = HolidayCatalog.yearPatches
            .filter { it.year == year }
            .flatMap { it.disabledHolidayIds }
            .toSet()

        val fromCatalog = HolidayCatalog.sources.flatMap { source ->
            if (!isSourceEnabled(source, settings)) return@flatMap emptyList()

            source.categories.flatMap { category ->
                if (!isCategoryEnabled(source, category, settings)) return@flatMap emptyList()

                category.holidays.flatMap { holiday ->
                    if (holiday.id in disabledHolidayIds) return@flatMap emptyList()
                    if (!isHolidayEnabled(source, category, holiday, settings)) return@flatMap emptyList()

                    // A rule may resolve to no date or to several dates in one year, so each
                    // holiday yields zero or more occurrences.
                    holiday.rule.resolve(year).map { date ->
                        HolidayOccurrence(
                            id = holiday.id,
                            sourceId = source.id,
                            categoryId = category.id,
                            date = date,
                            title = holiday.title
                        )
                    }
                }
            }
        }

        // Patch additions skip the source-level check and are gated only by category and holiday
        // enablement. A patch whose source or category id is not in the catalog contributes
        // nothing.
        val fromPatches = HolidayCatalog.yearPatches
            .filter { it.year == year }
            .flatMap { patch ->
                val source = HolidayCatalog.sourceById(patch.sourceId) ?: return@flatMap emptyList()
                val category = source.categories.firstOrNull { it.id == patch.categoryId } ?: return@flatMap emptyList()

                if (!isCategoryEnabled(source, category, settings)) return@flatMap emptyList()

                patch.additions.flatMap { holiday ->
                    if (!isHolidayEnabled(source, category, holiday, settings)) return@flatMap emptyList()
                    holiday.rule.resolve(year).map { date ->
                        HolidayOccurrence(
                            id = holiday.id,
                            sourceId = source.id,
                            categoryId = category.id,
                            date = date,
                            title = holiday.title
                        )
                    }
                }
            }

        // Nothing is deduplicated here. Catalog occurrences come before patch occurrences.
        return fromCatalog + fromPatches
    }

    /**
     * Titles on the same date are deduplicated after trimming and lowercasing, keeping the first
     * spelling seen, so "Easter" and " easter" collapse into "Easter".
     */
    fun builtInMapForYear(settings: HolidaySettings, year: Int): Map<LocalDate, List<String>> {
        return builtInForYear(settings, year)
            .groupBy(HolidayOccurrence::date)
            .mapValues { (_, occurrences) ->
                occurrences
                    .map(HolidayOccurrence::title)
                    .distinctBy { it.trim().lowercase(Locale.ROOT) }
            }
    }

    fun combinedMapForYear(
        entry: CalendarEntry?,
        settings: HolidaySettings,
        year: Int
    ): Map<LocalDate, List<String>> {
        // Custom holidays are merged first, so on a shared date the user's titles appear before
        // the built-in ones and keep their own spelling when the two differ only in case.
        val customByDate = CalendarDataStorage.extractHolidaysForYear(entry, year)
        val builtInByDate = builtInMapForYear(settings, year)

        val merged = linkedMapOf<LocalDate, MutableList<String>>()
        mergeInto(merged, customByDate)
        mergeInto(merged, builtInByDate)
        return merged
    }

    private fun mergeInto(
        destination: MutableMap<LocalDate, MutableList<String>>,
        source: Map<LocalDate, List<String>>
    ) {
        source.forEach { (date, titles) ->
            val bucket = destination.getOrPut(date) { mutableListOf() }
            titles.forEach { title ->
                val exists = bucket.any { it.equals(title, ignoreCase = true) }
                if (!exists) {
                    bucket.add(title)
                }
            }
        }
    }

    /**
     * A source id is checked first, then categories and holidays in catalog order. The first match
     * decides the result, and an unknown id gives false.
     */
    fun isEnabled(id: String, settings: HolidaySettings): Boolean {
        HolidayCatalog.sourceById(id)?.let { source ->
            return isSourceEnabled(source, settings)
        }

        HolidayCatalog.sources.forEach { source ->
            source.categories.forEach { category ->
                if (category.id == id) {
                    return isCategoryEnabled(source, category, settings)
                }
                category.holidays.forEach { holiday ->
                    if (holiday.id == id) {
                        return isHolidayEnabled(source, category, holiday, settings)
                    }
                }
            }
        }

        return false
    }

    private fun isExplicitlyEnabled(settings: HolidaySettings, id: String): Boolean? = settings.isExplicitlyEnabled(id)

    private fun isSourceEnabled(source: HolidaySource, settings: HolidaySettings): Boolean {
        val explicit = isExplicitlyEnabled(settings, source.id)

        if (explicit == true) return true
        // An explicitly enabled category or holiday turns on its source even when the source
        // itself is explicitly off.
        if (source.categories.any { category ->
                isExplicitlyEnabled(settings, category.id) == true ||
                    category.holidays.any { holiday -> isExplicitlyEnabled(settings, holiday.id) == true }
            }
        ) {
            return true
        }

        return explicit ?: source.defaultEnabled
    }

    private fun isCategoryEnabled(
        source: HolidaySource,
        category: HolidayCategory,
        settings: HolidaySettings
    ): Boolean {
        val explicit = isExplicitlyEnabled(settings, category.id)

        if (explicit == true) return true
        if (category.holidays.any { holiday -> isExplicitlyEnabled(settings, holiday.id) == true }) {
            return true
        }
        // An explicit false is honoured only after checking for explicitly enabled holidays, so
        // such a holiday still overrides its category.
        if (explicit == false) return false

        val sourceExplicit = isExplicitlyEnabled(settings, source.id)
        // This reads only the source's own setting or default, not isSourceEnabled, so enabled
        // children elsewhere do not switch this category on.
        val sourceEnabled = sourceExplicit ?: source.defaultEnabled

        if (!sourceEnabled) return false

        return category.defaultEnabled
    }

    private fun isHolidayEnabled(
        source: HolidaySource,
        category: HolidayCategory,
        holiday: HolidayDefinition,
        settings: HolidaySettings
    ): Boolean {
        val explicit = isExplicitlyEnabled(settings, holiday.id)
        // A holiday's own setting, either on or off, overrides everything above it.
        if (explicit != null) return explicit

        val sourceExplicit = isExplicitlyEnabled(settings, source.id)
        val categoryExplicit = isExplicitlyEnabled(settings, category.id)

        if (categoryExplicit == false) return false
        // A source that is explicitly off blocks the holiday unless its category is explicitly on.
        if ((sourceExplicit == false) && categoryExplicit != true) return false

        return when {
            categoryExplicit == true -> holiday.defaultEnabled
            // Here the category has no explicit setting. It can still count as enabled because a
            // sibling holiday is explicitly on. For example, with a source that is off by default,
            // enabling one holiday lets its siblings follow their own defaults.
            !isCategoryEnabled(source, category, settings) -> false
            else -> holiday.defaultEnabled
        }
    }
}
