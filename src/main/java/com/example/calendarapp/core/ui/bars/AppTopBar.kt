/*
 * Draws a top bar as a patterned strip the height of the status bar, stacked above a patterned
 * header surface. The surface holds a rounded backdrop row with an optional back button, a centred
 * title and an optional right action or menu slot, followed by a divider. Each colour argument
 * left as Color.Unspecified falls back to the theme, either its header surface colour or header
 * appearance colours rebuilt from headerStyleOverride when one is given. Row sizes are multiplied
 * by the theme's uiScale factor. A pixel size derived from screen width and scaled bar height is
 * handed to the surface for its file preview.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.components.HeaderPatternSurface
import com.example.calendarapp.core.ui.components.HeaderPatternStrip
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.ui.theme.buildHeaderAppearanceColors
import kotlin.ranges.coerceAtLeast

@Composable
fun AppTopBar(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    titleFontSize: TextUnit? = null,
    statusBarColor: Color = Color.Unspecified,
    barColor: Color = Color.Unspecified,
    iconTint: Color = Color.Unspecified,
    titleColor: Color = Color.Unspecified,
    barHeight: Dp = 80.dp,
    elevation: Dp = 18.dp,
    rightActionIcon: ImageVector? = null,
    rightActionContentDescription: String? = null,
    onRightActionClick: (() -> Unit)? = null,
    rightActionVisible: Boolean = true,
    rightActionMenuContent: (@Composable BoxScope.() -> Unit)? = null,
    headerStyleOverride: HeaderStyleSettings? = null,
    headerFilePreviewState: HeaderFilePreviewState? = null
) {
    val chromeColors = AppChromeTheme.colors
    // With an override, appearance colours are rebuilt from the current chrome colours plus that
    // override; without one, the theme's ready-made header appearance is used.
    val headerColors = headerStyleOverride
        ?.let { buildHeaderAppearanceColors(chromeColors, it) }
        ?: AppChromeTheme.headerAppearance
    val context = LocalContext.current
    val density = LocalDensity.current
    // Only the font size is replaced; every other attribute of titleStyle is kept.
    val resolvedTitleStyle = if (titleFontSize != null) {
        titleStyle.copy(fontSize = titleFontSize)
    } else {
        titleStyle
    }
    // All three conditions must hold, which is why the non-null assertions on onRightActionClick
    // and rightActionIcon further down cannot throw.
    val showRightAction = rightActionVisible &&
        rightActionIcon != null &&
        onRightActionClick != null
    // Color.Unspecified acts as the "use theme" marker: both bar backgrounds fall back to
    // headerSurface, while tint and title colour come from headerColors.
    val resolvedStatusBarColor = if (statusBarColor != Color.Unspecified) statusBarColor else chromeColors.headerSurface
    val resolvedBarColor = if (barColor != Color.Unspecified) barColor else chromeColors.headerSurface
    val resolvedIconTint = if (iconTint != Color.Unspecified) iconTint else headerColors.iconTint
    val resolvedTitleColor = if (titleColor != Color.Unspecified) titleColor else headerColors.contentColor
    val actionButtonBackdropColor = headerColors.controlBackdropColor
    // Every dp size in the row is multiplied by this; for example, the default 80.dp bar height at
    // a factor of 1.25 becomes 100.dp.
    val scaleFactor = AppChromeTheme.uiScale.scaleFactor
    // Pixel size of the bar (screen width x scaled bar height), used for the header image.
    val headerImageSize = with(density) {
        // coerceAtLeast(1) keeps both dimensions positive even if the display width or scaled
        // height rounds to 0; at density 2.75 and factor 1.0, the height is 80 × 2.75 = 220 px.
        IntSize(
            width = context.resources.displayMetrics.widthPixels.coerceAtLeast(1),
            height = (barHeight * scaleFactor).roundToPx().coerceAtLeast(1)
        )
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Sized by the status bar inset, so the bar row below starts under the system status bar;
        // passing the same styleOverride keeps its pattern consistent with the surface.
        HeaderPatternStrip(
            containerColor = resolvedStatusBarColor,
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars),
            styleOverride = headerStyleOverride
        )
        // fileReferenceSize gives the surface the pixel area the header image should cover when a
        // file preview state is supplied.
        HeaderPatternSurface(
            containerColor = resolvedBarColor,
            shadowElevation = elevation,
            styleOverride = headerStyleOverride,
            filePreviewState = headerFilePreviewState,
            fileReferenceSize = headerImageSize
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Modifier order matters here: the first padding shrinks the area the rounded
                // backdrop is drawn in, and the padding after background only insets content. At
                // factor 1 the 80dp height minus 24dp of vertical padding leaves a 56dp backdrop.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight * scaleFactor)
                        .padding(horizontal = 8.dp * scaleFactor, vertical = 12.dp * scaleFactor)
                        .background(
                            color = actionButtonBackdropColor,
                            shape = RoundedCornerShape(20.dp * scaleFactor)
                        )
                        .padding(horizontal = 4.dp * scaleFactor),
                    contentAlignment = Alignment.Center
                ) {
                    // The back button appears only when onBack is non-null, pinned to the start
                    // edge while the title stays centred.
                    if (onBack != null) {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .size(48.dp * scaleFactor)
                        ) {
                            // The content description is a fixed string, not taken from the
                            // caller.
                            Icon(
                                imageVector = Icons.Filled.ChevronLeft,
                                contentDescription = "Назад",
                                modifier = Modifier.size(30.dp * scaleFactor),
                                tint = resolvedIconTint
                            )
                        }
                    }

                    // Centred by the Box's contentAlignment; the minimum height keeps short titles
                    // at least as tall as 36dp scaled.
                    Text(
                        text = title,
                        color = resolvedTitleColor,
                        style = resolvedTitleStyle,
                        modifier = Modifier
                            .defaultMinSize(minHeight = 36.dp * scaleFactor)
                            .padding(horizontal = 14.dp * scaleFactor, vertical = 6.dp * scaleFactor)
                    )

                    // The 40dp end slot is created when either the action button or menu content
                    // exists, so a menu can be anchored there without an icon.
                    if (showRightAction || rightActionMenuContent != null) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 12.dp * scaleFactor)
                                .size(40.dp * scaleFactor),
                            contentAlignment = Alignment.Center
                        ) {
                            if (showRightAction) {
                                IconButton(
                                    onClick = onRightActionClick!!,
                                    modifier = Modifier.size(40.dp * scaleFactor)
                                ) {
                                    Icon(
                                        imageVector = rightActionIcon!!,
                                        contentDescription = rightActionContentDescription,
                                        modifier = Modifier.size(24.dp * scaleFactor),
                                        tint = resolvedIconTint
                                    )
                                }
                            }
                            // Passing this gives the menu content the slot's BoxScope; it is
                            // composed after the icon, so it layers above it.
                            rightActionMenuContent?.invoke(this)
                        }
                    }
                }

                // The divider thickness is a fixed 1.dp and is not scaled, unlike the row sizes
                // above it.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = headerColors.dividerColor
                )
            }
        }

    }
}
