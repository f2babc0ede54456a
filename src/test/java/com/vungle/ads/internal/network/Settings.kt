/*
 * Serializable test type with one defaulted field and one nullable field.
 */
package com.vungle.ads.internal.network

import kotlinx.serialization.Serializable

@Serializable
data class Settings(val name: String, val retries: Int = 3, val proxy: String? = null)
