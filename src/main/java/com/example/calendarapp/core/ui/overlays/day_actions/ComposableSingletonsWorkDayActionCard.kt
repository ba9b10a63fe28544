/*
 * Holds fixed composable lambdas that each render one Text label, kept as object fields so callers
 * can pass the same lambda instance as content instead of building a new one on each call.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWorkDayActionCard {
    internal val `lambda-1`: @Composable () -> Unit = { Text(text = "–Ф–Њ–њ. –і–Њ—Е–Њ–і") }

    internal val `lambda-2`: @Composable () -> Unit = { Text(text = "–Ф–Њ–њ. —А–∞—Б—Е–Њ–і") }

    /**
     * The RowScope receiver lets this lambda fill a slot that lays its content out in a Row;
     * lambda-4 and lambda-6 share this type.
     */
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(text = "–Я–µ—А–µ—Б—З–Є—В–∞—В—М –Т–Х–°–ђ –≥—А–∞—Д–Є–Ї")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(text = "–Я–µ—А–µ—Б—З–Є—В–∞—В—М –С–£–Ф–£–©–Ш–Щ –≥—А–∞—Д–Є–Ї")
    }

    internal val `lambda-5`: @Composable () -> Unit = {
        Text(text = "–†—Г—З–љ–Њ–µ —Г–Ї–∞–Ј–∞–љ–Є–µ –Њ—В–њ—Г—Б–Ї–љ—Л—Е")
    }

    /**
     * This is the only label here that sets a color, reading the error color from the active
     * MaterialTheme when it composes.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(
            text = "–£–і–∞–ї–Є—В—М –Њ—В–њ—Г—Б–Ї",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
