/*
 * Holds one song. It is parsed from a song-info answer, a metadata feed or a categorised chart,
 * and it is kept in the favourites list stored through RadioTelveniaApplication. equals and
 * hashCode use only title and artist, so they decide what isFavorite, addToFavorites and
 * removeFromFavorites treat as the same song. Builder offers a chained way to set cover and audio
 * URLs, turning null into "".
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A song or track: the song on air, a chart entry or a favourite. Plain fields only, so Gson can
 * store the favourites list.
 */
public class ChartItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String artist = "";
    public String album = "";
    public String coverUrl = "";
    /**
     * The track's audio, played as a podcast from its detail screen; "" when it has none.
     */
    public String audioUrl = "";
    public Boolean playable;
    public boolean shareable = true;

    public ChartItem() {
    }

    public ChartItem(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }

    /**
     * Reads a song: the song-info answer, or the "current" entry of a metadata provider feed.
     */
    public static ChartItem fromJson(JSONObject response, boolean hasMetadataProvider)
            throws JSONException {
        // The object to read is chosen as follows: "current" only when hasMetadataProvider is
        // true, otherwise "song" when present, otherwise the response itself. A provider answer
        // without "current" therefore still falls through to "song".
        JSONObject json = response;
        if (hasMetadataProvider && response.has("current")) {
            json = response.getJSONObject("current");
        } else if (response.has("song")) {
            json = response.getJSONObject("song");
        }
        // title and artist are required, and getString throws JSONException when either is
        // missing.
        ChartItem item = new ChartItem(json.getString("title"), json.getString("artist"));
        item.album = json.optString("album", "");
        item.coverUrl = json.optString("coverUrl", "");
        item.audioUrl = json.optString("audioUrl", "");
        // playable stays null when the key is absent, so "not stated" can be told apart from
        // false.
        if (json.has("playable")) {
            item.playable = json.getBoolean("playable");
        }
        item.shareable = json.optBoolean("shareable", true);
        return item;
    }

    /**
     * Reads {"categories":[{"title":..,"items":[..]}]} into an ordered map from category title to
     * its items.
     */
    public static LinkedHashMap<String, ArrayList<ChartItem>> parseCategories(JSONObject json)
            throws JSONException {
        // LinkedHashMap keeps categories in array order. A repeated title replaces the earlier
        // items but keeps the first position.
        LinkedHashMap<String, ArrayList<ChartItem>> result = new LinkedHashMap<>();
        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            ArrayList<ChartItem> items = new ArrayList<>();
            // A category without "items" maps to an empty list. Items are parsed with false, so
            // only the "song" unwrapping applies.
            JSONArray array = category.optJSONArray("items");
            if (array != null) {
                for (int j = 0; j < array.length(); j++) {
                    items.add(fromJson(array.getJSONObject(j), false));
                }
            }
            result.put(category.getString("title"), items);
        }
        return result;
    }

    /**
     * When the application has no list, this returns a fresh empty list. Changes to that list are
     * kept only through setFavoriteSongs.
     */
    private static ArrayList<ChartItem> favorites() {
        ArrayList<ChartItem> list = RadioTelveniaApplication.getFavoriteSongs();
        return list != null ? list : new ArrayList<ChartItem>();
    }

    public boolean isFavorite() {
        return favorites().contains(this);
    }

    /**
     * Adds the song first in the favourites; false when it is already there.
     */
    public boolean addToFavorites(Context context) {
        return addToFavorites(context, 0);
    }

    public boolean addToFavorites(Context context, int position) {
        ArrayList<ChartItem> list = favorites();
        if (list.contains(this)) {
            return false;
        }
        // The position is clamped into 0..size. With 3 favourites, position 10 appends at index 3
        // and -2 inserts at index 0.
        list.add(Math.max(0, Math.min(position, list.size())), this);
        RadioTelveniaApplication.setFavoriteSongs(list, context);
        return true;
    }

    public boolean removeFromFavorites(Context context) {
        ArrayList<ChartItem> list = favorites();
        // Removes the first entry with the same title and artist, even if its other fields differ,
        // and stores the list only when something was removed.
        boolean removed = list.remove(this);
        if (removed) {
            RadioTelveniaApplication.setFavoriteSongs(list, context);
        }
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChartItem)) return false;
        ChartItem other = (ChartItem) o;
        return String.valueOf(title).equals(String.valueOf(other.title))
                && String.valueOf(artist).equals(String.valueOf(other.artist));
    }

    @Override
    public int hashCode() {
        return String.valueOf(title).hashCode() * 31 + String.valueOf(artist).hashCode();
    }

    @Override
    public String toString() {
        return artist + " - " + title;
    }

    public static class Builder {
        private final ChartItem item;

        private Builder(String title, String artist) {
            item = new ChartItem(title, artist);
        }

        /**
         * Takes the artist first, but the constructor takes the title first; this call passes them
         * in the constructor's order.
         */
        public static Builder create(String artist, String title) {
            return new Builder(title, artist);
        }

        public Builder setCoverUrl(String coverUrl) {
            // null becomes "", so the field keeps the class's "" meaning no cover.
            item.coverUrl = coverUrl != null ? coverUrl : "";
            return this;
        }

        public Builder setAudioUrl(String audioUrl) {
            item.audioUrl = audioUrl != null ? audioUrl : "";
            return this;
        }

        public ChartItem build() {
            return item;
        }
    }
}
