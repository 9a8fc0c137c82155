/*
 * Swaps a PlayFragment's logo partway through a logo animation. When the animation starts, it
 * schedules a LogoDelayTask for 70% of the duration of the animation given to the constructor.
 * When the animation ends, it asks the fragment to refresh its titles.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoAnimationListener implements Animation.AnimationListener {
    final PlayFragment fragment;
    final Bitmap bitmap;
    final Boolean skipBackground;
    final Animation animation;

    LogoAnimationListener(PlayFragment fragment, Bitmap bitmap, Boolean skipBackground, Animation animation){
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.skipBackground = skipBackground;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // swap the logo images once 70% of the animation has run
        Handler handler = new Handler();
        // Example: a 1000 ms animation runs the swap at 700 ms, on the looper of the thread that
        // started the animation.
        handler.postDelayed(
                new LogoDelayTask(this),
                (long) (this.animation.getDuration() * 0.7));
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(fragment.TAG, "rotateLogo 8a end");
        fragment.refreshTitles();
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
