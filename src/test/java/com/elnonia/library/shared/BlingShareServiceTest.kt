/*
 * Checks the share service end to end under Robolectric: each test binds a fresh ShareServiceHost,
 * drives sign-in through FirebaseAuth, and reads the answers that the connection copies into
 * TokenAnswer or SignOutAnswer. The tests cover token and sign-out answers, what a dropped binding
 * returns, an answer that arrives after the service is gone, the signed cloud-function payload,
 * and the parcel round trip of both result types.
 */
package com.elnonia.library.shared

import android.content.Context
import android.os.Looper
import android.os.Parcel
import com.elnonia.library.util.Security
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BlingShareServiceTest {
    private val auth = FirebaseAuth.getInstance()

    /**
     * Fails at once unless bindService returned true and the connected callback ran.
     */
    private fun boundHost() = ShareServiceHost().also { assertTrue(it.bind()) }

    @Test
    fun requestAuthTokenAnswersWithTheSignedInUsersToken() {
        auth.signIn("player-7")
        val answer = boundHost().requestToken()
        assertEquals(CustomAuthTokenParcelable.kSTATUS_SUCCESS, answer.status)
        assertEquals("player-7", answer.uid)
        assertEquals(PACKAGE, answer.packageName)
        assertTrue(answer.token!!.isNotEmpty())

        // After sign-out, a new binding answers with status 2 and the no-user error rather than
        // with an empty token.
        auth.signOut()
        val nobody = boundHost().requestToken()
        assertEquals(CustomAuthTokenParcelable.kSTATUS_FAILED, nobody.status)
        assertEquals("no current user", nobody.error)
    }

    @Test
    fun signOutSignsOutClearsTheSharedSignInAndStaysSignedOut() {
        // Uses the same file name as BlingPreferences; commit writes synchronously, so the seeded
        // keys exist before the service reads them.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BlingPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("sharedSignInUid", "guest_L").putLong("sharedSignInTs", 1L).putString("other", "kept").commit()
        auth.signIn("guest_L")
        val host = boundHost()

        val answer = host.signOut()
        assertEquals(SignOutResultParcelable.kSTATUS_SIGNED_OUT, answer.status)
        assertEquals("guest_L", answer.uid)
        assertFalse(answer.nonAnonymous)
        assertNull(auth.currentUser)
        // Only the unrelated key survives, so sign-out removes both shared sign-in keys and
        // nothing else.
        assertEquals(setOf("other"), prefs.all.keys)

        // the same binding knows the user is gone
        assertEquals(SignOutResultParcelable.kSTATUS_NOT_SIGNED_IN, host.signOut().status)
        assertEquals("no current user", host.requestToken().error)
    }

    @Test
    fun unbindingEndsTheConnectionAndRequestsAnswerNoConnectedService() {
        val host = boundHost()
        assertTrue(host.connection.isBoundToService)
        host.connection.unbindService(host.activity)
        assertFalse(host.connection.isBoundToService)

        val token = host.requestToken()
        // 2 is CustomAuthTokenParcelable.kSTATUS_FAILED and, below, 5 is
        // SignOutResultParcelable.kSTATUS_FAILED.
        assertEquals(2, token.status)
        assertEquals("no connected service", token.error)
        val signOut = host.signOut()
        assertEquals(5, signOut.status)
        assertEquals("no connected service", signOut.error)
    }

    @Test
    fun aTokenAnswerArrivingAfterTheServiceIsDestroyedIsDropped() {
        auth.signIn("player-7")
        val host = boundHost()
        val answer = TokenAnswer()
        // Joining the thread means the request has been issued before the looper is inspected.
        thread { host.connection.requestAuthToken(answer) }.join()
        val main = shadowOf(Looper.getMainLooper())
        while (main.isIdle) Thread.sleep(1) // the function's answer now waits on the main thread
        host.connection.unbindService(host.activity)
        // Unbinding and destroying happen while the answer is still queued, before the looper runs
        // it.
        host.service.onDestroy()

        main.idle()
        // The queued answer ran but never reached the callback, so status keeps Answer's initial
        // 0.
        assertEquals(0, answer.status)
    }

    @Test
    fun cloudFunctionPayloadIsSignedOverItsParameters() {
        val payload = BlingShareService.createCloudFunctionPayload(RuntimeEnvironment.getApplication(), "player-7")
        // Removing sig leaves exactly the map that was signed; the time field stays in it for the
        // signature check but is left out of the comparison below, because the test does not fix
        // its value.
        val sig = payload.remove("sig")
        assertEquals(mapOf("platform" to "Android", "bundleid" to PACKAGE, "version" to "1.0", "uid" to "player-7", "context" to "share"),
            payload - "currenttimeutc")
        assertEquals(Security.computeSignature(payload, "player-7"), sig)
        // Changing a signed parameter, or the uid appended after them, must change the signature.
        assertNotEquals(sig, Security.computeSignature(payload + ("uid" to "player-8"), "player-7"))
        assertNotEquals(sig, Security.computeSignature(payload, "player-8"))
    }

    @Test
    fun parcelablesCarryEveryFieldThroughAParcel() {
        fun <T> roundTrip(value: android.os.Parcelable, creator: android.os.Parcelable.Creator<T>): T {
            val parcel = Parcel.obtain()
            value.writeToParcel(parcel, 0)
            // Rewinds to the start so that the creator reads what was just written.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel).also { parcel.recycle() }
        }
        val token = TokenAnswer()
        roundTrip(CustomAuthTokenParcelable.success(PACKAGE, "player-7", "tok"), CustomAuthTokenParcelable.CREATOR).CopyInto(token)
        assertEquals("status 1, uid player-7, token tok, package $PACKAGE, error null", token.toString())

        val signOut = SignOutAnswer()
        roundTrip(SignOutResultParcelable.success(PACKAGE, "player-7", true), SignOutResultParcelable.CREATOR).CopyInto(signOut)
        assertEquals("status 3, uid player-7, non-anonymous true, package $PACKAGE, error null", signOut.toString())

        val failed = SignOutAnswer()
        roundTrip(SignOutResultParcelable.failed(PACKAGE, "boom"), SignOutResultParcelable.CREATOR).CopyInto(failed)
        assertEquals("status 5, uid null, non-anonymous false, package $PACKAGE, error boom", failed.toString())
    }
}
