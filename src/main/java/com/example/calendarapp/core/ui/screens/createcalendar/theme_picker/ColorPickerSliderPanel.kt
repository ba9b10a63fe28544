/*
 * Lets the user pick a color with hue, saturation and lightness sliders plus a hex text field, and
 * reports the result upward as an uppercase "#RRGGBB" string through onHexChange. An incoming
 * selectedColor is parsed to HSV in one effect and written into local slider state. That state is
 * turned back into ARGB and hex, and a second effect emits the hex. lastEmittedHex stops the loop:
 * when the parent echoes back the hex this panel just sent, it is not parsed again, so the slider
 * positions are left alone. Pastel mode caps saturation at 0.35. The hex editor keeps its own
 * draft text and only emits complete six-digit codes.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.theme_picker

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun ColorPickerSliderPanel(
    selectedColor: String,
    pastelMode: Boolean,
    onHexChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    showSliderValues: Boolean = false,
    allowInternalScroll: Boolean = true,
    showCalendarPreview: Boolean = true
) {
    val previewSize = 40.dp
    val initialGap = 6.dp
    val shape = RoundedCornerShape(6.dp)

    // Starts as null, so the first selectedColor never matches it and is always parsed into the
    // sliders.
    var lastEmittedHex by remember { mutableStateOf<String?>(null) }

    // Starting slider values, replaced by the parsed selectedColor once the sync effect below has
    // run.
    var hue by remember { mutableStateOf(210f) }
    var saturation by remember { mutableStateOf(0.18f) } // 0..maxS
    var darkness by remember { mutableStateOf(0f) }      // 0..1, where 1 = black

    val maxSaturation = if (pastelMode) 0.35f else 1.0f
    // Passed as the s argument of hueGradientColors, so pastel mode (0.55) draws a paler hue track
    // than normal mode (0.95).
    val displayValue = if (pastelMode) 0.55f else 0.95f
    val minValue = 0f
    val maxValue = 1f

    val hueColors = remember(displayValue) { hueGradientColors(s = displayValue, v = 0.98f) }

    LaunchedEffect(selectedColor, pastelMode) {
        // The comparison ignores case because toHexRgb emits uppercase while the parent may pass
        // lowercase text.
        if (selectedColor.equals(lastEmittedHex, ignoreCase = true)) return@LaunchedEffect
        val incoming = try {
            AndroidColor.parseColor(selectedColor)
        } catch (_: Throwable) {
            // Any parse failure falls back to this fixed color instead of leaving the sliders
            // unchanged.
            0xFFBDBDBD.toInt()
        }
        val hsv = FloatArray(3)
        AndroidColor.colorToHSV(incoming, hsv)
        hue = hsv[0].coerceIn(0f, 360f)
        // Clamping means that in pastel mode an incoming saturation of 0.8 becomes 0.35, so the
        // hex emitted afterwards differs from what the parent sent.
        saturation = hsv[1].coerceIn(0f, maxSaturation)
        val v = hsv[2].coerceIn(minValue, maxValue)
        // With min 0 and max 1 this is just 1 - v, for example v = 0.7 gives darkness 0.3.
        // coerceAtLeast keeps the divisor above zero.
        darkness = ((maxValue - v) / (maxValue - minValue).coerceAtLeast(0.001f)).coerceIn(0f, 1f)
    }

    // Inverse of the mapping in the sync effect: darkness 0.3 gives value 0.7.
    val value = remember(darkness) {
        (maxValue - (darkness.coerceIn(0f, 1f) * (maxValue - minValue))).coerceIn(minValue, maxValue)
    }
    // maxSaturation is a key so that toggling pastel mode re-clamps the stored saturation and
    // produces a new color.
    val argb = remember(hue, saturation, value, maxSaturation) {
        AndroidColor.HSVToColor(
            floatArrayOf(
                hue.coerceIn(0f, 360f),
                saturation.coerceIn(0f, maxSaturation),
                value
            )
        )
    }
    val previewColor = remember(argb) { Color(argb) }
    val hex = remember(argb) { toHexRgb(argb) }

    // lastEmittedHex is set before the callback so that when the parent passes this hex back as
    // selectedColor, the sync effect recognises it and skips it.
    LaunchedEffect(hex) {
        lastEmittedHex = hex
        onHexChange(hex)
    }

    // Each track gradient depends on the other two channels, so it previews the colors the slider
    // would actually produce.
    val saturationStops = remember(hue, maxSaturation, value) {
        saturationGradientColors(hue, maxSaturation, value)
    }
    val darknessStops = remember(hue, saturation) {
        darknessGradientColors(hue, saturation, minValue, maxValue)
    }

    // With internal scroll the panel is capped at 380dp and scrolls itself. Without it, the panel
    // takes its natural height and scrolling is left to the caller.
    val panelModifier = if (allowInternalScroll) {
        modifier
            .fillMaxWidth()
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
    } else {
        modifier.fillMaxWidth()
    }

    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showCalendarPreview) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                repeat(3) { i ->
                    Box(
                        modifier = Modifier
                            .size(previewSize)
                            .border(1.dp, Color(0xFFE2E2E2), shape)
                            .background(previewColor, shape)
                    )
                    // Spacers go only between swatches, not after the third.
                    if (i != 2) Spacer(Modifier.width(10.dp))
                }
            }

            Spacer(Modifier.size(initialGap))
            Text(
                text = "пример плиток календаря",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFF9A9A9A)
            )
            Spacer(Modifier.size(8.dp))
        }

        SliderLabelRow(
            left = "Цвет (тон)",
            right = "${hue.roundToInt()}°",
            showValue = showSliderValues
        )
        HueGradientSlider(
            value = hue,
            onValueChange = { hue = it },
            gradientColors = hueColors,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.size(4.dp))

        SliderLabelRow(
            left = "Насыщенность",
            right = "${((saturation / maxSaturation.coerceAtLeast(0.01f)) * 100f).roundToInt()}%",
            showValue = showSliderValues
        )
        SaturationGradientSlider(
            value = saturation,
            onValueChange = { saturation = it },
            range = 0f..maxSaturation,
            gradientColors = saturationStops,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.size(4.dp))

        SliderLabelRow(
            left = "Светлота",
            right = "${((1f - darkness) * 100f).roundToInt()}%",
            showValue = showSliderValues
        )
        // The slider works on 1 - darkness, so moving right makes the color lighter, matching
        // darknessStops, which run from minValue to maxValue.
        SaturationGradientSlider(
            value = 1f - darkness,
            onValueChange = { darkness = 1f - it },
            range = 0f..1f,
            gradientColors = darknessStops,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.size(8.dp))
        // The editor emits straight to the parent without going through lastEmittedHex. The new
        // selectedColor then differs from it, gets parsed into the sliders, and the hex recomputed
        // from them is emitted in turn.
        ColorHexEditorRow(currentHex = hex, onHexChange = onHexChange)
    }
}

@Composable
private fun SliderLabelRow(left: String, right: String, showValue: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(left, color = Color(0xFF7C7C7C))
        if (showValue) Text(right, color = Color(0xFF7C7C7C))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HueGradientSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    gradientColors: List<Color>,
    modifier: Modifier = Modifier
) {
    // The 999dp corner radius turns the track into a pill shape whatever its length.
    val shape = RoundedCornerShape(999.dp)
    val trackHeight = 12.dp
    Box(modifier = modifier.height(30.dp)) {
        // The gradient is drawn as a separate box under a Slider whose own tracks are transparent.
        // It is inset horizontally by the track height and centred vertically in the 30dp box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = trackHeight)
                .align(Alignment.Center)
                .height(trackHeight)
                .clip(shape)
                .background(Brush.horizontalGradient(gradientColors))
                .border(1.dp, Color(0x22000000), shape)
        )
        // The hue range is fixed at 0..360 to match the degrees that HSVToColor expects.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..360f,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            thumb = { ColorSliderThumb() }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SaturationGradientSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    gradientColors: List<Color>,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(999.dp)
    val trackHeight = 12.dp
    Box(modifier = modifier.height(30.dp)) {
        // Same layering as the hue slider: a gradient box under a Slider with transparent tracks,
        // but the value range comes from the caller.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = trackHeight)
                .align(Alignment.Center)
                .height(trackHeight)
                .clip(shape)
                .background(Brush.horizontalGradient(gradientColors))
                .border(1.dp, Color(0x22000000), shape)
        )
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            thumb = { ColorSliderThumb() }
        )
    }
}

@Composable
fun ColorHexEditorRow(
    currentHex: String,
    onHexChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val clipboard = LocalClipboardManager.current
    // Local draft text, so partial input such as "#AB1" can be shown without being emitted.
    var input by remember { mutableStateOf(currentHex) }

    LaunchedEffect(currentHex) {
        // Upstream changes replace the draft only when they differ ignoring case, so a finished
        // draft that matches is not rewritten while typing.
        if (!currentHex.equals(input, ignoreCase = true)) input = currentHex
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Код цвета", color = Color(0xFF7C7C7C))
        OutlinedTextField(
            value = input,
            onValueChange = { raw ->
                val next = sanitizeHexDraft(raw)
                input = next
                normalizeHexInput(next)?.let(onHexChange)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color(0xFF1F1F1F)),
            trailingIcon = {
                Row {
                    // Copying uses currentHex rather than the draft, and resets the draft to match
                    // it.
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(currentHex))
                            input = currentHex
                        }
                    ) { CopyIcon() }
                    IconButton(
                        onClick = {
                            val pasted = normalizeHexInput(clipboard.getText()?.text.orEmpty())
                            if (pasted != null) {
                                input = pasted
                                onHexChange(pasted)
                            }
                        }
                    ) { PasteIcon() }
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color(0xFF1F1F1F),
                unfocusedTextColor = Color(0xFF1F1F1F),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = Color(0xFF1F1F1F),
                focusedBorderColor = Color(0xFF2A2A2A),
                unfocusedBorderColor = Color(0xFFB7B7B7)
            )
        )
    }
}

@Composable
private fun ColorSliderThumb() {
    val size = 22.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White)
            .border(2.dp, Color(0xFF222222), CircleShape)
    )
}

private fun hueGradientColors(s: Float, v: Float): List<Color> {
    // Seven stops 60° apart. The last one, 360, is the same hue as 0, so the track ends on the
    // color it starts with.
    val hues = floatArrayOf(0f, 60f, 120f, 180f, 240f, 300f, 360f)
    return hues.map {
        Color(
            AndroidColor.HSVToColor(
                floatArrayOf(it, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f))
            )
        )
    }
}

private fun saturationGradientColors(h: Float, maxS: Float, v: Float): List<Color> {
    val stops = floatArrayOf(0f, 0.15f, 0.30f, 0.45f, 0.60f, 0.75f, 1f)
    return stops.map { t ->
        val s = (maxS.coerceIn(0f, 1f) * t).coerceIn(0f, 1f)
        Color(AndroidColor.HSVToColor(floatArrayOf(h.coerceIn(0f, 360f), s, v.coerceIn(0f, 1f))))
    }
}

private fun darknessGradientColors(h: Float, s: Float, minV: Float, maxV: Float): List<Color> {
    val stops = floatArrayOf(0f, 0.15f, 0.30f, 0.45f, 0.60f, 0.75f, 1f)
    return stops.map { t ->
        val v = (minV + (maxV - minV) * t).coerceIn(minV, maxV)
        Color(AndroidColor.HSVToColor(floatArrayOf(h.coerceIn(0f, 360f), s.coerceIn(0f, 1f), v)))
    }
}

/**
 * Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads to six uppercase digits:
 * 0xFF00A0FF becomes "#00A0FF".
 */
private fun toHexRgb(argb: Int): String = String.format("#%06X", (0xFFFFFF and argb))

/**
 * Public helper that formats a Compose Color the same way as the panel's output, without alpha.
 */
fun Color.toHex(): String = toHexRgb(toArgb())

private fun sanitizeHexDraft(raw: String): String {
    // Keeps hex digits and '#' wherever they occur, so "12#34" becomes "#12#34". normalizeHexInput
    // later rejects it because only four digits remain.
    val filtered = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' || it == '#' }
    val withHash = if (filtered.startsWith("#")) filtered else "#$filtered"
    // At most seven characters: the leading '#' plus six digits.
    return withHash.take(7)
}

fun normalizeHexInput(raw: String): String? {
    // Any non-hex characters are dropped before the first six digits are taken: "color: 1a2b3c"
    // becomes "C1A2B3C" and then "C1A2B3". Fewer than six digits returns null.
    val hex = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }.take(6)
    if (hex.length != 6) return null
    return "#$hex"
}
