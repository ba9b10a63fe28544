/*
 * Builds a fixed catalog of holiday data for nine countries. `sources` holds one HolidaySource per
 * country, each made by `country` with a non-working category and a traditional category.
 * `yearPatches` adds exact dates for one year to some of those categories. The helpers `fixed`,
 * `range` and `lunarPatch` build each definition id by putting the category id in front of a short
 * local id, which keeps ids apart across countries and categories. All values are computed once,
 * when the object is first initialized, and the lists are never changed afterwards.
 */
package com.example.calendarapp.core.events

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Bundled holiday data for additional countries.
 *
 * Each country has a non-working category and a traditional category.
 * Lunar holidays are given as explicit per-year patches with exact dates.
 */
object AdditionalCountryHolidayCatalog {
    /**
     * These category ids must be the same text that `country` builds from each sourceId plus
     * ".non_working" or ".traditional". If one differs, its definitions get an id prefix that does
     * not match the category they sit in. The fields must stay above `sources`. Object properties
     * are initialized in source order, so moving them below would leave them null while `sources`
     * is built.
     */
    private val kzNonWorking = "country.kz.non_working"
    private val kzTraditional = "country.kz.traditional"
    private val uaNonWorking = "country.ua.non_working"
    private val uaTraditional = "country.ua.traditional"
    private val kgNonWorking = "country.kg.non_working"
    private val kgTraditional = "country.kg.traditional"
    private val mdNonWorking = "country.md.non_working"
    private val mdTraditional = "country.md.traditional"
    private val tjNonWorking = "country.tj.non_working"
    private val tjTraditional = "country.tj.traditional"
    private val amNonWorking = "country.am.non_working"
    private val amTraditional = "country.am.traditional"
    private val azNonWorking = "country.az.non_working"
    private val azTraditional = "country.az.traditional"
    private val uzNonWorking = "country.uz.non_working"
    private val uzTraditional = "country.uz.traditional"
    private val tmNonWorking = "country.tm.non_working"
    private val tmTraditional = "country.tm.traditional"

