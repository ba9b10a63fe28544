/*
 * Maps each AppStore to its singleton StoreBehavior. Because the when is exhaustive, adding an
 * AppStore value fails compilation until it is mapped here.
 */
package com.example.calendarapp.core.store

object StoreBehaviorRegistry {
    fun resolve(store: AppStore): StoreBehavior {
        return when (store) {
            AppStore.RUSTORE -> RuStoreBehavior
            AppStore.SITE -> SiteBehavior
            AppStore.GP -> GpBehavior
            AppStore.HUAWEI -> HuaweiBehavior
            AppStore.UNKNOWN -> UnknownBehavior
        }
    }
}
