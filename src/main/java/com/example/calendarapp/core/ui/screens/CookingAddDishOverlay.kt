/*
 * Shows a form for creating or editing a cooking dish: the state is seeded from the given dish,
 * and any edit away from those seeds marks the form as dirty. Back, a tap on the dimmed backdrop
 * and the cancel button all go through one close check, which asks for confirmation before
 * discarding a dirty form. Saving builds a CookingDish from the trimmed fields. The ingredients
 * and steps fields pass each edit through continueListOnSingleEnter, which uses nextListPrefix to
 * continue a bulleted or numbered list when Enter is pressed.
 */
package com.example.calendarapp.core.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.overlays.day_actions.ActionCardCornerButton
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * A null dish means a new dish. Saving only calls onSave and does not close the overlay itself, so
 * the caller must hide it. Closing without saving goes through onClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDishOverlay(
    dish: CookingDish?,
    onClose: () -> Unit,
    onSave: (CookingDish) -> Unit
) {
    val colors = AppChromeTheme.colors
    val scroll = rememberScrollState()

    val overlayTextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color(0xFF6E6E6E), unfocusedBorderColor = Color(0xFFB4B4B4),
        focusedContainerColor = colors.surface, unfocusedContainerColor = colors.surface,
        cursorColor = colors.primaryText,
        focusedTextColor = colors.primaryText, unfocusedTextColor = colors.primaryText,
        focusedLabelColor = colors.secondaryText,
        unfocusedLabelColor = colors.secondaryText
    )

    // These values are recomputed on every recomposition. They seed the state below and are also
    // the baseline that isDirty compares against. A null dish gives empty text and the first entry
    // of CookingDishTypes, which must not be empty because first() throws on an empty list.
    val initialTitle = dish?.title.orEmpty()
    val initialDesc = dish?.shortDesc.orEmpty()
    val initialType = dish?.typeLabel ?: CookingDishTypes.first()
    val initialIngredients = dish?.ingredients.orEmpty()
    val initialSteps = dish?.steps.orEmpty()

    // Keying remember on dish throws away any edits when a different dish is passed in.
    // typeExpanded has no key, so the open or closed state of the menu survives that change.
    var title by remember(dish) { mutableStateOf(initialTitle) }
    var shortDesc by remember(dish) { mutableStateOf(initialDesc) }
    var typeLabel by remember(dish) { mutableStateOf(initialType) }
    var typeExpanded by remember { mutableStateOf(false) }
    // The caret starts at the end of the text, so the first Enter the user types continues after
    // the last existing line.
    var ingredients by remember(dish) { mutableStateOf(TextFieldValue(initialIngredients, selection = TextRange(initialIngredients.length))) }
    var steps by remember(dish) { mutableStateOf(TextFieldValue(initialSteps, selection = TextRange(initialSteps.length))) }
    var showExitConfirm by remember(dish) { mutableStateOf(false) }

    // isDirty is evaluated again on every recomposition, so requestClose always sees the current
    // fields. Typing a character and then deleting it makes the form clean again, because only the
    // current values are compared.
    val isDirty =
        title != initialTitle ||
            shortDesc != initialDesc ||
            typeLabel != initialType ||
            ingredients.text != initialIngredients ||
            steps.text != initialSteps
    // All three close paths share this check, so none of them can skip the confirmation.
    fun requestClose() {
        if (isDirty) {
            showExitConfirm = true
        } else {
            onClose()
        }
    }
    // The handler is always enabled, so system back never closes a dirty form without asking.
    BackHandler(enabled = true, onBack = ::requestClose)

    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // This scrim fills the screen behind the card, and a tap on it is handled as a cancel
        // request.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(CookingOverlayDimColor)
                .clickable(onClick = ::requestClose)
        )

        // imePadding shrinks the card's space when the keyboard is shown, so the scrolling fields
        // stay above it.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(start = 12.dp, top = 20.dp, end = 12.dp, bottom = 12.dp)
                .imePadding()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(fraction = 0.94f),
                shape = RoundedCornerShape(10.dp),
                color = colors.menuSurface,
                shadowElevation = 12.dp
            ) {
                Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                    // The large top padding leaves a band for the corner buttons. Those buttons
                    // are drawn later in the same Box, so they sit above this column.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 20.dp, top = 58.dp, end = 20.dp, bottom = 20.dp)
                            .verticalScroll(scroll),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Какое блюдо запишем?",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                        // take(60) caps the title at 60 characters, including pasted text, which
                        // is cut off.
                        OutlinedTextField(
                            value = title,
                            onValueChange = { title = it.take(60) },
                            placeholder = { Text("Название блюда") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            colors = overlayTextFieldColors
                        )
                        Spacer(Modifier.height(10.dp))
                        ExposedDropdownMenuBox(
                            expanded = typeExpanded,
                            onExpandedChange = { typeExpanded = !typeExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The field is read-only and ignores input, so the type can only come
                            // from a menu item. menuAnchor ties the dropdown's position to this
                            // field.
                            OutlinedTextField(
                                value = typeLabel,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Тип блюда") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .menuAnchor(),
                                colors = overlayTextFieldColors
                            )
                            ExposedDropdownMenu(
                                expanded = typeExpanded,
                                onDismissRequest = { typeExpanded = false },
                                containerColor = colors.menuSurface
                            ) {
                                CookingDishTypes.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item) },
                                        onClick = {
                                            typeLabel = item
                                            typeExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Unlike the title, the description has no length limit, and its text can
                        // go past the two visible lines.
                        OutlinedTextField(
                            value = shortDesc,
                            onValueChange = { shortDesc = it },
                            placeholder = { Text("Краткое описание") },
                            minLines = 2,
                            maxLines = 2,
                            modifier = Modifier.fillMaxWidth(),
                            colors = overlayTextFieldColors
                        )
                        Spacer(Modifier.height(10.dp))
                        // When the edit is not a single Enter after a list line, the helper
                        // returns null and the raw edit is kept. For example, Enter after "- соль"
                        // gives "- соль\n- " with the caret after the new dash.
                        OutlinedTextField(
                            value = ingredients,
                            onValueChange = {
                                ingredients = continueListOnSingleEnter(ingredients, it) ?: it
                            },
                            label = { Text("Ингредиенты") },
                            placeholder = { Text("- ингредиент") },
                            minLines = 5,
                            maxLines = 5,
                            modifier = Modifier.fillMaxWidth(),
                            colors = overlayTextFieldColors
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = steps,
                            onValueChange = {
                                steps = continueListOnSingleEnter(steps, it) ?: it
                            },
                            label = { Text("Шаги") },
                            placeholder = { Text("1. шаг") },
                            minLines = 5,
                            maxLines = 5,
                            modifier = Modifier.fillMaxWidth(),
                            colors = overlayTextFieldColors
                        )
                    }

                    ActionCardCornerButton(
                        icon = Icons.Filled.Close,
                        contentDescription = "Отмена",
                        containerColor = Color(0xFFFFE1E1),
                        contentColor = Color(0xFF9B1C1C),
                        shape = RoundedCornerShape(topStart = 10.dp, bottomEnd = 10.dp),
                        onClick = ::requestClose,
                        modifier = Modifier.align(Alignment.TopStart)
                    )
                    // Saving is enabled only when the title has a non-blank character. A new dish
                    // gets an empty id. Title and description are trimmed at both ends, but
                    // ingredients and steps are only trimmed at the end, which removes trailing
                    // newlines and spaces while keeping the indentation of the first line.
                    ActionCardCornerButton(
                        icon = Icons.Filled.Check,
                        contentDescription = "Сохранить",
                        containerColor = Color(0xFFDDF5E2),
                        contentColor = Color(0xFF167A32),
                        shape = RoundedCornerShape(topEnd = 10.dp, bottomStart = 10.dp),
                        enabled = title.trim().isNotEmpty(),
                        onClick = {
                            onSave(
                                CookingDish(
                                    id = dish?.id.orEmpty(),
                                    title = title.trim(),
                                    typeLabel = typeLabel,
                                    shortDesc = shortDesc.trim(),
                                    ingredients = ingredients.text.trimEnd(),
                                    steps = steps.text.trimEnd()
                                )
                            )
                        },
                        modifier = Modifier.align(Alignment.TopEnd)
                    )
                }
            }
        }
    }
    // The dialog sits outside the overlay's Box and is drawn after it. Confirming hides the dialog
    // and closes without saving. Dismissing only hides the dialog and keeps the edits.
    AppConfirmationDialog(
        visible = showExitConfirm,
        title = "Выйти без сохранения?",
        text = "Изменения в рецепте будут потеряны.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            showExitConfirm = false
            onClose()
        },
        onDismiss = { showExitConfirm = false }
    )
}

