package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static com.telvenia.radioxdevel.RadioTelveniaApplication.InitStatus.DONE;
import static com.telvenia.radioxdevel.RadioTelveniaApplication.InitStatus.PROGRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Cache;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules of the start the jobs rest on: the config's parse, freshness and options mode, the
 * was-key, and the splash's error state with its retry. The server and the api_base_url setting
 * stay as they are: other config answers come from a fresh entry put in the app's own Volley
 * cache, and a failed connection from a proxy selector that sends the config request to a closed
 * port.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String configUrl = ApiUrls.getRadioResultUrl("434");

    /** The server's answer to the config request becomes body until the entry is removed. */
    private void answer(String body) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes(StandardCharsets.UTF_8);
        // A ttl and softTtl of Long.MAX_VALUE make Volley treat the entry as never expired and
        // never due for a refresh, so the request is answered from the cache without reaching the
        // server.
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        // The headers are set empty rather than left null, because the response Volley builds from
        // a cached entry carries them.
        entry.responseHeaders = new HashMap<>();
        entry.allResponseHeaders = new ArrayList<>();
        Cache cache = RadioTelveniaApplication.getRequestQueue().getCache();
        // The cache is initialized before the put, so the entry goes in whether or not the queue
        // has started yet.
        cache.initialize();
        cache.put(configUrl, entry);
    }

    private void serverAnswers() {
        // With the entry gone, the config request reaches the real server again.
        RadioTelveniaApplication.getRequestQueue().getCache().remove(configUrl);
    }

    /** The app's config request, answered by body (null: the server), as the app keeps it. */
    private AppConfig fetch(JSONObject body) {
        if (body != null) answer(body.toString());
        try {
            // Setting PROGRESS first means the wait below only ends on the DONE that this request
            // sets.
            RadioTelveniaApplication.initStatus = PROGRESS;
            RadioTelveniaApplication.requestRadioResult(app);
            assertTrue(idleUntil(() -> RadioTelveniaApplication.initStatus == DONE, 10000));
        } finally {
            // The entry is removed even when the wait fails, so a canned answer never leaks into a
            // later fetch.
            serverAnswers();
        }
        return RadioTelveniaApplication.getRadioResult();
    }

    /** Lets the Application's own start (saved config, then the server's) finish. */
    private void started() {
        // The request queue has to be running for the Application's requests to be dispatched.
        RadioTelveniaApplication.getRequestQueue().start();
        RadioTelveniaApplication.initStatus = PROGRESS;
        assertTrue(idleUntil(() -> RadioTelveniaApplication.initStatus == DONE, 10000));
    }

    private static Channel channel(AppConfig config, String name) {
        for (Channel c : config.getChannels()) {
            if (c.name.equals(name)) return c;
        }
        // The error names the missing channel, so a failure shows which one the config lacked.
        throw new AssertionError(name);
    }

    @Test
    public void parseSanitizeAndFreshness() throws Exception {
        JSONObject json = AppTestSupport.serverConfig();
        // Two channels the parse must drop are added: one of an unknown type, and a live one with
        // no URL.
        json.getJSONArray("channels")
                .put(new JSONObject().put("type", "Bogus").put("name", "B").put("url", "http://x/"))
                .put(new JSONObject().put("type", "AudioLive").put("name", "No URL"));
        AppConfig config = AppConfig.Parser.parse(json).build();
        config.normalize();
        config.sanitize();
        config.refresh();
        // The player keeps the live stations with a URL; the derived channels come from the sections.
        assertEquals(4, config.getChannels().size());
        assertEquals(3, config.getAudioChannels().size());
        assertEquals("Radio X Live", config.getDefaultChannel().name);
        assertEquals("Planning", config.getPlanningChannel().type);
        assertEquals("Frequencies", config.getFrequencyChannel().type);
        assertEquals("Charts", config.getSelectedChannel().name);
        assertEquals(64, config.getLogoBitmap().getWidth());
        assertTrue(config.isRefreshRequired());
        try {
            // A config without appName has to throw, not build.
            AppConfig.Parser.parse(new JSONObject().put("channels", new JSONArray())).build();
            fail("a config without appName parses");
        } catch (JSONException expected) {
        }

        started();
        // Equal but more than a week older: replaced.
        AppConfig old = AppConfig.Parser.parse(AppTestSupport.serverConfig()).build();
        // This is 8 days in milliseconds (691,200,000), one day past the week after which an equal
        // config is replaced.
        old.timestamp -= 8 * 24 * 3600 * 1000L;
        RadioTelveniaApplication.setRadioResult(old, app);
        // A null body lets the real server answer.
        AppConfig fetched = fetch(null);
        assertNotSame(old, fetched);
        // Fresh but different: replaced; the saved file reads back equal.
        AppConfig changed = fetch(AppTestSupport.serverConfig().put("title", "Changed"));
        assertNotSame(fetched, changed);
        assertEquals("Changed", changed.getTitle());
        AppConfig read = RadioTelveniaApplication.readRadioResult(app);
        assertEquals(changed, read);
        assertEquals(changed.timestamp, read.timestamp);
    }

    @Test
    public void optionsModeKeepsAppliesOrResets() throws Exception {
        started();
        // The same options object is reused, and each put("mode", ...) overwrites mode, so each
        // fetch sees only the latest mode.
        JSONObject options = new JSONObject().put("title", "Override").put("bannerDelay", 6)
                .put("colorMode", "white");
        // Below 1: the config as the server gives it (bannerDelay 8, logo rotation 1).
        AppConfig kept = fetch(AppTestSupport.serverConfig().put("options", options.put("mode", 0)));
        assertEquals(8, (int) kept.getBannerDelay());
        assertEquals("Radio X", kept.getTitle());
        assertEquals("dark", kept.getStyle().colorMode);
        // 3: the override values are applied.
        AppConfig applied = fetch(AppTestSupport.serverConfig().put("options", options.put("mode", 3)));
        assertEquals(6, (int) applied.getBannerDelay());
        assertEquals("Override", applied.getTitle());
        assertEquals("white", applied.getStyle().colorMode);
        // Any other mode: the overridable values go back to their defaults.
        AppConfig reset = fetch(AppTestSupport.serverConfig().put("options", options.put("mode", 2)));
        assertEquals(10, (int) reset.getBannerDelay());
        assertEquals("", reset.getSubtitle());
        assertEquals(0, reset.getStyle().logoRotation);
        assertEquals("dark", reset.getStyle().colorMode);
    }

    @Test
    public void wasKeyUnlocksTheSecureStation() {
        // Autoplay is off, so nothing plays until the test presses play.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = AppTestSupport.launch();
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        Channel lounge = channel(config, "Radio X Lounge");
        // The secure station makes the refresh loop fetch a key; only its URL carries the key.
        assertTrue("key", idleUntil(() -> !RadioTelveniaApplication.wasKey.isEmpty(), 5000));
        String key = RadioTelveniaApplication.wasKey;
        assertEquals(lounge.url + "?key=" + key, ApiUrls.getStreamUrl(lounge));
        assertEquals(config.getDefaultChannel().url, ApiUrls.getStreamUrl(config.getDefaultChannel()));
        View play = main.findViewById(R.id.play_play_pause_button);
        try {
            // With a key the server no longer accepts, the stream is refused: the radio is offline.
            RadioTelveniaApplication.wasKey = "stale";
            AppTestSupport.pickStation(main, lounge.name);
            play.performClick();
            assertTrue(idleUntil(() -> !AppTestSupport.playing() && message(ShadowDialog.getLatestDialog())
                    .contains(main.getString(R.string.radio_offline_msg)), 10000));
            // After the refusal, the player is back on channel 0.
            assertEquals(0, PlayFragment.getChannel());
            // With the fetched key it plays.
            RadioTelveniaApplication.wasKey = key;
            ShadowDialog.getLatestDialog().dismiss();
            play.performClick();
            assertTrue("secure station plays with the key", idleUntil(AppTestSupport::playing, 10000));
        } finally {
            // The fetched key is restored even if an assertion fails, so later tests see the
            // working key.
            RadioTelveniaApplication.wasKey = key;
        }
    }

    private static String message(android.app.Dialog dialog) {
        // A missing dialog or message view gives "", so the waits keep polling instead of
        // throwing.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    private AlertDialog nextDialog(AlertDialog previous) {
        // The wait only ends on a showing dialog that differs from previous; passing null accepts
        // the first dialog that shows.
        assertTrue("dialog", idleUntil(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Sends the app's config request to a closed port; every other request goes as before. */
    private static ProxySelector configToClosedPort() throws IOException {
        int closed;
        // Port 0 lets the system pick a free port; once the socket is closed, nothing listens
        // there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector previous = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths under /config/ go to the dead proxy; every other request uses the
                // earlier selector.
                return uri.getPath().startsWith("/config/") ? List.of(proxy) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The earlier selector is returned so the caller can restore it.
        return previous;
    }

    @Test
    public void splashShowsErrorStateAndRetries() throws Exception {
        AppTestSupport.startServer();
        // The last test's player stops; what it still posts runs now, while its config is held.
        BASS.BASS_Free();
        // The predicate matches every request, so everything still queued is cancelled.
        RadioTelveniaApplication.getRequestQueue().cancelAll(request -> true);
        // Real time passes here for cancelled work off the main thread to post its last results,
        // which the idle below then runs.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is started again so the splash's request is dispatched.
        RadioTelveniaApplication.getRequestQueue().start();
        ProxySelector previous = configToClosedPort();
        try {
            RadioTelveniaApplication.initStatus = PROGRESS;
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            View progress = splash.findViewById(R.id.splash_progress_bar);
            TextView status = splash.findViewById(R.id.splash_loading_textview);
            // No connection: progress hidden, the error text, and a dialog that cannot be dismissed.
            AlertDialog dialog = nextDialog(null);
            assertEquals(View.INVISIBLE, progress.getVisibility());
            assertEquals(splash.getString(R.string.splash_dialog_title), status.getText().toString());
            assertEquals(splash.getString(R.string.splash_dialog_check_connection_msg), message(dialog));
            assertEquals(splash.getString(R.string.splash_dialog_close),
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertNull(shadowOf(splash).peekNextStartedActivity());

            // Retry connects, but the app cannot read the answer: loading, then the error again.
            ProxySelector.setDefault(previous);
            // "{}" has no appName, so it fails to parse as a config and the splash falls back to
            // its error state.
            answer("{}");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the retry's first step, so the loading state can be checked before the
            // next error dialog appears.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(splash.getString(R.string.loading), status.getText().toString());
            dialog = nextDialog(dialog);
            assertNull(shadowOf(splash).peekNextStartedActivity());

            // Retry with the server's config: the main screen opens.
            serverAnswers();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertNotNull(RadioTelveniaApplication.getRadioResult());
            assertTrue(splash.isFinishing());
        } finally {
            // Both the default proxy selector and the cache are restored even on failure, so later
            // tests reach the server.
            ProxySelector.setDefault(previous);
            serverAnswers();
        }
    }
}
