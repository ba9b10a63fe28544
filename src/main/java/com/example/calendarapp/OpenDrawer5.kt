package com.example.calendarapp

import androidx.compose.material3.DrawerState

/**
 * Suspends until the navigation drawer is fully opened.
 *
 * This function is a suspend function that should be called from a coroutine scope.
 *
 *  @param drawerState The state of the navigation drawer to open.
 *
 */
suspend fun openDrawer5(drawerState: DrawerState) {
    // Suspends for the whole open animation, so code after this call runs once the drawer is open.
    drawerState.open()
}
