/*
 * Static helpers over Android's colour, display, package, network and bitmap APIs. Failures come
 * back as plain fallbacks, false or an empty JSON object, instead of exceptions. The two Picasso
 * transformations return their source untouched when no work is needed; otherwise they recycle it
 * after building the new bitmap.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.squareup.picasso.Transformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static colour, size, network and image helpers. None of them throws a checked exception.
 */
public class UiUtils {
    private static final String TAG = UiUtils.class.getSimpleName();
    /**
     * The longest side, in pixels, that getImageTransformation lets through; it is also part of
     * that transformation's cache key.
     */
    private static final int MAX_IMAGE_SIZE = 1080;

    private UiUtils() {}

    /**
     * Multiplies the red, green and blue parts by factor (each capped at 255); alpha is kept.
     */
    public static int scaleColor(int color, float factor) {
        // Example: red 200 with factor 1.5 rounds to 300 and is capped to 255, while factor 0.5
        // gives 100.
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    public static int adjustAlpha(int color, float factor) {
        // Same rounding and cap as scaleColor, applied to alpha only: alpha 200 with factor 0.5
        // gives 100.
        int alpha = Math.min(255, Math.round(Color.alpha(color) * factor));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Pixels for dp density-independent pixels, unrounded.
     */
    public static float screenScale(Context context, int dp) {
        // Example: density 2.75 and 10 dp give 27.5 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        // Math.round rounds half up, so 27.5 px becomes 28.
        return Math.round(screenScale(context, dp));
    }

    public static void setupMeter(ProgressBar meter, int meterColor, int backgroundColor) {
        meter.setProgressTintList(ColorStateList.valueOf(meterColor));
        meter.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        meter.setBackgroundColor(backgroundColor);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        if (context == null)
            return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True for an http or https URL with a host; null gives false.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Uri.parse(url).getHost() != null;
    }

    /**
     * Parses text as a JSON object; text that is not one gives an empty object.
     */
    public static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            return new JSONObject();
        }
    }

    /**
     * Scales images larger than MAX_IMAGE_SIZE on their long side down to it.
     */
    public static Transformation getImageTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int longSide = Math.max(source.getWidth(), source.getHeight());
                if (longSide <= MAX_IMAGE_SIZE)
                    return source;
                // Example: 2160x1440 has a long side of 2160, so the scale is 0.5 and the result
                // is 1080x720.
                float scale = (float) MAX_IMAGE_SIZE / longSide;
                // Math.max(1, ...) keeps a very thin image from rounding to a zero width or
                // height, which createScaledBitmap rejects.
                Bitmap result = Bitmap.createScaledBitmap(source,
                        Math.max(1, Math.round(source.getWidth() * scale)),
                        Math.max(1, Math.round(source.getHeight() * scale)), true);
                // This follows Picasso's Transformation contract: the input is recycled whenever a
                // different bitmap is returned.
                if (result != source)
                    source.recycle();
                return result;
            }

            @Override
            public String key() {
                // Includes MAX_IMAGE_SIZE, so changing the limit does not reuse results cached
                // under the old key.
                return "image" + MAX_IMAGE_SIZE;
            }
        };
    }

    /**
     * Crops a cover to the centred square the cover card shows.
     */
    public static Transformation getCoverTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int size = Math.min(source.getWidth(), source.getHeight());
                if (size == source.getWidth() && size == source.getHeight())
                    return source;
                Bitmap result = Bitmap.createBitmap(source,
                        (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
                if (result != source)
                    source.recycle();
                return result;
            }

            @Override
            public String key() {
                return "squareCover";
            }
        };
    }
}
