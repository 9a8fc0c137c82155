/*
 * Stand-in for the Google Mobile Ads initialization callback
 * (com.google.android.gms.ads.initialization.OnInitializationCompleteListener), called by the
 * stand-in MobileAds.initialize, as there is no ad service here.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
