/*
 * Stand-in for the Google Mobile Ads load error (com.google.android.gms.ads.LoadAdError): there is no
 * ad service here, so AdView hands one to every listener's onAdFailedToLoad. Nothing reads its content.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
