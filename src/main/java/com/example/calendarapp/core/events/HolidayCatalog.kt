/*
 * Keeps a fixed, in-memory holiday catalog as a three-level tree: sources hold categories, and
 * categories hold holiday definitions. Each definition pairs an id and a Russian title with a
 * HolidayRule that states when it falls. The sources list is built from three sources written out
 * here, followed by AdditionalCountryHolidayCatalog.sources, while yearPatches comes entirely from
 * that same object. Two private helpers build prefixed ids for the professional and joke
 * categories. Three lookup functions walk the finished list by id, only reading it, so callers
 * need no particular order of calls.
 */
package com.example.calendarapp.core.events

import java.time.DayOfWeek

/**
 * As a Kotlin object this has one instance, and its properties are initialized on first access in
 * the order they are written. The lookup functions are declared above `sources` but read it only
 * when they run, so a call made after initialization sees the full list. By convention, ids form a
 * dotted hierarchy: "country.ru", then "country.ru.non_working", then
 * "country.ru.non_working.christmas". No lookup parses those prefixes. Each one walks the nested
 * lists, so the answer reflects where an entry actually sits, not what its id text suggests.
 */
object HolidayCatalog {
    /**
     * Category id of the Russian non-working days, and also the prefix of each holiday id in that
     * category: for example "country.ru.non_working.victory_day". Passing this constant to
     * parentSourceId returns "country.ru", because the category sits inside that source. Passing
     * it to holidayById returns null, because that function matches holiday ids only and never
     * category ids.
     */
    const val RU_NON_WORKING = "country.ru.non_working"
    /**
     * Category id of the Russian folk and traditional days, and the prefix of their holiday ids,
     * such as "country.ru.traditional.easter". The entries under it mix FixedDate, NthWeekday,
     * LastWeekday and OrthodoxEasterOffset rules, so one category can hold both fixed and moving
     * dates.
     */
    const val RU_TRADITIONAL = "country.ru.traditional"
    /**
     * Category id of the Russian professional days. professionalHoliday prepends it to every
     * suffix, so the full ids are never written out by hand in that list. It is the only Russian
     * category declared with defaultEnabled = false.
     */
    const val RU_PROFESSIONAL = "country.ru.professional"
    /**
     * Category id of the Belarusian non-working days. Some suffixes under it repeat suffixes from
     * the Russian non-working category, such as womens_day and victory_day. The full ids still
     * differ by prefix, so holidayById tells them apart.
     */
    const val BY_NON_WORKING = "country.by.non_working"
    /**
     * Unlike the other public constants, this names a source, not a category.
     * sourceById(MISC_HOLIDAY_SOURCE_ID) returns the "Разное" source, while holidayById with it
     * returns null. parentSourceId returns this same string, because a source id matches itself.
     * The only category in this source, JOKES_CATEGORY_ID, adds ".all" to this value.
     */
    const val MISC_HOLIDAY_SOURCE_ID = "common.jokes"
    /**
     * Private, so only code inside this object can name it. Code outside reaches this category
     * through its string value, through parentSourceId, or by walking sources. It prefixes every
     * Belarusian traditional holiday id, for example "country.by.traditional.kaliady".
     */
    private const val BY_TRADITIONAL = "country.by.traditional"

    /**
     * Private id of the one category in the misc source. jokeHoliday also uses it as the id
     * prefix, so the suffix "pi_day" becomes "common.jokes.all.pi_day". parentSourceId on such an
     * id returns MISC_HOLIDAY_SOURCE_ID.
     */
    private const val JOKES_CATEGORY_ID = "common.jokes.all"

    /**
     * Builds a definition whose id is RU_PROFESSIONAL, a dot, then idSuffix, passing title and
     * rule through unchanged. For example, ("radio_day", "День радио", FixedDate(5, 7)) gives the
     * id "country.ru.professional.radio_day". Only id, title and rule are passed, by name.
     * Suffixes must stay distinct within the category: with a repeat, both definitions are kept,
     * and holidayById returns only the earlier one.
     */
    private fun professionalHoliday(
        idSuffix: String,
        title: String,
        rule: HolidayRule,
    ) = HolidayDefinition(
        id = "$RU_PROFESSIONAL.$idSuffix",
        title = title,
        rule = rule,
    )

    /**
     * Same pattern as professionalHoliday, but prefixed with JOKES_CATEGORY_ID. For example,
     * idSuffix "towel_day" becomes "common.jokes.all.towel_day". In the joke list, every call
     * passes idSuffix, title and rule by name. A repeated suffix produces two definitions with the
     * same id, and lookups then return only the earlier one.
     */
    private fun jokeHoliday(
        idSuffix: String,
        title: String,
        rule: HolidayRule,
    ) = HolidayDefinition(
        id = "$JOKES_CATEGORY_ID.$idSuffix",
        title = title,
        rule = rule,
    )