    /**
     * Each country lists its non-working definitions first, then its traditional ones. The same
     * local id can appear in both lists without clashing, because the category prefix differs. For
     * example, Kyrgyzstan's "nooruz" becomes "country.kg.non_working.nooruz" and
     * "country.kg.traditional.nooruz". Rules that are not plain dates are built directly as
     * HolidayDefinition values. Easter-based offsets are passed unchanged and may be negative, as
     * with -7 for the Moldovan palm_sunday entry. Two definitions may share a rule but not an id:
     * the Ukrainian trinity and the Moldovan green_sunday both use OrthodoxEasterOffset(49).
     */
    val sources: List<HolidaySource> = listOf(
        country(
            sourceId = "country.kz",
            title = "Казахстан",
            nonWorking = listOf(
                range(kzNonWorking, "new_year", "Новый год", 1, 1, 2),
                fixed(kzNonWorking, "orthodox_christmas", "Православное Рождество", 1, 7),
                fixed(kzNonWorking, "womens_day", "Международный женский день", 3, 8),
                range(kzNonWorking, "nauryz", "Наурыз мейрамы", 3, 21, 23),
                fixed(kzNonWorking, "unity_day", "Праздник единства народа Казахстана", 5, 1),
                fixed(kzNonWorking, "defender_day", "День защитника Отечества", 5, 7),
                fixed(kzNonWorking, "victory_day", "День Победы", 5, 9),
                fixed(kzNonWorking, "capital_day", "День столицы", 7, 6),
                fixed(kzNonWorking, "constitution_day", "День Конституции", 8, 30),
                fixed(kzNonWorking, "republic_day", "День Республики", 10, 25),
                fixed(kzNonWorking, "independence_day", "День Независимости", 12, 16)
            ),
            traditional = listOf(
                fixed(kzTraditional, "korisu", "Көрісу күні (Амал)", 3, 14),
                fixed(kzTraditional, "nauryz", "Наурыз", 3, 22),
                HolidayDefinition(
                    id = "$kzTraditional.dombyra_day",
                    title = "Национальный день домбры",
                    rule = HolidayRule.NthWeekday(7, DayOfWeek.SUNDAY, 1)
                )
            )
        ),
        country(
            sourceId = "country.ua",
            title = "Украина",
            nonWorking = listOf(
                fixed(uaNonWorking, "new_year", "Новый год", 1, 1),
                fixed(uaNonWorking, "womens_day", "Международный женский день", 3, 8),
                fixed(uaNonWorking, "labor_day", "День труда", 5, 1),
                fixed(uaNonWorking, "remembrance_day", "День памяти и победы над нацизмом", 5, 8),
                HolidayDefinition("$uaNonWorking.easter", "Пасха", rule = HolidayRule.OrthodoxEasterOffset(0)),
                HolidayDefinition("$uaNonWorking.trinity", "Троица", rule = HolidayRule.OrthodoxEasterOffset(49)),
                fixed(uaNonWorking, "constitution_day", "День Конституции Украины", 6, 28),
                fixed(uaNonWorking, "statehood_day", "День Украинской Государственности", 7, 15),
                fixed(uaNonWorking, "independence_day", "День Независимости Украины", 8, 24),
                fixed(uaNonWorking, "christmas", "Рождество Христово", 12, 25)
            ),
            traditional = listOf(
                fixed(uaTraditional, "malanka", "Маланка", 1, 13),
                HolidayDefinition(
                    id = "$uaTraditional.vyshyvanka_day",
                    title = "День вышиванки",
                    rule = HolidayRule.NthWeekday(5, DayOfWeek.THURSDAY, 3)
                ),
                fixed(uaTraditional, "ivana_kupala", "Ивана Купала", 6, 24),
                fixed(uaTraditional, "pokrova", "Покрова", 10, 1),
                fixed(uaTraditional, "st_nicholas", "День святого Николая", 12, 6)
            )
        ),
        country(
            sourceId = "country.kg",
            title = "Кыргызстан",
            nonWorking = listOf(
                range(kgNonWorking, "new_year_holidays", "Новогодние каникулы", 1, 1, 6),
                fixed(kgNonWorking, "orthodox_christmas", "Православное Рождество", 1, 7),
                fixed(kgNonWorking, "womens_day", "Международный женский день", 3, 8),
                fixed(kgNonWorking, "nooruz", "Нооруз", 3, 21),
                range(kgNonWorking, "may_holidays", "Майские каникулы", 5, 1, 8),
                fixed(kgNonWorking, "constitution_day", "День Конституции", 5, 5),
                fixed(kgNonWorking, "victory_day", "День Победы", 5, 9),
                fixed(kgNonWorking, "independence_day", "День независимости", 8, 31)
            ),
            traditional = listOf(
                fixed(kgTraditional, "ak_kalpak", "День ак-калпака", 3, 5),
                fixed(kgTraditional, "nooruz", "Нооруз", 3, 21),
                fixed(kgTraditional, "komuz_day", "День комуза", 9, 9)
            )
        ),
        country(
            sourceId = "country.md",
            title = "Молдова",
            nonWorking = listOf(
                fixed(mdNonWorking, "new_year", "Новый год", 1, 1),
                range(mdNonWorking, "orthodox_christmas", "Рождество Христово по старому стилю", 1, 7, 8),
                fixed(mdNonWorking, "womens_day", "Международный женский день", 3, 8),
                HolidayDefinition("$mdNonWorking.easter", "Пасха", rule = HolidayRule.OrthodoxEasterOffset(0)),
                HolidayDefinition("$mdNonWorking.easter_monday", "Второй день Пасхи", rule = HolidayRule.OrthodoxEasterOffset(1)),
                HolidayDefinition("$mdNonWorking.memorial_monday", "Пасха Блаженных", rule = HolidayRule.OrthodoxEasterOffset(8)),
                fixed(
                    mdNonWorking,
                    "labor_day",
                    "День международной солидарности трудящихся",
                    5,
                    1
                ),
                fixed(mdNonWorking, "victory_europe_day", "День Победы и День Европы", 5, 9),
                fixed(mdNonWorking, "childrens_day", "Международный день защиты детей", 6, 1),
                fixed(mdNonWorking, "independence_day", "День независимости", 8, 27),
                fixed(mdNonWorking, "language_day", "День румынского языка", 8, 31),
                fixed(mdNonWorking, "christmas", "Рождество Христово по новому стилю", 12, 25)
            ),
            traditional = listOf(
                fixed(mdTraditional, "martisor", "Мэрцишор", 3, 1),
                HolidayDefinition("$mdTraditional.palm_sunday", "Вербное воскресенье", rule = HolidayRule.OrthodoxEasterOffset(-7)),
                HolidayDefinition("$mdTraditional.ascension", "Вознесение", rule = HolidayRule.OrthodoxEasterOffset(39)),
                HolidayDefinition("$mdTraditional.green_sunday", "Думиника Маре", rule = HolidayRule.OrthodoxEasterOffset(49)),
                HolidayDefinition(
                    id = "$mdTraditional.wine_day",
                    title = "Национальный день вина",
                    rule = HolidayRule.NthWeekday(10, DayOfWeek.SATURDAY, 1)
                )
            )
        ),
        country(
            sourceId = "country.tj",
            title = "Таджикистан",
            nonWorking = listOf(
                fixed(tjNonWorking, "new_year", "Новый год", 1, 1),
                fixed(tjNonWorking, "armed_forces", "День Вооружённых сил", 2, 23),
                fixed(tjNonWorking, "mothers_day", "День матери", 3, 8),
                range(tjNonWorking, "navruz", "Международный праздник Навруз", 3, 21, 24),
                fixed(tjNonWorking, "victory_day", "День Победы", 5, 9),
                fixed(tjNonWorking, "unity_day", "День национального единства", 6, 27),
                fixed(tjNonWorking, "independence_day", "День государственной независимости", 9, 9),
                fixed(tjNonWorking, "constitution_day", "День Конституции", 11, 6)
            ),
            traditional = listOf(
                fixed(tjTraditional, "sada", "Праздник Сада", 1, 30),
                fixed(tjTraditional, "navruz", "Навруз", 3, 21),
                fixed(tjTraditional, "mehrgon", "Праздник Мехргон", 10, 2)
            )
        ),
        country(
            sourceId = "country.am",
            title = "Армения",
            nonWorking = listOf(
                range(amNonWorking, "new_year", "Новый год", 1, 1, 2),
                fixed(amNonWorking, "christmas", "Рождество и Богоявление", 1, 6),
                fixed(amNonWorking, "army_day", "День армии", 1, 28),
                fixed(amNonWorking, "womens_day", "Женский праздник", 3, 8),
                fixed(amNonWorking, "genocide_remembrance", "День памяти жертв Геноцида армян", 4, 24),
                fixed(amNonWorking, "labor_day", "День труда", 5, 1),
                fixed(amNonWorking, "victory_peace_day", "Праздник Победы и Мира", 5, 9),
                fixed(amNonWorking, "republic_day", "День Республики", 5, 28),
                fixed(amNonWorking, "constitution_day", "День Конституции", 7, 5),
                fixed(amNonWorking, "independence_day", "День Независимости", 9, 21),
                fixed(amNonWorking, "new_year_eve", "Канун Нового года", 12, 31)
            ),
            traditional = listOf(
                fixed(amTraditional, "trndez", "Трндез", 2, 13),
                fixed(amTraditional, "motherhood_beauty", "Праздник материнства и красоты", 4, 7),
                HolidayDefinition("$amTraditional.vardavar", "Вардавар", rule = HolidayRule.GregorianEasterOffset(98)),
                HolidayDefinition("$amTraditional.translators_day", "Праздник святых переводчиков", rule = HolidayRule.NthWeekday(10, DayOfWeek.SATURDAY, 2))
            )
        ),
        country(
            sourceId = "country.az",
            title = "Азербайджан",
            nonWorking = listOf(
                range(azNonWorking, "new_year", "Новый год", 1, 1, 2),
                fixed(azNonWorking, "mourning_day", "День всенародной скорби", 1, 20),
                fixed(azNonWorking, "womens_day", "Международный женский день", 3, 8),
                range(azNonWorking, "novruz", "Новруз", 3, 20, 24),
                fixed(azNonWorking, "victory_day", "День Победы над фашизмом", 5, 9),
                fixed(azNonWorking, "independence_day", "День независимости", 5, 28),
                fixed(azNonWorking, "salvation_day", "День национального спасения", 6, 15),
                fixed(azNonWorking, "armed_forces", "День Вооружённых сил", 6, 26),
                fixed(azNonWorking, "victory_day_2020", "День Победы", 11, 8),
                fixed(azNonWorking, "flag_day", "День государственного флага", 11, 9),
                fixed(azNonWorking, "solidarity_day", "День солидарности азербайджанцев мира", 12, 31)
            ),
            traditional = listOf(
                fixed(azTraditional, "youth_day", "День молодёжи Азербайджана", 2, 2),
                fixed(azTraditional, "novruz", "Новруз", 3, 20)
            )
        ),
        country(
            sourceId = "country.uz",
            title = "Узбекистан",
            nonWorking = listOf(
                fixed(uzNonWorking, "new_year", "Новый год", 1, 1),
                fixed(uzNonWorking, "womens_day", "Международный женский день", 3, 8),
                fixed(uzNonWorking, "navruz", "Навруз", 3, 21),
                fixed(uzNonWorking, "memory_day", "День памяти и почестей", 5, 9),
                fixed(uzNonWorking, "independence_day", "День независимости", 9, 1),
                fixed(uzNonWorking, "teachers_day", "День учителей и наставников", 10, 1),
                fixed(uzNonWorking, "constitution_day", "День Конституции", 12, 8)
            ),
            traditional = listOf(
                fixed(uzTraditional, "navruz", "Навруз", 3, 21),
                fixed(uzTraditional, "sumalak_day", "Праздник сумаляка", 3, 22),
                HolidayDefinition("$uzTraditional.melon_day", "Праздник дыни", rule = HolidayRule.NthWeekday(8, DayOfWeek.SUNDAY, 2))
            )
        ),
        country(
            sourceId = "country.tm",
            title = "Туркменистан",
            nonWorking = listOf(
                fixed(tmNonWorking, "new_year", "Новый год", 1, 1),
                fixed(tmNonWorking, "womens_day", "Международный женский день", 3, 8),
                range(tmNonWorking, "spring_holiday", "Национальный праздник весны", 3, 21, 22),
                fixed(tmNonWorking, "constitution_flag_day", "День Конституции и Государственного флага", 5, 18),
                fixed(tmNonWorking, "independence_day", "День независимости", 9, 27),
                fixed(tmNonWorking, "memorial_day", "День памяти", 10, 6),
                fixed(tmNonWorking, "neutrality_day", "Международный день нейтралитета", 12, 12)
            ),
            traditional = listOf(
                HolidayDefinition("$tmTraditional.horse_day", "Праздник туркменского скакуна", rule = HolidayRule.LastWeekday(4, DayOfWeek.SUNDAY)),
                HolidayDefinition("$tmTraditional.carpet_day", "Праздник туркменского ковра", rule = HolidayRule.LastWeekday(5, DayOfWeek.SUNDAY)),
                HolidayDefinition(
                    id = "$tmTraditional.harvest_day",
                    title = "Праздник урожая",
                    rule = HolidayRule.NthWeekday(11, DayOfWeek.SUNDAY, 2)
                )
            )
        )
    )

