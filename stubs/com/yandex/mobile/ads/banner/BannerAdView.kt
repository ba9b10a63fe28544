// Stand-in for Yandex's mobile ads SDK banner (com.yandex.mobile.ads.banner), an ad service no registry
// here serves: a view that shows nothing; with no ad network every load fails through the listener.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize private constructor(val widthDp: Int) {
    companion object {
        fun sticky(context: Context, widthDp: Int) = BannerAdSize(widthDp)
    }
}

class BannerAdView(context: Context) : View(context) {
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null

    // Shows nothing, so it takes no height; a plain View would take all the height it is offered.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), 0)
    }

    fun setAdSize(size: BannerAdSize) { adSize = size }
    fun setBannerAdEventListener(listener: BannerAdEventListener?) { this.listener = listener }

    /**
     * Always fails with no fill, where the real view asks the ad network for an ad.
     */
    fun loadAd(request: AdRequest) {
        listener?.onAdFailedToLoad(AdRequestError(NO_FILL, "No ad network in this build for ${request.adUnitId}"))
    }

    fun destroy() { listener = null }

    private companion object { const val NO_FILL = 4 }
}
