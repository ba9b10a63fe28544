/*
 * Renders one entry of a sync-conflict review list: for the conflict at a given index it shows the
 * title, the phone's own variant beside one cloud variant at a time, and lets the user pick either
 * side. The class is built once with the shared list, theme colors, a coroutine scope, a context
 * and three pieces of screen state, and each invoke call draws one item. Which card is marked
 * chosen is read from the draft's choices map under the conflict's reviewKey, while clicks go to
 * handler objects that also receive the scope, context, conflict and message state. Both cards are
 * disabled while savingState is true.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.sync.CloudSyncConflict
import com.example.calendarapp.core.data.sync.SyncReviewDraft
import com.example.calendarapp.core.data.sync.reviewKey
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no per-item state of its own; the draft and saving states are only read here, and
 * messageState is handed on to the selection handlers.
 */
class SyncReviewConflictItem(
    private val items: List<CloudSyncConflict>,
    private val colors: AppChromeColors,
    private val scope: CoroutineScope,
    private val context: Context,
    private val draftState: State<SyncReviewDraft?>,
    private val savingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>
) {
    /**
     * Precondition: idx must be a valid index into items, since items[idx] throws otherwise.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val conflict = items[idx]
        // Only the first variant flagged isLocal counts as the local side; if none is flagged this
        // is null.
        val localVariant = conflict.variants.firstOrNull { it.isLocal }
        // Removal is by equality with localVariant, so with no local variant every variant lands
        // here, and any further isLocal variants also land here.
        val cloudVariants = conflict.variants.filterNot { it == localVariant }
        // Which of the cloud variants is currently shown; reset when the conflict's operations change.
        val cloudSlideState = remember(conflict.operationIds) { mutableIntStateOf(0) }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The divider is drawn only between entries, so the first entry has no line above it.
            if (idx > 0) {
                HorizontalDivider(modifier = Modifier.padding(bottom = 10.dp), color = colors.divider)
            }
            Text(
                text = conflict.title,
                color = colors.primaryText,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Этот телефон",
                            color = colors.secondaryText,
                            fontSize = 11.sp,
                        )
                        // The null guard keeps a missing choice from matching a missing variant:
                        // if choices has no entry for the key, get yields null, and with
                        // localVariant null the comparison null == null would otherwise mark the
                        // card chosen.
                        val localSelected = draftState.value?.choices?.get(conflict.reviewKey) == localVariant?.id &&
                            localVariant != null
                        // The handler is rebuilt only when the variant, scope, context or conflict
                        // changes, so recompositions reuse the same click object.
                        val localOnSelect = remember(localVariant, scope, context, conflict) {
                            SyncChoiceSelectLocal(localVariant, scope, context, conflict, messageState)
                        }
                        SyncChoiceCard(
                            conflict = conflict,
                            variant = localVariant,
                            chosen = localSelected,
                            enabled = !savingState.value,
                            onClick = localOnSelect,
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = buildString {
                                append("Информация в облаке")
                                // The page counter appears only with two or more cloud variants;
                                // for example, slide index 1 of 3 shows " · 2/3" after the label.
                                if (cloudVariants.size > 1) {
                                    append(" · ")
                                    append(cloudSlideState.intValue + 1)
                                    append('/')
                                    append(cloudVariants.size)
                                }
                            },
                            color = colors.secondaryText,
                            fontSize = 11.sp,
                        )
                        // getOrNull yields null instead of throwing when the list is empty or the
                        // stored index is past its end, and the card then gets no variant.
                        val cloudVariant = cloudVariants.getOrNull(cloudSlideState.intValue)
                        // Same null guard as the local side, applied to whichever cloud variant is
                        // currently shown.
                        val cloudSelected = draftState.value?.choices?.get(conflict.reviewKey) == cloudVariant?.id &&
                            cloudVariant != null
                        // Keyed on the shown cloud variant, so paging to another slide creates a
                        // handler for that variant.
                        val cloudOnSelect = remember(cloudVariant, scope, context, conflict) {
                            SyncChoiceSelectOther(cloudVariant, scope, context, conflict, messageState)
                        }
                        SyncChoiceCard(
                            conflict = conflict,
                            variant = cloudVariant,
                            chosen = cloudSelected,
                            enabled = !savingState.value,
                            onClick = cloudOnSelect,
                        )
                    // The arrows sit under the cloud card inside the same column and exist only
                    // when there is more than one cloud variant to page through.
                    if (cloudVariants.size > 1) {
                        Row(
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Each step handler receives the variant list and the shared slide
                            // index, and is rebuilt when either changes.
                            IconButton(
                                onClick = remember(cloudSlideState, cloudVariants) {
                                    SyncReviewStepBack(cloudVariants, cloudSlideState)
                                },
                                content = {
                                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                                },
                            )
                            IconButton(
                                onClick = remember(cloudSlideState, cloudVariants) {
                                    SyncReviewStepForward(cloudVariants, cloudSlideState)
                                },
                                content = {
                                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                                },
                            )
                        }
                    }
                }
            }
            // Adds fixed space after each entry, below the arrows when they are shown.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
