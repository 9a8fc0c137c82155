/*
 * Applies the logo swap that LogoAnimationListener schedules, reading the bitmap, fragment and
 * skipBackground flag from that listener. With a bitmap, it shows the bitmap as the logo and
 * playbar cover and, unless skipBackground is set, blurs it asynchronously into the background
 * view. Without one, it falls back to the fragment's default cover and its bgBitmap. Blur
 * failures, including OutOfMemoryError, are caught and logged, so the logo and playbar updates
 * made before them still stand.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import jp.wasabeef.blurry.Blurry;

class LogoDelayTask implements Runnable {
    final LogoAnimationListener listener;
    LogoDelayTask(LogoAnimationListener logoAnimationListener) {
        this.listener = logoAnimationListener;
    }
    @Override
    public void run() {
        Bitmap bitmap = listener.bitmap;
        PlayFragment fragment = listener.fragment;
        if (bitmap != null) {
            fragment.loadLogo(bitmap);
            // The tag records which image the logo view now holds: the bitmap itself here, or the
            // radioLogoTag string on the default path.
            listener.fragment.logoImage.setTag(listener.bitmap);
            listener.fragment.playbarLogo.setImageBitmap(listener.bitmap);
            if (!listener.skipBackground) {
                try {
                    Blurry.Composer request = Blurry.with(listener.fragment.getActivity());
                    request.radius(fragment.blurRadius);
                    request.sampling(fragment.blurSampling);
                    request.async();
                    request.from(listener.bitmap)
                            .into(listener.fragment.logoBackground);
                }
                catch (Exception | OutOfMemoryError e){
                    Log.e(fragment.TAG, e.toString());
                }
            }
            Log.d(fragment.TAG, "rotateLogo 6 " + "bitmap not null");
        } else {
            fragment.loadLogo(null);
            listener.fragment.logoImage.setTag("radioLogoTag");
            listener.fragment.playbarLogo.setImageBitmap(fragment.defaultCover);

            if (!listener.skipBackground) {
                try {
                    // In bgOnair mode the station background is shown unblurred; any other mode
                    // blurs it the way a cover bitmap is blurred.
                    if (listener.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        listener.fragment.logoBackground.setImageBitmap(listener.fragment.bgBitmap);
                    } else {
                        Blurry.Composer request = Blurry.with(listener.fragment.getActivity());
                        request.radius(fragment.blurRadius);
                        request.sampling(fragment.blurSampling);
                        request.async();
                        request.from(listener.fragment.bgBitmap)
                                .into(listener.fragment.logoBackground);
                    }
                }
                catch (Exception | OutOfMemoryError e){
                    Log.e(fragment.TAG, e.toString());
                }
            }

            Log.d(fragment.TAG, "rotateLogo 7 " + "bitmap null");
        }
    }
}
