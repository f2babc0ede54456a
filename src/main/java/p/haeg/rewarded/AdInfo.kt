/*
 * Bundles an ad with its SDK, its format and an ad unit id that may be null.
 */
package p.haeg.rewarded

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

data class AdInfo(val sdk: AdSdk, val ad: Any, val format: AdFormat, val adUnitId: String?)
