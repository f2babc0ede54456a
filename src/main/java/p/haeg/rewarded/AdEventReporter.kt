/*
 * Reports a loaded ad and its response info, one log line each.
 */
package p.haeg.rewarded

import android.util.Log
import com.google.android.gms.ads.ResponseInfo

object AdEventReporter {
    private const val TAG = "AdEventReporter"

    fun reportResponseInfo(responseInfo: ResponseInfo, adInfo: AdInfo) {
        Log.i(TAG, "response info of ${adInfo.adUnitId}: adapters ${responseInfo.adapterResponses}")
    }

    fun reportAd(ad: Any, adInfo: AdInfo, adapterName: String) {
        Log.i(TAG, "${adInfo.sdk.getName()} ${adInfo.format} ad $ad of ${adInfo.adUnitId} from adapter $adapterName")
    }
}
