/*
 * Asserts how the network helpers behave. The signal-manager lookup returns one SignalManager
 * bound to the application. The JSON settings ignore unknown keys, write defaults and omit nulls.
 * The proxy selector delegates to the default ProxySelector but falls back to a direct connection
 * when that throws.
 */
package com.vungle.ads.internal.network

import com.vungle.ads.internal.signals.SignalManager
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class NetworkHelpersTest {
    @Test
    fun signalManagerLookupGivesTheAppsOneSignalManager() {
        val app = RuntimeEnvironment.getApplication()
        val manager = VungleApiClientSignalManagerLookup(app)()
        assertTrue(manager is SignalManager)
        assertSame(app, (manager as SignalManager).context)
        // A second lookup built for the same app gives the identical manager.
        assertSame(manager, VungleApiClientSignalManagerLookup(app)())
    }

    @Test
    fun jsonSettingsIgnoreUnknownKeysEncodeDefaultsAndDropNulls() {
        val json = Json(builderAction = VungleApiClientJsonSettings)
        assertEquals(Settings("ads"), json.decodeFromString<Settings>("""{"name":"ads","unknown":{"a":1}}"""))
        // Settings("ads") is encoded with retries 3 even though that is the default, while the
        // null proxy is left out.
        assertEquals("""{"name":"ads","retries":3}""", json.encodeToString(Settings("ads")))
    }

    @Test
    fun proxySelectorDelegatesAndFallsBackToADirectConnection() {
        val uri = URI("https://ads.example.test/config")
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128))
        // Flipping fails switches the installed default from answering to throwing without
        // reinstalling it.
        var fails = false
        val original = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?): List<Proxy> = if (fails) throw IllegalStateException() else listOf(proxy)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = throw IllegalStateException()
        })
        try {
            val selector = VungleApiClientProxySelector()
            assertEquals(listOf(proxy), selector.select(uri))
            fails = true
            assertEquals(listOf(Proxy.NO_PROXY), selector.select(uri))
            // The test passes only if the delegate's exception from connectFailed does not escape
            // the selector.
            selector.connectFailed(uri, InetSocketAddress.createUnresolved("proxy.test", 3128), IOException())
        } finally {
            ProxySelector.setDefault(original)
        }
    }
}
