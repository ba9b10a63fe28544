/*
 * Loads a picked image URI as the calendar background by decoding it into a bitmap; if decoding
 * fails it only sets an error message and returns. On success it puts the settings draft into file
 * mode with no stored image id, clears the stored-image selection, and hands the bitmap to the
 * preview state so the user can fit it with gestures.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.header.HeaderImageTransform
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.copyWithFileTransform

internal suspend fun applyCalendarBackgroundFile(
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    settingsDraft: MutableState<CalendarBackgroundSettings?>,
    selectedStoredImageId: MutableState<String?>,
    previewState: MutableState<HeaderFilePreviewState?>
) {
    val bitmap = CalendarBackgroundFileStorage.decodeSourceBitmap(context, uri)
    // A null bitmap leaves the draft, the selection and the preview untouched.
    if (bitmap == null) {
        setCalendarBackgroundFileMessage(
            message,
            "Не удалось открыть файл. Разрешите доступ к изображениям и попробуйте снова."
        )
        return
    }
    // A null draft yields null here, which is written back as is; otherwise any earlier file
    // transform is replaced by a freshly built HeaderImageTransform.
    val updatedSettings = readCalendarBackgroundSettingsDraft(settingsDraft)?.copy(
        styleMode = CalendarBackgroundStyleMode.File,
        fileImageId = null
    )?.copyWithFileTransform(HeaderImageTransform())
    setCalendarBackgroundSettingsDraft(settingsDraft, updatedSettings)
    // Switching to a file drops any stored image selection, matching fileImageId = null above.
    setSelectedStoredCalendarBackgroundImageId(selectedStoredImageId, null)
    setCalendarBackgroundFilePreviewState(previewState, HeaderFilePreviewState(bitmap))
    setCalendarBackgroundFileMessage(message, "Подгони изображение жестами. Именно такой фон будет показан за календарём.")
}
