package com.vungle.ads.internal.signals

import android.content.Context

/**
 * The ad client's signal service, one per application, made by the ServiceLocator.
 */
class SignalManager(val context: Context)
