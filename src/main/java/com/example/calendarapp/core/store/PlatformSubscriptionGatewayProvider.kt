/*
 * Gateway entry point that always delegates to the RuStore provider.
 */
package com.example.calendarapp.core.store

object PlatformSubscriptionGatewayProvider {
    fun get(): PlatformSubscriptionGateway = RuStoreSubscriptionGatewayProvider.get()
}
