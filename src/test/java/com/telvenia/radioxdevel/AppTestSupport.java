package com.telvenia.radioxdevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import server.RadioServer;

/** Starts the stand-in server on the port of the api_base_url setting and runs the app from its start. */
public final class AppTestSupport {
    private static RadioServer server;

    private AppTestSupport() {}

    /** The stand-in server, started once per test class (each has a JVM of its own) on the setting's port. */
    public static void startServer() {
        // Static, so each JVM starts the server only once and later calls reuse it.
        if (server == null) {
            String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
            // The setting must carry an explicit port, because Uri.getPort() returns -1 when there
            // is none.
            server = RadioServer.start(Uri.parse(base).getPort());
        }
    }

    /** Runs the main looper (and the clock) until cond holds or millis of real time pass. */
    public static boolean idleUntil(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each round advances the looper's clock 50 ms and sleeps 20 ms of real time, so work on
        // other threads can post back. The condition is checked before the first round.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs work already due, even if the condition held at once or time ran out.
        // The result is then read again.
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /** Launches SplashActivity as the launcher does (in a fresh player) and returns the MainActivity it opens. */
    public static MainActivity launch() {
        return launch(() -> { });
    }

    /** As launch(), running beforeMain once the splash has the config and before MainActivity is built. */
    public static MainActivity launch(Runnable beforeMain) {
        startServer();
        // Statics carry over between tests in the same JVM, so the player is reset before every
        // launch.
        resetPlayer();
        if (RadioTelveniaApplication.readRadioResult(RuntimeEnvironment.getApplication()) == null)
            cacheLastConfig();
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
        // Robolectric ends each test with onTerminate, which stops the static Volley queue.
        RadioTelveniaApplication.getRequestQueue().start();
        // The chosen Runnable runs after the splash has the next intent and before MainActivity is
        // built. It therefore sees the loaded config, and onCreate sees its changes.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue("splash opens the main screen",
                idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 20000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        beforeMain.run();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The condition is always false, so this always idles the full second, letting the new
        // screen's posted work run.
        idleUntil(() -> false, 1000);
        return main;
    }

    /**
     * The player as a fresh process has it: BASS freed (PlayFragment.onDestroy frees it, and no
     * test destroys MainActivity) and the player statics at their start values.
     */
    private static void resetPlayer() {
        // Freed first, so the next launch reinitialises BASS as a fresh process would.
        BASS.BASS_Free();
        PlayFragment.serviceRunning = false;
        PlayFragment.serviceForeground = false;
        PlayFragment.isBuffering = false;
        PlayFragment.currentSong = null;
        PlayFragment.coverBitmap = null;
        PlayFragment.videoMode = false;
        PlayFragment.videoPlaying = false;
        RadioTelveniaApplication.appModel = null;
    }

    /**
     * Unless the test saved a config of its own, the launch starts as a second app start does, from
     * the config the last test left cached. Earlier tests' player threads still post to their old
     * screens, which need a config; without a cache the app holds none between reading the cache
     * and the server's answer.
     */
    private static void cacheLastConfig() {
        AppConfig last = RadioTelveniaApplication.getRadioResult();
        if (last != null)
            RadioTelveniaApplication.setRadioResult(last, RuntimeEnvironment.getApplication());
    }

    /** Runs the services the app asked to start, as the system would; Robolectric only records them. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the queue. Services asked for while one of these runs are picked up in later
        // rounds.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each intent builds a new service instance, called with flags 0 and start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the player's stream plays (after starting the services the app asked for). */
    public static boolean playing() {
        // Services are run first, so a pending play request can take effect before the state is
        // read.
        runStartedServices();
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannel()) == BASS.BASS_ACTIVE_PLAYING;
    }

    /** Opens the player's station list and taps the station with this name. */
    public static void pickStation(MainActivity main, String name) {
        main.findViewById(R.id.play_channels_cardview).performClick();
        // Waits for the station dialog to show.
        idleUntil(() -> false, 300);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item equal to the name is clicked, not only the first.
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        // Gives the switch time to begin before returning.
        idleUntil(() -> false, 500);
    }

    /** The config the stand-in server answers for the app's id, as the app requests it. */
    public static JSONObject serverConfig() throws IOException, JSONException {
        startServer();
        try (InputStream in = new URL(ApiUrls.getRadioResultUrl("434")).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** As launch(); the play service the autoplay asks for is run and the live song awaited. */
    public static MainActivity launchPlaying() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = launch();
        assertTrue("autoplay starts the play service",
                idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        runStartedServices();
        assertTrue("the live song is shown", idleUntil(() -> PlayFragment.currentSong != null, 20000));
        return main;
    }

    /** Asserts that the station comes to the title and its stream plays, ready for the next switch. */
    public static void assertPlaying(MainActivity main, String station) {
        TextView title = main.findViewById(R.id.main_textview_title);
        // channelSwitching must be over as well, so a following switch never starts in the middle
        // of this one.
        assertTrue(station + " plays", idleUntil(() -> title.getText().toString().equals(station)
                && !((PlayFragment) main.getFragment(MainActivity.playTabIndex)).channelSwitching
                && playing(), 15000));
    }
}
