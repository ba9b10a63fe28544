/*
 * Builds a new default repository over the platform gateway on every call.
 */
package com.example.calendarapp.core.store

object SubscriptionRepositoryProvider {
    fun get(): SubscriptionRepository {
        return DefaultSubscriptionRepository(PlatformSubscriptionGatewayProvider.get())
    }
}
