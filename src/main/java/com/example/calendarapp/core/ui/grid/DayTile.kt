/*
 * Draws one cell of a calendar grid: a rounded tile showing the day number, a bell when a reminder
 * exists and a dot when a note exists, and it passes clicks and long clicks to the caller with the
 * tile's date. Style changes (colours and border) animate with a shared 180 ms tween that can be
 * delayed by a switch sequence. Three independent effects, an entrance fade-in, a border pulse and
 * a scale wave, are each started by a positive entrance sequence key together with its own delay.
 * The effects also restart whenever the date changes. Their values are combined into one graphics
 * layer and border before drawing.
 */
package com.example.calendarapp.core.ui.grid

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.calendarTileCornerShape
import java.time.LocalDate
import kotlin.math.pow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DayTile(
  date: LocalDate?,
  style: DayStyle,
  hasNote: Boolean,
  hasReminder: Boolean,
  onClick: (LocalDate) -> Unit,
  onLongClick: ((LocalDate) -> Unit)? = null,
  entranceSequenceKey: Int = 0,
  entranceDelayMs: Int = 0,
  shouldAnimateEntrance: Boolean = false,
  centerPulseDelayMs: Int? = null,
  waveDelayMs: Int? = null,
  switchSequenceKey: Int = 0,
  switchDelayMs: Int = 0,
  modifier: Modifier = Modifier
) {
  val calendarTileRoundness = AppChromeTheme.calendarTileRoundness
  val tileShape = remember(calendarTileRoundness) { calendarTileCornerShape(calendarTileRoundness) }
  // These Animatables are keyed on date, so a tile reused for another day starts from fresh
  // resting values instead of a half-finished animation.
  val entranceAlpha = remember(date) { Animatable(1f) }
  val entranceScale = remember(date) { Animatable(1f) }
  val entranceOffsetY = remember(date) { Animatable(0f) }
  val centerPulseStrength = remember(date) { Animatable(0f) }
  val waveScale = remember(date) { Animatable(1f) }
  val calendarTileBackgroundAlpha = AppChromeTheme.calendarTileBackgroundAlpha
  // Switch: при switchSequenceKey > 0 смена цветов и рамки плитки начинается с задержкой switchDelayMs.
  val switchColorSpec = remember(switchSequenceKey, switchDelayMs) {
    if (switchSequenceKey > 0) tween<Color>(durationMillis = 180, delayMillis = switchDelayMs)
    else tween<Color>(durationMillis = 180)
  }
  val switchDpSpec = remember(switchSequenceKey, switchDelayMs) {
    if (switchSequenceKey > 0) tween<Dp>(durationMillis = 180, delayMillis = switchDelayMs)
    else tween<Dp>(durationMillis = 180)
  }
  // The style's own alpha is scaled by the theme alpha and clamped, e.g. 0.8 × 0.5 gives a
  // background alpha of 0.4.
  val animatedBackgroundColor by animateColorAsState(
    targetValue = style.backgroundColor.copy(
      alpha = (style.backgroundColor.alpha * calendarTileBackgroundAlpha).coerceIn(0f, 1f)
    ),
    animationSpec = switchColorSpec,
    label = "tileBg"
  )
  val animatedTextColor by animateColorAsState(
    targetValue = style.textColor,
    animationSpec = switchColorSpec,
    label = "tileText"
  )
  // The target is computed from the already animated background, so the dot and bell colour is
  // re-chosen as the background fades and can flip between dark and light partway through.
  val animatedIndicatorColor by animateColorAsState(
    targetValue = contrastingIndicatorColor(animatedBackgroundColor),
    animationSpec = switchColorSpec,
    label = "tileIndicator"
  )
  val animatedBorderWidth by animateDpAsState(
    targetValue = if (style.borderColor != null) style.borderWidth else 0.dp,
    animationSpec = switchDpSpec,
    label = "tileBorderW"
  )
  val animatedBorderColor by animateColorAsState(
    targetValue = style.borderColor ?: Color.Transparent,
    animationSpec = switchColorSpec,
    label = "tileBorderC"
  )
  // Entrance and wave scales multiply, e.g. 0.86 × 1.04 ≈ 0.894 if both run at once.
  val effectiveScale = entranceScale.value * waveScale.value
  // The pulse thickens only tiles that have a border, by up to 3 dp: a 2 dp border at pulse
  // strength 0.5 becomes 3.5 dp.
  val effectiveBorderWidth = if (style.borderColor != null) {
    animatedBorderWidth + (3.dp * centerPulseStrength.value)
  } else {
    animatedBorderWidth
  }
  val effectiveBorderColor = if (style.borderColor != null) {
    // This replaces the border colour's own alpha: 0.72 at rest, rising to 1.0 at the pulse peak.
    animatedBorderColor.copy(alpha = (0.72f + centerPulseStrength.value * 0.28f).coerceIn(0f, 1f))
  } else {
    animatedBorderColor
  }

  // When the conditions fail, the values snap back to rest, so an entrance cancelled by a key
  // change never leaves a tile invisible or shrunk. coroutineScope returns only after all three
  // parallel tweens finish.
  LaunchedEffect(entranceSequenceKey, shouldAnimateEntrance, date) {
    if (date != null && shouldAnimateEntrance && entranceSequenceKey > 0) {
      entranceAlpha.snapTo(0f)
      entranceScale.snapTo(0.86f)
      entranceOffsetY.snapTo(20f)
      delay(entranceDelayMs.toLong())
      coroutineScope {
        launch { entranceAlpha.animateTo(1f, tween(durationMillis = 180)) }
        launch { entranceScale.animateTo(1f, tween(durationMillis = 210)) }
        launch { entranceOffsetY.animateTo(0f, tween(durationMillis = 190)) }
      }
    } else {
      entranceAlpha.snapTo(1f)
      entranceScale.snapTo(1f)
      entranceOffsetY.snapTo(0f)
    }
  }
  // The pulse rises over 140 ms, then fades over 220 ms, one after the other, after its own delay.
  LaunchedEffect(entranceSequenceKey, centerPulseDelayMs, date) {
    if (date == null || centerPulseDelayMs == null || entranceSequenceKey <= 0) {
      centerPulseStrength.snapTo(0f)
      return@LaunchedEffect
    }
    centerPulseStrength.snapTo(0f)
    delay(centerPulseDelayMs.toLong())
    centerPulseStrength.animateTo(1f, tween(durationMillis = 140))
    centerPulseStrength.animateTo(0f, tween(durationMillis = 220))
  }
  // The wave grows to 104 % in 110 ms, then settles back to 100 % in 160 ms.
  LaunchedEffect(entranceSequenceKey, waveDelayMs, date) {
    if (date == null || waveDelayMs == null || entranceSequenceKey <= 0) {
      waveScale.snapTo(1f)
      return@LaunchedEffect
    }
    waveScale.snapTo(1f)
    delay(waveDelayMs.toLong())
    waveScale.animateTo(1.04f, tween(durationMillis = 110))
    waveScale.animateTo(1f, tween(durationMillis = 160))
  }
  Box(
    modifier = modifier
      .graphicsLayer {
        alpha = entranceAlpha.value
        translationY = entranceOffsetY.value
        scaleX = effectiveScale
        scaleY = effectiveScale
      }
      .background(animatedBackgroundColor, tileShape)
      .then(
        if (effectiveBorderWidth > 0.dp) {
          Modifier.border(BorderStroke(effectiveBorderWidth, effectiveBorderColor), tileShape)
        } else Modifier
      )
      .combinedClickable(
        onClick = { if (date != null) onClick(date) },
        onLongClick = { if (date != null && onLongClick != null) onLongClick(date) }
      ),
    contentAlignment = Alignment.Center
  ) {
    if (date != null) {
      if (hasReminder) {
        Icon(
          imageVector = Icons.Filled.Notifications,
          contentDescription = null,
          tint = animatedIndicatorColor,
          modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 2.dp)
            .size(9.dp)
        )
      }
      Text(
        text = date.dayOfMonth.toString(),
        color = animatedTextColor,
        fontSize = 24.sp,
        fontWeight = if (style.fontWeightBold) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium
      )
    }
    // The note dot is checked outside the date test, so it depends only on hasNote.
    if (hasNote) {
      Box(
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .padding(bottom = 4.dp)
          .size(6.dp)
          .background(animatedIndicatorColor, RoundedCornerShape(3.dp))
      )
    }
  }
}

/**
 * A background luminance of at least 0.48 gets a dark gray indicator, and anything darker gets
 * near-opaque white. White (1.0) gives gray, and mid gray (about 0.21) gives white.
 */
private fun contrastingIndicatorColor(background: Color): Color {
  return if (relativeLuminance(background) >= 0.48f) {
    Color(0xFF2D2D2D)
  } else {
    Color.White.copy(alpha = 0.92f)
  }
}

/**
 * Uses the sRGB relative luminance formula, linearizing each channel and weighting green most.
 * Alpha is not considered. For example, a channel of 0.5 linearizes to about 0.214, so a 0.5 gray
 * has luminance of about 0.214.
 */
private fun relativeLuminance(color: Color): Float {
  fun linear(channel: Float): Float =
    if (channel <= 0.03928f) channel / 12.92f else ((channel + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
  return 0.2126f * linear(color.red) + 0.7152f * linear(color.green) + 0.0722f * linear(color.blue)
}
