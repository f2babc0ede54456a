package com.appharbr.sdk.engine.mediators.admob.rewardedinterstitial

import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

/**
 * The publisher's handle on a rewarded interstitial ad; the mediator puts the loaded ad in it.
 */
class AHAdmobRewardedInterstitialAd {
    @Volatile
    var rewardedInterstitialAd: RewardedInterstitialAd? = null
}
