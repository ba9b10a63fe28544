/*
 * Lazily obtains one shared RuStorePayClient for the process, preferring the SDK's own instance
 * and falling back to building one through the provider with the given application id.
 */
package com.example.calendarapp.core.store;

import android.content.Context;

import java.util.Collections;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.RuStorePayClientProvider;
import ru.rustore.sdk.pay.model.ConsoleApplicationId;

public final class RuStoreSdkBridge {
    /**
     * Set by the first call and returned by every later call, whose arguments are then ignored.
     */
    private static volatile RuStorePayClient client;

    private RuStoreSdkBridge() {}

    public static synchronized RuStorePayClient getOrCreateClient(Context context, String applicationId) {
        if (client != null) {
            return client;
        }

        // Первый предпочтительный путь: RuStorePayClient.Companion.getInstance()
        try {
            // Any Throwable here, errors included, switches to the provider path, so context and
            // applicationId are only used there.
            client = RuStorePayClient.Companion.getInstance();
            return client;
        } catch (Throwable ignored) {
            // Если получить экземпляр не удалось, создаём клиент через provider.
            client = new RuStorePayClientProvider().provide(
                    context,
                    new ConsoleApplicationId(applicationId),
                    Collections.emptyMap()
            );
            return client;
        }
    }
}
