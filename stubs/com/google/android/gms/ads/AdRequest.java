/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest); see
 * PROJECT.md D7. An empty request built by its Builder.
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
