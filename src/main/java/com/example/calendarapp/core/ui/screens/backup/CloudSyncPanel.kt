/*
 * Shows one switch row per sync category plus a sync-password row, and turns switch changes into
 * either draft callbacks or live CloudSyncManager.setSection calls. Each row's switch position
 * comes from the draft exclusion set when one is passed, otherwise from the collected
 * CloudSyncManager.status. Turning a category on while sync is enabled does not apply at once: it
 * stores the section in conflictSection, which opens the dialog at the end. The dialog's two
 * buttons then call setSection with useCloud true or false.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncSection
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import kotlinx.coroutines.launch

/**
 * Панель категорий синхронизации: по строке на каждую категорию
 * «иконка · название · Switch», плюс строка «Пароль синхронизации».
 *
 * Включение категории при активной синхронизации спрашивает, откуда взять данные:
 * диалог [AppAlertDialog], один выбор на всю операцию.
 */
@Composable
fun CloudSyncPanel(
    accountBusy: Boolean,
    /** Черновик исключённых категорий: null — работаем по живому [CloudSyncManager.status]. */
    draftExcludedSections: Set<SyncSection>? = null,
    onDraftSectionChange: (SyncSection, Boolean) -> Unit = { _, _ -> },
    passwordSet: Boolean = false,
    onPasswordClick: () -> Unit = {},
    /** Вызывается при каждом переключении категории. */
    onSettingsChanged: () -> Unit = {},
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the panel on every new status, so switch positions and the lock
    // follow the manager without any local copy.
    val status by CloudSyncManager.status.collectAsState()

    /** Категория, включение которой запросило решение «откуда взять». */
    var conflictSection by remember { mutableStateOf<SyncSection?>(null) }

    // While sync is running or the account is busy, every switch and the password row are disabled
    // together.
    val locked = status.running || accountBusy

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.surface,
    ) {
        Column(modifier = Modifier.padding(start = 22.dp, end = 12.dp)) {
            // Rows follow the declaration order of SyncSection.entries; index is used only to
            // decide where dividers go.
            SyncSection.entries.forEachIndexed { index, section ->
                val icon = when (section) {
                    SyncSection.Calendars -> Icons.Default.CalendarMonth
                    SyncSection.Tasks -> Icons.Default.CheckBox
                    SyncSection.Appearance -> Icons.Default.Palette
                    SyncSection.Settings -> Icons.Default.Settings
                }
                val tint = when (section) {
                    SyncSection.Calendars -> Color(0xFFBD7774)
                    SyncSection.Tasks -> Color(0xFF5484B7)
                    SyncSection.Appearance -> Color(0xFFC29862)
                    SyncSection.Settings -> colors.secondaryText
                }
                // A divider goes before every row except the first, so the four categories get
                // three dividers between them.
                if (index > 0) {
                    HorizontalDivider(color = colors.divider)
                }
                // A non-null draft fully replaces the live set, so live status is ignored for
                // switch positions; for example, a draft of {Tasks} shows Tasks off and the other
                // three on.
                val enabledValue = (draftExcludedSections
                    ?: status.excludedSections).let { excluded -> section !in excluded }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 47.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                        tint = tint,
                    )
                    Text(
                        text = section.title,
                        modifier = Modifier.weight(1f),
                        color = colors.primaryText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // checked is always derived from the draft or the status, never from local
                    // state, so a toggle that only opens the dialog leaves the switch in its old
                    // position until setSection changes the status.
                    Switch(
                        checked = enabledValue,
                        onCheckedChange = { enable ->
                            onSettingsChanged()
                            if (draftExcludedSections != null) {
                                // Черновик: изменение отдаётся наружу, менеджер не трогаем.
                                onDraftSectionChange(section, enable)
                            } else {
                                // Включение при активной синхронизации — спросить «откуда взять».
                                // Выключение применяется сразу, без вопроса.
                                if (enable && status.enabled) {
                                    // Storing the section makes the dialog visible; nothing is
                                    // sent to the manager until the user picks a source.
                                    conflictSection = section
                                } else {
                                    // The coroutine runs in the panel's composition scope and is
                                    // cancelled if the panel leaves composition before setSection
                                    // finishes.
                                    scope.launch {
                                        CloudSyncManager.setSection(context, section, enabled = enable)
                                    }
                                }
                            }
                        },
                        enabled = !locked,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFFE8CC69),
                        ),
                    )
                }
            }
            // This divider separates the last category from the password row, which the loop does
            // not handle.
            HorizontalDivider(color = colors.divider)
            // The password row only reports the tap; whether a password exists is known solely
            // from the passwordSet argument.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 47.dp)
                    .clickable(enabled = !locked, onClick = onPasswordClick),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Key,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = colors.secondaryText,
                )
                Text(
                    text = "Пароль синхронизации",
                    modifier = Modifier.weight(1f),
                    color = colors.primaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The status text depends only on passwordSet, so it changes only when the caller
                // passes a new value.
                Text(
                    text = if (passwordSet) "Установлен" else "Не установлен",
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog is visible exactly while conflictSection is non-null, so every exit path below
    // must clear it.
    AppAlertDialog(
        visible = conflictSection != null,
        title = "Откуда взять данные?",
        text = conflictSection?.title,
        confirmText = "Из облака",
        dismissText = "С телефона",
        onConfirm = {
            val section = conflictSection
            conflictSection = null
            if (section != null) {
                // The section is copied into a local value and the state is cleared before
                // launching, because the delegated var cannot be smart-cast, and clearing it first
                // hides the dialog right away.
                scope.launch { CloudSyncManager.setSection(context, section, enabled = true, useCloud = true) }
            }
        },
        onDismiss = {
            val section = conflictSection
            conflictSection = null
            if (section != null) {
                // The dismiss path enables the same section with useCloud false; onRequestClose
                // instead only clears the state, so no setSection call is made and the section
                // stays off.
                scope.launch { CloudSyncManager.setSection(context, section, enabled = true, useCloud = false) }
            }
        },
        onRequestClose = { conflictSection = null },
    )
}
