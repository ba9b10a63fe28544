/*
 * Compose UI that locks the whole app or single calendars until the user proves identity. The
 * `SecuritySettings` predicates decide which lock applies. Callers blur their content with
 * `securityUnlockBlur` and show `SecurityUnlockDialog`, which picks the PIN card or the
 * device-credential card from `settings.lockType`. Each card keeps its input and error state keyed
 * by the target and calls `onUnlocked` only after a successful check. Dismissing the dialog
 * reaches `onCancel` only when `allowCancel` is true.
 */
package com.example.calendarapp.core.ui.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.SecurityLockScope
import com.example.calendarapp.core.data.SecurityLockType
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.DayActionBaseTextColor
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun rememberSecurityUiSessionState(): SecurityUiSessionState = remember {
    SecurityUiSessionState()
}

/**
 * True only when security is configured and the scope is App. A Calendars-scoped setup returns
 * false here, so it never locks the whole app through this check.
 */
fun SecuritySettings.requiresAppLock(): Boolean {
    return isConfigured && scope == SecurityLockScope.App
}

/**
 * All three conditions must hold: configured, Calendars scope, and the id listed in
 * `protectedCalendarIds`. With App scope, every calendar returns false here.
 */
fun SecuritySettings.isCalendarProtected(calendarId: String): Boolean {
    return isConfigured &&
        scope == SecurityLockScope.Calendars &&
        protectedCalendarIds.contains(calendarId)
}

/**
 * Returns the receiver unchanged when disabled, so callers can chain it without branching. When
 * enabled, it applies an 18dp blur.
 */
fun Modifier.securityUnlockBlur(enabled: Boolean): Modifier {
    return if (enabled) {
        this.blur(18.dp)
    } else {
        this
    }
}

@Composable
fun SecurityUnlockDialog(
    settings: SecuritySettings,
    target: SecurityUnlockTarget,
    allowCancel: Boolean,
    onUnlocked: () -> Unit,
    onCancel: () -> Unit
) {
    // Remembered on `allowCancel` and `onCancel`, so the dialog gets a stable lambda. A back press
    // or outside tap calls `onCancel` only when cancelling is allowed; otherwise the dismissal is
    // ignored and the dialog stays up.
    val onDismiss = remember(allowCancel, onCancel) {
        {
            if (allowCancel) {
                onCancel()
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // The `when` covers both lock types. Only the Pin card receives the stored `pinHash`; the
        // device-credential card relies on the system prompt instead.
        when (settings.lockType) {
            SecurityLockType.Pin -> PinUnlockCard(
                target = target,
                allowCancel = allowCancel,
                expectedPinHash = settings.pinHash,
                onUnlocked = onUnlocked,
                onCancel = onCancel
            )
            SecurityLockType.DeviceCredential -> DeviceCredentialUnlockCard(
                target = target,
                allowCancel = allowCancel,
                onUnlocked = onUnlocked,
                onCancel = onCancel
            )
        }
    }
}

@Composable
private fun PinUnlockCard(
    target: SecurityUnlockTarget,
    allowCancel: Boolean,
    expectedPinHash: String?,
    onUnlocked: () -> Unit,
    onCancel: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val keyboardController = LocalSoftwareKeyboardController.current
    // These states are remembered per target. Showing the dialog for another target therefore
    // gives a fresh focus requester, an empty PIN and no error.
    val focusRequester = remember(target) { FocusRequester() }
    val pin = remember(target) { mutableStateOf("") }
    val pinError = remember(target) { mutableStateOf<String?>(null) }
    // Runs once per target. It focuses the field and asks for the soft keyboard so the user can
    // type immediately.
    LaunchedEffect(target) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // Called by both the keyboard Done action and the confirm button. It hashes the typed digits
    // with `AppSettingsPrefs.hashPin`, then rejects input shorter than 4 digits, a missing or
    // blank stored hash, or a hash mismatch. For example, "123" fails on length alone. On success
    // it hides the keyboard before calling `onUnlocked`.
    fun submitPin() {
        val inputHash = AppSettingsPrefs.hashPin(pin.value)
        if (pin.value.length < 4 || expectedPinHash.isNullOrBlank() || inputHash != expectedPinHash) {
            pinError.value = "Неверный PIN."
            return
        }
        keyboardController?.hide()
        onUnlocked()
    }

    CenteredActionCard(
        onClose = if (allowCancel) onCancel else null
    ) {
        Text(
            text = "Введите PIN",
            color = DayActionBaseTextColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = target.unlockDescription(),
            modifier = Modifier.fillMaxWidth(),
            color = colors.secondaryText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The change handler keeps digits only and cuts them to 8, so a pasted "12ab345678901"
        // becomes "12345678". Any edit clears the error message.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { input ->
                pin.value = input.filter(Char::isDigit).take(8)
                pinError.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submitPin() }),
            colors = securityUnlockFieldColors()
        )
        // The spacer and error text exist only while `pinError` holds a message, so the card grows
        // and shrinks with it.
        pinError.value?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = error,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFB3261E),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        RowButtons(onConfirm = { submitPin() })
    }
}