    /**
     * Scans the top-level sources in list order and returns the first whose id equals the
     * argument, or null. It matches source ids only. "country.by" returns the Belarus source, but
     * "country.by.non_working" returns null because that is a category id. Inline sources come
     * before the appended ones, so if a source id appears twice, the inline one wins.
     */
    fun sourceById(id: String): HolidaySource? = sources.firstOrNull { it.id == id }

    /**
     * Flattens sources into categories and categories into holidays with lazy sequences. The walk
     * therefore stops at the first matching holiday instead of building the whole flattened list.
     * Search order is source order, then category order, then holiday order, so a duplicated id
     * resolves to the earliest entry. Only holiday ids match: "country.ru.traditional.easter"
     * returns the definition with OrthodoxEasterOffset(dayOffset = 0), while a source or category
     * id returns null.
     */
    fun holidayById(id: String): HolidayDefinition? =
        sources.asSequence()
            .flatMap { it.categories.asSequence() }
            .flatMap { it.holidays.asSequence() }
            .firstOrNull { it.id == id }

    /**
     * Returns the id of the first source that has this id itself, holds a category with it, or
     * holds a holiday with it, so it accepts ids from any of the three levels. For example,
     * "country.ru" gives "country.ru", RU_PROFESSIONAL gives "country.ru",
     * "common.jokes.all.pi_day" gives "common.jokes", and an unknown id gives null. `any` stops at
     * the first match inside a source. Because the result comes from the list structure and not
     * the dotted prefix, an entry placed under a different source reports that source.
     */
    fun parentSourceId(id: String): String? =
        sources.firstOrNull { source ->
            source.id == id ||
                source.categories.any { category ->
                    category.id == id || category.holidays.any { holiday -> holiday.id == id }
                }
        }?.id

