/*
 * Prints what the signal-manager lookup, the JSON settings and the proxy selector return on sample
 * input, instead of asserting anything. The proxy part replaces the JVM-wide default ProxySelector
 * with two throwaway ones and restores the original in finally, because every other test in the
 * process would see the change.
 */
package com.vungle.ads.internal.network

import kotlinx.serialization.json.Json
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

/**
 * Calls each network helper on input of its own and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkHelpersExample {
    @Test
    fun run() {
        val lookup = VungleApiClientSignalManagerLookup(RuntimeEnvironment.getApplication())
        val first = lookup()
        // === checks identity, so true means the second lookup returned the very same object.
        println("signal manager: $first, same on the next call: ${first === lookup()}")

        val json = Json(builderAction = VungleApiClientJsonSettings)
        // The unknown key shows whether decoding tolerates a field that Settings does not declare.
        println("decoded: ${json.decodeFromString<Settings>("""{"name":"ads","unknown":1}""")}")
        println("encoded: ${json.encodeToString(Settings("ads"))}")

        val uri = URI("https://ads.example.test/config")
        val selector = VungleApiClientProxySelector()
        val original = ProxySelector.getDefault()
        try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128))
            // This default answers with one HTTP proxy for any URI.
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI?) = listOf(proxy)
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
            })
            println("select with a default that answers: ${selector.select(uri)}")
            // This default throws from both methods, to show what the selector does when
            // delegating fails.
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI?): List<Proxy> = throw IllegalStateException("no proxies")
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = throw IllegalStateException("no report")
            })
            println("select with a default that throws: ${selector.select(uri)}")
            selector.connectFailed(uri, InetSocketAddress("localhost", 8080), IOException("refused"))
            println("connectFailed with a default that throws returned normally")
        } finally {
            ProxySelector.setDefault(original)
        }
    }
}
