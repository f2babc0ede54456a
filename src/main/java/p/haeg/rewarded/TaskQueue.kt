/*
 * Runs a mediator's tasks in order on one background thread, until released.
 */
package p.haeg.rewarded

import java.util.concurrent.Executors

class TaskQueue {
    private val executor = Executors.newSingleThreadExecutor()

    fun schedule(args: Array<Any?>, task: (Array<Any?>) -> Unit) {
        executor.execute { task(args) }
    }

    fun release() {
        executor.shutdown()
    }
}

class ShowTracker {
    @Volatile
    var isShown = false
        private set

    fun markShown() {
        isShown = true
    }
}
