/*
 * Starts the OneSignal SDK with the app id from resources; an empty id only logs and returns, so
 * register() then does nothing.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.util.Log;

import com.onesignal.OneSignal;
import com.telvenia.radioin102.R;

/**
 * Push registration with OneSignal. Without an app id in the string onesignal_app_id nothing is
 * registered.
 */
public class MyOneSignal {
    private static final String TAG = MyOneSignal.class.getSimpleName();
    private final Context context;

    public MyOneSignal(Context context) {
        this.context = context;
    }

    public void register() {
        String appId = context.getString(R.string.onesignal_app_id);
        if (appId.isEmpty()) {
            Log.d(TAG, "register skipped: no OneSignal app id");
            return;
        }
        // The SDK gets the application context rather than the one passed in, and it is
        // initialised before the id is set.
        OneSignal.initWithContext(context.getApplicationContext());
        OneSignal.setAppId(appId);
    }
}
