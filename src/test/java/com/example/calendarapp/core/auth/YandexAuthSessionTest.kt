/*
 * Checks that a Yandex sign-in token survives new session objects until sign-out, and that
 * YandexOAuthTokenStore drops a token that is near its expiry or reported as rejected.
 */
package com.example.calendarapp.core.auth

import android.content.Context
import android.security.keystore.AndroidKeyStoreStandIn
import androidx.test.core.app.ApplicationProvider
import com.yandex.authsdk.YandexAuthToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YandexAuthSessionTest {
    /**
     * AndroidKeyStoreStandIn.install() runs as the context is built, before any session or store
     * is created.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>().also { AndroidKeyStoreStandIn.install() }

    @Test
    fun signInKeepsTheTokenUntilSignOut() {
        assertTrue(YandexAuthSession(context).completeLogin(YandexAuthToken("token-1", 3600)))
        // A fresh session object must read the token that the first one saved.
        val session = YandexAuthSession(context)
        assertEquals("token-1", session.token?.value)
        assertTrue(session.signOut())
        assertNull(YandexAuthSession(context).token)
    }

    @Test
    fun expiredOrRejectedTokenIsDropped() {
        val store = YandexOAuthTokenStore(context)
        val now = System.currentTimeMillis()
        store.save(YandexAuthToken("token-2", 60), now)
        // The token lives 60 seconds from now, yet at 45 seconds load already returns null.
        assertNull(store.load(now + 45_000))
        store.save(YandexAuthToken("token-3", 3600), now)
        // Clearing a value other than the stored one leaves token-3 in place, and only a matching
        // value erases it.
        store.clearRejectedToken("token-2")
        assertEquals("token-3", store.load(now)?.value)
        store.clearRejectedToken("token-3")
        assertNull(store.load(now))
    }
}
