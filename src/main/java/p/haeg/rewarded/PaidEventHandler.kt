/*
 * Stands in as an ad's paid-event listener: logs each event on the task queue while the scope lives
 * and passes it on to the listener the ad had before, which release() gives back to the ad.
 */
package p.haeg.rewarded

import android.util.Log
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class PaidEventHandler(
    getter: () -> OnPaidEventListener?,
    private val setter: (OnPaidEventListener?) -> Unit,
    private val scope: CoroutineScope,
    private val taskQueue: TaskQueue
) : OnPaidEventListener {
    private val previous = getter()

    init {
        setter(this)
    }

    override fun onPaidEvent(adValue: AdValue) {
        if (scope.isActive) {
            taskQueue.schedule(arrayOf(adValue)) {
                Log.i(TAG, "paid event: ${adValue.valueMicros} micros ${adValue.currencyCode}")
            }
        }
        previous?.onPaidEvent(adValue)
    }

    fun release() {
        setter(previous)
    }

    private companion object {
        const val TAG = "PaidEventHandler"
    }
}
