/*
 * Mediates an AdMob rewarded interstitial ad on top of a base mediator. The load callback stores
 * the loaded ad in the wrapper held by adRef and reports its response info and winning adapter. It
 * then notifies listeners on the main thread and swaps in its own full-screen listener. That
 * listener forwards show, click, impression and dismiss events both to the request's callback and
 * to the ad's earlier full-screen callback. A paid-event handler is built per loaded ad and
 * released with the mediator.
 */
package p.haeg.rewarded

import android.text.TextUtils
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardedInterstitialMediator(
    /**
     * Kept so the load and failure paths can look up the listeners supplied in the params.
     */
    private val mediationParams: MediationParams
) : BaseMediator<AHAdmobRewardedInterstitialAd>(mediationParams) {

    private var paidEventHandler: PaidEventHandler? = null
    private var loadCallback = LoadCallback()
    /**
     * The full-screen callback the ad had before fullScreenListener replaced it; every full-screen
     * event is passed on to it.
     */
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var fullScreenListener = FullScreenCallback()

    override fun onReset() {}

    override fun attachCallback() {
        // Without a request callback the ad keeps its own full-screen callback and no events are
        // forwarded.
        if (callback != null) {
            adRef.get()?.rewardedInterstitialAd?.fullScreenContentCallback = fullScreenListener
        }

    }

    override fun getAdLoadCallback(): RewardedInterstitialAdLoadCallback {
        return getLoadCallback()
    }

    override fun getLoadCallback(): RewardedInterstitialAdLoadCallback {
        return loadCallback
    }

    /**
     * The forwarded callback is dropped before the base release, and the paid-event handler is
     * released after it.
     */
    override fun release() {
        fullScreenCallback = null
        super.release()
        releasePaidEventHandler()
    }

    private fun releasePaidEventHandler() {
        paidEventHandler?.release()
        paidEventHandler = null
    }

    private inner class LoadCallback : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            outcomeReportedTrigger()
            adRef.get()?.rewardedInterstitialAd = ad
            // First adapter that answered without an error, AdMob otherwise
            var adapterName: String? = null
            // For responses [X failed, Y ok, Z ok] the loop stops at Y; an entry with an empty
            // class name is skipped like a failed one.
            for (detail in ad.responseInfo.adapterResponses) {
                if (detail.adError == null && !TextUtils.isEmpty(detail.adapterClassName)) {
                    adapterName = detail.adapterClassName
                    break
                }
            }
            adapterName = adapterName ?: AdSdk.ADMOB.getName()
            scope.launch {
                val adInfo = wrapAd(adRef.get()!!, null, null)
                AdEventReporter.reportResponseInfo(ad.responseInfo, adInfo)
                AdEventReporter.reportAd(ad, adInfo, adapterName)

                val adListener = mediationParams.getLoadListener() as? RewardedInterstitialAdLoadCallback
                dispatchAdLoaded(ad, adInfo, adapterName)

                // When canLoad returns true the coroutine ends here, so neither the request
                // listener nor the main-thread setup below runs.
                if (canLoad(request, AdFormat.REWARDED_INTERSTITIAL)) {
                    return@launch
                }
                callback = request?.getListener()
                callback?.onAdLoaded(request?.getAd())

                withContext(Dispatchers.Main) {
                    adListener?.onAdLoaded(ad)

                    handleLoaded(ad)
                    adLoadedTrigger()
                    // This must run before attachCallback: once fullScreenListener is installed,
                    // reading the ad's callback would return the listener itself and forwarding
                    // would loop.
                    setFullScreenCallback(ad.fullScreenContentCallback)
                    attachCallback()

                }
            }
        }

        /**
         * Only the params' listener hears of a failure; no request callback is set on this path.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)

            val adListener = mediationParams.getLoadListener() as? RewardedInterstitialAdLoadCallback
            adListener?.onAdFailedToLoad(loadAdError)
        }

        private fun handleLoaded(ad: RewardedInterstitialAd) {
            // The handler gets a getter and a setter for the ad's paid-event listener so it can
            // read and replace it; it lives until release.
            paidEventHandler = PaidEventHandler(
                { ad.onPaidEventListener },
                { listener: OnPaidEventListener? ->
                    ad.onPaidEventListener = listener
                },
                scope,
                taskQueue
            )
        }
    }

    private inner class FullScreenCallback : FullScreenContentCallback() {
        override fun onAdClicked() {
            super.onAdClicked()
            callback?.onAdClicked()
            fullScreenCallback?.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            callback?.onAdClosed()

            // Close is reported at once, and the rest is queued. clearAdReference runs inside the
            // task and may finish before the posted main-thread block forwards the dismiss.
            taskQueue.schedule(arrayOfNulls(0)) {
                outcomeReportedTrigger()

                MainThreadRunner.post {
                    fullScreenCallback?.onAdDismissedFullScreenContent()
                    disposeTrigger()
                }
                clearAdReference()
            }

        }

        /**
         * A failed show drops the ad from the wrapper before the cancel trigger fires.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
            clearAdReference()
            cancelTrigger()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            fullScreenCallback?.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            // The ad is marked shown before any listener hears of the display.
            showTracker.markShown()
            callback?.onAdDisplayed(adRef.get()?.rewardedInterstitialAd)
            fullScreenCallback?.onAdShowedFullScreenContent()
            impressionReportedTrigger()
        }

        private fun clearAdReference() {
            // The listener is detached before the ad is nulled, because the second line would
            // leave no ad to detach it from.
            adRef.get()?.rewardedInterstitialAd?.fullScreenContentCallback = null
            adRef.get()?.rewardedInterstitialAd = null
        }
    }

    fun getFullScreenCallback(): FullScreenContentCallback? {
        return fullScreenCallback
    }

    fun setFullScreenCallback(fullScreenCallback: FullScreenContentCallback?) {
        this.fullScreenCallback = fullScreenCallback
    }

    override fun wrapAd(
        baseAd: AHAdmobRewardedInterstitialAd, adParams: String?, pool: Any?
    ): AdInfo {
        val rewardedInterstitialAd = baseAd.rewardedInterstitialAd
        // Records the ad unit id on the mediator as a side effect. The assertion on the next lines
        // requires the wrapper to still hold an ad.
        adUnitId = rewardedInterstitialAd?.adUnitId
        return AdInfo(
            AdSdk.ADMOB,
            rewardedInterstitialAd!!,
            AdFormat.REWARDED_INTERSTITIAL,
            rewardedInterstitialAd.adUnitId
        )
    }
}
