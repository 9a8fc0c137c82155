package com.telvenia.radioxdevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telvenia.radioin102.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.RadioServer;

/** Starts the stand-in server on the port of the api_base_url setting and runs the app from its start. */
public final class AppTestSupport {
    private static RadioServer server;

    private AppTestSupport() {}

    /** The stand-in server, started once per JVM on the port the app's setting names. */
    public static void startServer() {
        // Robolectric loads this class once per sandbox (e.g. per graphics mode); a JVM-wide mark.
        if (server == null && System.getProperty("radio.test.server") == null) {
            String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
            server = RadioServer.start(Uri.parse(base).getPort());
            System.setProperty("radio.test.server", base);
        }
    }

    /** Runs the main looper (and the clock) until cond holds or millis of real time pass. */
    public static boolean idleUntil(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /** Launches SplashActivity as the launcher does and returns the MainActivity it opens. */
    public static MainActivity launch() {
        startServer();
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
        // Robolectric ends each test with onTerminate, which stops the static Volley queue.
        RadioTelveniaApplication.getRequestQueue().start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue("splash opens the main screen",
                idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 20000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleUntil(() -> false, 1000);
        return main;
    }
}
