/*
 * Parses the banner list in array order. "stations" and each imageUrl are required and throw
 * JSONException when absent; linkUrl defaults to "" and delay to 0.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A sponsor banner of the banner rotation: {"stations":[{"imageUrl","linkUrl","delay"}]}.
 */
public class Station {
    public String imageUrl;
    public String linkUrl;
    /**
     * Seconds the banner stays; 0 uses AppConfig.getBannerDelay().
     */
    public int delay;

    public static ArrayList<Station> parseList(JSONObject json) throws JSONException {
        ArrayList<Station> list = new ArrayList<>();
        JSONArray array = json.getJSONArray("stations");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Station station = new Station();
            station.imageUrl = o.getString("imageUrl");
            station.linkUrl = o.optString("linkUrl", "");
            // optInt also gives 0 for a non-numeric delay, so such a banner falls back to the
            // default delay.
            station.delay = o.optInt("delay", 0);
            list.add(station);
        }
        return list;
    }
}
