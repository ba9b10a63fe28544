/*
 * Builds the Compose controls for editing a calendar header's style: a preview bar, a solid-colour
 * picker and a gradient picker. Callers pass in the current hex string or HeaderStyleSettings, and
 * each edit goes back through onColorChange or onSettingsChange. Nothing is stored here except
 * remembered UI state: the active tab, which gradient edge is being edited, and a local copy of
 * the colour shown in ColorPickerSliderPanel. That local copy is refilled from the caller's value
 * when a tab or edge chip is tapped, and it is updated on every pick so it matches what was sent
 * out.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.theme_picker

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.example.calendarapp.core.ui.components.HeaderPatternStrip
import com.example.calendarapp.core.ui.components.HeaderPatternSurface
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.ui.theme.buildHeaderAppearanceColors
import kotlin.math.roundToInt

/**
 * Draws a mock header inside a bordered rounded card: a back arrow, a centred title, a tune icon
 * and a divider. The caller's settings are passed as styleOverride to both pattern composables, so
 * the preview shows the settings it is given rather than any stored theme value.
 */
@Composable
fun HeaderStylePreviewBar(
    settings: HeaderStyleSettings,
    modifier: Modifier = Modifier,
    title: String = "Предпросмотр"
) {
    val colors = AppChromeTheme.colors
    // Keyed on both settings and theme colours, because buildHeaderAppearanceColors reads both. A
    // change to either one recomputes the icon, text and divider colours; otherwise the cached
    // result is reused.
    val appearanceColors = remember(settings, colors) {
        buildHeaderAppearanceColors(colors, settings)
    }
    // The same shape is used for clip and border, so the 1dp outline follows the rounded corners
    // the content is clipped to.
    val previewShape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(previewShape)
            .border(BorderStroke(1.dp, colors.cardBorder), previewShape)
    ) {
        // This strip sits above the surface as a separate 14dp-high row, and it gets the same
        // container colour and override as the surface below it.
        HeaderPatternStrip(
            containerColor = colors.headerSurface,
            styleOverride = settings,
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp)
        )
        HeaderPatternSurface(
            modifier = Modifier.fillMaxWidth(),
            containerColor = colors.headerSurface,
            styleOverride = settings,
            shadowElevation = 0.dp
        ) {
            Column {
                // The Box centres the title on its own, while the two icons align to the start and
                // end edges. This keeps the title centred however wide the icons are.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(66.dp)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Both icons have a null contentDescription, so accessibility services skip
                    // them.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(22.dp),
                        tint = appearanceColors.iconTint
                    )
                    Text(
                        text = title,
                        color = appearanceColors.contentColor,
                        fontWeight = FontWeight.SemiBold
                    )
                    Icon(
                        imageVector = Icons.Filled.Tune,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(20.dp),
                        tint = appearanceColors.iconTint
                    )
                }
                HorizontalDivider(
                    thickness = 1.dp,
                    color = appearanceColors.dividerColor
                )
            }
        }
    }
}

/**
 * Shows two tabs, a fixed swatch grid and a slider panel, which both edit the same colorHex.
 * modeIndex is remembered locally, so each new entry into composition opens on the first tab.
 */
@Composable
fun HeaderSolidColorPickerContent(
    colorHex: String,
    onColorChange: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    var modeIndex by remember { mutableIntStateOf(0) }
    // Remembered without a key, so it takes colorHex only on the first composition. Later changes
    // to colorHex made by the caller reach it only through the gradient tab's onClick or a pick.
    var sliderColor by remember { mutableStateOf(colorHex) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TabRow(
            selectedTabIndex = modeIndex,
            containerColor = colors.menuSurface,
            contentColor = colors.primaryText,
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[modeIndex]),
                    color = colors.iconTint
                )
            }
        ) {
            Tab(
                selected = modeIndex == 0,
                onClick = { modeIndex = 0 },
                text = { Text("Простые") }
            )
            // Refills the slider copy from colorHex before switching, so the slider panel opens on
            // the colour currently in effect, even if that colour was changed from outside since
            // the last pick.
            Tab(
                selected = modeIndex == 1,
                onClick = {
                    sliderColor = colorHex
                    modeIndex = 1
                },
                text = { Text("Градиент") }
            )
        }

        if (modeIndex == 0) {
            // A grid pick writes both the local copy and the caller's value. Switching to the
            // slider tab afterwards therefore starts from the picked swatch.
            HeaderSimpleColorGrid(
                selectedColorHex = colorHex,
                onPick = { hex ->
                    sliderColor = hex
                    onColorChange(hex)
                }
            )
        } else {
            ColorPickerSliderPanel(
                selectedColor = sliderColor,
                pastelMode = false,
                onHexChange = { hex ->
                    sliderColor = hex
                    onColorChange(hex)
                },
                showCalendarPreview = false
            )
        }
    }
}