/**
 * When a single newline was typed at the caret right after a list line, inserts the next list
 * prefix after it. Returns null when the edit is anything else.
 */
fun continueListOnSingleEnter(oldValue: TextFieldValue, newValue: TextFieldValue): TextFieldValue? {
    val oldText = oldValue.text
    val newText = newValue.text
    // Both the old and new selections must be plain carets. Replacing a highlighted range with
    // Enter returns null.
    if (oldValue.selection.start != oldValue.selection.end || newValue.selection.start != newValue.selection.end) return null
    val cursor = oldValue.selection.start
    // A stale caret outside the old text would make the substring calls below throw, so such an
    // edit is left to the caller unchanged.
    if (cursor !in 0..oldText.length) return null

    // The edit counts as one Enter only when exactly one character was added, that character is
    // '\n' at the old caret, the caret moved one step past it, and the text on both sides is
    // unchanged. For example, old "- соль" with the caret at 6 and new "- соль\n" with the caret
    // at 7 passes this check.
    val addedNewline = newText.length == oldText.length + 1 &&
        newValue.selection.start == cursor + 1 &&
        newText.getOrNull(cursor) == '\n' &&
        newText.substring(0, cursor) == oldText.substring(0, cursor) &&
        newText.substring(cursor + 1) == oldText.substring(cursor)
    if (!addedNewline) return null

    // With the caret at 0, the search starts at -1 and returns -1, so the line starts at 0. Only
    // the text before the caret is checked. Any text after the caret moves down behind the new
    // prefix.
    val lineStart = oldText.lastIndexOf('\n', startIndex = cursor - 1).let { if (it == -1) 0 else it + 1 }
    val currentLine = oldText.substring(lineStart, cursor)
    val continuation = nextListPrefix(currentLine) ?: return null

    // The result is rebuilt from the old text, adding the newline plus the prefix at the caret.
    // The caret is placed after the prefix. For example, "1. мука" with the caret at 7 becomes "1.
    // мука\n2. " with the caret at 7 + 1 + 3 = 11.
    val inserted = buildString {
        append(oldText.substring(0, cursor))
        append('\n')
        append(continuation)
        append(oldText.substring(cursor))
    }
    return TextFieldValue(
        text = inserted,
        selection = TextRange(cursor + 1 + continuation.length)
    )
}

