/*
 * Base of a mediator: holds what MediationParams hands in (the publisher's pending request and the
 * ad wrapper), the mediator's work (its scope and task queue) and its lifecycle state, which the
 * triggers move; cancel and dispose reset it through onReset.
 */
package p.haeg.rewarded

import android.util.Log
import com.appharbr.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.ref.WeakReference

abstract class BaseMediator<T>(mediationParams: MediationParams) {

    enum class State { IDLE, OUTCOME_REPORTED, AD_LOADED, IMPRESSION_REPORTED }

    @Suppress("UNCHECKED_CAST")
    val adRef = WeakReference(mediationParams.ad as T)
    val request: MediationRequest? = mediationParams.request
    var callback: MediationListener? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val taskQueue = TaskQueue()
    val showTracker = ShowTracker()
    var adUnitId: String? = null

    @Volatile
    var state = State.IDLE
        private set

    abstract fun onReset()

    abstract fun attachCallback()

    abstract fun getAdLoadCallback(): Any

    abstract fun getLoadCallback(): Any

    abstract fun wrapAd(baseAd: T, adParams: String?, pool: Any?): AdInfo

    open fun release() {
        scope.cancel()
        taskQueue.release()
    }

    /**
     * True when no request waits for an ad of this format.
     */
    fun canLoad(request: MediationRequest?, format: AdFormat): Boolean = request?.format != format

    fun dispatchAdLoaded(ad: Any, adInfo: AdInfo, adapterName: String) {
        Log.d(TAG, "${adInfo.format} ad $ad loaded for ${adInfo.adUnitId} through $adapterName")
    }

    fun outcomeReportedTrigger() {
        state = State.OUTCOME_REPORTED
    }

    fun adLoadedTrigger() {
        state = State.AD_LOADED
    }

    fun impressionReportedTrigger() {
        state = State.IMPRESSION_REPORTED
    }

    fun cancelTrigger() = reset()

    fun disposeTrigger() = reset()

    private fun reset() {
        state = State.IDLE
        onReset()
    }

    private companion object {
        const val TAG = "BaseMediator"
    }
}
