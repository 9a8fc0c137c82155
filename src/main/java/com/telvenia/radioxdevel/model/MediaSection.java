/*
 * Parses one section: an optional name and its channels through Channel.listFromJson. A missing
 * "channels" array gives an empty list, while a channel without "type" makes fromJson throw.
 * getChannels returns the section's own list, so changes to it change the section.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of channels: the dashboard's buttons (section 0) or the media tab's list.
 */
public class MediaSection implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    ArrayList<Channel> channels = new ArrayList<>();

    static MediaSection fromJson(JSONObject json) throws JSONException {
        MediaSection section = new MediaSection();
        section.name = AppConfig.optString(json, "name");
        section.channels = Channel.listFromJson(json.optJSONArray("channels"));
        return section;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