@Composable
private fun DeviceCredentialUnlockCard(
    target: SecurityUnlockTarget,
    allowCancel: Boolean,
    onUnlocked: () -> Unit,
    onCancel: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    // Keyed by target like the PIN card's state, so an error from one target does not carry over
    // to the next.
    val error = remember(target) { mutableStateOf<String?>(null) }
    // Zero means the system prompt has not yet been opened automatically for this target. The
    // effect below sets it to 1.
    val launchAttempt = remember(target) { mutableStateOf(0) }
    // `RESULT_OK` clears the error and unlocks. Any other result code, such as the user backing
    // out of the system screen, shows the failure message and keeps the card open for a retry.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            error.value = null
            onUnlocked()
        } else {
            error.value = "Проверка не пройдена."
        }
    }
    // Shows an error instead of launching when the `KeyguardManager` is unavailable or the device
    // has no secure lock screen. `createConfirmDeviceCredentialIntent` may also return null, which
    // gets its own message. The system screen shows the fixed title plus this target's
    // description.
    val launchCredential = {
        val keyguardManager = context.getKeyguardManagerCompat()
        if (keyguardManager == null || !keyguardManager.isDeviceSecure) {
            error.value = "На устройстве не настроена системная блокировка."
        } else {
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                "Разблокировка",
                target.unlockDescription()
            )
            if (intent == null) {
                error.value = "Не удалось открыть системную проверку."
            } else {
                launcher.launch(intent)
            }
        }
    }

    // Opens the system prompt automatically only on the first attempt for this target.
    LaunchedEffect(target, launchAttempt.value) {
        // Setting the counter to 1 changes the effect key and restarts the effect. The guard makes
        // that second run do nothing, so the prompt opens only once.
        if (launchAttempt.value == 0) {
            launchAttempt.value = 1
            launchCredential()
        }
    }

    CenteredActionCard(
        onClose = if (allowCancel) onCancel else null
    ) {
        Text(
            text = "Системная разблокировка",
            color = DayActionBaseTextColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = target.unlockDescription(),
            modifier = Modifier.fillMaxWidth(),
            color = colors.secondaryText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        error.value?.let { message ->
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFB3261E),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Manual retry calls `launchCredential` directly and skips the `launchAttempt` guard,
            // so it works after a failure or a cancelled prompt.
            OutlinedButton(
                onClick = { launchCredential() },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = colors.surface,
                    contentColor = colors.primaryText
                ),
                border = ButtonDefaults.outlinedButtonBorder
            ) {
                Text("Проверить")
            }
        }
    }
}

/**
 * A single full-width confirm button inside a `Row`. The PIN card passes `submitPin` as
 * `onConfirm`, so tapping it does the same as the keyboard Done action.
 */
@Composable
private fun RowButtons(onConfirm: () -> Unit) {
    val colors = AppChromeTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = colors.surface,
                contentColor = colors.primaryText
            ),
            border = ButtonDefaults.outlinedButtonBorder
        ) {
            Text("Открыть")
        }
    }
}

/**
 * Field colors come from `AppChromeTheme`, so text and container follow the theme. Focused and
 * unfocused borders use two fixed colors, and the label keeps the secondary text color in both
 * states.
 */
@Composable
private fun securityUnlockFieldColors(): TextFieldColors {
    val colors = AppChromeTheme.colors
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.primaryText,
        unfocusedTextColor = colors.primaryText,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        cursorColor = colors.primaryText,
        focusedBorderColor = Color(0xFF6E6E6E),
        unfocusedBorderColor = Color(0xFFB4B4B4),
        focusedLabelColor = colors.secondaryText,
        unfocusedLabelColor = colors.secondaryText
    )
}

/**
 * The App target gets a generic prompt, while a Calendar target puts its `calendarTitle` in
 * quotes. The same text serves as each card's subtitle and as the description in the system
 * credential screen.
 */
private fun SecurityUnlockTarget.unlockDescription(): String {
    return when (this) {
        SecurityUnlockTarget.App -> "Разблокируйте приложение, чтобы продолжить."
        is SecurityUnlockTarget.Calendar -> "Разблокируйте календарь \"$calendarTitle\"."
    }
}

/**
 * `getSystemService(Class)` returns null when the service is unavailable. That nullable result is
 * why `launchCredential` checks for null before reading `isDeviceSecure`.
 */
private fun Context.getKeyguardManagerCompat(): KeyguardManager? {
    return getSystemService(KeyguardManager::class.java)
}
