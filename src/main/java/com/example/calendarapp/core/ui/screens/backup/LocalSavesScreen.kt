/*
 * Renders a scrollable backup screen of four cards, each pairing an action button with a help
 * icon. LocalSavesScreen holds the only state, the help entry being shown. A card's help icon sets
 * it, and a non-null value opens a dialog that clears it again. Backup work and navigation happen
 * elsewhere: each action button just calls the matching callback passed in by the caller.
 * LocalSaveBlock keeps no state and draws one card from its parameters.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun LocalSavesScreen(
    onBack: () -> Unit,
    onOpenAutoBackups: () -> Unit,
    onCreateBackup: () -> Unit,
    onRestore: () -> Unit,
    onCloudBackups: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Null means no dialog is shown. remember keeps the value across recompositions but not across
    // configuration changes, so an open dialog closes when the activity is recreated.
    var help by remember { mutableStateOf<LocalSaveHelp?>(null) }

    // Modifier order matters in the Column below. Scaffold's padding comes before verticalScroll,
    // so the scroll viewport starts under the top bar. navigationBarsPadding and the fixed padding
    // come after it, so they pad the scrolled content and the last card can scroll clear of the
    // navigation bar.
    Scaffold(
        containerColor = colors.screenBackground,
        topBar = {
            AppTopBar(
                title = "Бекапы",
                onBack = onBack
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cards appear in this fixed order. Each onHelp selects a different help entry, while
            // onClick is passed straight through to the matching screen parameter.
            LocalSaveBlock(
                title = "Автокопии",
                buttonText = "Настроить автокопии",
                icon = Icons.Default.Backup,
                tone = Color(0xFF527AA5),
                onHelp = { help = LocalSaveHelp.Auto },
                onClick = onOpenAutoBackups
            )
            LocalSaveBlock(
                title = "Ручная копия",
                buttonText = "Создать копию",
                icon = Icons.Default.SaveAlt,
                tone = Color(0xFF7B6CAE),
                onHelp = { help = LocalSaveHelp.Create },
                onClick = onCreateBackup
            )
            LocalSaveBlock(
                title = "Ручное восстановление",
                buttonText = "Восстановить данные",
                icon = Icons.Default.Restore,
                tone = Color(0xFF6C8B72),
                onHelp = { help = LocalSaveHelp.Restore },
                onClick = onRestore
            )
            LocalSaveBlock(
                title = "Облачные бекапы",
                buttonText = "Открыть облачные бекапы",
                icon = Icons.Default.CloudQueue,
                tone = Color(0xFF527AA5),
                onHelp = { help = LocalSaveHelp.Cloud },
                onClick = onCloudBackups
            )
        }
    }

    // The dialog sits outside the Scaffold and is composed only while help is non-null. Both
    // dismissal and the confirm button reset help to null. localHelp captures the non-null value,
    // so the title and text read the same entry.
    help?.let { localHelp ->
        AlertDialog(
            onDismissRequest = { help = null },
            confirmButton = {
                TextButton(onClick = { help = null }) {
                    Text("Понятно")
                }
            },
            title = { Text(localHelp.title) },
            text = { Text(localHelp.text, color = colors.secondaryText) },
            containerColor = colors.surface,
            titleContentColor = colors.primaryText
        )
    }
}

/**
 * Draws one rounded card: an icon, a title and a help button in a header row, with a full-width
 * action button below. It only forwards taps to onHelp and onClick.
 */
@Composable
private fun LocalSaveBlock(
    title: String,
    buttonText: String,
    icon: ImageVector,
    tone: Color,
    onHelp: () -> Unit,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.surface
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and read the title beside it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = tone,
                    modifier = Modifier.padding(end = 10.dp)
                )
                // weight(1f) gives the title all width left over after the two icons. This pushes
                // the help button to the row's end and keeps a long title from crowding it out.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = colors.primaryText
                )
                // This button only reports the tap. The dialog it leads to is composed by the
                // caller.
                IconButton(onClick = onHelp) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                        contentDescription = "Что это",
                        tint = colors.secondaryText
                    )
                }
            }
            // The button's colours are fixed literals rather than AppChromeTheme values, so unlike
            // the card surface and text they do not change with the theme.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26261B),
                    contentColor = Color(0xFFFDEA09)
                )
            ) {
                // The label comes from the caller, so each card's button text is set in
                // LocalSavesScreen.
                Text(buttonText, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
