/*
 * Parses a news feed into NewsItem objects in array order. "items" and each entry's title are
 * required and throw JSONException when absent, while the other four fields default to "".
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A news entry of a news feed: {"items":[{"title","description","link","imageUrl","date"}]}.
 */
public class NewsItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    public String link;
    public String imageUrl;
    public String date;

    public static ArrayList<NewsItem> listFromJson(JSONObject json) throws JSONException {
        ArrayList<NewsItem> list = new ArrayList<>();
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            NewsItem item = new NewsItem();
            // A single entry without a title aborts the whole list.
            item.title = o.getString("title");
            item.description = o.optString("description", "");
            item.link = o.optString("link", "");
            item.imageUrl = o.optString("imageUrl", "");
            item.date = o.optString("date", "");
            list.add(item);
        }
        return list;
    }
}
