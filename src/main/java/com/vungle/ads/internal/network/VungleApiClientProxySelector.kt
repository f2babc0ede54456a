/*
 * Wraps the system default ProxySelector and delegates every call to it, but absorbs any exception
 * the default throws.
 */
package com.vungle.ads.internal.network

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

internal class VungleApiClientProxySelector internal constructor() : ProxySelector() {

    override fun connectFailed(uri: URI, socketAddress: SocketAddress, ioe: IOException) {
        try {
            // Any exception from the default selector is swallowed, so reporting a failed
            // connection never throws back to the caller.
            getDefault().connectFailed(uri, socketAddress, ioe)
        } catch (_: Exception) {
        }
    }

    override fun select(uri: URI?): List<Proxy> {
        return try {
            getDefault().select(uri)
        } catch (_: Exception) {
            // Fall back to a direct connection when the default selector fails
            listOf(Proxy.NO_PROXY)
        }
    }

}
