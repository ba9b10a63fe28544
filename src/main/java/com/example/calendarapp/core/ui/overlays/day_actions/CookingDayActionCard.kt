/*
 * Shows a card where the user picks dishes for one day of one calendar, and saves each pick to
 * storage straight away. Recipes are seeded and read once from the "base" list. The day's saved
 * selection is reloaded whenever the calendar or the date changes. Every tap on a chip goes
 * through applySelection. That stores the selected ids as the day's plan and writes a day note
 * built by buildCookingNoteText, which uses parseIngredients to split each picked recipe's
 * ingredients into bullet lines.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.CookingRecipe

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Выбор блюд из "Моя готовка" для выбранного дня.
 *
 * Важно:
 * - UI нейтральный (без цветных типизаций).
 * - При выборе/снятии выбора мы СРАЗУ записываем заметку на этот день:
 *   объединение ингредиентов выбранных блюд.
 */
@Composable
fun CookingDayActionCard(
    selectedDate: LocalDate,
    calendarId: String,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Has no remember keys, so the recipe list is loaded once and kept while the card stays
    // composed, even if the date or calendar changes.
    val dishes = remember { mutableStateOf<List<CookingRecipe>>(emptyList()) }
    // Keyed by calendar and date, so switching the day starts from an empty set and no chip from
    // the previous day shows as selected before the effect below finishes loading.
    val selectedIds = remember(calendarId, selectedDate) { mutableStateOf<Set<String>>(emptySet()) }

    // Подгружаем базовый список
    LaunchedEffect(Unit) {
        // Seeding has to run before the read, or the first read on a fresh install could return an
        // empty list.
        CalendarDataStorage.ensureCookingRecipesSeeded(context, "base")
        dishes.value = CalendarDataStorage.getCookingRecipes(context, "base")
    }

    // Подгружаем выбор на этот день
    LaunchedEffect(calendarId, selectedDate) {
        // Stored ids come back as a list; turning them into a set collapses duplicates and makes
        // the contains checks used by the chips cheap.
        val ids = CalendarDataStorage.getCookingPlanForDate(context, calendarId, selectedDate)
        selectedIds.value = ids.toSet()
    }

    // The state is set first so the chip redraws at once. The note text is built synchronously
    // from the current recipes and the new set, so the coroutine saves exactly the selection from
    // this tap.
    fun applySelection(newSelected: Set<String>) {
        selectedIds.value = newSelected

        // Пересобираем заметку на этот день (объединение ингредиентов всех выбранных)
        val text = buildCookingNoteText(
            dishes = dishes.value,
            selectedIds = newSelected
        )

        // Within one tap, the plan is written before the note in the same coroutine. Deselecting
        // every dish still passes an empty note text to addNote.
        scope.launch {
            CalendarDataStorage.setCookingPlanForDate(context, calendarId, selectedDate, newSelected.toList())
            CalendarDataStorage.addNote(
                context,
                calendarId,
                CalendarDataStorage.Note(selectedDate.toString(), text)
            )
        }
    }

    val subTextColor = Color(0xFF9C9C9C)
    val chipColor = Color(0xFF4C4C4C)

    CenteredActionCard(onClose) {
        Text(
            text = selectedDate.format(DayActionDateFormatter),
            color = subTextColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Что готовим?",
            color = DayActionBaseTextColor,
            fontSize = 16.sp
        )

        Spacer(Modifier.height(12.dp))

        // This message also shows while the recipes are still loading, because dishes starts as an
        // empty list.
        if (dishes.value.isEmpty()) {
            Text(
                text = "Добавьте блюда в «Моя готовка».",
                color = subTextColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        } else {
            // Ограничиваем список через heightIn + скролл
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .padding(start = 10.dp, end = 10.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val order = listOf("горячее", "гарнир", "суп", "салат", "десерт", "напиток")
                    // Type labels are trimmed and lowercased before grouping, so " Суп" and "суп"
                    // end up in the same group.
                    val grouped = dishes.value.groupBy { it.typeLabel.trim().lowercase() }

                    // Known types keep the fixed order above, and unknown types follow
                    // alphabetically. For example, keys {салат, выпечка, горячее, закуска} come
                    // out as горячее, салат, выпечка, закуска.
                    val knownKeys = order.filter { grouped.containsKey(it) }
                    val otherKeys = grouped.keys.filter { it !in order }.sorted()
                    val orderedKeys = knownKeys + otherKeys

                    orderedKeys.forEachIndexed { idx, key ->
                        val list = grouped[key].orEmpty()
                        if (list.isEmpty()) return@forEachIndexed

                        // A divider goes before every group except the first, so dividers only sit
                        // between groups.
                        if (idx != 0) {
                            Spacer(Modifier.height(6.dp))
                            Divider(color = Color(0xFFE0E0E0), thickness = 1.dp)
                            Spacer(Modifier.height(6.dp))
                        }

                        Text(
                            text = prettyType(key),
                            color = subTextColor,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Spacer(Modifier.height(8.dp))

                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally)
                        ) {
                            list.forEach { dish ->
                                val isSelected = selectedIds.value.contains(dish.id)

                                // A selected chip is filled dark with white text, and an
                                // unselected one is light with a grey border.
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (isSelected) chipColor else Color(0xFFF0F0F0),
                                    border = BorderStroke(
                                        width = 1.dp,
                                        color = if (isSelected) chipColor else Color.LightGray
                                    ),
                                    modifier = Modifier
                                        .padding(bottom = 4.dp)
                                        .clickable {
                                            // Builds a new set from the current state. The
                                            // isSelected value captured for this chip decides
                                            // whether the tap removes or adds the id.
                                            val newSet = selectedIds.value.toMutableSet()
                                            if (isSelected) newSet.remove(dish.id) else newSet.add(dish.id)
                                            applySelection(newSet)
                                        }
                                ) {
                                    Text(
                                        text = dish.title,
                                        fontSize = 16.sp,
                                        color = if (isSelected) Color.White else chipColor,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                                    )
                                }
                            }
                        }
                    }

                    // After all groups come a closing divider and a hint, both inside the
                    // scrollable column, so they scroll with the chips.
                    Spacer(Modifier.height(6.dp))
                    Divider(color = Color(0xFFE0E0E0), thickness = 1.dp)
                    Spacer(Modifier.height(6.dp))

                    Text(
                        text = "Ингредиенты попадут в заметку этого дня.",
                        color = subTextColor,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * Only the first character is changed, so "горячее" becomes "Горячее", and an empty string comes
 * back unchanged.
 */
private fun prettyType(raw: String): String {
    return raw.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

/**
 * Делаем “хорошую заметку”:
 * - берём выбранные рецепты
 * - вытаскиваем ингредиенты (поддержка разделителей: новая строка/запятая/точка с запятой)
 * - если у рецепта нет ингредиентов, пишем "Ингредиенты на <название>"
 */
private fun buildCookingNoteText(
    dishes: List<CookingRecipe>,
    selectedIds: Set<String>
): String {
    // Returns an empty note when nothing is selected, and also when none of the selected ids match
    // a loaded recipe.
    if (selectedIds.isEmpty()) return ""

    val picked = dishes.filter { selectedIds.contains(it.id) }
    if (picked.isEmpty()) return ""

    val lines = mutableListOf<String>()

    // Lines follow the order of the recipe list, not the order of the taps. Ingredients are not
    // deduplicated across dishes, so two dishes that both list "соль" produce two "- соль" lines.
    picked.forEach { dish ->
        val items = parseIngredients(dish.ingredients)
        if (items.isEmpty()) {
            // Если ингредиентов нет — оставляем короткую пометку
            lines.add("Ингредиенты на ${dish.title}")
        } else {
            items.forEach { ing ->
                lines.add("- $ing")
            }
        }
    }

    // Trimming the joined text removes whitespace only at its start and end.
    return lines.joinToString("\n").trim()
}

private fun parseIngredients(raw: String): List<String> {
    val text = raw.trim()
    // A blank ingredients field gives an empty list, and the caller then writes the "Ингредиенты
    // на <title>" placeholder for that dish.
    if (text.isBlank()) return emptyList()

    // Нормализуем переносы строк
    val normalized = text.replace("\r\n", "\n").replace("\r", "\n")

    // Разбиваем по строкам, а если их нет — по запятым/точке с запятой
    val parts = (if (normalized.contains("\n")) normalized.split("\n") else normalized.split(",", ";"))
        .flatMap { line ->
            // внутри строки тоже могут быть запятые
            val l = line.trim()
            if (l.contains(",") && !normalized.contains("\n")) l.split(",") else listOf(l)
        }
        .map { it.trim() }
        .map { it.replace(Regex("^\\s*[-•*—]+\\s*"), "") } // убираем маркеры списка
        .map { it.replace(Regex("^\\s*\\d+[\\.\\)]\\s*"), "") } // "1. " / "1) "
        .map { it.trim() }
        .filter { it.isNotBlank() }

    // If the text contains any line break, it is split only by lines, and commas inside a line are
    // kept: "мука, яйца\nмолоко" gives "мука, яйца" and "молоко". Without line breaks it is split
    // on commas and semicolons. Each part is then trimmed, and leading bullet characters and
    // numbering such as "1." or "2)" are removed. Blank parts are dropped, so "1) мука\n-
    // яйца\n\n" gives "мука" and "яйца".
    return parts
}
