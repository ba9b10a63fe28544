/*
 * Shows the app's label and installed version name under a top bar. Both values are read from the
 * package manager once per context, and a tap on the version line hands control to the caller's
 * callback.
 */
package com.example.calendarapp.core.ui.screens.about

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * App name and installed version; a click on the version line goes to [onVersionClick].
 */
@Composable
fun AboutAppScreen(
    onBack: () -> Unit,
    onVersionClick: () -> Unit
) {
    // System back goes to the same onBack as the top bar arrow.
    BackHandler { onBack() }
    val context = LocalContext.current
    val colors = AppChromeTheme.colors
    // Keyed on context, so the label lookup runs once and is not repeated on each recomposition.
    val appName = remember(context) { context.applicationInfo.loadLabel(context.packageManager).toString() }
    val versionName = remember(context) {
        // getPackageInfo can throw NameNotFoundException, and versionName can be null. Both cases
        // end as an empty string, so the line then reads only "Версия".
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    }

    Scaffold(
        topBar = { AppTopBar(title = "О приложении", onBack = onBack) },
        containerColor = colors.screenBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Text(appName, style = MaterialTheme.typography.titleLarge, color = colors.primaryText)
            // Only this line is clickable. Padding comes after clickable in the chain, so the
            // extra vertical space is part of the tap area.
            Text(
                text = "Версия $versionName",
                modifier = Modifier
                    .clickable { onVersionClick() }
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.secondaryText
            )
        }
    }
}
