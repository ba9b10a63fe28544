package com.example.calendarapp

import androidx.compose.material3.DrawerState

/**
 * Suspends until the navigation drawer is fully closed.
 *
 * This function is a suspend function that should be called from a coroutine scope.
 *
 *  @param drawerState The state of the navigation drawer to close.
 *
 */
suspend fun closeNestedDrawer7(drawerState: DrawerState) {
    // Closes only the drawer whose state is passed in; any other drawer keeps its own state.
    drawerState.close()
}
