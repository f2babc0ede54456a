/*
 * Test fixtures for the rewarded-interstitial mediator: ok and failed build adapter responses for
 * the ad's response info. Publisher wires the wrapper, request and listeners to a mediator, and
 * idleUntil pumps the paused main looper until a listener has written what a test waits for.
 */
package p.haeg.rewarded

import android.os.Looper
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * An adapter response that carries a load error.
 */
fun failed(name: String) = AdapterResponseInfo(name, AdError(3, "no fill", "com.google.android.gms.ads"))

fun ok(name: String) = AdapterResponseInfo(name, null)

/**
 * Plays the publisher (wrapper, request, listeners) and the ad network (the ad, with its own
 * full-screen callback and paid-event listener) around a RewardedInterstitialMediator; every
 * listener writes what it hears to [heard].
 */
class Publisher(vararg adapters: AdapterResponseInfo, withRequestListener: Boolean = true) {
    // Synchronized so that listeners writing from any thread and the test reading the list do not
    // race.
    val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val wrapper = AHAdmobRewardedInterstitialAd()
    val ad = RewardedInterstitialAd("unit-1", ResponseInfo(adapters.toList()))
    private val requestListener = object : MediationListener {
        // Records, by identity, whether the mediator handed over the wrapper itself and not the
        // network's ad.
        override fun onAdLoaded(ad: Any?) { heard += "request: loaded ${ad === wrapper}" }
        override fun onAdClicked() { heard += "request: clicked" }
        override fun onAdClosed() { heard += "request: closed" }
        override fun onAdDisplayed(ad: Any?) { heard += "request: displayed ${ad === this@Publisher.ad}" }
    }
    private val loadListener = object : RewardedInterstitialAdLoadCallback() {
        // Records whether the load callback was delivered on the main thread.
        override fun onAdLoaded(ad: RewardedInterstitialAd) { heard += "load: loaded on main ${Looper.myLooper() == Looper.getMainLooper()}" }
        override fun onAdFailedToLoad(loadAdError: LoadAdError) { heard += "load: failed $loadAdError" }
    }
    val earlierCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() { heard += "earlier: clicked" }
        override fun onAdDismissedFullScreenContent() { heard += "earlier: dismissed" }
        override fun onAdFailedToShowFullScreenContent(adError: AdError) { heard += "earlier: failed to show $adError" }
        override fun onAdImpression() { heard += "earlier: impression" }
        override fun onAdShowedFullScreenContent() { heard += "earlier: showed" }
    }
    val earlierPaidListener = OnPaidEventListener { heard += "earlier: paid ${it.valueMicros} ${it.currencyCode}" }
    // The wrapper is both the params' ad and the request's ad; with withRequestListener false, the
    // request has no listener.
    val mediator = RewardedInterstitialMediator(MediationParams(wrapper,
        MediationRequest(wrapper, requestListener.takeIf { withRequestListener }, AdFormat.REWARDED_INTERSTITIAL), loadListener))

    init {
        // init runs after all the property initializers above, so these are set after the mediator
        // is built but before load().
        ad.fullScreenContentCallback = earlierCallback
        ad.onPaidEventListener = earlierPaidListener
    }

    fun load() {
        // Plays the ad network by handing the ad straight to the mediator's load callback.
        mediator.getAdLoadCallback().onAdLoaded(ad)
        // If the load listener never hears, idleUntil gives up after five seconds and load returns
        // without that entry in heard.
        idleUntil { heard.any { it.startsWith("load: loaded") } }
    }
}

/** Runs the main looper until the condition holds, for five seconds at most. */
fun idleUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        // The short sleep lets other threads post work before the next idle.
        Thread.sleep(5)
    }
    return false
}
