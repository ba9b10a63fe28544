/*
 * Exercises the subscription repository against a test RuStorePayClient whose purchases list each
 * test sets directly. The outcome is read through StoreFeatures, which reports premium access and
 * whether ads show. unpaidStore runs before every test. It initialises AppContextHolder, creates
 * the client, empties its purchases and resets SubscriptionStatusCache to unpaid, so each test
 * starts without premium.
 */
package com.example.calendarapp.core.store

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.ui.screens.subscription.SubscriptionInfoScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.Label
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionBillingTest {
    /**
     * This rule owns no activity, so the screen test launches a ComponentActivity and sets its
     * content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Taken once per test instance from the shared provider.
     */
    private val repository = SubscriptionRepositoryProvider.get()
    private lateinit var client: RuStorePayClient

    @Before
    fun unpaidStore() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppContextHolder.init(app)
        client = RuStoreSdkBridge.getOrCreateClient(app, "test")
        // An empty list means the store answers that there is no purchase.
        client.purchases = emptyList()
        // Clears any paid status cached by an earlier test.
        SubscriptionStatusCache.update(false)
    }

    /**
     * Builds an ACTIVE purchase of the given product whose paid period ends one day (86,400,000
     * ms) from now. The other arguments are fixed ids, a price label and two flags.
     */
    private fun paid(productId: String) = SubscriptionPurchase(
        PurchaseId("p1"), InvoiceId("i1"), null, ProductId(productId), SubscriptionPurchaseStatus.ACTIVE,
        Date(), Date(System.currentTimeMillis() + 86_400_000L), Label("199 ₽"), false, true
    )

    @Test
    fun unpaidUserSeesOfferAndKeepsAds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // launch it in a plain Application.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { SubscriptionInfoScreen(onBack = {}) } }
        // The two texts are the subscribe and restore-subscription entries of the offer.
        compose.onNodeWithText("Оформление подписки").assertExists()
        compose.onNodeWithText("Восстановить подписку").assertExists()
        assertFalse(StoreFeatures.premiumAccess.hasPremiumAccess)
        assertTrue(StoreFeatures.shouldShowAds)
    }

    @Test
    fun purchaseAttemptDoesNotUnlockPremium() {
        // With no purchases in the store, both buying and restoring report failure, and ads stay
        // on.
        assertFalse(repository.purchase("calendar_premium_monthly").success)
        assertFalse(repository.restorePurchases().restored)
        assertTrue(StoreFeatures.shouldShowAds)
    }

    @Test
    fun paidAnswerForAnAppProductUnlocksPremium() {
        // A paid purchase of a product outside the app's set does not count.
        client.purchases = listOf(paid("some_other_product"))
        assertFalse(repository.restorePurchases().restored)
        // calendar_premium_year is one of the app's products, so restoring succeeds and premium
        // unlocks.
        client.purchases = listOf(paid("calendar_premium_year"))
        assertTrue(repository.restorePurchases().restored)
        assertTrue(StoreFeatures.premiumAccess.hasPremiumAccess)
        assertFalse(StoreFeatures.shouldShowAds)
        // A later empty answer keeps the paid period that has not ended.
        client.purchases = emptyList()
        assertTrue(repository.loadSubscriptionProfile().profile.activeDetails != null)
        assertFalse(StoreFeatures.shouldShowAds)
    }
}
