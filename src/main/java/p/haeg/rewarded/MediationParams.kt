/*
 * What the publisher hands a mediator: the ad wrapper, its pending request, and its load listener.
 */
package p.haeg.rewarded

import com.appharbr.sdk.engine.adformat.AdFormat

class MediationParams(val ad: Any, val request: MediationRequest?, private val loadListener: Any?) {
    fun getLoadListener(): Any? = loadListener
}

/**
 * The publisher's request for an ad of a format: the ad wrapper it waits for and its listener.
 */
class MediationRequest(private val ad: Any?, private val listener: MediationListener?, val format: AdFormat) {
    fun getAd(): Any? = ad

    fun getListener(): MediationListener? = listener
}

interface MediationListener {
    fun onAdLoaded(ad: Any?)

    fun onAdClicked()

    fun onAdClosed()

    fun onAdDisplayed(ad: Any?)
}
