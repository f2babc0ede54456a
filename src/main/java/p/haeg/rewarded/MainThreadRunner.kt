/*
 * Queues a block to run later on the main thread's looper.
 */
package p.haeg.rewarded

import android.os.Handler
import android.os.Looper

object MainThreadRunner {
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
