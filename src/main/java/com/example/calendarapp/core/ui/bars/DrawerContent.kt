/*
 * Builds the navigation drawer: a gradient header with logo and title, a scrollable menu in the
 * middle and a fixed-height footer with a contact link. DrawerContent takes one callback per
 * destination and hands each to a DrawerItem row, so clicks go straight back to the caller. Its
 * only state is whether the «Мои данные» folder is open. DrawerExpandableItem shows that state as
 * a chevron and toggles it, while AnimatedVisibility shows or hides the six sub-rows. Every color
 * is read from AppChromeTheme.colors, so the header, rows and footer share one palette.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.R
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Each callback runs only from a click handler, never during composition. showWhatsNewDot only
 * decides whether the dot appears on the «Что нового» row.
 */
@Composable
fun DrawerContent(
    onProfileClick: () -> Unit,
    onEmailClick: () -> Unit,
    onAboutClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onCalendarsClick: () -> Unit,

    onEventsClick: () -> Unit,
    onRemindersClick: () -> Unit,
    onSchedulesClick: () -> Unit,
    onNotesClick: () -> Unit,
    onCookingClick: () -> Unit,
    onStatsClick: () -> Unit,
    onSubscriptionClick: () -> Unit,

    onWhatsNewClick: () -> Unit,
    showWhatsNewDot: Boolean
) {
    val colors = AppChromeTheme.colors
    // rememberSaveable keeps the folder's open or closed state across configuration changes. The
    // drawer starts collapsed.
    val dataFolderExpanded = rememberSaveable { mutableStateOf(false) }
    // The toggle is keyed on the state object, so the same lambda instance is reused across
    // recompositions. It reads the current value at click time, so repeated taps alternate between
    // open and closed.
    val toggleDataFolder = remember(dataFolderExpanded) {
        { dataFolderExpanded.value = !dataFolderExpanded.value }
    }

    // Unweighted children, the header and the footer, are measured first. The weighted middle box
    // then gets whatever height is left.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.drawerContainer)
    ) {
        // Заголовок с аватаром / лого
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.drawerHeaderGradientStart,
                            colors.drawerHeaderGradientEnd
                        )
                    )
                )
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(8.dp))
                // Crop scales the logo to fill the 100dp square and cuts off any overflow instead
                // of letterboxing.
                Image(
                    painter = painterResource(R.drawable.fox_logo4),
                    contentDescription = "Аватар",
                    modifier = Modifier
                        .size(100.dp)
                        .padding(0.dp),
                    contentScale = ContentScale.Crop
                )
                // Only the title text opens the profile. The logo and the rest of the header do
                // not react to taps.
                Text(
                    text = "Календарь заметок",
                    modifier = Modifier.clickable { onProfileClick() },
                    color = colors.drawerAccent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // weight(1f) gives this box only the height left after the header and footer. A long menu
        // therefore scrolls here instead of pushing the footer off screen.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colors.drawerMenuSurface)
        ) {
            // Padding is applied after verticalScroll, so the 16dp top and bottom gaps are part of
            // the scrolled content and move with the items.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 16.dp)
            ) {
                DrawerItem(Icons.Filled.Settings, "Мои календари", onCalendarsClick)
                DrawerItem(Icons.Filled.Tune, "Мои настройки", onSettingsClick)
                // The title comes from StoreFeatures rather than a literal, so it can differ from
                // the other fixed labels.
                DrawerItem(
                    Icons.Filled.Star,
                    StoreFeatures.subscriptionMenuTitle,
                    onSubscriptionClick
                )

                // Папка «Мои данные»
                DrawerExpandableItem(
                    icon = Icons.Filled.Folder,
                    text = "Мои данные",
                    expanded = dataFolderExpanded.value,
                    onClick = toggleDataFolder
                )
                // Подпункты папки «Мои данные» — с ведущим отступом 56dp и вертикальным 12dp.
                val dataSubRowPadding = PaddingValues(start = 56.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
                // expandVertically and shrinkVertically animate the height, so the rows below
                // slide instead of jumping. Once the exit animation ends, the sub-rows leave
                // composition and their callbacks can no longer fire.
                AnimatedVisibility(
                    visible = dataFolderExpanded.value,
                    enter = expandVertically(),
                    exit = shrinkVertically()
                ) {
                    Column {
                        // A start padding of 56dp equals 16dp row padding plus the 24dp icon plus
                        // the 16dp spacer. Each sub-row icon therefore lines up under the folder's
                        // text.
                        DrawerItem(Icons.AutoMirrored.Filled.Notes, "Заметки", onNotesClick, contentPadding = dataSubRowPadding)
                        DrawerItem(Icons.Filled.Notifications, "Напоминания", onRemindersClick, contentPadding = dataSubRowPadding)
                        DrawerItem(Icons.Filled.Schedule, "Расписания", onSchedulesClick, contentPadding = dataSubRowPadding)
                        DrawerItem(Icons.Filled.QueryStats, "Статистика", onStatsClick, contentPadding = dataSubRowPadding)
                        DrawerItem(Icons.Filled.Cake, "События", onEventsClick, contentPadding = dataSubRowPadding)
                        DrawerItem(Icons.Filled.RestaurantMenu, "Готовка", onCookingClick, contentPadding = dataSubRowPadding)
                    }
                }
                // Only this row passes showDot; all other rows keep the default of false.
                DrawerItem(Icons.Filled.NewReleases, "Что нового", onWhatsNewClick, showDot = showWhatsNewDot)
                DrawerItem(Icons.Filled.Info, "О приложении", onAboutClick)
            }
        }

        // Нижний блок с письмом разработчику — фиксированная высота
        Box(
            Modifier
                .fillMaxWidth()
                .height(100.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.drawerFooterGradientStart,
                            colors.drawerFooterGradientEnd
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Написать разработчику",
                modifier = Modifier.clickable { onEmailClick() },
                color = colors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/** Обычный пункт. [contentPadding] — внутренний отступ строки пункта. */
@Composable
fun DrawerItem(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    showDot: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(16.dp)
) {
    // Same layout as DrawerExpandableItem, except for the optional dot and the caller-supplied
    // padding. The default of 16dp on all sides matches the folder row.
    val colors = AppChromeTheme.colors
    // clickable comes before padding, so the touch area covers the padding and the full row width,
    // not just the icon and text.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the icon's content description, so accessibility services read the
        // same text.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(24.dp),
            tint = colors.primaryText
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) lets the text take the free width, which pushes the dot to the row's right
        // edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            fontSize = 16.sp
        )
        // The dot is drawn only when showDot is true. clip comes before background so the fill is
        // painted as a 10dp circle. Its color is fixed and not taken from the theme.
        if (showDot) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFF3B30))
            )
        }
    }
}

/** Разворачиваемый пункт-папка: обычный пункт с шевроном справа. */
@Composable
fun DrawerExpandableItem(
    icon: ImageVector,
    text: String,
    expanded: Boolean,
    onClick: () -> Unit
) {
    // The row holds no state of its own. The caller owns expanded and must flip it inside onClick,
    // or the chevron never changes.
    val colors = AppChromeTheme.colors
    // The fixed 16dp padding matches DrawerItem's default, so the folder row aligns with its
    // sibling rows.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(24.dp),
            tint = colors.primaryText
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            fontSize = 16.sp
        )
        // When expanded is true the chevron points up and its description reads «Свернуть»;
        // otherwise it points down. It has no size modifier, so it takes Icon's default size.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (expanded) "Свернуть" else "Развернуть",
            tint = colors.primaryText
        )
    }
}
