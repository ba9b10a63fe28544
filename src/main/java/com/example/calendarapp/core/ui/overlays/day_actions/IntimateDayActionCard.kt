/*
 * Shows a day-action card for an intimate calendar with a date header, a question, and one row of
 * toggleable aspect chips for each entry in acts. The aspects come from the calendar's
 * comma-separated aspect setting, and a button below the rows adds a new round. The card holds no
 * selection state of its own: each chip tap or added round builds a new list and hands it to
 * onActsChange, so the caller must pass the updated acts back before anything changes on screen.
 * When showPeriods is set, a collapsible section loads the factual period days from
 * CalendarDataStorage. It lets the user set a factual period start or toggle a single past day,
 * and re-reads the stored days after each write.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each element of acts is the set of aspects chosen for one round, and its position is the display
 * order. context and scope are used only by the storage calls in the cycle section, and onClose is
 * passed straight to CenteredActionCard.
 */
@Composable
fun IntimateDayActionCard(
    selectedDate: LocalDate,
    calendar: IntimateCalendar,
    acts: List<Set<String>>,
    onActsChange: (List<Set<String>>) -> Unit,
    context: Context,
    scope: CoroutineScope,
    onClose: () -> Unit,
) {
    val chromeColors = AppChromeTheme.colors
    // Keyed on the raw aspect string, so it is re-parsed only when that string changes. For
    // example, " a, ,b " gives ["a","b"]. Duplicates are kept, so "a,a" shows two chips that share
    // one selection state.
    val aspects = remember(calendar.intimateAspects) {
        calendar.intimateAspects
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    // Opens or closes the cycle section; the flag is reset to collapsed whenever the card leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Used as both fill and border for a selected chip, which also switches its label to white.
    val selectedAspectColor = Color(0xFF4C4C4C)

    CenteredActionCard(
        onClose = onClose
    ) {
        Text(
            text = selectedDate.format(DayActionDateFormatter),
            color = chromeColors.secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        Text("Шалость удалась?", color = DayActionBaseTextColor, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))

        // With no aspects, only the hint is shown: no chip rows and no add-round button, even if
        // acts is not empty.
        if (aspects.isEmpty()) {
            Text(
                text = "Добавьте состав интимной жизни в настройках календаря.",
                color = chromeColors.secondaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        } else {
            // The 180dp height cap keeps the card compact; once the rounds grow past that height,
            // the inner Column scrolls.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .padding(start = 10.dp, end = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // One FlowRow is drawn per round, and an empty acts list draws nothing here.
                    // Between two rounds the gap is 6dp here, plus the 6+1+6dp divider block added
                    // after the previous round.
                    acts.forEachIndexed { index, selSet ->
                        if (index > 0) {
                            Spacer(Modifier.height(6.dp))
                        }

                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally)
                        ) {
                            aspects.forEach { aspect ->
                                val isSelected = selSet.contains(aspect)
                                // The chip's fill and border both come from whether this round's
                                // set contains the aspect.
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (isSelected) selectedAspectColor else chromeColors.surfaceVariant,
                                    border = BorderStroke(1.dp, if (isSelected) selectedAspectColor else chromeColors.cardBorder),
                                    modifier = Modifier
                                        .padding(bottom = 4.dp)
                                        .clickable {
                                            // Copies the outer list and this round's set, so the
                                            // caller's list and sets are never changed in place.
                                            // isSelected is the value captured at the last
                                            // composition. Example: with acts=[{a},{}], tapping
                                            // "a" in round 0 sends [{}, {}].
                                            val next = acts.toMutableList()
                                            val newSet = next[index].toMutableSet()
                                            if (isSelected) newSet.remove(aspect) else newSet.add(aspect)
                                            next[index] = newSet
                                            onActsChange(next)
                                        }
                                ) {
                                    Text(
                                        text = aspect,
                                        fontSize = 16.sp,
                                        color = if (isSelected) Color.White else chromeColors.primaryText.copy(alpha = 0.88f),
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                                    )
                                }
                            }
                        }

                        // The divider appears only between rounds, never after the last one.
                        if (index < acts.lastIndex) {
                            Spacer(Modifier.height(6.dp))
                            Divider(color = chromeColors.divider, thickness = 1.dp)
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Appends an empty set, so the new round starts with every chip unselected.
                OutlinedButton(
                    onClick = {
                        val next = acts.toMutableList()
                        next.add(mutableSetOf<String>())
                        onActsChange(next)
                    },
                    modifier = Modifier.wrapContentWidth(),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = chromeColors.surface,
                        contentColor = chromeColors.primaryText
                    ),
                    border = BorderStroke(1.dp, Color(0xFFC2C2C2)),
                ) {
                    Text("+ еще раунд", color = chromeColors.secondaryText)
                }
            }
        }

        // The whole cycle-adjustment section is skipped unless the calendar shows periods.
        if (calendar.showPeriods) {
            Spacer(Modifier.height(5.dp))
            // Turns the expand arrow from 0 to 180 degrees so it points up while the section is
            // open.
            val rotation by animateFloatAsState(
                targetValue = if (expanded) 180f else 0f,
                label = "cycleArrowRotation"
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Корректировка цикла",
                    color = chromeColors.secondaryText,
                    fontSize = 15.sp
                )
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.rotate(rotation),
                    tint = chromeColors.secondaryText
                )
            }

            // factualDays is remembered inside this branch, so collapsing the section throws it
            // away and expanding again reloads it from storage.
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                val periodLength = calendar.periodLength
                // Starts empty, so until the load finishes the day button shows its "+" label.
                var factualDays by remember { mutableStateOf<Set<LocalDate>>(emptySet()) }

                // Loads once per calendar id while the section is open, and reloads if the id
                // changes.
                LaunchedEffect(calendar.id) {
                    factualDays = CalendarDataStorage.getFactualDays(context, calendar.id)
                }

                // The check is strictly before today, so today and future dates disable the day
                // toggle. It is recomputed on every recomposition from the device's current date.
                val isBeforeToday = selectedDate.isBefore(LocalDate.now())
                val factualDay = selectedDate in factualDays

                // IntrinsicSize.Min together with each button's fillMaxHeight makes both buttons
                // as tall as the taller wrapped label.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This button stays enabled for any selected date, including future ones.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Runs on the caller's scope with the whole calendar and the
                                // periodLength read at composition. Re-reading afterwards keeps
                                // both labels in line with what storage now holds.
                                CalendarDataStorage.setFactualPeriodStart(
                                    context,
                                    calendar,
                                    selectedDate,
                                    periodLength
                                )
                                factualDays = CalendarDataStorage.getFactualDays(context, calendar.id)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = chromeColors.surface,
                            contentColor = chromeColors.secondaryText
                        ),
                        border = BorderStroke(1.dp, Color(0xFFC2C2C2))
                    ) {
                        Text(
                            text = "Факт. начало менструальных",
                            textAlign = TextAlign.Center
                        )
                    }

                    // The isBeforeToday check in onClick repeats the enabled flag, so a click can
                    // never write a toggle for today or a future date.
                    OutlinedButton(
                        onClick = {
                            if (isBeforeToday) {
                                scope.launch {
                                    // Flips whether the selected date is stored as a factual day,
                                    // then reloads the set so the label below updates.
                                    CalendarDataStorage.toggleFactualDay(
                                        context,
                                        calendar.id,
                                        selectedDate
                                    )
                                    factualDays = CalendarDataStorage.getFactualDays(context, calendar.id)
                                }
                            }
                        },
                        enabled = isBeforeToday,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = chromeColors.surface,
                            contentColor = if (isBeforeToday) {
                                chromeColors.secondaryText
                            } else {
                                chromeColors.secondaryText.copy(alpha = 0.4f)
                            }
                        ),
                        border = BorderStroke(1.dp, Color(0xFFC2C2C2))
                    ) {
                        // The label follows membership in the loaded set: "-" when the date is
                        // already a factual day (tapping removes it), "+" when it is not.
                        Text(
                            text = if (factualDay) "- день месячных" else "+ день месячных",
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}
