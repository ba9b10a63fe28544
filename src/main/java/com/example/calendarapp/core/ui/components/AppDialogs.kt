/*
 * Provides three modal dialogs that take their colors from AppChromeTheme. AppConfirmationDialog
 * draws a custom Dialog window with a fade-and-scale entrance, a centered title, optional body
 * text and two equal-width buttons, and AppAlertDialog forwards every argument to it unchanged.
 * PremiumFeatureDialog instead uses the Material3 AlertDialog with preset texts and fixed button
 * colors. Each returns early and emits nothing when visible is false, and none of them hides
 * itself, so callers show one by setting that flag and must clear it in their own confirm and
 * dismiss callbacks.
 */
package com.example.calendarapp.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Back press and taps outside go to onRequestClose, while the cancel button always calls
 * onDismiss. Both default to the same lambda, but a caller can pass a separate onRequestClose to
 * tell the two ways of closing apart.
 */
@Composable
fun AppConfirmationDialog(
    visible: Boolean = true,
    title: String,
    text: String? = null,
    confirmText: String = "Ок",
    dismissText: String = "Отмена",
    tone: AppDialogTone = AppDialogTone.Default,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRequestClose: () -> Unit = onDismiss,
) {
    // Because this return comes before remember, hiding the dialog drops the remembered flag below
    // from the composition. The next time visible turns true it starts false again, so the
    // entrance animation replays on every showing.
    if (!visible) return

    val colors = AppChromeTheme.colors
    // The when is used as a value, so it must cover every tone. The Destructive tone swaps both
    // the fill and the text color of the confirm button only; the cancel button looks the same in
    // both tones.
    val okColor = when (tone) {
        AppDialogTone.Default -> Color(0xFFFFEB00)
        AppDialogTone.Destructive -> Color(0xFFF1E3E6)
    }
    val okTextColor = when (tone) {
        AppDialogTone.Default -> Color(0xFF1E1E16)
        AppDialogTone.Destructive -> Color(0xFF7D4050)
    }
    // Starts hidden so the enter animation plays once the dialog window is shown
    var contentVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition and not on recompositions.
    // Flipping the flag after the first frame gives AnimatedVisibility a false-to-true change to
    // animate. There is no exit animation, because visible turning false removes the whole Dialog
    // before this flag can change.
    LaunchedEffect(Unit) {
        contentVisible = true
    }

    // usePlatformDefaultWidth = false drops the platform's default dialog width, so the Surface's
    // own padding and widthIn decide how wide the card is.
    Dialog(
        onDismissRequest = onRequestClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        AnimatedVisibility(
            visible = contentVisible,
            enter = fadeIn(tween(150)) + scaleIn(
                initialScale = 0.9f,
                animationSpec = tween(190),
                transformOrigin = TransformOrigin.Center
            )
        ) {
            // Order matters here: the 38 dp side padding is taken first, then the width is capped.
            // On a 400 dp wide window the card is 400 − 76 = 324 dp wide. On an 800 dp window the
            // 724 dp left over is capped to 520 dp.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 38.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = colors.menuSurface,
                tonalElevation = 0.dp,
                shadowElevation = 18.dp
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.primaryText,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 27.sp
                    )

                    // Null, empty or whitespace-only text removes this line entirely, so the 18 dp
                    // spacing then appears only once, between the title and the buttons.
                    if (!text.isNullOrBlank()) {
                        Text(
                            text = text,
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.secondaryText,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) on both buttons splits the row evenly after the 12 dp gap.
                        // With the height fixed at 46 dp and maxLines = 1, a long label is cut off
                        // rather than making the button taller.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .height(46.dp),
                            shape = RoundedCornerShape(9.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = colors.surface,
                                contentColor = colors.primaryText
                            ),
                            border = BorderStroke(1.dp, colors.cardBorder),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = dismissText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        }

                        // Elevation is set to zero so the filled button sits flat beside the
                        // outlined one inside the card's own 18 dp shadow.
                        Button(
                            onClick = onConfirm,
                            modifier = Modifier
                                .weight(1f)
                                .height(46.dp),
                            shape = RoundedCornerShape(9.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = okColor,
                                contentColor = okTextColor
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = confirmText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same parameters as AppConfirmationDialog, except that visible has no default here, so every
 * caller must pass it explicitly.
 */
@Composable
fun AppAlertDialog(
    visible: Boolean,
    title: String,
    text: String? = null,
    confirmText: String = "Ок",
    dismissText: String = "Отмена",
    tone: AppDialogTone = AppDialogTone.Default,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRequestClose: () -> Unit = onDismiss,
) {
    AppConfirmationDialog(
        visible = visible,
        title = title,
        text = text,
        confirmText = confirmText,
        dismissText = dismissText,
        tone = tone,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        onRequestClose = onRequestClose
    )
}

/**
 * There is no separate close callback: back press, taps outside and the dismiss button all call
 * onDismiss. Only visible and the two callbacks must be supplied; the texts have defaults.
 */
@Composable
fun PremiumFeatureDialog(
    visible: Boolean,
    title: String = "Будущее скрыто подпиской",
    text: String = "Эта функция доступна только с активной подпиской. Открой подписку, чтобы получить доступ к прогнозам на будущие дни.",
    confirmText: String = "В подписку",
    dismissText: String = "Позже",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return

    // The title is placed in the text slot below rather than the AlertDialog title slot, so it
    // lines up at the start edge with the body in one column.
    val colors = AppChromeTheme.colors
    val dialogShape = RoundedCornerShape(20.dp)
    // tonalElevation = 0.dp, set further down, keeps containerColor from being tinted, so the
    // menuSurface color shows as given. The confirm button's colors are fixed values, so they do
    // not follow the theme's palette.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26261B),
                    contentColor = Color(0xFFFDEA09)
                )
            ) {
                Text(
                    text = confirmText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = colors.surface,
                    contentColor = colors.secondaryText
                )
            ) {
                Text(
                    text = dismissText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = colors.primaryText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = text,
                    color = colors.secondaryText,
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
                // A 1 dp Spacer filled with the divider color draws a thin rule under the body
                // text, separating it from the button row.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.divider)
                )
            }
        },
        shape = dialogShape,
        containerColor = colors.menuSurface,
        tonalElevation = 0.dp
    )
}