    /**
     * Every patch here is for 2026 and goes to a non_working category. The sourceId and categoryId
     * are written as literal strings, but they are the same text as the category fields above and
     * the ids `country` derives. The trailing numbers are the days within the given month, so one
     * call can cover several consecutive days. For example, the Azerbaijani ramadan entry with 3,
     * 20, 21 becomes two dates, March 20 and 21, 2026. The Turkmen gurban entry gives three dates,
     * May 27 to 29. The Ukrainian, Moldovan and Armenian sources have no patches.
     */
    val yearPatches: List<HolidayYearPatch> = listOf(
        lunarPatch(
            "country.kz",
            "country.kz.non_working",
            "qurban",
            "Первый день Курбан-айта",
            2026,
            5,
            27
        ),
        lunarPatch(
            "country.kg",
            "country.kg.non_working",
            "orozo_ait",
            "Орозо айт",
            2026,
            3,
            20
        ),
        lunarPatch(
            "country.kg",
            "country.kg.non_working",
            "kurman_ait",
            "Курман айт",
            2026,
            5,
            27
        ),
        lunarPatch(
            "country.tj",
            "country.tj.non_working",
            "ramazon",
            "Праздник Рамазон",
            2026,
            3,
            20
        ),
        lunarPatch(
            "country.tj",
            "country.tj.non_working",
            "kurbon",
            "Праздник Курбон",
            2026,
            5,
            27
        ),
        lunarPatch(
            "country.az",
            "country.az.non_working",
            "ramadan",
            "Рамазан байрамы",
            2026,
            3,
            20,
            21
        ),
        lunarPatch(
            "country.az",
            "country.az.non_working",
            "qurban",
            "Гурбан байрамы",
            2026,
            5,
            27,
            28
        ),
        lunarPatch(
            "country.uz",
            "country.uz.non_working",
            "ramadan",
            "Рамазан хайит",
            2026,
            3,
            20
        ),
        lunarPatch(
            "country.uz",
            "country.uz.non_working",
            "qurban",
            "Курбан хайит",
            2026,
            5,
            27
        ),
        lunarPatch(
            "country.tm",
            "country.tm.non_working",
            "oraza",
            "Ораза байрамы",
            2026,
            3,
            20
        ),
        lunarPatch(
            "country.tm",
            "country.tm.non_working",
            "gurban",
            "Гурбан байрамы",
            2026,
            5,
            27,
            28,
            29
        )
    )