/**
 * Edits a two-colour gradient. Two chips choose which edge the single slider panel controls, and
 * three sliders set midpoint, softness and angle. Each change sends back a copy of settings with
 * only one field replaced.
 */
@Composable
fun HeaderGradientPickerContent(
    settings: HeaderStyleSettings,
    onSettingsChange: (HeaderStyleSettings) -> Unit
) {
    val colors = AppChromeTheme.colors
    var editEdge by remember { mutableStateOf(HeaderGradientEdge.Start) }
    // Each edge keeps its own remembered copy, taken from settings only on first composition.
    // Switching edges therefore shows that edge's own colour instead of the other edge's.
    var startSliderColor by remember { mutableStateOf(settings.gradientStartColorHex) }
    var endSliderColor by remember { mutableStateOf(settings.gradientEndColorHex) }

    val currentEdgeColor = if (editEdge == HeaderGradientEdge.Start) {
        startSliderColor
    } else {
        endSliderColor
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chip shows the colour stored in settings, not the local copy. Tapping it refills
            // the copy from settings, then selects the edge.
            HeaderGradientEdgeChip(
                label = "Начало",
                colorHex = settings.gradientStartColorHex,
                selected = editEdge == HeaderGradientEdge.Start,
                onClick = {
                    startSliderColor = settings.gradientStartColorHex
                    editEdge = HeaderGradientEdge.Start
                },
                modifier = Modifier.weight(1f)
            )
            HeaderGradientEdgeChip(
                label = "Конец",
                colorHex = settings.gradientEndColorHex,
                selected = editEdge == HeaderGradientEdge.End,
                onClick = {
                    endSliderColor = settings.gradientEndColorHex
                    editEdge = HeaderGradientEdge.End
                },
                modifier = Modifier.weight(1f)
            )
        }

        // editEdge is read when the callback runs, not when it is created. A change made right
        // after switching chips therefore goes to the newly selected edge.
        ColorPickerSliderPanel(
            selectedColor = currentEdgeColor,
            pastelMode = false,
            onHexChange = { hex ->
                if (editEdge == HeaderGradientEdge.Start) {
                    startSliderColor = hex
                    onSettingsChange(settings.copy(gradientStartColorHex = hex))
                } else {
                    endSliderColor = hex
                    onSettingsChange(settings.copy(gradientEndColorHex = hex))
                }
            },
            showCalendarPreview = false
        )

        // The label truncates rather than rounds: a midpoint of 0.376 shows as "37%" and 0.999
        // shows as "99%". The slider uses HeaderSliderBlock's default range of 0 to 1.
        HeaderSliderBlock(
            label = "Смещение середины",
            value = settings.gradientMidpoint,
            displayText = "${(settings.gradientMidpoint * 100).toInt()}%"
        ) { value ->
            onSettingsChange(settings.copy(gradientMidpoint = value))
        }

        HeaderSliderBlock(
            label = "Размытие перехода",
            value = settings.gradientSoftness,
            displayText = "${(settings.gradientSoftness * 100).toInt()}%"
        ) { value ->
            onSettingsChange(settings.copy(gradientSoftness = value))
        }

        // The angle is clamped both when shown and when written back. For example, a stored 400
        // shows as 360° with the thumb at the end, and any value the slider sends is clamped again
        // before it reaches settings.
        HeaderSliderBlock(
            label = "Наклон градиента",
            value = settings.gradientAngleDegrees.coerceIn(0f, 360f),
            valueRange = 0f..360f,
            displayText = "${settings.gradientAngleDegrees.coerceIn(0f, 360f).roundToInt()}°"
        ) { value ->
            onSettingsChange(settings.copy(gradientAngleDegrees = value.coerceIn(0f, 360f)))
        }
    }
}

