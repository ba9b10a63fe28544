/*
 * Shows one CookingDish as a modal card over a dimmed backdrop, with the title, type label, three
 * scrollable text sections whose http(s) links can be tapped, copy and share buttons, and close
 * and delete icons. buildPlainRecipe turns the dish into plain text once per dish, and both the
 * copy and the share button send that same string. Each section goes through LinkifiedText, which
 * uses linkify to tag URLs with a "URL" annotation and then looks up that tag at the tapped
 * offset. The overlay closes on a back press, a backdrop tap or the close icon, and each of these
 * calls onClose.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Full-screen composable that only reports user intent through onClose and onDelete and keeps no
 * state of its own beyond scroll position.
 */
@Composable
fun ViewDishOverlay(
    dish: CookingDish,
    onClose: () -> Unit,
    onDelete: () -> Unit
) {
    val c = AppChromeTheme.colors
    val shape = RoundedCornerShape(10.dp)

    // While this overlay is in composition, system back calls onClose instead of reaching the
    // screen underneath.
    BackHandler { onClose() }

    val scroll = rememberScrollState()
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current

    // Keyed on dish, so the text is rebuilt only when a different or changed dish is passed, not
    // on every recomposition.
    val recipeText: String = remember(dish) { buildPlainRecipe(dish) }

    Box(Modifier.fillMaxSize()) {
        // Backdrop drawn first, so it sits behind the card; taps that miss the card reach it and
        // close the overlay.
        Box(
            Modifier
                .matchParentSize()
                .background(CookingOverlayDimColor)
                .clickable { onClose() }
        )

        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 12.dp, end = 12.dp, top = 20.dp, bottom = 12.dp)
        ) {
            // Height is 86% of what the padded box allows. For example, on an 800dp-tall parent
            // the vertical padding leaves 768dp, so the card is about 660dp tall.
            Surface(
                shape = shape,
                color = c.menuSurface,
                shadowElevation = 12.dp,
                tonalElevation = 0.dp,
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.86f)
            ) {
                // Box lets the two icon buttons float over the column's corners. The icons span
                // 10–32dp from the top, and the title starts at 20 + 14 = 34dp, so the two do not
                // overlap.
                Box(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 20.dp, vertical = 20.dp)
                    ) {
                        Text(
                            text = dish.title,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                            color = c.primaryText,
                            textAlign = TextAlign.Center,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 14.dp, bottom = 8.dp)
                        )

                        Text(
                            text = dish.typeLabel,
                            style = MaterialTheme.typography.labelMedium,
                            color = c.secondaryText,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp)
                        )

                        // weight gives this column the height left after the title, label and
                        // button row. Its scrolling is therefore bounded, and the buttons stay
                        // pinned at the bottom however long the text is.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f, fill = true)
                                .verticalScroll(scroll)
                        ) {
                            SectionTitle("Описание")
                            // ifBlank shows a dash for empty or whitespace-only fields;
                            // buildPlainRecipe uses the same placeholder.
                            LinkifiedText(text = dish.shortDesc.ifBlank { "—" })
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider(color = c.divider)
                            Spacer(Modifier.height(10.dp))
                            SectionTitle("Основные ингредиенты")
                            LinkifiedText(text = dish.ingredients.ifBlank { "—" })
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider(color = c.divider)
                            Spacer(Modifier.height(10.dp))
                            SectionTitle("Шаги готовки")
                            LinkifiedText(text = dish.steps.ifBlank { "—" })
                            Spacer(Modifier.height(10.dp))
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Copies the same text that the share button sends, including the
                            // title and type line.
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(recipeText))
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = c.surface,
                                    contentColor = c.primaryText
                                ),
                                border = ButtonDefaults.outlinedButtonBorder,
                                content = { Text("Скопировать") }
                            )

                            // ACTION_SEND with text/plain goes through a chooser, so the user
                            // picks the receiving app each time.
                            OutlinedButton(
                                onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, recipeText)
                                    }
                                    ctx.startActivity(
                                        Intent.createChooser(send, "Поделиться")
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = c.surface,
                                    contentColor = c.primaryText
                                ),
                                border = ButtonDefaults.outlinedButtonBorder,
                                content = { Text("Поделиться") }
                            )
                        }
                    }

                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp)
                            .size(22.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Закрыть",
                            tint = c.iconTint
                        )
                    }

                    // Only forwards the tap. Whether the overlay closes afterwards depends
                    // entirely on what onDelete does.
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(10.dp)
                            .size(22.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = "Удалить блюдо",
                            tint = c.iconTint
                        )
                    }
                }
            }
        }
    }
}

/**
 * Section heading with bottom padding that separates it from the section body.
 */
@Composable
private fun SectionTitle(text: String) {
    val c = AppChromeTheme.colors
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        color = c.primaryText,
        modifier = Modifier.padding(bottom = 6.dp)
    )
}

/**
 * Renders text with tappable links. Tapping plain text does nothing.
 */
@Composable
private fun LinkifiedText(text: String) {
    val c = AppChromeTheme.colors
    val uriHandler = LocalUriHandler.current
    // Caching on text keeps the regex scan from running on every recomposition.
    val annotated = remember(text) { linkify(text) }
    ClickableText(
        text = annotated,
        style = MaterialTheme.typography.bodyMedium.copy(color = c.primaryText),
        onClick = { offset ->
            val anns = annotated.getStringAnnotations(
                tag = "URL",
                start = offset,
                end = offset
            )
            val target = anns.firstOrNull()
            if (target != null) {
                // The annotation item is the matched URL string itself, handed unchanged to the
                // platform URI handler.
                uriHandler.openUri(target.item)
            }
        }
    )
}

/** Помечаем http(s) ссылки аннотацией "URL". */
private fun linkify(text: String): AnnotatedString {
    val urlRegex = Regex("https?://[^\\s]+")
    val matches = urlRegex.findAll(text).toList()

    // With no links, the text is returned without annotations and no builder is used.
    if (matches.isEmpty()) return AnnotatedString(text)

    return buildAnnotatedString {
        // Index in the source text of the first character not yet copied into the builder.
        var lastEnd = 0
        matches.forEach { m ->
            val url = m.value
            val r = m.range

            if (r.first > lastEnd) {
                append(text.substring(lastEnd, r.first))
            }

            val linkStart = length
            append(url)
            val end = linkStart + url.length
            // end is exclusive, so the annotation covers exactly the URL characters.
            addStringAnnotation(tag = "URL", annotation = url, start = linkStart, end = end)

            // range.last is inclusive, hence the +1. In the example above lastEnd becomes 12, and
            // " y" is appended as the tail.
            lastEnd = r.last + 1
        }
        // Copies any text after the last link; nothing is added when the string ends with a URL.
        if (lastEnd < text.length) {
            append(text.substring(lastEnd))
        }
    }
}

/**
 * Builds a title line, a "Тип:" line, then three headed sections separated by blank lines. trimEnd
 * drops the newline left by the final appendLine, along with any trailing whitespace in the steps.
 */
private fun buildPlainRecipe(d: CookingDish): String = buildString {
    appendLine(d.title)
    appendLine("Тип: ${d.typeLabel}")
    appendLine()
    appendLine("Описание:")
    appendLine(d.shortDesc.ifBlank { "—" })
    appendLine()
    appendLine("Основные ингредиенты:")
    appendLine(d.ingredients.ifBlank { "—" })
    appendLine()
    appendLine("Шаги готовки:")
    appendLine(d.steps.ifBlank { "—" })
}.trimEnd()