    /**
     * Builds the id by joining the category id and the local id with a dot. For example,
     * fixed(kzNonWorking, "womens_day", …, 3, 8) gives the id "country.kz.non_working.womens_day"
     * with the rule FixedDate(3, 8), meaning month 3, day 8. Month and day are passed on unchanged
     * and are not checked here.
     */
    private fun fixed(categoryId: String, id: String, title: String, month: Int, day: Int) =
        HolidayDefinition("$categoryId.$id", title, rule = HolidayRule.FixedDate(month, day))

    /**
     * Month, startDay and endDay go straight into the DateRange rule. Every call in `sources`
     * passes a startDay below its endDay. For example, Kazakhstan's nauryz passes month 3, days 21
     * to 23. The id is formed the same way as in `fixed`, so range entries and fixed entries share
     * one id scheme.
     */
    private fun range(categoryId: String, id: String, title: String, month: Int, startDay: Int, endDay: Int) =
        HolidayDefinition("$categoryId.$id", title, rule = HolidayRule.DateRange(month, startDay, endDay))

    /**
     * Derives both category ids from sourceId. For example, "country.md" gives
     * "country.md.non_working" and "country.md.traditional", and these must match the private
     * fields used to prefix the definitions passed in. Every source built here has defaultEnabled
     * set to false. Both categories get the same two Russian titles and true as their third
     * argument, whatever the country.
     */
    private fun country(
        sourceId: String,
        title: String,
        nonWorking: List<HolidayDefinition>,
        traditional: List<HolidayDefinition>
    ) = HolidaySource(
        id = sourceId,
        title = title,
        defaultEnabled = false,
        categories = listOf(
            HolidayCategory("$sourceId.non_working", "Нерабочие праздничные дни", true, nonWorking),
            HolidayCategory("$sourceId.traditional", "Народные и традиционные праздники", true, traditional)
        )
    )

