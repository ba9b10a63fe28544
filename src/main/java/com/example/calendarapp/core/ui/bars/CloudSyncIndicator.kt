/*
 * Shows a tappable cloud icon that reflects the state held by CloudSyncManager.status, and renders
 * nothing when sync is disabled. The indicator state picks a tint, an accessibility description
 * and a small corner badge. While a sync is running, the badge is a spinner. A tap starts a sync
 * through CloudSyncManager.sync and shows the manager's message in a toast if it fails. A long
 * press calls onOpenSettings.
 */
package com.example.calendarapp.core.ui.bars

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncIndicatorState
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CloudSyncIndicator(
    onOpenSettings: () -> Unit
) {
    // collectAsState recomposes on every new status, and the early return leaves no click target
    // at all while sync is disabled.
    val statusState = CloudSyncManager.status.collectAsState()
    if (!statusState.value.enabled) return
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the indicator leaves the composition,
    // for example when sync becomes disabled mid-run.
    val scope = rememberCoroutineScope()

    val indicator = statusState.value.indicator
    // Only three states get their own tint; Running and any other state share the fallback, which
    // also matches the cloud icon's tint.
    val tintColor = when (indicator) {
        SyncIndicatorState.Success -> Color(0xFF819A87)
        SyncIndicatorState.Attention -> Color(0xFFAF9F7E)
        SyncIndicatorState.Failed -> Color(0xFFB08484)
        else -> Color(0xFF929A9D)
    }
    // Unlike the tint, Running has its own description here.
    val contentDescription = when (indicator) {
        SyncIndicatorState.Success -> "Данные синхронизированы. Нажмите, чтобы проверить"
        SyncIndicatorState.Attention -> "Синхронизация требует внимания. Нажмите для повтора"
        SyncIndicatorState.Failed -> "Три попытки синхронизации не удались. Нажмите для повтора"
        SyncIndicatorState.Running -> "Синхронизация выполняется"
        else -> "Ожидание синхронизации. Нажмите для запуска"
    }
    // The click label follows the running flag rather than the indicator, so it stays in step with
    // the tap guard below.
    val clickLabel = if (statusState.value.running) "Синхронизация выполняется" else "Запустить синхронизацию"

    Box(
        modifier = Modifier
            .size(48.dp)
            .combinedClickable(
                onClick = {
                    if (!statusState.value.running) {
                        // The guard reads the latest collected status at tap time, so taps during
                        // a running sync do nothing.
                        scope.launch {
                            val ok = CloudSyncManager.sync(ctx)
                            if (!ok) {
                                // The message is read straight from the manager after sync
                                // returns, because the collected state may not have recomposed
                                // yet.
                                val msg = CloudSyncManager.status.value.message
                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                },
                onLongClickLabel = "Открыть настройки облачной синхронизации",
                onLongClick = onOpenSettings,
                onClickLabel = clickLabel
            ),
        contentAlignment = Alignment.Center
    ) {
        // The outer 48dp box is the touch area; this 30dp box lets the 13dp badge sit at its
        // bottom-right corner over the 25dp cloud.
        Box(
            modifier = Modifier.size(30.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.CloudQueue,
                contentDescription = contentDescription,
                tint = Color(0xFF929A9D),
                modifier = Modifier.size(25.dp)
            )
            
            // The spinner takes the badge's place and uses the same size and near-opaque circular
            // background, so both stand out over the cloud.
            if (statusState.value.running) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(13.dp)
                        .background(AppChromeTheme.colors.surface.copy(alpha = 0.95f), CircleShape),
                    color = tintColor,
                    strokeWidth = 1.5.dp
                )
            } else {
                // Any indicator without its own icon, including the idle state, gets a question
                // mark.
                val statusIcon = when(indicator) {
                    SyncIndicatorState.Success -> Icons.Default.Check
                    SyncIndicatorState.Attention -> Icons.Default.PriorityHigh
                    SyncIndicatorState.Failed -> Icons.Default.Close
                    else -> Icons.Default.QuestionMark
                }
                
                // The badge has no description of its own, because the cloud icon already carries
                // the full state description.
                Icon(
                    imageVector = statusIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(13.dp)
                        .background(AppChromeTheme.colors.surface.copy(alpha = 0.95f), CircleShape),
                    tint = tintColor
                )
            }
        }
    }
}