// Prefix for the next line of a bulleted, numbered or "шаг N" list, or null if the line is not a list item.
private fun nextListPrefix(line: String): String? {
    // A bullet line is optional indentation, one of -, * or •, whitespace, then content. A bare "-
    // " does not match, and "-  " matches with blank content; both return null, so Enter on an
    // empty item inserts a plain newline. The marker and indentation are reused.
    Regex("""^(\s*)([-*•])\s+(.+)$""").matchEntire(line)?.let { match ->
        if (match.groupValues[3].isBlank()) return null
        return match.groupValues[1] + match.groupValues[2] + " "
    }
    // Numbered items keep their indentation and their . or ) and increase the number. For example,
    // "  9) яйца" gives "  10) ". A number too large for Int makes toIntOrNull return null, so no
    // prefix is added.
    Regex("""^(\s*)(\d+)([.)])\s+(.+)$""").matchEntire(line)?.let { match ->
        if (match.groupValues[4].isBlank()) return null
        val next = match.groupValues[2].toIntOrNull()?.plus(1) ?: return null
        return "${match.groupValues[1]}$next${match.groupValues[3]} "
    }
    // The match ignores case, but the prefix is always written in lower case. For example, "Шаг 2
    // тесто" gives "шаг 3 ".
    Regex("""^(\s*)шаг\s+(\d+)\s+(.+)$""", RegexOption.IGNORE_CASE).matchEntire(line)?.let { match ->
        if (match.groupValues[3].isBlank()) return null
        val next = match.groupValues[2].toIntOrNull()?.plus(1) ?: return null
        return "${match.groupValues[1]}шаг $next "
    }
    // Any other line gets no prefix, so Enter stays a plain newline.
    return null
}
