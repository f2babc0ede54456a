/*
 * Configures a kotlinx.serialization Json builder: unknown keys are ignored when decoding, default
 * values are always encoded, and null properties are left out.
 */
package com.vungle.ads.internal.network

import kotlinx.serialization.json.JsonBuilder

internal object VungleApiClientJsonSettings : (JsonBuilder) -> Unit {
    override operator fun invoke(json: JsonBuilder) {
        json.apply {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }
    }
}
