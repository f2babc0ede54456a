/*
 * Stand-in for Google Mobile Ads' AdapterResponseInfo (not served by any registry here): one adapter's answer to a load, with its error if it failed.
 */
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final AdError adError;

    public AdapterResponseInfo(String adapterClassName, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public AdError getAdError() {
        return adError;
    }

    @Override
    public String toString() {
        return adapterClassName + (adError == null ? "" : " (" + adError + ")");
    }
}
