package com.elnonia.library.shared

import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Binds to the share service as an app would, with Robolectric as Android, and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
class ShareServiceExample {
    @Test
    fun run() {
        val host = ShareServiceHost()
        println("bound: ${host.bind()}, isBoundToService: ${host.connection.isBoundToService}")
        FirebaseAuth.getInstance().signIn("player-7")
        println("token:    ${host.requestToken()}")
        println("sign out: ${host.signOut()}")
        println("token:    ${host.requestToken()}")
        host.connection.unbindService(host.activity)
        println("unbound, isBoundToService: ${host.connection.isBoundToService}")
        println("token:    ${host.requestToken()}")
    }
}
