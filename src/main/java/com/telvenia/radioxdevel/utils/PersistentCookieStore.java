/*
 * Wraps the in-memory CookieStore of a java.net.CookieManager and mirrors it into one JSON array
 * in private SharedPreferences. The constructor replays that array through addCookie, which fills
 * the store and two side maps keyed by name|domain|path. Every public change then rewrites the
 * whole array through save(). All public methods synchronise on the instance.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore kept in memory and saved to SharedPreferences after every change, so cookies
 * outlive the process. Expired cookies are not restored.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFS_NAME = "cookie_store";
    private static final String KEY_COOKIES = "cookies";
    /**
     * Holds the cookies and does the URI matching for get(); origins and expiries carry what
     * save() writes beyond the HttpCookie fields.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;
    /**
     * The URI each cookie was added under, by name, domain and path.
     */
    private final Map<String, URI> origins = new HashMap<>();
    /**
     * Expiry time in ms of each cookie, -1 for session cookies.
     */
    private final Map<String, Long> expiries = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long expiry = item.getLong("expiry");
                // Drops entries whose absolute expiry has passed. A stored -1 is negative, so
                // session cookies are always restored and outlive a restart.
                if (expiry >= 0 && expiry <= now)
                    continue;
                HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                cookie.setDomain(item.optString("domain", null));
                cookie.setPath(item.optString("path", null));
                cookie.setSecure(item.optBoolean("secure"));
                cookie.setHttpOnly(item.optBoolean("httpOnly"));
                cookie.setVersion(item.optInt("version"));
                // Converts the absolute expiry back to a relative max age, cut to whole seconds.
                // Expiry now+90500 gives 90 s, so addCookie records now+90000; a cookie with under
                // a second left gets max age 0.
                cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
                String uri = item.optString("uri", null);
                // Calls addCookie, not add, so loading does not rewrite the preferences once per
                // cookie.
                addCookie(uri == null ? null : URI.create(uri), cookie);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed entry or URI ends the loop, and the cookies read before it stay in the
            // store.
            Log.e(TAG, e.toString());
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // A null domain or path becomes the text "null". Cookies with the same name, domain and
        // path share one key, so the later one's origin and expiry replace the earlier.
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private void addCookie(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        origins.put(keyOf(cookie), uri);
        // The long max age keeps the multiplication in long arithmetic. For example, max age 3600
        // added at time t is stored as t + 3,600,000.
        expiries.put(keyOf(cookie), cookie.getMaxAge() < 0 ? -1L
                : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
    }

    /**
     * Writes every unexpired cookie with the URI it was added under. Session cookies keep
     * expiry -1.
     */
    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (HttpCookie cookie : store.getCookies()) {
                String key = keyOf(cookie);
                JSONObject item = new JSONObject();
                if (origins.get(key) != null)
                    item.put("uri", origins.get(key).toString());
                item.put("name", cookie.getName());
                item.put("value", cookie.getValue());
                item.put("domain", cookie.getDomain());
                item.put("path", cookie.getPath());
                item.put("secure", cookie.getSecure());
                item.put("httpOnly", cookie.isHttpOnly());
                item.put("version", cookie.getVersion());
                // A cookie with no recorded expiry is written as a session cookie.
                item.put("expiry", expiries.containsKey(key) ? expiries.get(key) : -1L);
                array.put(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // apply() commits asynchronously, so save() returns before the disk write.
        prefs.edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        addCookie(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The side maps and the preferences change only when the delegate reports a removal.
        boolean removed = store.remove(uri, cookie);
        if (removed) {
            origins.remove(keyOf(cookie));
            expiries.remove(keyOf(cookie));
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        origins.clear();
        expiries.clear();
        save();
        return removed;
    }
}
