/*
 * Stand-in for the Google Mobile Ads listener (com.google.android.gms.ads.AdListener), as there is
 * no ad service here: only the callbacks MainActivity overrides; both do nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
