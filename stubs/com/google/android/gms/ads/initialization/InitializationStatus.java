/*
 * Stand-in for the Google Mobile Ads initialization status
 * (com.google.android.gms.ads.initialization.InitializationStatus): empty, as there is no ad
 * service here and no adapters to report on.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
