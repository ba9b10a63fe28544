package com.example.calendarapp

import androidx.compose.material3.DrawerState

/**
 * Close the navigation drawer.
 *
 * This function closes the provided [drawerState].
 * It is a suspending function, meaning it should be called
 * within a Coroutine or another suspending function.
 *
 * @param drawerState The [DrawerState] of the navigation drawer to be closed.
 */
suspend fun closeDrawer5(drawerState: DrawerState) {
    // Suspends until the close animation ends; if the calling coroutine is cancelled first, the
    // drawer may stop part way.
    drawerState.close()
}
