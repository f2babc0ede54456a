/*
 * One locator per application: makes each service for the application's context once and keeps it.
 */
package com.vungle.ads

import android.content.Context
import com.vungle.ads.internal.signals.SignalManager

class ServiceLocator private constructor(private val context: Context) {
    /**
     * Keyed by the requested class; it is filled lazily and no entry is ever removed.
     */
    private val services = HashMap<Class<*>, Any>()

    /**
     * Synchronized on this locator, so two threads asking for the same class get the same object.
     */
    @Synchronized
    fun <T> getService(serviceClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return services.getOrPut(serviceClass) { create(serviceClass) } as T
    }

    /**
     * Only SignalManager is known; any other class throws, and getOrPut stores nothing when create
     * throws.
     */
    private fun create(serviceClass: Class<*>): Any = when (serviceClass) {
        SignalManager::class.java -> SignalManager(context)
        else -> throw IllegalArgumentException("Unknown service: ${serviceClass.name}")
    }

    companion object {
        private val locators = HashMap<Context, ServiceLocator>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ServiceLocator {
            // Keying by the application context makes an Activity and a Service of one app share a
            // single locator.
            val application = context.applicationContext
            return locators.getOrPut(application) { ServiceLocator(application) }
        }
    }
}
