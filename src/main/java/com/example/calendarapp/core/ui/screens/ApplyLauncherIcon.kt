/*
 * Applies the chosen launcher icon and saves its option id, closing the picker on success and
 * showing a toast either way.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.appicon.LauncherIconController
import com.example.calendarapp.core.appicon.LauncherIconOption
import com.example.calendarapp.core.data.AppSettingsPrefs

internal suspend fun applyLauncherIcon(
    context: Context,
    option: LauncherIconOption,
    showPicker: MutableState<Boolean>
) {
    // Both steps share one runCatching: if applyIcon throws, the id is never saved, and on any
    // failure the picker stays open.
    runCatching {
        LauncherIconController.applyIcon(context, option)
        AppSettingsPrefs.setLauncherIconId(context, option.id)
    }.onSuccess {
        setShowLauncherIconPicker(showPicker, false)
        Toast.makeText(context, "Иконка приложения изменена", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "Не удалось изменить иконку", Toast.LENGTH_SHORT).show()
    }
}
