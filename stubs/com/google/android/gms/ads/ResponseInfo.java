/*
 * Stand-in for Google Mobile Ads' ResponseInfo (not served by any registry here): the adapter responses of a load.
 */
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(List<AdapterResponseInfo> adapterResponses) {
        this.adapterResponses = adapterResponses;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
