/*
 * Stand-in for Google Mobile Ads' OnPaidEventListener (not served by any registry here): hears what an ad earned.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
