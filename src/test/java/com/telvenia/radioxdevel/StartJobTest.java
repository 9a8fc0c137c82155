package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app boots, loads its saved config, fetches the server's and the splash opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void bootLoadsSavedConfigFetchesAndOpensMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boot: Wi-Fi lock held, cookies kept by the app's store, request queue and favourites ready.
        assertEquals(1, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore() instanceof PersistentCookieStore);
        assertNotNull(RadioTelveniaApplication.getRequestQueue());
        assertNotNull(RadioTelveniaApplication.getFavoriteSongs());

        // A config saved by an earlier start, a day old and equal to the server's.
        AppConfig saved = AppConfig.Parser.parse(AppTestSupport.serverConfig()).build();
        // Run through the same steps as a processed config, so the saved one equals the server's.
        saved.normalize();
        saved.sanitize();
        saved.refresh();
        saved.getOptions().apply();
        // One day older: 24 × 3600 × 1000 = 86,400,000 ms.
        saved.timestamp -= 24 * 3600 * 1000L;
        RadioTelveniaApplication.writeRadioResult(saved, app);

        MainActivity main = AppTestSupport.launch();
        // The fetch answered (DONE), and the saved config was loaded and kept.
        assertEquals(RadioTelveniaApplication.InitStatus.DONE, RadioTelveniaApplication.initStatus);
        // The unchanged timestamp shows the saved config was kept, not replaced by the fetched
        // one.
        assertEquals(saved.timestamp, RadioTelveniaApplication.getRadioResult().timestamp);
        assertEquals("Radio X Live",
                ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());

        // A splash left before the init ends opens nothing when it ends.
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
        // The splash is built while the init is still in PROGRESS.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed before the init turns DONE.
        left.pause().stop().destroy();
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.DONE;
        // Idles so that any start the splash had queued would have run.
        AppTestSupport.idleUntil(() -> false, 500);
        assertNull(shadowOf(left.get()).peekNextStartedActivity());
    }
}
