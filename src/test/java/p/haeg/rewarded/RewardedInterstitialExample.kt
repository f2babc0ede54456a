/*
 * Runs the mediator once end to end under Robolectric and prints the results. It feeds a failed
 * load, then a load over one failed and two good adapter answers. It then fires the ad's show,
 * click and paid events, dismisses the ad and releases the mediator. Last, it prints what the
 * listeners heard and the logs of three tags.
 */
package p.haeg.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Plays the publisher and the ad network around the mediator and prints what each listener got.
 */
@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialExample {
    @Test
    fun run() {
        val publisher = Publisher(failed("FailedAdapter"), ok("OkAdapter"), ok("LaterAdapter"))
        // This goes straight to the mediator's load callback, so heard starts with "load: failed
        // com.google.android.gms.ads 3: no fill", the stub AdError's domain, code and message.
        publisher.mediator.getAdLoadCallback().onAdFailedToLoad(LoadAdError(3, "no fill", "com.google.android.gms.ads"))
        publisher.load()
        println("after load, the wrapper holds the ad: ${publisher.wrapper.rewardedInterstitialAd === publisher.ad}")

        val shown = publisher.ad.fullScreenContentCallback!!
        shown.onAdShowedFullScreenContent()
        shown.onAdImpression()
        shown.onAdClicked()
        publisher.ad.onPaidEventListener!!.onPaidEvent(AdValue("USD", 1250))
        shown.onAdDismissedFullScreenContent()
        // The dismissal's effects land later, so this waits for both before release.
        idleUntil { "earlier: dismissed" in publisher.heard && publisher.wrapper.rewardedInterstitialAd == null }
        publisher.mediator.release()
        println("after dismiss and release, the wrapper holds: ${publisher.wrapper.rewardedInterstitialAd}")
        println("after release, the ad's paid-event listener is its earlier one: ${publisher.ad.onPaidEventListener === publisher.earlierPaidListener}")

        publisher.heard.forEach { println("heard: $it") }
        ShadowLog.getLogs().filter { it.tag in setOf("AdEventReporter", "BaseMediator", "PaidEventHandler") }
            .forEach { println("log ${it.tag}: ${it.msg}") }
    }
}