/**
 * Lays out calendarColors in rows of four square swatches. The chunking is remembered without a
 * key, so it is computed once while this composable stays in composition. For example, ten colours
 * give rows of 4, 4 and 2.
 */
@Composable
private fun HeaderSimpleColorGrid(
    selectedColorHex: String,
    onPick: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    val shape = RoundedCornerShape(8.dp)
    val colorRows = remember { calendarColors.chunked(4) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        colorRows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { colorHex ->
                    val selected = colorHex.equals(selectedColorHex, ignoreCase = true)
                    // Weight 1 with a 1:1 aspect ratio makes each cell a square of one quarter of
                    // the row, less the spacing. toColorInt throws IllegalArgumentException on a
                    // string it cannot parse.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(shape)
                            .background(Color(colorHex.toColorInt()))
                            .border(
                                width = 1.dp,
                                color = if (selected) colors.iconTint else Color.Transparent,
                                shape = shape
                            )
                            .clickable { onPick(colorHex) }
                    )
                }

                // Pad the last row with empty cells so swatches keep the same width
                repeat(4 - row.size) {
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f))
                }
            }
        }
    }
}

/**
 * A selectable card for one gradient edge, with a swatch, a label and the hex text. Its
 * background, border and size animate between the selected, unselected and pressed states.
 */
@Composable
private fun HeaderGradientEdgeChip(
    label: String,
    colorHex: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // The same interaction source is given to clickable below, so the pressed state collected here
    // follows real touches on the chip.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val containerColor by animateColorAsState(
        targetValue = if (selected) colors.surfaceVariant else colors.surface,
        animationSpec = tween(durationMillis = 180),
        label = "header_gradient_edge_background"
    )
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.iconTint else colors.cardBorder,
        animationSpec = tween(durationMillis = 180),
        label = "header_gradient_edge_border"
    )
    // The pressed state takes priority over selection. A pressed chip shrinks to 0.96; at rest,
    // the selected chip is full size and the other sits at 0.985, so the selected one looks
    // slightly larger.
    val scale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.96f
            selected -> 1f
            else -> 0.985f
        },
        animationSpec = tween(durationMillis = 120),
        label = "header_gradient_edge_press"
    )

    Row(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(containerColor)
            .border(BorderStroke(1.dp, borderColor), shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A faint black outline keeps very light swatch colours visible against a light chip
        // background.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(colorHex.toColorInt()))
                .border(
                    width = 1.dp,
                    color = Color.Black.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(7.dp)
                )
        )

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = label,
                color = colors.primaryText,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
            // Shows the hex string exactly as stored, with no reformatting or change of case.
            Text(
                text = colorHex,
                color = colors.secondaryText
            )
        }
    }
}

/**
 * A labelled slider row. The caller formats displayText, so the percentage or degree text is
 * decided at each call site. The default range is 0 to 1; the angle slider overrides it.
 */
@Composable
private fun HeaderSliderBlock(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    displayText: String,
    onValueChange: (Float) -> Unit
) {
    val colors = AppChromeTheme.colors

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colors.primaryText
            )
            Text(
                text = displayText,
                color = colors.secondaryText
            )
        }

        // The slider colours are fixed and do not come from AppChromeTheme, so they stay the same
        // across themes. onValueChange is passed straight through; it is neither clamped nor
        // rounded here.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.height(28.dp),
            valueRange = valueRange,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF35BFEF),
                activeTrackColor = Color(0xFF78D7F7),
                activeTickColor = Color.Transparent,
                inactiveTrackColor = Color(0xFFD8F3FC),
                inactiveTickColor = Color.Transparent
            )
        )
    }
}
