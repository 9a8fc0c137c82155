/*
 * Stand-in for the Google Mobile Ads initialization status
 * (com.google.android.gms.ads.initialization.InitializationStatus); see PROJECT.md D7. Empty: the
 * stand-in has no adapters to report on.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
