package com.telvenia.radioxdevel.utils;

import android.net.Uri;
import android.util.Log;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the radio platform's URLs from one base URL, the string resource api_base_url. None of
 * the builders throws a checked exception.
 */
public class ApiUrls {
    private static final String TAG = ApiUrls.class.getSimpleName();

    private ApiUrls() {}

    /**
     * The resource is read on every call. A base of "x" or "x/" both yield "x/config/...".
     */
    private static String baseUrl() {
        String base = RadioTelveniaApplication.getAppContext().getString(R.string.api_base_url);
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * null is encoded as "", so a missing artist sends "artist=".
     */
    private static String encode(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    public static String getRadioResultUrl(String appId) {
        return baseUrl() + "config/" + encode(appId);
    }

    public static String getWasKeyUrl() {
        return baseUrl() + "waskey";
    }

    /**
     * The channel's stream URL; a channel that needs the was-key gets the current one appended.
     */
    public static String getStreamUrl(Channel channel) {
        // A null URL is returned as is, and channels without wasKeyRequired keep their URL
        // unchanged.
        String url = channel.url;
        if (url == null || !channel.wasKeyRequired)
            return url;
        // For example, "s" becomes "s?key=K" and "s?a=1" becomes "s?a=1&key=K". A null wasKey
        // gives "key=".
        return url + (url.contains("?") ? "&" : "?") + "key="
                + encode(RadioTelveniaApplication.wasKey);
    }

    /**
     * The link shortener request for data, the Base64 text of buildShareData.
     */
    public static String getShortenerUrl(String data) {
        return baseUrl() + "shorten?data=" + encode(data);
    }

    public static String getSongInfoUrl(String artist, String title, String stationId) {
        return baseUrl() + "songinfo?artist=" + encode(artist) + "&title=" + encode(title)
                + "&station=" + encode(stationId);
    }

    /**
     * The JSON text the shortener stores for a shared song.
     */
    public static String buildShareData(String sec, String artist, String title, String coverUrl) {
        JSONObject data = new JSONObject();
        // put() with a null value removes the key, so a null artist or coverUrl is left out of the
        // data.
        try {
            data.put("sec", sec);
            data.put("artist", artist);
            data.put("title", title);
            data.put("coverUrl", coverUrl);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return data.toString();
    }
}
