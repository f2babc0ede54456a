/*
 * Test harness around the share service: ShareServiceHost binds a real BlingShareServiceConnection
 * to a service set up by Robolectric. Each request runs on its own thread while the test thread
 * pumps the paused main looper until the answer's status arrives. Answer and its two subclasses
 * collect the callback fields, and their toString output is what the tests compare.
 */
package com.elnonia.library.shared

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val ACTION = "com.elnonia.library.shared.BIND_SHARE_SERVICE"
const val PACKAGE = "com.elnonia.library"
val SERVICE: String = BlingShareService::class.java.name

/**
 * Does Android's part under Robolectric: creates the service, registers its binder for the binding
 * intent, and binds to it through BlingShareServiceConnection from an Activity.
 */
class ShareServiceHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val service: BlingShareService = Robolectric.setupService(BlingShareService::class.java)
    val connection = BlingShareServiceConnection()

    fun bind(): Boolean {
        val intent = Intent(ACTION).setClassName(PACKAGE, SERVICE)
        // Maps this intent to the binder from onBind, so bindService gets that binder through the
        // shadow instead of starting anything.
        shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(PACKAGE, SERVICE), service.onBind(intent))
        val connected = CountDownLatch(1)
        val bound = connection.bindService(activity, ACTION, PACKAGE, SERVICE) { connected.countDown() }
        // onServiceConnected is posted to the main looper; idling runs it before the latch is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Both must hold: bindService returned true, and the connected callback counted the latch
        // down.
        return bound && connected.count == 0L
    }

    // requests are made off the main thread, as the connection asks
    fun requestToken() = TokenAnswer().also { thread { connection.requestAuthToken(it) }.join(); it.await() }

    fun signOut() = SignOutAnswer().also { thread { connection.signOut(it) }.join(); it.await() }
}

abstract class Answer {
    private val done = CountDownLatch(1)
    var packageName: String? = null
    var uid: String? = null
    var error: String? = null
    /**
     * Stays 0 until SetStatus runs; neither result class uses 0, so 0 means no answer arrived.
     */
    var status = 0

    fun SetPackageName(packageName: String?) { this.packageName = packageName }
    fun SetUid(uid: String?) { this.uid = uid }
    fun SetError(error: String?) { this.error = error }
    fun SetStatus(status: Int) {
        this.status = status
        done.countDown()
    }

    // the cloud function's listeners run on the main looper, which the waiting test thread drives
    fun await(): Boolean {
        // 500 rounds of up to 10 ms each give about five seconds; on timeout this returns false,
        // which requestToken and signOut discard, so the answer keeps status 0.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done.await(10, TimeUnit.MILLISECONDS)) return true
        }
        return false
    }
}

class TokenAnswer : Answer(), ICustomAuthTokenResult {
    var token: String? = null
    override fun SetCustomToken(customToken: String?) { token = customToken }
    override fun toString() = "status $status, uid $uid, token $token, package $packageName, error $error"
}

class SignOutAnswer : Answer(), ISignOutResult {
    var nonAnonymous = false
    override fun SetNonAnonymous(nonAnonymous: Boolean) { this.nonAnonymous = nonAnonymous }
    override fun toString() = "status $status, uid $uid, non-anonymous $nonAnonymous, package $packageName, error $error"
}
