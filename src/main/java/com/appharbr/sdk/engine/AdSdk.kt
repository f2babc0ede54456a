/*
 * Names each supported ad SDK and gives its display name for logs.
 */
package com.appharbr.sdk.engine

enum class AdSdk(private val sdkName: String) {
    ADMOB("AdMob");

    fun getName(): String = sdkName
}
