/*
 * Lists the ad formats a mediation request can ask for.
 */
package com.appharbr.sdk.engine.adformat

enum class AdFormat {
    REWARDED_INTERSTITIAL
}