    /**
     * Each day in `days` is combined with the single year and month, so all dates from one call
     * fall in the same month. A holiday that crosses a month boundary would need two calls.
     * LocalDate.of throws a DateTimeException for a day the month does not have, such as 30 in
     * month 2. Because this runs while the object is initializing, that error would surface on
     * first access to the object. If no days are passed, the result is an ExactDates rule with an
     * empty list.
     */
    private fun lunarPatch(
        sourceId: String,
        categoryId: String,
        id: String,
        title: String,
        year: Int,
        month: Int,
        vararg days: Int
    ): HolidayYearPatch {
        // The year sits between the category id and the local id. For example,
        // "country.az.non_working.2026.ramadan" cannot collide with a recurring definition,
        // because those ids have no year segment. The same local id used in another year also gets
        // its own id. Local ids such as "qurban" repeat across Kazakhstan, Azerbaijan and
        // Uzbekistan but stay distinct through their category prefix.
        val definitionId = "$categoryId.$year.$id"
        // Each call yields exactly one patch, whose additions list holds a single definition. The
        // patch's year and the dates inside it both come from the same `year` argument, so they
        // cannot disagree.
        return HolidayYearPatch(
            sourceId = sourceId,
            categoryId = categoryId,
            year = year,
            additions = listOf(
                HolidayDefinition(
                    id = definitionId,
                    title = title,
                    rule = HolidayRule.ExactDates(days.map { day -> LocalDate.of(year, month, day) })
                )
            )
        )
    }
}
