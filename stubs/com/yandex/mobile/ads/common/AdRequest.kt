// Stand-in for Yandex's mobile ads SDK request types (com.yandex.mobile.ads.common), an ad service no
// registry here serves.
package com.yandex.mobile.ads.common

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String)

interface ImpressionData
