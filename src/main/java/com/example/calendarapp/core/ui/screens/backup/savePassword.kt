/*
 * Saves the text in the password field as the auto-backup password, then confirms with a short
 * toast.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs

private suspend fun savePassword(
    context: Context,
    passwordText: MutableState<String>
) {
    // The text is read once here and saved as it is, even when it is empty.
    val value = passwordText.value
    AppSettingsPrefs.setAutoBackupPassword(context, value)

    Toast.makeText(
        context,
        "Пароль автосохранения сохранён.",
        Toast.LENGTH_SHORT
    ).show()
}
