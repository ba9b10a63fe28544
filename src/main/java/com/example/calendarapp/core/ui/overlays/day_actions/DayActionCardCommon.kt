/*
 * Shared pieces for the day-action overlay cards. CenteredActionCard draws a rounded card on the
 * theme's menu surface and lays out the caller's content in a centred column. It also picks its
 * corner controls from which callbacks are non-null. ActionCardCornerButton draws the fixed-size
 * tabs the card uses for cancel and save. DayActionButton is a full-width outlined row for listing
 * actions inside a card. Every colour lookup goes through AppChromeTheme, so these composables and
 * the text-colour getter only work inside a composition where that theme is provided.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.format.DateTimeFormatter

/**
 * The pattern gives a two-digit day, a two-digit month and a four-digit year, joined by hyphens.
 * DateTimeFormatter is immutable and thread-safe, so a single shared instance can serve every
 * caller.
 */
internal val DayActionDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd-MM-yyyy")

/**
 * This is a composable getter, so the theme is read again on every access, and it can only be read
 * from composable code.
 */
internal val DayActionBaseTextColor: Color
    @Composable get() = AppChromeTheme.colors.primaryText

/**
 * The callbacks decide the corner controls. With both set, a cancel tab sits top-left and a save
 * tab top-right. With only onClose, a plain close icon sits top-right. With only onSave, just the
 * save tab appears. With neither, there are no controls. saveEnabled only has an effect when
 * onSave is given.
 */
@Composable
internal fun CenteredActionCard(
    onClose: (() -> Unit)?,
    onSave: (() -> Unit)? = null,
    saveEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = AppChromeTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(colors.menuSurface, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // When a save tab exists, the top padding becomes 58dp: the 46dp tab height plus a 12dp
        // gap, so content starts below the tabs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 20.dp,
                    top = if (onSave != null) 58.dp else 20.dp,
                    end = 20.dp,
                    bottom = 20.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
        // The cancel tab is drawn only together with the save tab, so the two tabs always appear
        // as a pair. Its 10dp top-start radius matches the card's own corner, and its rounded
        // bottom-end softens the inner edge.
        if (onClose != null && onSave != null) {
            ActionCardCornerButton(
                icon = Icons.Filled.Close,
                contentDescription = "Отмена",
                containerColor = Color(0xFFF2E8E8),
                contentColor = Color(0xFF865454),
                shape = RoundedCornerShape(
                    topStart = 10.dp,
                    topEnd = 0.dp,
                    bottomEnd = 10.dp,
                    bottomStart = 0.dp
                ),
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart)
            )
        } else if (onClose != null) {
            // The close icon is a 40dp touch target inset 6dp from the corner. It holds a 22dp
            // glyph in the secondary text colour.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Закрыть",
                    modifier = Modifier.size(22.dp),
                    tint = colors.secondaryText
                )
            }
        }
        // The save tab does not depend on onClose. Its shape mirrors the cancel tab, with the
        // rounded corner at top-end to follow the card edge.
        if (onSave != null) {
            ActionCardCornerButton(
                icon = Icons.Filled.Check,
                contentDescription = "Сохранить",
                containerColor = Color(0xFFDDF5E2),
                contentColor = Color(0xFF167A32),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 10.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 10.dp
                ),
                onClick = onSave,
                modifier = Modifier.align(Alignment.TopEnd),
                enabled = saveEnabled
            )
        }
    }
}

@Composable
internal fun ActionCardCornerButton(
    icon: ImageVector,
    contentDescription: String,
    containerColor: Color,
    contentColor: Color,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // When disabled, both colours get alpha 0.45. copy sets the alpha outright rather than scaling
    // it, so an opaque colour ends up at 0.45 alpha.
    val actualContainerColor = if (enabled) containerColor else containerColor.copy(alpha = 0.45f)
    val actualContentColor = if (enabled) contentColor else contentColor.copy(alpha = 0.45f)

    // Every tab is 58 by 46dp. When enabled is false, clickable ignores taps, and the dimmed
    // colours show that state.
    Surface(
        modifier = modifier
            .width(58.dp)
            .height(46.dp)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        shape = shape,
        color = actualContainerColor
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = actualContentColor
            )
        }
    }
}

@Composable
internal fun DayActionButton(
    text: String,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // The shape and border come from MaterialTheme defaults, while the fill and text colours come
    // from AppChromeTheme. A change to either theme therefore affects this button.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surface,
            contentColor = colors.primaryText
        ),
        border = ButtonDefaults.outlinedButtonBorder
    ) {
        Text(text = text)
    }
}
