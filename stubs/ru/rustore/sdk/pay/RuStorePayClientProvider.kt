// Stand-in for RuStore's pay SDK client provider (ru.rustore.sdk.pay), a billing service no registry here
// serves: creates the one unpaid stand-in client.
package ru.rustore.sdk.pay

import android.content.Context
import ru.rustore.sdk.pay.model.ConsoleApplicationId

class RuStorePayClientProvider {
    @Synchronized
    fun provide(context: Context, applicationId: ConsoleApplicationId, params: Map<String, Any?>): RuStorePayClient =
        RuStorePayClient.instance ?: RuStorePayClient().also { RuStorePayClient.instance = it }
}
