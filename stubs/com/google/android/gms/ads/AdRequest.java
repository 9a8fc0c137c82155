/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest), as there is no
 * ad service here: an empty request built by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
