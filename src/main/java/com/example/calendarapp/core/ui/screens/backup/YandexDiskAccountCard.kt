/*
 * Draws a full-width rounded card for a cloud disk account, with a sign-in layout and a connected
 * layout chosen by the connected flag. While disconnected, the whole card is the tap target that
 * calls onConnect, and a sign-in label changes its text while connecting. Once connected, the card
 * shows a smaller logo and title, a tinted connected badge and an optional action button. The busy
 * flag disables whichever tap target is active. All state belongs to the caller: the card only
 * reads its parameters and reports taps through onConnect and onAction.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.R
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun YandexDiskAccountCard(
    connected: Boolean,
    busy: Boolean,
    connecting: Boolean = false,
    onConnect: () -> Unit,
    actionText: String? = null,
    onAction: () -> Unit = {},
) {
    val appColors = AppChromeTheme.colors
    val shape = RoundedCornerShape(20.dp)
    // Clickability is added only when not connected, so taps on the body of a connected card do
    // nothing and the action button is its only target. With busy true, the click is disabled but
    // the card is still drawn the same way.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!connected) Modifier.clickable(enabled = !busy, onClick = onConnect) else Modifier),
        shape = shape,
        color = appColors.surface,
    ) {
        Row(
            modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.yandex_disk_logo),
                contentDescription = null,
                modifier = Modifier.size(if (connected) 42.dp else 48.dp),
            )
            // weight(1f) gives this column all the leftover width, which pushes the label, spinner
            // or button that follow to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Яндекс Диск",
                    style = if (connected) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    color = appColors.primaryText,
                    fontWeight = FontWeight.SemiBold,
                )
                if (connected) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon and the text beside it use the same literal tint, so changing
                        // the badge colour means editing both.
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Color(0xFF668C70),
                        )
                        Text(
                            "Подключено",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF668C70),
                        )
                    }
                }
            }
            if (!connected) {
                Text(
                    if (connecting) "Входим…" else "Войти",
                    style = MaterialTheme.typography.bodyMedium,
                    color = appColors.primaryText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The spinner depends only on connecting. It does not block taps by itself, so a tap
            // while connecting still calls onConnect unless busy is also true.
            if (connecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            }
            // Both conditions must hold. A null actionText draws no button even when connected,
            // and because onAction defaults to a no-op, a caller that gives only actionText gets a
            // button that does nothing.
            if (connected && actionText != null) {
                TextButton(
                    onClick = onAction,
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = appColors.secondaryText),
                ) {
                    Text(actionText)
                }
            }
        }
    }
}
