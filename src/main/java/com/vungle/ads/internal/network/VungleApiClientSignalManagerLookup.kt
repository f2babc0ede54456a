/*
 * Each call looks up the SignalManager service through the ServiceLocator for the stored context
 * and returns it typed only as Any?.
 */
package com.vungle.ads.internal.network

import android.content.Context
import com.vungle.ads.ServiceLocator
import com.vungle.ads.internal.signals.SignalManager

internal class VungleApiClientSignalManagerLookup(private val context: Context) : () -> Any? {

    override fun invoke(): Any? {
        return ServiceLocator.getInstance(this.context).getService(SignalManager::class.java)
    }

}
