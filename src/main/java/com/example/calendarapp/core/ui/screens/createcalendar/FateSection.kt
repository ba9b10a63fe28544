/*
 * Shows a read-only dropdown for picking one of three tone options, with a short description of
 * each option below it. The chosen value is not kept here. It arrives as selectedTheme and each
 * pick goes out through onThemeSelected, so the caller must store the new value for the field to
 * change. The only local state is the menu's open flag, which the anchor field, the trailing icon
 * and the menu all read.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * The opt-in covers ExposedDropdownMenuBox and menuAnchor, which Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FateSection(
    selectedTheme: String,
    onThemeSelected: (String) -> Unit,
) {
    val colors = AppChromeTheme.colors
    // Kept across recompositions by remember. It becomes true when the anchor is tapped and false
    // when an option is picked or the menu is dismissed.
    var expanded by remember { mutableStateOf(false) }

    // onThemeSelected receives these exact strings, so the caller has to match against the same
    // text. Nothing checks that selectedTheme is one of them; any other string is shown as is.
    val themes = listOf("Обычный", "Мистический", "Ироничный")

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The box passes the toggled state to onExpandedChange, so tapping the field opens or
        // closes the menu.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it }
        ) {
            // onValueChange is empty and readOnly is true, so typing cannot change the shown
            // value. menuAnchor ties the menu's position and width to this field.
            OutlinedTextField(
                value = selectedTheme,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = {},
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.primaryText,
                    unfocusedTextColor = colors.primaryText,
                    cursorColor = colors.iconTint,
                    focusedBorderColor = colors.iconTint,
                    unfocusedBorderColor = colors.cardBorder,
                    focusedTrailingIconColor = colors.iconTint,
                    unfocusedTrailingIconColor = colors.iconTint,
                    focusedLabelColor = colors.secondaryText,
                    unfocusedLabelColor = colors.secondaryText
                )
            )

            // Dropdown menu
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                containerColor = colors.menuSurface
            ) {
                // Each item first reports its label to the caller, then closes the menu.
                themes.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = option,
                                color = colors.primaryText
                            )
                        },
                        onClick = {
                            onThemeSelected(option)
                            expanded = false
                        }
                    )
                }
            }
        }

        // These descriptions follow the order of the themes list, so renaming or adding an option
        // needs a matching change here. The first line has 8dp top padding to set it off from the
        // field, and the others have 4dp.
        Text(
            text = "Обычный — спокойные и нейтральные формулировки.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = colors.secondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )

        Text(
            text = "Мистический — более загадочные и атмосферные формулировки.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = colors.secondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )

        Text(
            text = "Ироничный — лёгкие и шутливые формулировки.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = colors.secondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}
