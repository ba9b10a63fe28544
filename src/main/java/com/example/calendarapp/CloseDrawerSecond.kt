/*
 * Suspends until the given drawer has finished animating to closed.
 */
package com.example.calendarapp

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerSecond(drawerState: DrawerState) {
    drawerState.close()
}
