package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeColors

// Content of a single editable checklist row: the checkbox, the focusable text field
// and the placeholder shown while the text is empty.
@Composable
private fun TaskChecklistRowContent(
    item: EditableTaskItem,
    onTextChange: (EditableTaskItem, TextFieldValue) -> Unit,
    onFocusChange: (FocusState) -> Unit,
    onPress: () -> Unit,
    onDone: () -> Unit,
    onDeleteEmpty: () -> Unit,
    placeholderColor: Color,
    isFocused: MutableState<Boolean>,
    rowTextColor: State<Color>,
    canFocus: Boolean,
    requester: FocusRequester,
    onCheckedChange: (Boolean) -> Unit,
    colors: AppChromeColors
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lowers the minimum touch target to 32dp so the checkbox takes exactly its 32dp
                // size instead of padding out to the default.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides 32.dp
                ) {
                    // Disabled while the text is blank, so empty or whitespace-only rows cannot be
                    // checked.
                    Checkbox(
                        checked = item.isChecked,
                        onCheckedChange = onCheckedChange,
                        modifier = Modifier.size(32.dp),
                        enabled = item.value.text.isNotBlank(),
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.iconTint,
                            uncheckedColor = colors.secondaryText,
                            checkmarkColor = colors.surface,
                            disabledUncheckedColor = colors.secondaryText.copy(alpha = 0.35f)
                        )
                    )
                }

                BasicTextField(
                    value = item.value,
                    onValueChange = { newValue ->
                        onTextChange(item, newValue)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusProperties {
                            // When canFocus is false, this field is skipped by focus traversal and
                            // cannot be focused through the requester.
                            this.canFocus = canFocus
                        }
                        .focusRequester(requester)
                        .onFocusChanged { focusState ->
                            onFocusChange(focusState)
                            // Mirrors focus into shared state, which is also one of the
                            // pointerInput keys above.
                            isFocused.value = focusState.isFocused
                        }
                        .pointerInput(
                            item.id,
                            item.value.text,
                            isFocused.value
                        ) {
                            // onPress runs as soon as the pointer goes down, and awaitRelease
                            // holds the gesture until the finger lifts. The pointerInput keys
                            // restart this detector when the item, its text or the focus state
                            // changes, so it never keeps a handler from an earlier composition.
                            detectTapGestures(
                                onPress = {
                                    onPress()
                                    awaitRelease()
                                }
                            )
                        }
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) {
                                // Only key-down events are handled; key-up and repeats of other
                                // types fall through, so each Enter or Backspace press triggers
                                // its action once.
                                return@onPreviewKeyEvent false
                            }

                            when (keyEvent.key) {
                                // Hardware Enter is intercepted in the preview pass, before the
                                // text field sees it, so it runs onDone instead of inserting a
                                // line break.
                                Key.Enter, Key.NumPadEnter -> {
                                    onDone()
                                    true
                                }

                                // Backspace on an empty row removes it
                                Key.Backspace -> {
                                    // An empty row consumes Backspace and asks to be removed. With
                                    // any text, false lets the field delete a character as usual.
                                    if (item.value.text.isEmpty()) {
                                        onDeleteEmpty()
                                        true
                                    } else {
                                        false
                                    }
                                }

                                else -> false
                            }
                        },
                    textStyle = MaterialTheme.typography.bodyLarge.merge(
                        TextStyle(
                            color = rowTextColor.value,
                            textDecoration = if (item.isChecked) TextDecoration.LineThrough else TextDecoration.None
                        )
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onDone = { onDone() },
                        onGo = { onDone() },
                        onNext = { onDone() },
                        onSend = { onDone() }
                    ),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The placeholder appears only for truly empty text. Whitespace alone
                            // hides it.
                            if (item.value.text.isEmpty()) {
                                Text(
                                    text = "Новая задача",
                                    color = placeholderColor,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            // Drawn after the placeholder so the cursor and text sit on top of it.
                            innerTextField()
                        }
                    }
                )

            }

}
