/*
 * Stand-in for the Google Mobile Ads load error (com.google.android.gms.ads.LoadAdError); see
 * PROJECT.md D7. Carries a code and a message; its text is what a log line shows.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
