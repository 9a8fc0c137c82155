/*
 * Parses a week's schedule into a map keyed by the seven DAY_KEYS. Each day's slots keep the
 * array's order and are not sorted by time. The map holds all seven keys even when the JSON names
 * none, because every key is put, with an empty list when its day is missing.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A programme of the week's schedule; times are zero-padded "HH:mm".
 */
public class ProgramSlot implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The days run from Monday to Sunday, and keys in the JSON other than these seven are ignored.
     */
    public static final String[] DAY_KEYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    public String title;
    public String startTime;
    public String endTime;
    public String imageUrl;
    public String description;

    /**
     * Reads {"mon":[{"title","startTime","endTime","imageUrl","description"}], .. "sun":[..]}; a
     * missing day gives an empty list.
     */
    public static HashMap<String, ArrayList<ProgramSlot>> parseSchedule(JSONObject json)
            throws JSONException {
        // A HashMap has no day order, so iterate DAY_KEYS to list the days Monday first.
        HashMap<String, ArrayList<ProgramSlot>> schedule = new HashMap<>();
        for (String day : DAY_KEYS) {
            ArrayList<ProgramSlot> slots = new ArrayList<>();
            JSONArray array = json.optJSONArray(day);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    ProgramSlot slot = new ProgramSlot();
                    // A slot without title, startTime or endTime throws JSONException and abandons
                    // the whole schedule, not just that day.
                    slot.title = o.getString("title");
                    slot.startTime = o.getString("startTime");
                    slot.endTime = o.getString("endTime");
                    slot.imageUrl = o.optString("imageUrl", "");
                    slot.description = o.optString("description", "");
                    slots.add(slot);
                }
            }
            schedule.put(day, slots);
        }
        return schedule;
    }
}
