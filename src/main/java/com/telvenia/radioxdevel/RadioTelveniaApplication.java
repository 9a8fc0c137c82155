/*
 * Holds process-wide static state for the app: a Volley request queue with a disk cache and cookie
 * handling, Firebase analytics, favorite songs kept as JSON in shared preferences, and an
 * AppConfig cached in a private file and refreshed from the network. onCreate sets these up, then
 * after 500 ms loads the cached config and requests a fresh one; the response sets initStatus to
 * DONE or ERROR, which SplashActivity polls. A config that needs refreshing starts a background
 * thread that re-fetches wasKey every ten minutes. When MainActivity is destroyed, the
 * notification is cancelled, the Wi-Fi lock released, the play service stopped and the process
 * exited.
 */
package com.telvenia.radioxdevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.AppModel;
import com.telvenia.radioxdevel.model.ChartItem;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {


    /**
     * Key returned by the was-key request, refreshed by the refresh loop
     */
    public static String wasKey = "";
    public static AppModel appModel;
    /**
     * Held by the refresh thread for its whole, never-ending life; later loops fail tryLock and
     * return, so at most one refresh loop runs.
     */
    static Lock networkLock = new ReentrantLock();
    private static final String TAG = RadioTelveniaApplication.class.getSimpleName();
    private static RequestQueue requestQueue;
    /**
     * In-memory copy of the list saved in shared preferences; loaded once in onCreate and replaced
     * by setFavoriteSongs.
     */
    private static ArrayList<ChartItem> favoriteSongs;
    /**
     * Last accepted config, mirrored in the private file by setRadioResult; null until the file is
     * read or after a parse failure.
     */
    private static AppConfig radioResult;
    private static FirebaseAnalytics analytics;
    /**
     * Starts as PROGRESS; the config request sets DONE on a parsed response and ERROR on a network
     * or parse failure, and SplashActivity puts it back to PROGRESS after showing an error.
     */
    public static InitStatus initStatus = InitStatus.PROGRESS;
    /**
     * Kept so memory-pressure callbacks can clear it.
     */
    private static Cache cache;
    private WifiManager.WifiLock wifiLock;
    private static Context appContext;

    /**
     * Builds a 1 MiB disk cache and one network thread per processor plus one, e.g. 4 processors
     * give 5 threads; the queue does nothing until start is called.
     */
    private RequestQueue createRequestQueue() {
        cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        int processors = Runtime.getRuntime().availableProcessors();
        int threadsCount = processors + 1;
        return new RequestQueue(cache, network, threadsCount);
    }

    /**
     * Fetches the config; on success it goes through handleRadioResult and initStatus becomes
     * DONE, while a parse failure stores null (in memory and in the file) and sets ERROR.
     */
    public static void requestRadioResult(Context context) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, "Get Response " + jsonObject.toString());
                Log.d(TAG, "sRadioResult 3");
                try {
                    Log.d(TAG, "sRadioResult 4");
                    // A NullPointerException or JSONException from parsing or from handling the
                    // result lands in the catch below, so a partial result is never kept.
                    AppConfig result = AppConfig.Parser.parse(jsonObject)
                            .build();
                    handleRadioResult(result, context);
                    initStatus = InitStatus.DONE;
                } catch (NullPointerException | JSONException ex) {
                    Log.d(TAG, "sRadioResult 5");
                    Log.e(TAG, ex.toString());
                    setRadioResult(null, context);
                    initStatus = InitStatus.ERROR;
                }
            }
        };

        // A network failure only sets ERROR; the config already loaded from the file stays in
        // place.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, context.getString(R.string.connection_error_msg) + error.toString());
                    initStatus = InitStatus.ERROR;
                } catch (NullPointerException ex) {
                    initStatus = InitStatus.ERROR;
                    Log.e(TAG, ex.toString());
                }
            }
        };

        // The same id is used in the cache file name by readRadioResult and writeRadioResult.
        String getUrl = ApiUrls.getRadioResultUrl("434");
        Log.d(TAG, "GetUrl " + getUrl);

        addJsonRequest(getUrl, listener, errorListener);
    }

    /**
     * Stores the message field as wasKey only when the response has success true; a failed or
     * unsuccessful reply leaves the previous key unchanged.
     */
    private static void requestWasKey() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success = jsonObject.optBoolean("success");
                    Log.d(TAG, "GetWasKey 2 success " + success);
                    if (success) {
                        wasKey = jsonObject.optString("message");
                        Log.d(TAG, "GetWasKey 3 wasKey " + wasKey);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String errorText = "Connection Error: " + error.toString();
                    Log.d(TAG, errorText);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        };

        String getUrl = ApiUrls.getWasKeyUrl();
        Log.d(TAG, "GetWasKey 1 GetUrl " + getUrl);

        addJsonRequest(getUrl, listener, errorListener);
    }

    static void refreshWasKey() {
        requestWasKey();
    }

    public static void logEvent(String eventName) {
        logEventWithParams(eventName, null);
    }


    /**
     * Does nothing until onCreate has created the analytics instance; a null bundle logs the event
     * without parameters.
     */
    public static void logEventWithParams(String eventName, Bundle bundle) {
        FirebaseAnalytics analytics = getAnalytics();
        if (analytics != null) {
            Log.d(TAG, "firebaseEvent " + eventName);
            analytics.logEvent(eventName, bundle);
        }
    }

    public static ArrayList<ChartItem> getFavoriteSongs() {
        return favoriteSongs;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static AppConfig getRadioResult() {
        return radioResult;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the current configuration through appContext, so it needs onCreate to have run first.
     */
    public static int getScreenHeightDp() {
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    public static int getScreenWidthDp() {
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Starts the refresh loop when the result asks for it, then decides whether the new result
     * replaces the stored one.
     */
    private static void handleRadioResult(AppConfig result, Context context) {
        Log.d(TAG, "sRadioResult 6");
        if (result.isRefreshRequired()) {
            startRefreshLoop(context);
        }
        // The stored config is kept only if it exists, is equal to the new one, and its timestamp
        // plus 604,800,000 still exceeds the new timestamp; e.g. stored 1,000,000,000 and new
        // 1,500,000,000 keeps it, while new 1,700,000,000 replaces it even when equal.
        if (!(getRadioResult() != null
                && getRadioResult().timestamp + 7 * 24 * 60 * 60 * 1000 > result.timestamp
                && getRadioResult().equals(result))) {
            Log.d(TAG, "sRadioResult 8");
            result.normalize();
            result.sanitize();
            result.refresh();
            // Mode below 1 skips further steps, mode 3 applies the options, and every other mode
            // (1, 2, 4 and up) resets the result before it is stored.
            int mode = result.getOptions().mode;
            if (mode <1) {
            } else if (mode == 3) {
                result.getOptions().apply();
            } else {
                result.reset();
            }
            setRadioResult(result, context);
        } else {
            Log.d(TAG, "sRadioResult 7");
        }
    }

	static Boolean isAutoplayEnabled(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to MainActivity.defaultAutoplay when the setting has never been saved.
        return sp.getBoolean(context.getString(R.string.sp_key_settings_autoplay), MainActivity.defaultAutoplay);
    }

    /**
     * An unset key gives the empty-string default, which leaves the result an empty list;
     * otherwise Gson rebuilds the list from the saved JSON.
     */
    private ArrayList<ChartItem> loadFavoriteSongs() {
        ArrayList<ChartItem> result = new ArrayList<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String json = sp.getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");
        if (!json.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ChartItem>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }

        return result;
    }

    /**
     * Returns null when the file is missing or unreadable: a missing file leaves fis null, the
     * ObjectInputStream constructor then throws a NullPointerException, and that is caught below.
     */
    public static AppConfig readRadioResult(Context context) {
        AppConfig radioResult = null;
        String id = "434";

        FileInputStream
                fis = null;
        try {
            fis = context.openFileInput("radioresult_" + id + ".rxdv");
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(fis);
            // A file written after a parse failure holds a serialized null, so this also returns
            // null in that case.
            radioResult = (AppConfig) is.readObject();
            is.close();
        } catch (IOException | ClassNotFoundException | NullPointerException ex) {
            Log.e(TAG, ex.toString());
            // A failed read leaves the file open, so it is closed here.
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return radioResult;
    }

    /**
     * Needs onCreate to have built the queue. The retry policy gives a 5000 ms timeout and one
     * retry with backoff 2.0, so the retry waits 5000 + 5000 × 2 = 15000 ms before a failure
     * reaches the error listener.
     */
    public static void addJsonRequest(String getUrl, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, getUrl,
                null, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                2.0F));

        getRequestQueue().add(request);
    }

    public static void addStringRequest(String getUrl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Request<String> request = new StringRequest(Request.Method.GET, getUrl,
                listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                2.0F));

        getRequestQueue().add(request);
    }

    /**
     * apply writes the preferences in the background, so the in-memory list is current before the
     * write finishes.
     */
    private static void saveFavoriteSongs(ArrayList<ChartItem> favorites, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(favorites);
        Log.d(TAG, "saveFavoriteSongsToSP");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), json);
        editor.apply();
    }

    /**
     * MODE_PRIVATE replaces any earlier file with the same name.
     */
    public static void writeRadioResult(AppConfig result, Context context) {
        String id = "434";

        FileOutputStream
                fos = null;
        try {
            fos = context.openFileOutput("radioresult_" + id + ".rxdv", Context.MODE_PRIVATE);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(fos);
            os.writeObject(result);
            os.close();
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            // A failed write leaves the file open, so it is closed here.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Saves first, then stores the caller's list object itself as the in-memory copy.
     */
    public static void setFavoriteSongs(ArrayList<ChartItem> favorites, Context context) {
        saveFavoriteSongs(favorites, context);
        favoriteSongs = favorites;
    }

    /**
     * Writes the file before updating memory; a null result is written too, and readRadioResult
     * later returns it as null.
     */
    public static void setRadioResult(AppConfig radioResult, Context context) {
        writeRadioResult(radioResult, context);
        RadioTelveniaApplication.radioResult = radioResult;
    }

    /**
     * Each call starts a new thread, but only the first to get networkLock loops; the loop never
     * ends, so that thread holds the lock for the life of the process.
     */
    public static void startRefreshLoop(Context context) {
        Runnable refreshRunnable = new Runnable() {
            public void run() {
                if (networkLock.tryLock())
                    try {
                        while (true) {
                            refreshWasKey();
                            try {
                                // 600000 ms is ten minutes; an interrupt is only logged, and the
                                // loop goes on to the next refresh.
                                Thread.sleep(600000);    //10min

                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        networkLock.unlock();
                    }
            }
        };
        Thread refreshThread = new Thread(refreshRunnable);
        refreshThread.start();
        // With autoplay on, the calling thread is blocked for 500 ms before returning.
        if (isAutoplayEnabled(context)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock is taken at start-up and held until MainActivity is destroyed.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");
        acquireWifiLock();

        // Set early because getAppContext and the screen-size helpers depend on it.
        appContext = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                // Only MainActivity's destruction ends the app: notification, Wi-Fi lock and play
                // service are cleaned up before System.exit kills the process.
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityDestroyed2 " + activity.getClass());
                    PlayFragment.cancelNotification();
                    releaseWifiLock();
                    stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                    System.exit(0);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityPaused2 " + activity.getClass());

                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }
        });

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        if (requestQueue == null) {
            // The cookie manager is made the default handler before the queue exists; HurlStack
            // uses HttpURLConnection, which reads the default handler, so every request shares the
            // persistent cookies.
            java.net.CookieManager cookieManager = new java.net.CookieManager(
                    new PersistentCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER);

            java.net.CookieHandler.setDefault(cookieManager);

            requestQueue = createRequestQueue();
            requestQueue.start();
        }

        if (favoriteSongs == null) {
            favoriteSongs = loadFavoriteSongs();
        }

        // Runs 500 ms later on this thread's looper; the cached config is loaded first, so the
        // screens have a config even if the network request then fails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sRadioResult 1");
                radioResult = readRadioResult(getApplicationContext());
                Log.d(TAG, "sRadioResult 2");
                requestRadioResult(getApplicationContext());
            }
        }, 500);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears only the disk cache of network responses; the stored config and favorites are
        // untouched.
        cache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The catch covers a cache that has not been created yet.
        try {
            cache.clear();
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void releaseWifiLock() {
        wifiLock.release();
    }

    /**
     * Status of the start-up config request that SplashActivity waits on.
     */
    public enum InitStatus {
        PROGRESS,
        DONE,
        ERROR
    }
}
