/*
 * Draws a tiny icon showing whether a fate prediction came from the server or from the device,
 * tinted faintly from the given color.
 */
package com.example.calendarapp.core.ui.overlays.fate

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun FatePredictionSourceIndicator(
    source: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Only "server", in any letter case, counts as the server; every other string, including an
    // empty one, gets the phone icon and the local description.
    val isServer = source.equals("server", ignoreCase = true)
    val icon = if (isServer) Icons.Filled.Cloud else Icons.Filled.PhoneIphone
    val description = if (isServer) {
        "\u041f\u0440\u0435\u0434\u0441\u043a\u0430\u0437\u0430\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430"
    } else {
        "\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u0440\u0435\u0434\u0441\u043a\u0430\u0437\u0430\u043d\u0438\u0435"
    }
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = modifier.size(8.dp),
        tint = color.copy(alpha = color.alpha * 0.48f)
    )
}
