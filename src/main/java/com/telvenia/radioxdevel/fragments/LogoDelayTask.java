package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import jp.wasabeef.blurry.Blurry;

/**
 * Applies the logo swap for one listener. With a bitmap it shows that bitmap everywhere; without
 * one it falls back to the default cover and the station background.
 */
class LogoDelayTask implements Runnable {
    final LogoAnimationListener outer;
    LogoDelayTask(LogoAnimationListener logoAnimationListener) {
        this.outer = logoAnimationListener;
    }
    @Override
    public void run() {
        Bitmap bitmap = outer.bitmap;
        PlayFragment fragment = outer.fragment;
        if (bitmap != null) {
            fragment.loadLogo(bitmap);
            // The tag records what is shown: the bitmap itself, or "radioLogoTag" for the default
            // image.
            outer.fragment.logoImage.setTag(outer.bitmap);
            outer.fragment.playbarLogo.setImageBitmap(outer.bitmap);
            // skipBackground is a Boolean, so a null value throws here when unboxed, before the
            // try block is entered.
            if (!outer.skipBackground) {
                try {
                    Blurry.Composer request = Blurry.with(outer.fragment.getActivity());
                    request.radius(fragment.placeholderSize);
                    request.sampling(fragment.cornerRadius);
                    request.async();
                    request.from(outer.bitmap)
                            .into(outer.fragment.logoBackground);
                }
                catch (Exception | OutOfMemoryError e){
                    Log.e(fragment.TAG, e.toString());
                }
            }
            Log.d(fragment.TAG, "rotateLogo 6 " + "bitmap not null");
        } else {
            fragment.loadLogo(null);
            outer.fragment.logoImage.setTag("radioLogoTag");
            outer.fragment.playbarLogo.setImageBitmap(fragment.defaultCover);

            if (!outer.skipBackground) {
                try {
                    // "bgOnair" stations show bgBitmap as it is; any other type goes through the
                    // request. A null currentStation throws inside the try and is only logged.
                    if (outer.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        outer.fragment.logoBackground.setImageBitmap(outer.fragment.bgBitmap);
                    } else {
                        Blurry.Composer request = Blurry.with(outer.fragment.getActivity());
                        request.radius(fragment.placeholderSize);
                        request.sampling(fragment.cornerRadius);
                        request.async();
                        request.from(outer.fragment.bgBitmap)
                                .into(outer.fragment.logoBackground);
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
