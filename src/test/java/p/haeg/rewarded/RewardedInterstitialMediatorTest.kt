/*
 * Checks the mediator through a Publisher built over adapter answers. Each test drives the
 * mediator's load callback or the ad's full-screen and paid callbacks. It then compares what the
 * listeners heard, the wrapper's ad, the mediator's state and the logs under AdEventReporter and
 * PaidEventHandler. Events whose effects come later are awaited with idleUntil.
 */
package p.haeg.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialMediatorTest {
    /**
     * Takes the text after "from adapter " in the newest AdEventReporter log, so with two loads in
     * one test it reports the later one; with no such log, last() throws.
     */
    private fun chosenAdapter() =
        ShadowLog.getLogsForTag("AdEventReporter").last().msg.substringAfter("from adapter ")

    @Test
    fun loadStoresTheAdTellsTheListenersAndTakesOverItsCallbacks() {
        val publisher = Publisher(failed("X"), ok("Y"), ok("Z"))
        publisher.load()
        assertSame(publisher.ad, publisher.wrapper.rewardedInterstitialAd)
        assertEquals("Y", chosenAdapter())
        assertEquals(listOf("request: loaded true", "load: loaded on main true"), publisher.heard)
        assertEquals(BaseMediator.State.AD_LOADED, publisher.mediator.state)
        assertSame(publisher.earlierCallback, publisher.mediator.getFullScreenCallback())
        // Load keeps the publisher's callback for forwarding but puts its own callback and paid
        // listener on the ad.
        assertNotSame(publisher.earlierCallback, publisher.ad.fullScreenContentCallback)
        assertNotSame(publisher.earlierPaidListener, publisher.ad.onPaidEventListener)
    }

    @Test
    fun adapterChoiceSkipsEmptyClassNamesAndFallsBackToAdMob() {
        // X failed and Y's class name is empty, so Z is chosen; when every answer failed, the name
        // falls back to AdMob.
        Publisher(failed("X"), ok(""), ok("Z")).load()
        assertEquals("Z", chosenAdapter())
        Publisher(failed("X"), failed("Y")).load()
        assertEquals("AdMob", chosenAdapter())
    }

    @Test
    fun failedLoadReachesTheLoadListener() {
        val publisher = Publisher()
        publisher.mediator.getAdLoadCallback().onAdFailedToLoad(LoadAdError(3, "no fill", "ads"))
        assertEquals(listOf("load: failed ads 3: no fill"), publisher.heard)
    }

    @Test
    fun showEventsReachBothListenersAndDismissClearsTheWrapper() {
        val publisher = Publisher(ok("Y")).apply { load(); heard.clear() }
        val callback = publisher.ad.fullScreenContentCallback!!
        callback.onAdShowedFullScreenContent()
        callback.onAdImpression()
        callback.onAdClicked()
        callback.onAdDismissedFullScreenContent()
        assertTrue(idleUntil { "earlier: dismissed" in publisher.heard && publisher.wrapper.rewardedInterstitialAd == null })
        // Displayed is reported before the earlier callback hears showed, and clicks and closes
        // reach the request listener first; showed and impression reach only the earlier callback.
        assertEquals(listOf("request: displayed true", "earlier: showed", "earlier: impression", "request: clicked",
            "earlier: clicked", "request: closed", "earlier: dismissed"), publisher.heard)
        assertNull(publisher.ad.fullScreenContentCallback)
        assertTrue(publisher.mediator.showTracker.isShown)
    }

    @Test
    fun failedShowClearsTheWrapperAndResetsTheMediator() {
        val publisher = Publisher(ok("Y")).apply { load(); heard.clear() }
        // A failed show needs no waiting: it reaches only the earlier callback, clears the wrapper
        // and returns the mediator to IDLE at once.
        publisher.ad.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(1, "internal", "ads"))
        assertEquals(listOf("earlier: failed to show ads 1: internal"), publisher.heard)
        assertNull(publisher.wrapper.rewardedInterstitialAd)
        assertEquals(BaseMediator.State.IDLE, publisher.mediator.state)
    }

    @Test
    fun withoutARequestListenerNothingIsForwarded() {
        // Without a request listener, load leaves the earlier callback on the ad, so no request
        // line is heard.
        val publisher = Publisher(ok("Y"), withRequestListener = false)
        publisher.load()
        assertSame(publisher.earlierCallback, publisher.ad.fullScreenContentCallback)
        publisher.ad.fullScreenContentCallback!!.onAdClicked()
        assertEquals(listOf("load: loaded on main true", "earlier: clicked"), publisher.heard)
    }

    @Test
    fun paidEventsAreLoggedAndPassedOnUntilReleaseGivesTheListenerBack() {
        val publisher = Publisher(ok("Y")).apply { load(); heard.clear() }
        // The earlier listener hears the value at once, while the PaidEventHandler log arrives
        // later and is awaited.
        publisher.ad.onPaidEventListener!!.onPaidEvent(AdValue("USD", 1250))
        assertEquals(listOf("earlier: paid 1250 USD"), publisher.heard)
        assertTrue(idleUntil { ShadowLog.getLogsForTag("PaidEventHandler").any { it.msg == "paid event: 1250 micros USD" } })
        publisher.mediator.release()
        assertSame(publisher.earlierPaidListener, publisher.ad.onPaidEventListener)
    }

    @Test
    fun releaseDropsTheForwardedCallbackAndEndsTheMediatorsWork() {
        val publisher = Publisher(ok("Y")).apply { load() }
        publisher.mediator.release()
        assertNull(publisher.mediator.getFullScreenCallback())
        assertFalse(publisher.mediator.scope.isActive)
        // After release the scope is cancelled and scheduling on the task queue throws.
        assertTrue(runCatching { publisher.mediator.taskQueue.schedule(arrayOf()) {} }.isFailure)
    }
}
