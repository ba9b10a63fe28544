/*
 * Shows a scrollable list of release notes, one card per entry in WhatsNewContent.releases, each
 * with a version and date header followed by bulleted change lines. When the screen enters
 * composition it calls WhatsNewPrefs.markSeen once. The top bar's back arrow calls onBack, and
 * colours come from AppChromeTheme.
 */
package com.example.calendarapp.core.whatsnew

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.WhatsNewPrefs
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun WhatsNewScreen(
    onBack: () -> Unit
) {
    // Обработчик системной кнопки Назад зарегистрирован, но выключен
    BackHandler(enabled = false) {
        onBack()
    }

    // LocalContext can only be read in composable scope, so it is captured here for use inside the
    // effect below.
    val context = LocalContext.current
    val colors = AppChromeTheme.colors

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        WhatsNewPrefs.markSeen(context)
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Что нового",
                onBack = onBack
            )
        },
        containerColor = colors.screenBackground
    ) { padding ->

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(12.dp)
        ) {
            // Cards follow the list order and are built lazily as they scroll into view; an empty
            // list shows only the top bar.
            items(WhatsNewContent.releases) { note ->
                Card(
                    modifier = Modifier.padding(bottom = 12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = colors.surfaceVariant
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    // For example, versionName "2.1" gives a header starting "Версия 2.1 • ",
                    // followed by the date string as stored.
                    Text(
                        text = "Версия ${note.versionName} • ${note.date}",
                        modifier = Modifier.padding(12.dp),
                        color = colors.primaryText,
                        style = MaterialTheme.typography.titleMedium
                    )

                    // Each change string becomes its own "• " line; an empty items list leaves a
                    // card with only the header.
                    note.items.forEach {
                        Text(
                            text = "• $it",
                            modifier = Modifier.padding(
                                start = 12.dp,
                                top = 0.dp,
                                end = 12.dp,
                                bottom = 8.dp
                            ),
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
