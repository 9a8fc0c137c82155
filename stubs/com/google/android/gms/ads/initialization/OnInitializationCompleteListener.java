/*
 * Stand-in for the Google Mobile Ads initialization callback
 * (com.google.android.gms.ads.initialization.OnInitializationCompleteListener); see PROJECT.md D7.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
