package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * Turns the logo card about its vertical axis in one second. The card is edge-on at 70% of the
 * duration, when LogoAnimationListener swaps the images, and faces front again at the end.
 */
public class FlipAnimation extends Animation {
    /**
     * Changing this moves the moment the card is edge-on, which is when the images are swapped.
     */
    private static final float SWAP_POINT = 0.7f;
    private final Camera camera = new Camera();
    private float centerX, centerY;

    public FlipAnimation() {
        setDuration(1000);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        // The rotation centre comes from the animated view's own size.
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float time, Transformation t) {
        // 0 to 90 degrees until the swap point, then -90 back to 0 with the new image.
        float degrees = time < SWAP_POINT
                ? 90f * time / SWAP_POINT
                : -90f * (1f - time) / (1f - SWAP_POINT);
        // For example, at time 0.35 the angle is 45 and at 0.85 it is -45. Both halves reach 90
        // degrees in magnitude at 0.7.
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Translating to the origin and back makes the card turn about its centre rather than its
        // top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
