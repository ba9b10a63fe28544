/*
 * Holds fixed Text lambdas with Russian captions for a cloud backup settings screen. Six take a
 * RowScope receiver, so they fit row-based slots such as button content. Two take no receiver, so
 * they fit plain slots such as a password field's label and placeholder.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda singletons for YandexCloudSettingsScreen composables
 */
internal object `ComposableSingletons$YandexCloudSettingsScreenKt` {

    /**
     * Caption that offers restoring a backup.
     */
    internal val `lambda$176900309`: @Composable RowScope.() -> Unit = {

        Text(text = "Восстановить")
    }

    internal val `lambda$518162784`: @Composable RowScope.() -> Unit = {

        Text(text = "Отмена")
    }

    /**
     * Caption that offers creating a new cloud backup.
     */
    internal val `lambda$2075632525`: @Composable RowScope.() -> Unit = {

        Text(text = "Создать облачный бекап")
    }

    internal val `lambda$339334952`: @Composable RowScope.() -> Unit = {

        Text(text = "Удалить")
    }

    /**
     * Label naming the password for a new backup; it has no RowScope receiver, so it fits non-row
     * slots.
     */
    internal val `lambda$_418582405`: @Composable () -> Unit = {

        Text(text = "Пароль нового бекапа")
    }

    /**
     * Hint text saying that entering a password is optional.
     */
    internal val `lambda$542702089`: @Composable () -> Unit = {

        Text(text = "Введите пароль — необязательно")
    }

    internal val `lambda$766130978`: @Composable RowScope.() -> Unit = {

        Text(text = "Сохранить")
    }

    internal val `lambda$_1773303044`: @Composable RowScope.() -> Unit = {

        Text(text = "Обновить")
    }
}
