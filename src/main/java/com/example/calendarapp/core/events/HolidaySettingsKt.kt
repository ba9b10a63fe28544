/*
 * Defines the string ids of the country holiday sources, plus extensions that read and change
 * HolidaySettings overrides. Each change returns a new copy with initialized set to true.
 */
@file:JvmName("HolidaySettingsKt")

package com.example.calendarapp.core.events

const val KAZAKHSTAN_HOLIDAY_SOURCE_ID = "country.kz"

const val UKRAINE_HOLIDAY_SOURCE_ID = "country.ua"

const val BELARUS_HOLIDAY_SOURCE_ID = "country.by"

const val AZERBAIJAN_HOLIDAY_SOURCE_ID = "country.az"

const val ARMENIA_HOLIDAY_SOURCE_ID = "country.am"

const val TURKMENISTAN_HOLIDAY_SOURCE_ID = "country.tm"

const val TAJIKISTAN_HOLIDAY_SOURCE_ID = "country.tj"

const val KYRGYZSTAN_HOLIDAY_SOURCE_ID = "country.kg"

const val UZBEKISTAN_HOLIDAY_SOURCE_ID = "country.uz"

const val RUSSIA_HOLIDAY_SOURCE_ID = "country.ru"

const val MOLDOVA_HOLIDAY_SOURCE_ID = "country.md"

/**
 * Null means no override is stored for the id, which differs from an explicit false.
 */
fun HolidaySettings.isExplicitlyEnabled(id: String): Boolean? = overrides[id]

/**
 * Map plus replaces any entry with the same id, so {country.kz=true} with (country.kz, false)
 * becomes {country.kz=false}.
 */
fun HolidaySettings.withOverride(
    id: String,
    enabled: Boolean,
): HolidaySettings = copy(initialized = true, overrides = overrides + (id to enabled))

fun HolidaySettings.withGoogleBirthdaysEnabled(enabled: Boolean): HolidaySettings =
    copy(
        initialized = true,
        googleBirthdaysEnabled = enabled,
    )