    /**
     * Three sources are written out here in this order: "country.ru" with non-working,
     * professional and traditional categories; MISC_HOLIDAY_SOURCE_ID with one joke category; and
     * "country.by" with non-working and traditional categories. `+` then returns a new read-only
     * list with AdditionalCountryHolidayCatalog.sources after them, and that order decides lookup
     * ties. defaultEnabled is set at both levels: Russia is true with professional false, while
     * misc and Belarus are false at source level but true for their categories. The rules used
     * include FixedDate, one-month DateRange, MonthDateRange across months, NthWeekday with
     * occurrence 1–4, LastWeekday, DayOfYear, and OrthodoxEasterOffset from -55 to 49. Shared
     * dates and repeated titles stay separate because ids differ.
     */
    val sources = listOf(
        HolidaySource(
            id = "country.ru",
            title = "Россия",
            defaultEnabled = true,
            categories = listOf(
                HolidayCategory(
                    id = RU_NON_WORKING,
                    title = "Нерабочие праздничные дни",
                    defaultEnabled = true,
                    holidays = listOf(
                        HolidayDefinition("$RU_NON_WORKING.new_year_holidays", "Новогодние каникулы", rule = HolidayRule.DateRange(month = 1, startDay = 1, endDay = 8)),
                        HolidayDefinition("$RU_NON_WORKING.christmas", "Рождество", rule = HolidayRule.FixedDate(month = 1, day = 7)),
                        HolidayDefinition("$RU_NON_WORKING.defender_day", "День защитника Отечества", rule = HolidayRule.FixedDate(month = 2, day = 23)),
                        HolidayDefinition("$RU_NON_WORKING.womens_day", "Международный женский день", rule = HolidayRule.FixedDate(month = 3, day = 8)),
                        HolidayDefinition("$RU_NON_WORKING.spring_labor_day", "Праздник Весны и Труда", rule = HolidayRule.FixedDate(month = 5, day = 1)),
                        HolidayDefinition("$RU_NON_WORKING.victory_day", "День Победы", rule = HolidayRule.FixedDate(month = 5, day = 9)),
                        HolidayDefinition("$RU_NON_WORKING.russia_day", "День России", rule = HolidayRule.FixedDate(month = 6, day = 12)),
                        HolidayDefinition("$RU_NON_WORKING.unity_day", "День народного единства", rule = HolidayRule.FixedDate(month = 11, day = 4)),
                    ),
                ),
                HolidayCategory(
                    id = RU_PROFESSIONAL,
                    title = "Профессиональные праздники",
                    defaultEnabled = false,
                    holidays = listOf(
                        professionalHoliday("russian_press_day", "День российской печати", HolidayRule.FixedDate(month = 1, day = 13)),
                        professionalHoliday("international_customs_day", "Международный день таможенника", HolidayRule.FixedDate(month = 1, day = 26)),
                        professionalHoliday("international_jeweler_day", "Международный день ювелира", HolidayRule.FixedDate(month = 1, day = 31)),
                        professionalHoliday("elevator_worker_day", "День работника лифтового хозяйства (День лифтовика)", HolidayRule.FixedDate(month = 2, day = 1)),
                        professionalHoliday("russian_science_day", "День российской науки", HolidayRule.FixedDate(month = 2, day = 8)),
                        professionalHoliday("civil_aviation_worker_day", "День работника гражданской авиации", HolidayRule.FixedDate(month = 2, day = 9)),
                        professionalHoliday("housing_utilities_worker_day", "День работников работника ЖКХ", HolidayRule.NthWeekday(month = 3, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        professionalHoliday("hydrometeorological_service_day", "День работников гидрометеорологической службы России", HolidayRule.FixedDate(month = 3, day = 23)),
                        professionalHoliday("culture_worker_day", "День работника культуры России", HolidayRule.FixedDate(month = 3, day = 25)),
                        professionalHoliday("geologist_day", "День геолога", HolidayRule.NthWeekday(month = 4, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 1)),
                        professionalHoliday("cosmonautics_day", "День космонавтики", HolidayRule.FixedDate(month = 4, day = 12)),
                        professionalHoliday("chief_accountant_day", "День главного бухгалтера", HolidayRule.FixedDate(month = 4, day = 21)),
                        professionalHoliday("notary_day", "День нотариата", HolidayRule.FixedDate(month = 4, day = 26)),
                        professionalHoliday("radio_day", "День радио", HolidayRule.FixedDate(month = 5, day = 7)),
                        professionalHoliday("traumatologist_day", "Всемирный день врача-травматолога", HolidayRule.FixedDate(month = 5, day = 20)),
                        professionalHoliday("polar_explorer_day", "День полярника", HolidayRule.FixedDate(month = 5, day = 21)),
                        professionalHoliday("hr_worker_day", "День кадрового работника", HolidayRule.FixedDate(month = 5, day = 24)),
                        professionalHoliday("philologist_day", "День филолога", HolidayRule.FixedDate(month = 5, day = 25)),
                        professionalHoliday("library_day", "Общероссийский день библиотек", HolidayRule.FixedDate(month = 5, day = 27)),
                        professionalHoliday("chemist_day", "День химика", HolidayRule.LastWeekday(month = 5, dayOfWeek = DayOfWeek.SUNDAY)),
                        professionalHoliday("welder_day", "День сварщика", HolidayRule.LastWeekday(month = 5, dayOfWeek = DayOfWeek.FRIDAY)),
                        professionalHoliday("ecologist_day", "День эколога", HolidayRule.FixedDate(month = 6, day = 5)),
                        professionalHoliday("social_worker_day", "День социального работника", HolidayRule.FixedDate(month = 6, day = 8)),
                        professionalHoliday("textile_light_industry_worker_day", "День работников текстильной и лёгкой промышленности", HolidayRule.NthWeekday(month = 6, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 2)),
                        professionalHoliday("medical_worker_day", "День медицинского работника", HolidayRule.NthWeekday(month = 6, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        professionalHoliday("statistics_worker_day", "День работника статистики", HolidayRule.FixedDate(month = 6, day = 25)),
                        professionalHoliday("russian_post_day", "День российской почты", HolidayRule.FixedDate(month = 7, day = 9)),
                        professionalHoliday("flight_attendant_day", "Всемирный день бортпроводника гражданской авиации", HolidayRule.FixedDate(month = 7, day = 12)),
                        professionalHoliday("metallurgist_day", "День металлурга", HolidayRule.NthWeekday(month = 7, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        professionalHoliday("ethnographer_day", "День этнографа", HolidayRule.FixedDate(month = 7, day = 17)),
                        professionalHoliday("trade_worker_day", "День работника торговли", HolidayRule.NthWeekday(month = 7, dayOfWeek = DayOfWeek.SATURDAY, occurrence = 4)),
                        professionalHoliday("system_administrator_day", "День системного администратора", HolidayRule.LastWeekday(month = 7, dayOfWeek = DayOfWeek.FRIDAY)),
                        professionalHoliday("railway_day", "День железнодорожника", HolidayRule.NthWeekday(month = 8, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 1)),
                        professionalHoliday("physical_culture_day", "День физкультурника", HolidayRule.NthWeekday(month = 8, dayOfWeek = DayOfWeek.SATURDAY, occurrence = 2)),
                        professionalHoliday("builder_day", "День строителя", HolidayRule.NthWeekday(month = 8, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 2)),
                        professionalHoliday("archaeologist_day", "День археолога", HolidayRule.FixedDate(month = 8, day = 15)),
                        professionalHoliday("miner_day", "День шахтёра", HolidayRule.LastWeekday(month = 8, dayOfWeek = DayOfWeek.SUNDAY)),
                        professionalHoliday("veterinary_worker_day", "День ветеринарного работника", HolidayRule.FixedDate(month = 8, day = 31)),
                        professionalHoliday("oil_gas_worker_day", "День работников нефтяной и газовой промышленности", HolidayRule.NthWeekday(month = 9, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 1)),
                        professionalHoliday("financier_day", "День финансиста", HolidayRule.FixedDate(month = 9, day = 8)),
                        professionalHoliday("programmer_day", "День программиста", HolidayRule.DayOfYear(dayOfYear = 256)),
                        professionalHoliday("forest_worker_day", "День работников леса и лесоперерабатывающей промышленности", HolidayRule.NthWeekday(month = 9, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        professionalHoliday("gunsmith_day", "День оружейника", HolidayRule.FixedDate(month = 9, day = 19)),
                        professionalHoliday("machine_builder_day", "День машиностроителя", HolidayRule.LastWeekday(month = 9, dayOfWeek = DayOfWeek.SUNDAY)),
                        professionalHoliday("nuclear_industry_worker_day", "День работника атомной промышленности", HolidayRule.FixedDate(month = 9, day = 28)),
                        professionalHoliday("translator_day", "Международный день переводчика", HolidayRule.FixedDate(month = 9, day = 30)),
                        professionalHoliday("teacher_day", "День учителя", HolidayRule.FixedDate(month = 10, day = 5)),
                        professionalHoliday("insurer_day", "День российского страховщика", HolidayRule.FixedDate(month = 10, day = 6)),
                        professionalHoliday("agriculture_processing_worker_day", "День работника сельского хозяйства и перерабатывающей промышленности", HolidayRule.NthWeekday(month = 10, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 2)),
                        professionalHoliday("protected_areas_worker_day", "День работников заповедного дела", HolidayRule.FixedDate(month = 10, day = 14)),
                        professionalHoliday("road_worker_day", "День работников дорожного хозяйства", HolidayRule.NthWeekday(month = 10, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        professionalHoliday("advertising_worker_day", "День работников рекламы", HolidayRule.FixedDate(month = 10, day = 23)),
                        professionalHoliday("customs_officer_day", "День таможенника Российской Федерации", HolidayRule.FixedDate(month = 10, day = 25)),
                        professionalHoliday("automobile_transport_worker_day", "День работника автомобильного и городского пассажирского транспорта", HolidayRule.LastWeekday(month = 10, dayOfWeek = DayOfWeek.SUNDAY)),
                        professionalHoliday("mechanical_engineer_day", "День инженера-механика", HolidayRule.FixedDate(month = 10, day = 30)),
                        professionalHoliday("economist_day", "День экономиста", HolidayRule.FixedDate(month = 11, day = 11)),
                        professionalHoliday("sociologist_day", "День социолога", HolidayRule.FixedDate(month = 11, day = 14)),
                        professionalHoliday("glass_industry_worker_day", "День работника стекольной промышленности", HolidayRule.FixedDate(month = 11, day = 19)),
                        professionalHoliday("accountant_day", "День бухгалтера в России", HolidayRule.FixedDate(month = 11, day = 21)),
                        professionalHoliday("psychologist_day", "День психолога", HolidayRule.FixedDate(month = 11, day = 22)),
                        professionalHoliday("lawyer_day", "День юриста", HolidayRule.FixedDate(month = 12, day = 3)),
                        professionalHoliday("power_engineer_day", "День энергетика", HolidayRule.FixedDate(month = 12, day = 22)),
                        professionalHoliday("rescuer_day", "День спасателя Российской Федерации", HolidayRule.FixedDate(month = 12, day = 27)),
                    ),
                ),
                HolidayCategory(
                    id = RU_TRADITIONAL,
                    title = "Народные, традиционные праздники",
                    defaultEnabled = true,
                    holidays = listOf(
                        HolidayDefinition("$RU_TRADITIONAL.old_new_year", "Старый Новый год", rule = HolidayRule.FixedDate(month = 1, day = 14)),
                        HolidayDefinition("$RU_TRADITIONAL.epiphany", "Крещение Господне", rule = HolidayRule.FixedDate(month = 1, day = 19)),
                        HolidayDefinition("$RU_TRADITIONAL.tatiana_day", "Татьянин день", rule = HolidayRule.FixedDate(month = 1, day = 25)),
                        HolidayDefinition("$RU_TRADITIONAL.valentines_day", "День святого Валентина", rule = HolidayRule.FixedDate(month = 2, day = 14)),
                        HolidayDefinition("$RU_TRADITIONAL.maslenitsa_start", "Начало Масленицы", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = -55)),
                        HolidayDefinition("$RU_TRADITIONAL.april_fools_day", "День смеха", rule = HolidayRule.FixedDate(month = 4, day = 1)),
                        HolidayDefinition("$RU_TRADITIONAL.annunciation", "Благовещение", rule = HolidayRule.FixedDate(month = 4, day = 7)),
                        HolidayDefinition("$RU_TRADITIONAL.palm_sunday", "Вербное воскресенье", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = -7)),
                        HolidayDefinition("$RU_TRADITIONAL.easter", "Пасха", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = 0)),
                        HolidayDefinition("$RU_TRADITIONAL.trinity", "Троица", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = 49)),
                        HolidayDefinition("$RU_TRADITIONAL.childrens_day", "Международный день защиты детей", rule = HolidayRule.FixedDate(month = 6, day = 1)),
                        HolidayDefinition("$RU_TRADITIONAL.creator_night", "Ночь творилы", rule = HolidayRule.FixedDate(month = 7, day = 6)),
                        HolidayDefinition("$RU_TRADITIONAL.ivan_kupala", "Иван Купала", rule = HolidayRule.FixedDate(month = 7, day = 7)),
                        HolidayDefinition("$RU_TRADITIONAL.family_love_fidelity_day", "День семьи, любви и верности", rule = HolidayRule.FixedDate(month = 7, day = 8)),
                        HolidayDefinition("$RU_TRADITIONAL.flag_day", "День Государственного флага Российской Федерации", rule = HolidayRule.FixedDate(month = 8, day = 22)),
                        HolidayDefinition("$RU_TRADITIONAL.knowledge_day", "День знаний", rule = HolidayRule.FixedDate(month = 9, day = 1)),
                        HolidayDefinition("$RU_TRADITIONAL.fathers_day", "День отца", rule = HolidayRule.NthWeekday(month = 10, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 3)),
                        HolidayDefinition("$RU_TRADITIONAL.grandparents_day", "День бабушек и дедушек", rule = HolidayRule.FixedDate(month = 10, day = 28)),
                        HolidayDefinition("$RU_TRADITIONAL.halloween", "Хэллоуин", rule = HolidayRule.FixedDate(month = 10, day = 31)),
                        HolidayDefinition("$RU_TRADITIONAL.all_saints_day", "День всех святых", rule = HolidayRule.FixedDate(month = 11, day = 1)),
                        HolidayDefinition("$RU_TRADITIONAL.mothers_day", "День матери", rule = HolidayRule.LastWeekday(month = 11, dayOfWeek = DayOfWeek.SUNDAY)),
                        HolidayDefinition("$RU_TRADITIONAL.constitution_day", "День Конституции Российской Федерации", rule = HolidayRule.FixedDate(month = 12, day = 12)),
                    ),
                ),
            ),
        ),
        HolidaySource(
            id = MISC_HOLIDAY_SOURCE_ID,
            title = "Разное",
            defaultEnabled = false,
            categories = listOf(
                HolidayCategory(
                    id = JOKES_CATEGORY_ID,
                    title = "Несерьезные праздники",
                    defaultEnabled = true,
                    holidays = listOf(
                        jokeHoliday(
                            idSuffix = "introvert_day",
                            title = "Всемирный день интроверта",
                            rule = HolidayRule.FixedDate(month = 1, day = 2),
                        ),
                        jokeHoliday(
                            idSuffix = "thank_you_day",
                            title = "Международный день спасибо",
                            rule = HolidayRule.FixedDate(month = 1, day = 11),
                        ),
                        jokeHoliday(
                            idSuffix = "hug_day",
                            title = "Международный день объятий",
                            rule = HolidayRule.FixedDate(month = 1, day = 21),
                        ),
                        jokeHoliday(
                            idSuffix = "groundhog_day",
                            title = "День сурка",
                            rule = HolidayRule.FixedDate(month = 2, day = 2),
                        ),
                        jokeHoliday(
                            idSuffix = "pizza_day",
                            title = "Всемирный день пиццы",
                            rule = HolidayRule.FixedDate(month = 2, day = 9),
                        ),
                        jokeHoliday(
                            idSuffix = "random_acts_of_kindness_day",
                            title = "День спонтанного проявления доброты",
                            rule = HolidayRule.FixedDate(month = 2, day = 17),
                        ),
                        jokeHoliday(
                            idSuffix = "love_your_pet_day",
                            title = "День любви к домашним питомцам",
                            rule = HolidayRule.FixedDate(month = 2, day = 20),
                        ),
                        jokeHoliday(
                            idSuffix = "compliment_day",
                            title = "Всемирный день комплимента",
                            rule = HolidayRule.FixedDate(month = 3, day = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "russia_cat_day",
                            title = "День кошек в России",
                            rule = HolidayRule.FixedDate(month = 3, day = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "pi_day",
                            title = "День числа Пи",
                            rule = HolidayRule.FixedDate(month = 3, day = 14),
                        ),
                        jokeHoliday(
                            idSuffix = "happiness_day",
                            title = "Международный день счастья",
                            rule = HolidayRule.FixedDate(month = 3, day = 20),
                        ),
                        jokeHoliday(
                            idSuffix = "waffle_day",
                            title = "Международный день вафель",
                            rule = HolidayRule.FixedDate(month = 3, day = 25),
                        ),
                        jokeHoliday(
                            idSuffix = "no_housework_day",
                            title = "День без домашней работы",
                            rule = HolidayRule.FixedDate(month = 4, day = 7),
                        ),
                        jokeHoliday(
                            idSuffix = "penguin_day",
                            title = "Всемирный день пингвинов",
                            rule = HolidayRule.FixedDate(month = 4, day = 25),
                        ),
                        jokeHoliday(
                            idSuffix = "no_diet_day",
                            title = "Международный день без диет",
                            rule = HolidayRule.FixedDate(month = 5, day = 6),
                        ),
                        jokeHoliday(
                            idSuffix = "lost_sock_day",
                            title = "День потерянного носка",
                            rule = HolidayRule.FixedDate(month = 5, day = 9),
                        ),
                        jokeHoliday(
                            idSuffix = "chicken_dance_day",
                            title = "День танца цыплёнка",
                            rule = HolidayRule.FixedDate(month = 5, day = 14),
                        ),
                        jokeHoliday(
                            idSuffix = "towel_day",
                            title = "День полотенца",
                            rule = HolidayRule.FixedDate(month = 5, day = 25),
                        ),
                        jokeHoliday(
                            idSuffix = "doughnut_day",
                            title = "День пончика",
                            rule = HolidayRule.NthWeekday(month = 6, dayOfWeek = DayOfWeek.FRIDAY, occurrence = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "running_day",
                            title = "Всемирный день бега",
                            rule = HolidayRule.NthWeekday(month = 6, dayOfWeek = DayOfWeek.WEDNESDAY, occurrence = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "best_friends_day",
                            title = "День лучших друзей",
                            rule = HolidayRule.FixedDate(month = 6, day = 8),
                        ),
                        jokeHoliday(
                            idSuffix = "picnic_day",
                            title = "Международный день пикника",
                            rule = HolidayRule.FixedDate(month = 6, day = 18),
                        ),
                        jokeHoliday(
                            idSuffix = "selfie_day",
                            title = "День селфи",
                            rule = HolidayRule.FixedDate(month = 6, day = 21),
                        ),
                        jokeHoliday(
                            idSuffix = "handshake_day",
                            title = "День рукопожатий",
                            rule = HolidayRule.LastWeekday(month = 6, dayOfWeek = DayOfWeek.THURSDAY),
                        ),
                        jokeHoliday(
                            idSuffix = "joke_day",
                            title = "Международный день шутки",
                            rule = HolidayRule.FixedDate(month = 7, day = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "kiss_day",
                            title = "Всемирный день поцелуя",
                            rule = HolidayRule.FixedDate(month = 7, day = 6),
                        ),
                        jokeHoliday(
                            idSuffix = "chocolate_day",
                            title = "Всемирный день шоколада",
                            rule = HolidayRule.FixedDate(month = 7, day = 7),
                        ),
                        jokeHoliday(
                            idSuffix = "emoji_day",
                            title = "Всемирный день эмодзи",
                            rule = HolidayRule.FixedDate(month = 7, day = 17),
                        ),
                        jokeHoliday(
                            idSuffix = "beer_day",
                            title = "Международный день пива",
                            rule = HolidayRule.NthWeekday(month = 8, dayOfWeek = DayOfWeek.FRIDAY, occurrence = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "international_cat_day",
                            title = "Международный день кошек",
                            rule = HolidayRule.FixedDate(month = 8, day = 8),
                        ),
                        jokeHoliday(
                            idSuffix = "lazy_day",
                            title = "День лени",
                            rule = HolidayRule.FixedDate(month = 8, day = 10),
                        ),
                        jokeHoliday(
                            idSuffix = "left_handers_day",
                            title = "Международный день левшей",
                            rule = HolidayRule.FixedDate(month = 8, day = 13),
                        ),
                        jokeHoliday(
                            idSuffix = "roller_coaster_day",
                            title = "День американских горок",
                            rule = HolidayRule.FixedDate(month = 8, day = 16),
                        ),
                        jokeHoliday(
                            idSuffix = "dog_day",
                            title = "Международный день собак",
                            rule = HolidayRule.FixedDate(month = 8, day = 26),
                        ),
                        jokeHoliday(
                            idSuffix = "cheese_pizza_day",
                            title = "День сырной пиццы",
                            rule = HolidayRule.FixedDate(month = 9, day = 5),
                        ),
                        jokeHoliday(
                            idSuffix = "beard_day",
                            title = "Всемирный день бороды",
                            rule = HolidayRule.NthWeekday(month = 9, dayOfWeek = DayOfWeek.SATURDAY, occurrence = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "talk_like_a_pirate_day",
                            title = "Международный день Говори как пират",
                            rule = HolidayRule.FixedDate(month = 9, day = 19),
                        ),
                        jokeHoliday(
                            idSuffix = "coffee_day",
                            title = "Международный день кофе",
                            rule = HolidayRule.FixedDate(month = 10, day = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "smile_day",
                            title = "Всемирный день улыбки",
                            rule = HolidayRule.NthWeekday(month = 10, dayOfWeek = DayOfWeek.FRIDAY, occurrence = 1),
                        ),
                        jokeHoliday(
                            idSuffix = "beer_pizza_day",
                            title = "День пива и пиццы",
                            rule = HolidayRule.FixedDate(month = 10, day = 9),
                        ),
                        jokeHoliday(
                            idSuffix = "dessert_day",
                            title = "День десерта",
                            rule = HolidayRule.FixedDate(month = 10, day = 14),
                        ),
                        jokeHoliday(
                            idSuffix = "pasta_day",
                            title = "Всемирный день пасты",
                            rule = HolidayRule.FixedDate(month = 10, day = 25),
                        ),
                        jokeHoliday(
                            idSuffix = "sandwich_day",
                            title = "День сэндвича",
                            rule = HolidayRule.FixedDate(month = 11, day = 3),
                        ),
                        jokeHoliday(
                            idSuffix = "hello_day",
                            title = "Всемирный день приветствий",
                            rule = HolidayRule.FixedDate(month = 11, day = 21),
                        ),
                        jokeHoliday(
                            idSuffix = "cookie_day",
                            title = "День печенья",
                            rule = HolidayRule.FixedDate(month = 12, day = 4),
                        ),
                        jokeHoliday(
                            idSuffix = "crossword_day",
                            title = "День кроссворда",
                            rule = HolidayRule.FixedDate(month = 12, day = 21),
                        ),
                    ),
                ),
            ),
        ),
        HolidaySource(
            id = "country.by",
            title = "Беларусь",
            defaultEnabled = false,
            categories = listOf(
                HolidayCategory(
                    id = BY_NON_WORKING,
                    title = "Нерабочие праздничные дни",
                    defaultEnabled = true,
                    holidays = listOf(
                        HolidayDefinition("$BY_NON_WORKING.new_year", "Новый год", rule = HolidayRule.FixedDate(month = 1, day = 1)),
                        HolidayDefinition("$BY_NON_WORKING.new_year_2", "Новый год", rule = HolidayRule.FixedDate(month = 1, day = 2)),
                        HolidayDefinition("$BY_NON_WORKING.orthodox_christmas", "Рождество Христово (православное Рождество)", rule = HolidayRule.FixedDate(month = 1, day = 7)),
                        HolidayDefinition("$BY_NON_WORKING.womens_day", "День женщин", rule = HolidayRule.FixedDate(month = 3, day = 8)),
                        HolidayDefinition("$BY_NON_WORKING.radonitsa", "Радуница", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = 9)),
                        HolidayDefinition("$BY_NON_WORKING.labor_day", "Праздник труда", rule = HolidayRule.FixedDate(month = 5, day = 1)),
                        HolidayDefinition("$BY_NON_WORKING.victory_day", "День Победы", rule = HolidayRule.FixedDate(month = 5, day = 9)),
                        HolidayDefinition("$BY_NON_WORKING.independence_day", "День Независимости Республики Беларусь (День Республики)", rule = HolidayRule.FixedDate(month = 7, day = 3)),
                        HolidayDefinition("$BY_NON_WORKING.october_revolution_day", "День Октябрьской революции", rule = HolidayRule.FixedDate(month = 11, day = 7)),
                        HolidayDefinition("$BY_NON_WORKING.catholic_christmas", "Рождество Христово (католическое Рождество)", rule = HolidayRule.FixedDate(month = 12, day = 25)),
                    ),
                ),
                HolidayCategory(
                    id = BY_TRADITIONAL,
                    title = "Народные, традиционные праздники",
                    defaultEnabled = true,
                    holidays = listOf(
                        HolidayDefinition("$BY_TRADITIONAL.kaliady", "Каляды (Святые вечера)", rule = HolidayRule.DateRange(month = 1, startDay = 6, endDay = 19)),
                        HolidayDefinition("$BY_TRADITIONAL.orthodox_christmas_eve", "Рождественский сочельник", rule = HolidayRule.FixedDate(month = 1, day = 6)),
                        HolidayDefinition("$BY_TRADITIONAL.shchedry_vecher", "Щедрый вечер", rule = HolidayRule.FixedDate(month = 1, day = 13)),
                        HolidayDefinition("$BY_TRADITIONAL.old_new_year", "Старый Новый год", rule = HolidayRule.FixedDate(month = 1, day = 14)),
                        HolidayDefinition("$BY_TRADITIONAL.epiphany_eve", "Крещенский сочельник", rule = HolidayRule.FixedDate(month = 1, day = 18)),
                        HolidayDefinition("$BY_TRADITIONAL.epiphany", "Крещение Господне (Водокрещи)", rule = HolidayRule.FixedDate(month = 1, day = 19)),
                        HolidayDefinition("$BY_TRADITIONAL.gromnitsy", "Громницы", rule = HolidayRule.FixedDate(month = 2, day = 15)),
                        HolidayDefinition("$BY_TRADITIONAL.constitution_day", "День Конституции", rule = HolidayRule.FixedDate(month = 3, day = 15)),
                        HolidayDefinition("$BY_TRADITIONAL.maslenitsa_start", "Начало Масленицы", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = -55)),
                        HolidayDefinition("$BY_TRADITIONAL.forgiveness_sunday", "Прощёное воскресенье", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = -49)),
                        HolidayDefinition("$BY_TRADITIONAL.soroki", "Сороки (Жаворонки)", rule = HolidayRule.FixedDate(month = 3, day = 22)),
                        HolidayDefinition("$BY_TRADITIONAL.gukanne_vyasny", "Гуканне вясны", rule = HolidayRule.MonthDateRange(startMonth = 3, startDay = 15, endMonth = 4, endDay = 5)),
                        HolidayDefinition("$BY_TRADITIONAL.annunciation", "Благовещение", rule = HolidayRule.FixedDate(month = 4, day = 7)),
                        HolidayDefinition("$BY_TRADITIONAL.union_day", "День единения народов Беларуси и России", rule = HolidayRule.FixedDate(month = 4, day = 2)),
                        HolidayDefinition("$BY_TRADITIONAL.palm_sunday", "Вербное воскресенье", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = -7)),
                        HolidayDefinition("$BY_TRADITIONAL.easter", "Пасха", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = 0)),
                        HolidayDefinition("$BY_TRADITIONAL.trinity", "Троица (Сёмуха)", rule = HolidayRule.OrthodoxEasterOffset(dayOffset = 49)),
                        HolidayDefinition("$BY_TRADITIONAL.state_symbols_day", "День Государственного флага, Государственного герба и Государственного гимна Республики Беларусь", rule = HolidayRule.NthWeekday(month = 5, dayOfWeek = DayOfWeek.SUNDAY, occurrence = 2)),
                        HolidayDefinition("$BY_TRADITIONAL.kupalle_catholic", "Купалье (католическая/историческая традиция)", rule = HolidayRule.FixedDate(month = 6, day = 24)),
                        HolidayDefinition("$BY_TRADITIONAL.kupalle_night", "Купалье (Иван Купала)", rule = HolidayRule.DateRange(month = 7, startDay = 6, endDay = 7)),
                        HolidayDefinition("$BY_TRADITIONAL.ivan_kupala", "Иван Купала", rule = HolidayRule.FixedDate(month = 7, day = 7)),
                        HolidayDefinition("$BY_TRADITIONAL.peter_day", "Петров день", rule = HolidayRule.FixedDate(month = 7, day = 12)),
                        HolidayDefinition("$BY_TRADITIONAL.zazhinki", "Зажинки", rule = HolidayRule.FixedDate(month = 7, day = 21)),
                        HolidayDefinition("$BY_TRADITIONAL.ilyin_day", "Ильин день", rule = HolidayRule.FixedDate(month = 8, day = 2)),
                        HolidayDefinition("$BY_TRADITIONAL.honey_spas", "Медовый Спас", rule = HolidayRule.FixedDate(month = 8, day = 14)),
                        HolidayDefinition("$BY_TRADITIONAL.apple_spas", "Яблочный Спас", rule = HolidayRule.FixedDate(month = 8, day = 19)),
                        HolidayDefinition("$BY_TRADITIONAL.nut_spas", "Ореховый Спас", rule = HolidayRule.FixedDate(month = 8, day = 29)),
                        HolidayDefinition("$BY_TRADITIONAL.dozhinki", "Дожинки", rule = HolidayRule.MonthDateRange(startMonth = 9, startDay = 1, endMonth = 10, endDay = 31)),
                        HolidayDefinition("$BY_TRADITIONAL.bagach", "Багач", rule = HolidayRule.FixedDate(month = 9, day = 21)),
                        HolidayDefinition("$BY_TRADITIONAL.national_unity_day", "День народного единства", rule = HolidayRule.FixedDate(month = 9, day = 17)),
                        HolidayDefinition("$BY_TRADITIONAL.pokrov", "Покров", rule = HolidayRule.FixedDate(month = 10, day = 14)),
                        HolidayDefinition("$BY_TRADITIONAL.mothers_day", "День матери", rule = HolidayRule.FixedDate(month = 10, day = 14)),
                        HolidayDefinition("$BY_TRADITIONAL.fathers_day", "День отца", rule = HolidayRule.FixedDate(month = 10, day = 21)),
                        HolidayDefinition("$BY_TRADITIONAL.dziady", "Дзяды", rule = HolidayRule.FixedDate(month = 11, day = 2)),
                        HolidayDefinition("$BY_TRADITIONAL.catholic_christmas_eve", "Рождественский сочельник (католическая традиция)", rule = HolidayRule.FixedDate(month = 12, day = 24)),
                        HolidayDefinition("$BY_TRADITIONAL.new_year_night", "Новогодняя ночь", rule = HolidayRule.FixedDate(month = 12, day = 31)),
                    ),
                ),
            ),
        ),
    ) + AdditionalCountryHolidayCatalog.sources

    /**
     * Starts from an empty list, so every element comes from
     * AdditionalCountryHolidayCatalog.yearPatches. Concatenating with `+` yields a new read-only
     * List. Because object properties are initialized in declaration order, this runs after
     * `sources` has been built.
     */
    val yearPatches: List<HolidayYearPatch> = emptyList<HolidayYearPatch>() + AdditionalCountryHolidayCatalog.yearPatches
}
