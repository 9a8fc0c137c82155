/*
 * Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView); see
 * PROJECT.md D7. A plain FrameLayout that layouts can hold and findViewById can return. There is no
 * ad service here: loadAd always reports onAdFailedToLoad, posted on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** Error code reported for every request: no ad service is reachable from the stand-in. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(
                            new LoadAdError(ERROR_CODE_NO_FILL, "No ad service in this stand-in"));
                }
            }
        });
    }
}
