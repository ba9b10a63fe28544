/*
 * Shows a Yandex sticky banner ad in Compose, but only after the user's data-usage consent is
 * decided and CalendarAds reports its configuration ready for that same consent. Consent is read
 * from the onboarding preferences flow and passed to CalendarAds.prepare. The banner view is built
 * once isReady is true and configuredConsent matches. The view's event listener sets isLoaded,
 * which drives a fade and scale-in, and reports clicks and impressions to Analytics. A disposable
 * effect destroys the held view when the ad unit or consent changes, or when the composable
 * leaves.
 */
package com.example.calendarapp.ads

import android.view.ViewGroup
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.calendarapp.analytics.Analytics
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.OnboardingPrefs
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

@Composable
fun YandexBanner(
    adUnitId: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val onboardingFlow = remember(appContext) { OnboardingPrefs.stateFlow(appContext) }
    // Null until the first emission, so consent counts as Undecided and nothing is shown until
    // preferences load.
    val onboardingState by onboardingFlow.collectAsState(initial = null)
    val consent = onboardingState?.consent ?: AppDataUsageConsent.Undecided
    val configurationReady by CalendarAds.isReady.collectAsState()
    val configuredConsent by CalendarAds.configuredConsent.collectAsState()
    // Returning here also drops the effects and remembered state below from composition, so a
    // banner created earlier is destroyed by the dispose block once the banner is disabled or
    // consent becomes Undecided.
    if (!enabled || consent == AppDataUsageConsent.Undecided) return

    LaunchedEffect(consent) {
        CalendarAds.prepare(appContext, consent)
    }

    val configuration = LocalConfiguration.current
    // Keyed on ad unit and consent, so a new unit or consent starts hidden again until its own
    // load succeeds.
    var isLoaded by remember(adUnitId, consent) { mutableStateOf(false) }
    val bannerHolder = remember(adUnitId, consent) { mutableStateOf<BannerAdView?>(null) }
    val targetAlpha = if (isLoaded) 1f else 0f
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(durationMillis = 160),
        label = "bannerAlpha",
    )
    val targetScale = if (isLoaded) 1f else 0.98f
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(durationMillis = 160),
        label = "bannerScale",
    )
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .background(AppChromeTheme.colors.bottomBarSurface),
        contentAlignment = Alignment.Center,
    ) {
        // Screens at most 740 dp tall get a banner at 90% of the available width; for example, a
        // maxWidth of 400 dp gives 360.
        val isCompact = configuration.screenHeightDp <= 740
        val widthFactor = if (isCompact) 0.90f else 1.00f
        // coerceAtLeast(1) keeps the requested ad width positive even if the box measures zero
        // width.
        val adWidthDp = (maxWidth.value * widthFactor).toInt().coerceAtLeast(1)

        // The sticky size is set only in the factory, so keying on width rebuilds the AndroidView
        // and a fresh BannerAdView whenever the computed width changes.
        key(adUnitId, adWidthDp, consent) {
            // Prevents a banner from being built while the shared ad configuration still reflects
            // an earlier consent value.
            if (configurationReady && configuredConsent == consent) {
                val adModifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .graphicsLayer {
                        // Alpha and scale are read inside the layer block, so animation frames
                        // change only drawing and do not recompose the view.
                        this.alpha = alpha
                        scaleX = scale
                        scaleY = scale
                    }

                AndroidView(
                    modifier = adModifier,
                    factory = {
                        BannerAdView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )
                            setAdSize(BannerAdSize.sticky(context, adWidthDp))
                            setBannerAdEventListener(
                                object : BannerAdEventListener {
                                    override fun onAdLoaded() {
                                        isLoaded = true
                                    }

                                    override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                                        // A failed load hides the banner again, while the box
                                        // keeps its 50 dp minimum slot.
                                        isLoaded = false
                                    }

                                    override fun onAdClicked() {
                                        Analytics.adClick(adUnitId)
                                    }

                                    override fun onImpression(impressionData: ImpressionData?) {
                                        Analytics.adImpression(adUnitId)
                                    }
                                },
                            )
                            loadAd(AdRequest.Builder(adUnitId).build())
                            // Kept so the dispose block can destroy this view later.
                            bannerHolder.value = this
                        }
                    },
                )
            }
        }
    }
    // Uses the same keys as bannerHolder, so the old view is destroyed before a new consent or ad
    // unit brings up a new holder.
    DisposableEffect(adUnitId, consent) {
        onDispose {
            bannerHolder.value?.destroy()
            bannerHolder.value = null
        }
    }
}
