/*
 * Shows the sync conflict review screen, where each conflicting record gets one row with two
 * cards. The left card holds the first non-local variant and the right card the local one, and the
 * user picks which data is current. Review state comes from `CloudSyncManager.review`. Entering
 * the screen sets the "review" editing guard and calls `beginReview`. Tapping a card calls
 * `chooseReview`, and the check action calls `finishReview` through `applySyncReview`, but only
 * once the manager marks the review complete. `SyncChoiceCard` picks a layout from the first part
 * of the conflict key, and `busy` locks navigation and cards while the review is being finished.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.sync.CloudSyncConflict
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.CloudSyncVariant
import com.example.calendarapp.core.data.sync.SyncKeys
import com.example.calendarapp.core.data.sync.reviewKey
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Row selection is tracked twice: `chosen` is local highlight state, while completeness comes only
 * from the manager's `review.complete`. A highlighted row therefore does not by itself let the
 * user apply.
 */
@Composable
fun SyncReviewScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppChromeTheme.colors
    // `review` is null until `beginReview` publishes a review, and the null case is what shows the
    // loading bar below.
    val review by CloudSyncManager.review.collectAsState()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The guard stays on only while this screen is in composition, because `onDispose` turns it
    // off on every exit path, including back, apply and being removed.
    DisposableEffect(Unit) {
        CloudSyncManager.setEditingGuard(context, "review", true)
        onDispose {
            CloudSyncManager.setEditingGuard(context, "review", false)
        }
    }

    // Keyed on `Unit`, so the review starts once per entry into composition. A thrown error ends
    // up as the grey message text instead of crashing.
    LaunchedEffect(Unit) {
        runCatching { CloudSyncManager.beginReview(context) }
            .onFailure { failure -> message = failure.message }
    }

    // Back is swallowed while `busy`, so the screen cannot close halfway through `finishReview`.
    // The top bar's back button applies the same check.
    BackHandler {
        if (!busy) onBack()
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Какая информация актуальна",
                onBack = { if (!busy) onBack() },
                titleFontSize = 18.sp,
                rightActionIcon = Icons.Default.Check,
                rightActionContentDescription = "Применить выбор",
                onRightActionClick = {
                    if (busy) return@AppTopBar
                    val currentReview = review
                    if (currentReview == null || !currentReview.complete) {
                        message = "Выберите вариант в каждой строке."
                        return@AppTopBar
                    }
                    if (currentReview.conflicts.isNullOrEmpty()) {
                        onBack()
                        return@AppTopBar
                    }
                    busy = true
                    message = null
                    scope.launch {
                        applySyncReview(context, onBack, { message = it }, { busy = it })
                    }
                }
            )
        },
        containerColor = colors.screenBackground,
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp)
                .navigationBarsPadding()
        ) {
            // The header item is always present, so a loading or empty review still shows the
            // title, message and status.
            item {
                Text(
                    "Выберите варианты с актуальными данными",
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp),
                    color = colors.primaryText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )

                message?.let {
                    Text(it, color = colors.secondaryText, fontSize = 12.sp)
                }

                when {
                    // Only one of these two states can show. A non-null review with rows shows
                    // neither, and the rows follow below.
                    review == null -> LinearProgressIndicator(Modifier.fillMaxWidth())

                    review?.conflicts.isNullOrEmpty() ->
                        Text("Спорных записей нет", color = colors.secondaryText)
                }

                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // `orEmpty` makes a loading review render zero rows instead of failing.
            val conflicts = review?.conflicts.orEmpty()

            // Rows are keyed by `reviewKey`, so each row's remembered `chosen` index stays
            // attached to its conflict when the list changes.
            itemsIndexed(conflicts, key = { _, conflict -> conflict.reviewKey }) { _, conflict ->
                // Index of the variant picked in this row, -1 while nothing is picked
                var chosen by remember(conflict.reviewKey) { mutableIntStateOf(-1) }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // There are always exactly two slots, index 0 for the remote variant and index
                    // 1 for the local one. A slot is null when the conflict has no variant of that
                    // kind, and that card is shown disabled.
                    listOf(conflict.variants.firstOrNull { !it.isLocal }, conflict.variants.firstOrNull { it.isLocal }).forEachIndexed { variantIndex, variant ->
                        Box(Modifier.weight(1f)) {
                            // Highlighting is immediate, while `chooseReview` runs asynchronously.
                            // A failure only sets the message and does not undo the highlight.
                            SyncChoiceCard(conflict, variant, chosen == variantIndex, !busy) {
                                chosen = variantIndex
                                if (variant == null) return@SyncChoiceCard
                                scope.launch {
                                    runCatching { CloudSyncManager.chooseReview(context, conflict, variant) }
                                        .onFailure { failure -> message = failure.message }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one variant. The layout is chosen from `SyncKeys.parts(conflict.key)`, so the key's first
 * part decides between note, task, appearance setting or plain details.
 */
@Composable
internal fun SyncChoiceCard(
    conflict: CloudSyncConflict,
    variant: CloudSyncVariant?,
    chosen: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val parts = SyncKeys.parts(conflict.key)
    val isNote = parts.first() == "note"
    // Parsed once per distinct value. Invalid JSON gives a null payload, and the branches below
    // then fall back to `variant.details` or empty text.
    val payload = remember(variant?.value) {
        variant?.value?.let { content -> runCatching { Json.parseToJsonElement(content) }.getOrNull() }
    }
    // Note cards use their own fixed colours regardless of the app theme, so the text colour must
    // match that palette.
    val overwriteTextColor = if (isNote) Color(0xFF45402B) else colors.primaryText
    // The card is clickable only when a variant exists and the screen is not busy.
    Surface(
        onClick = onClick,
        enabled = enabled && variant != null,
        modifier = Modifier
            .fillMaxWidth()
            .height(156.dp)
            .semantics {
                // Exposes the pair of cards to accessibility services as radio buttons, with
                // `selected` following `chosen`.
                this.selected = chosen
                this.role = Role.RadioButton
            },
        shape = if (isNote) RectangleShape else RoundedCornerShape(8.dp),
        color = if (isNote) Color(0xFFFFF2B9) else colors.surface,
        border = BorderStroke(
            if (chosen) 2.dp else 1.dp, when {
                chosen -> Color(0xFF829B8B)
                else -> colors.cardBorder.copy(alpha = 0.4f)
            }
        ),
        shadowElevation = if (isNote) 2.dp else 0.dp
    ) {
        Column(
            Modifier
                .padding(8.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Branch order matters: a missing variant first, then a deletion (null value), then a
            // note, then a task, then everything else. A deleted note or task therefore shows the
            // deletion text, not its content.
            if (variant == null) {
                Text(
                    "Нет своего варианта", color = overwriteTextColor, fontSize = 10.sp
                )
            } else if (variant.value == null) {
                // For a deleted calendar or task list, the label warns that its entries are
                // removed along with it.
                Text(
                    if (parts.first() in setOf("calendar", "taskList")) "Удалить вместе с записями"
                    else "Удалено",
                    color = overwriteTextColor,
                    fontSize = 11.sp
                )
            } else if (isNote) {
                // The last key part serves as the note's heading.
                Text(
                    parts.last(),
                    color = overwriteTextColor.copy(alpha = 0.7f),
                    fontSize = 10.sp
                )
                HorizontalDivider(color = overwriteTextColor.copy(alpha = 0.15f))
                // When the payload is a JSON primitive, its raw content is shown, so a quoted
                // string appears without quotes. Otherwise the summary from `details` is used.
                Text(
                    ((payload as? JsonPrimitive)?.content ?: variant.details),
                    color = overwriteTextColor,
                    fontSize = 10.sp, lineHeight = 13.sp
                )
            } else if (parts.first() == "task") {
                // A task is read as an object with a `data` object holding `isChecked` and `text`.
                // An absent or non-boolean `isChecked` shows as unchecked.
                val root = payload as? JsonObject

                val data = root?.get("data") as? JsonObject
                val checked = data?.get("isChecked")?.jsonPrimitive?.booleanOrNull == true
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = if (checked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                        contentDescription = if (checked) "Выполнена" else "Не выполнена",
                        tint = overwriteTextColor.copy(alpha = 0.65f),
                        modifier = Modifier.size(15.dp)
                    )
                    Text(
                        data?.get("text")?.jsonPrimitive?.content.orEmpty(), color = overwriteTextColor,
                        fontSize = 10.sp, lineHeight = 13.sp
                    )
                }
                // Of the task's details, only the line starting with "Порядок:" is shown, and
                // nothing is shown when no line matches.
                variant.details.lines().firstOrNull { line -> line.startsWith("Порядок:") }?.let { line ->
                    Text(line, color = overwriteTextColor.copy(alpha = 0.65f), fontSize = 9.sp)
                }
            } else {
                // The appearance setting gets an image preview above its details text.
                if (parts.first() == "setting" && parts.last() == "appearance") {
                    SyncAppearancePreview(payload as? JsonObject)
                }
                Text(
                    variant.details, color = overwriteTextColor,
                    fontSize = 10.sp, lineHeight = 13.sp
                )
            }
        }
    }
}

/**
 * Shows the header and background images stored as Base64 strings in an appearance payload, one
 * image per field that decodes.
 */
@Composable
private fun SyncAppearancePreview(payload: JsonObject?) {
    listOf("headerBytes" to "Шапка", "backgroundBytes" to "Фон").forEach { (field, name) ->
        val encoded = payload?.get(field)?.let { it as? JsonPrimitive }?.takeIf { it != JsonNull }?.content
        // Decoding runs off the main thread and restarts only when the encoded string changes. The
        // value starts as null, so nothing is drawn until decoding finishes.
        val bitmap by produceState<Bitmap?>(null, encoded) {
            value = withContext(Dispatchers.Default) { decodeBitmap(encoded) }
        }
        // A missing field or a failed decode draws nothing for that image.
        bitmap?.let {
            Image(
                it.asImageBitmap(), name, Modifier
                    .fillMaxWidth()
                    .height(55.dp), contentScale = ContentScale.Fit
            )
        }
    }
}

/** Finishes the review; the screen closes on success, otherwise the sync status explains why. */
private suspend fun applySyncReview(context: Context, onBack: () -> Unit, setMessage: (String?) -> Unit, setBusy: (Boolean) -> Unit) {
    // The `finally` clears `busy` whether `finishReview` returns true, returns false or throws.
    try {
        // On false the screen stays open and shows the current sync status message as the reason.
        if (CloudSyncManager.finishReview(context)) onBack() else setMessage(CloudSyncManager.status.value.message)
    } finally {
        setBusy(false)
    }
}

/**
 * Returns null for null input, for text that is not valid Base64 (`decode` throws and
 * `runCatching` catches it), and for bytes `BitmapFactory` cannot decode, since it returns null.
 */
private fun decodeBitmap(encoded: String?): Bitmap? = encoded?.let {
    runCatching { Base64.decode(it, Base64.DEFAULT).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } }.getOrNull()
}
