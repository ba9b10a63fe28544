package com.example.calendarapp.core.ui.screens.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.example.calendarapp.ads.YandexBanner
import com.example.calendarapp.core.model.CalendarEvent
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.theme.AppChromeColors

// The dropdown menu shown from the top bar and the banner placed at the bottom of the screen.
@Composable
private fun BoxScope.topBarActions2(
    apc: AppChromeColors,
    showMenu: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    selectedEvent: MutableState<CalendarEvent?>,
    showAddSheet: MutableState<Boolean>,
) {
    // Open state lives in showMenu, so each item closes the menu itself before opening its sheet.
    // The offset moves the menu 6dp left and 2dp up.
    DropdownMenu(
        expanded = isMenuExpanded(showMenu),
        onDismissRequest = { setMenuExpanded(showMenu, false) },
        offset = DpOffset((-6).dp, (-2).dp),
        containerColor = apc.menuSurface
    ) {
        // Edit leaves selectedEvent unchanged, so the edit sheet works on whichever event is
        // already selected.
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                setMenuExpanded(showMenu, false)
                setShowEditSheet(showEditDialog, true)
            },
            modifier = Modifier.heightIn(min = 34.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { Text("Add event") },
            onClick = {
                setMenuExpanded(showMenu, false)
                // A new event starts without a selection.
                setSelectedEvent(selectedEvent, null)
                setShowAddSheet(showAddSheet, true)
            },
            modifier = Modifier.heightIn(min = 34.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        )
    }
}

@Composable
private fun bottomBanner(
    isSettings: Boolean,
    apc: AppChromeColors,
    showBannerOverride: MutableState<Boolean>,
) {
    // The banner is left out while the override state is set or on the settings screen.
    if (!isBannerHidden(showBannerOverride) && !isSettings) {
        // The background is applied before navigationBarsPadding, so the bottom bar color also
        // fills the system navigation bar inset while the banner sits above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(apc.bottomBarSurface)
                .navigationBarsPadding()
        ) {
            // This Column and its nav-bar padding are still drawn when StoreFeatures.shouldShowAds
            // is false; only the override state and isSettings remove them.
            YandexBanner(
                adUnitId = "YOUR_AD_UNIT_ID",
                showAds = StoreFeatures.shouldShowAds,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
