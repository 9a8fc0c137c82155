/*
 * Parses one channel object of the config, or a JSON array of them, into Channel objects. fromJson
 * requires "type" and reads every other key as optional. normalize() replaces most null strings
 * with "", and backgroundMode with "bgLogo". The logo and on-air background stay as bytes and are
 * decoded by their getters on each call. equals and hashCode look only at type, name and url.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A channel of the config: a live station or an entry that opens a screen by its type. Optional
 * strings stay null after parsing until AppConfig.normalize() gives them their defaults.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type;
    public String name;
    public String url;
    public String iconUrl;
    public String contactUrl;
    public String chartsUrl;
    public String newsUrl;
    public String metadataUrl;
    public String stationId;
    public String scheduleUrl;
    public String logoUrl;
    public String backgroundMode;
    public String slogan;
    public String facebookPageId;
    public String facebookUrl;
    public String tiktokUrl;
    public String twitterUrl;
    public String youtubeUrl;
    public String instagramUrl;
    public boolean coversEnabled;
    public boolean songInfoEnabled;
    public boolean hideLogo;
    /**
     * The stream only plays with the current was-key appended (ApiUrls.getStreamUrl).
     */
    public boolean wasKeyRequired;
    /**
     * Marks the channel the player starts with.
     */
    public boolean isDefault;
    byte[] logo;
    byte[] onairBackground;

    /**
     * getString throws JSONException when "type" is missing. That exception also abandons
     * listFromJson, and with it the whole list.
     */
    static Channel fromJson(JSONObject json) throws JSONException {
        Channel channel = new Channel();
        channel.type = json.getString("type");
        channel.name = AppConfig.optString(json, "name");
        channel.url = AppConfig.optString(json, "url");
        channel.iconUrl = AppConfig.optString(json, "iconUrl");
        channel.contactUrl = AppConfig.optString(json, "contactUrl");
        channel.chartsUrl = AppConfig.optString(json, "chartsUrl");
        channel.newsUrl = AppConfig.optString(json, "newsUrl");
        channel.metadataUrl = AppConfig.optString(json, "metadataUrl");
        channel.stationId = AppConfig.optString(json, "stationId");
        channel.scheduleUrl = AppConfig.optString(json, "scheduleUrl");
        channel.logoUrl = AppConfig.optString(json, "logoUrl");
        channel.backgroundMode = AppConfig.optString(json, "backgroundMode");
        channel.slogan = AppConfig.optString(json, "slogan");
        channel.facebookPageId = AppConfig.optString(json, "facebookPageId");
        channel.facebookUrl = AppConfig.optString(json, "facebookUrl");
        channel.tiktokUrl = AppConfig.optString(json, "tiktokUrl");
        channel.twitterUrl = AppConfig.optString(json, "twitterUrl");
        channel.youtubeUrl = AppConfig.optString(json, "youtubeUrl");
        channel.instagramUrl = AppConfig.optString(json, "instagramUrl");
        // With the key absent, both display flags default to true, while hideLogo, wasKeyRequired
        // and isDefault default to false.
        channel.coversEnabled = json.optBoolean("coversEnabled", true);
        channel.songInfoEnabled = json.optBoolean("songInfoEnabled", true);
        channel.hideLogo = json.optBoolean("hideLogo", false);
        channel.wasKeyRequired = json.optBoolean("wasKeyRequired", false);
        channel.isDefault = json.optBoolean("isDefault", false);
        channel.logo = AppConfig.optImage(json, "logo");
        channel.onairBackground = AppConfig.optImage(json, "onairBackground");
        return channel;
    }

    /**
     * Keeps the array's order. A null array gives an empty list, and an element that is not an
     * object makes getJSONObject throw.
     */
    static ArrayList<Channel> listFromJson(JSONArray array) throws JSONException {
        ArrayList<Channel> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.getJSONObject(i)));
            }
        }
        return list;
    }

    void normalize() {
        if (name == null) name = "";
        if (url == null) url = "";
        if (iconUrl == null) iconUrl = "";
        if (contactUrl == null) contactUrl = "";
        if (newsUrl == null) newsUrl = "";
        if (metadataUrl == null) metadataUrl = "";
        if (stationId == null) stationId = "";
        if (scheduleUrl == null) scheduleUrl = "";
        if (logoUrl == null) logoUrl = "";
        // backgroundMode is the one string here whose default is not "".
        if (backgroundMode == null) backgroundMode = "bgLogo";
        if (slogan == null) slogan = "";
        if (facebookPageId == null) facebookPageId = "";
        if (facebookUrl == null) facebookUrl = "";
        if (tiktokUrl == null) tiktokUrl = "";
        if (twitterUrl == null) twitterUrl = "";
        if (youtubeUrl == null) youtubeUrl = "";
        if (instagramUrl == null) instagramUrl = "";
    }

    public String getSlogan() {
        return slogan;
    }

    /**
     * Each call decodes the stored bytes afresh through AppConfig.decode.
     */
    public Bitmap getLogo() {
        return AppConfig.decode(logo);
    }

    public Bitmap getOnairBackground() {
        return AppConfig.decode(onairBackground);
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    /**
     * Two channels are equal when type, name and url match; the other fields are ignored.
     * String.valueOf lets a null field be compared without a NullPointerException, and two null
     * names count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel other = (Channel) o;
        return String.valueOf(type).equals(String.valueOf(other.type))
                && String.valueOf(name).equals(String.valueOf(other.name))
                && String.valueOf(url).equals(String.valueOf(other.url));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, and the concatenation turns a null name or url
        // into "null" just as String.valueOf does. For example, type "live", name "A" and url "u"
        // hash the string "liveAu".
        return (String.valueOf(type) + name + url).hashCode();
    }

    @Override
    public String toString() {
        return "Channel{" + type + ", " + name + ", " + url + "}";
    }
}
