/*
 * Suspends until the navigation drawer has finished closing.
 */
package com.example.calendarapp

suspend fun closeCalendarDrawer(drawerState: androidx.compose.material3.DrawerState) {
    drawerState.close()
}
