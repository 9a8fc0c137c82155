/*
 * Tests the player's station rules against the running app: an ICY stream title split into artist
 * and title, stations stepped by notification and player buttons, sharing a station or a song
 * link, and switching stations from the picker. Each test clears favourites, launches with
 * autoplay off, then drives taps, notification actions and the picker dialog while waiting on the
 * BASS channel state and on-screen text. IcyStream serves an endless local ICY stream whose title
 * can change while it plays; the title test points one station at it and restores that station's
 * URL afterwards.
 */
package com.telvenia.radioxdevel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ChartItem;
import com.un4seen.bass.BASS;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The player's rules: stream title splitting, station prev/next and picker, share. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void noFavourites() {
        // Clears favourites before each test so songs saved by an earlier run cannot change what
        // it sees.
        RadioTelveniaApplication.setFavoriteSongs(new ArrayList<>(), app);
    }

    private void launch() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        main = AppTestSupport.launch();
    }

    private static int state() {
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
    }

    private static boolean awaitPlaying() {
        return AppTestSupport.idleUntil(() -> {
            // Started services run only when asked, so each poll runs them before reading the
            // channel state.
            AppTestSupport.runStartedServices();
            return state() == BASS.BASS_ACTIVE_PLAYING;
        }, 15000);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shows(String artist, String title) {
        // Both texts must match in the same poll, so a half-updated screen does not pass.
        return AppTestSupport.idleUntil(() -> text(R.id.play_artist_text_view).equals(artist)
                && text(R.id.play_title_text_view).equals(title), 10000);
    }

    private void awaitStation(String name) {
        // The toolbar title holds the station name, so it changing confirms the switch.
        assertTrue(name, AppTestSupport.idleUntil(() -> text(R.id.main_textview_title).equals(name), 5000));
        AppTestSupport.idleUntil(() -> false, 1600); // past the 1.5 s guard against stacked switches
    }

    /** Plays the live station until the song it looked up is shown, then stops on that song. */
    private ChartItem playUntilSongThenStop() {
        main.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(awaitPlaying());
        // Waits until the screen shows the looked-up song's title, so the song returned is the one
        // a later share uses.
        assertTrue(AppTestSupport.idleUntil(() -> PlayFragment.currentSong != null
                && text(R.id.play_title_text_view).equals(PlayFragment.currentSong.title), 10000));
        main.findViewById(R.id.play_play_pause_button).performClick();
        AppTestSupport.idleUntil(() -> state() == BASS.BASS_ACTIVE_STOPPED, 5000);
        // currentSong is read after the stop; the share test relies on it still being set then.
        return PlayFragment.currentSong;
    }

    private void pick(String station) {
        main.findViewById(R.id.play_channels_cardview).performClick();
        // The picker is an AlertDialog list whose items compare equal to station names.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(station))
                list.performItemClick(list.getChildAt(i), i, i);
        awaitStation(station);
    }

    private void notificationAction(String action) throws Exception {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(434);
        for (Notification.Action a : notification.actions)
            if (shadowOf(a.actionIntent).getSavedIntent().getAction().endsWith("." + action))
                a.actionIntent.send();
        AppTestSupport.runStartedServices();
    }

    /** The text the share chooser offers (other started activities, e.g. the splash's, are skipped). */
    private String sharedText() {
        Intent[] chooser = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> {
            // Drains started activities until a chooser turns up, dropping the others; once
            // chooser[0] is set the loop stops draining.
            for (Intent i; chooser[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction()))
                    chooser[0] = i;
            return chooser[0] != null;
        }, 5000));
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_TEXT is the
        // shared text.
        return chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void streamTitleIsSplitIntoArtistAndTitleForTheLookup() throws Exception {
        launch();
        // The Channel object is the one the loaded config holds, so changing its url redirects
        // that station for the picker; finally puts the old url back.
        Channel lounge = RadioTelveniaApplication.getRadioResult().getChannels().stream()
                .filter(c -> c.name.equals("Radio X Lounge")).findFirst().get();
        String url = lounge.url;
        try {
            lounge.url = IcyStream.url();
            // The title carries HTML character entities; the expected texts below have plain
            // spaces, so they must be unescaped before the split.
            IcyStream.title = "Lumen&#32;Drive - Neon&#32;Rain";
            pick("Radio X Lounge");
            main.findViewById(R.id.play_play_pause_button).performClick();
            assertTrue(awaitPlaying());
            assertTrue("Artist - Title, unescaped", shows("Lumen Drive", "Neon Rain"));
            // Without " - " the station's name and slogan stay (no song found for them).
            String[][] cases = {{"Station jingle", "Radio X Lounge", "Members only"},
                    {"Kofi Mensah~Sunday Market~Market Days", "Kofi Mensah", "Sunday Market"},
                    {" - ", "Radio X Lounge", "Members only"}};
            for (String[] c : cases) {
                AppTestSupport.idleUntil(() -> false, 600); // tags within 500 ms of the last count once
                IcyStream.title = c[0];
                assertTrue(c[0], shows(c[1], c[2]));
            }
        } finally {
            lounge.url = url;
        }
    }

    @Test
    public void prevAndNextWrapAround() throws Exception {
        launch();
        // The notification's prev/next step through the audio stations only.
        notificationAction("prev");
        // From the starting station, prev lands on Lounge and next returns to Live, so the ends of
        // the audio list meet.
        awaitStation("Radio X Lounge");
        notificationAction("next");
        awaitStation("Radio X Live");
        // The player's own buttons step through every station, the video one included.
        main.findViewById(R.id.play_prev_button).performClick();
        // The player's prev goes to the video station instead of Lounge, as its list holds every
        // station.
        awaitStation("Radio X TV");
        main.findViewById(R.id.play_next_button).performClick();
        awaitStation("Radio X Live");
    }

    @Test
    public void shareSendsStationTextOrSongShortLink() throws Exception {
        launch();
        main.findViewById(R.id.play_share_button).performClick();
        // With no song known yet, the share text is the station line plus the app URL from the
        // config.
        assertEquals("I am listening to Radio X Live\n" + RadioTelveniaApplication.getRadioResult().info.appUrl,
                sharedText());

        ChartItem song = playUntilSongThenStop();
        main.findViewById(R.id.play_share_button).performClick();
        String link = sharedText();
        // With a song known, the share is a short link under api_base_url followed by "s/".
        assertTrue(link, link.startsWith(app.getString(R.string.api_base_url) + "s/"));
        String stored;
        try (InputStream in = new URL(link).openStream()) {
            // The link's body is Base64 text of a JSON object holding the song's artist and title.
            stored = new String(Base64.decode(in.readAllBytes(), Base64.DEFAULT), UTF_8);
        }
        JSONObject data = new JSONObject(stored);
        assertEquals(song.artist, data.getString("artist"));
        assertEquals(song.title, data.getString("title"));
    }

    @Test
    public void pickerSwitchesThePlayingStation() {
        launch();
        main.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(awaitPlaying());

        pick("Radio X Classics");
        // Picking another station while one plays keeps the channel playing.
        assertTrue("the switch keeps playing", awaitPlaying());
        // Its titles come from its metadata provider, which follows the songs its stream sends.
        List<String> sent = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // Collects each distinct StreamTitle tag the channel reports and counts a shown song only
        // if the stream sent it, so two such songs show that the titles follow the stream.
        AppTestSupport.idleUntil(() -> {
            String meta = (String) BASS.BASS_ChannelGetTags(PlayFragment.getChannel(), BASS.BASS_TAG_META);
            if (meta != null && !sent.contains(meta))
                sent.add(meta);
            // Builds the same StreamTitle form as the tags so that screen and stream compare as
            // plain strings.
            String song = "StreamTitle='" + text(R.id.play_artist_text_view) + " - " + text(R.id.play_title_text_view) + "';";
            if (sent.contains(song) && !shown.contains(song))
                shown.add(song);
            return shown.size() == 2;
        }, 20000);
        assertEquals("two of the stream's songs in turn, of " + sent, 2, shown.size());

        pick("Radio X TV");
        AppTestSupport.idleUntil(() -> false, 5000); // song rechecks still due run without a station
        assertEquals("Radio X TV", text(R.id.main_textview_title));
        // After picking the video station no audio channel plays, and the video layout is shown
        // instead.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_video_layout).getVisibility());
    }

    /** A live ICY stream of silence whose StreamTitle is whatever the test sets. */
    static final class IcyStream {
        /**
         * volatile so that the server thread sees each title the test thread sets, from its next
         * metadata block on.
         */
        static volatile String title = "";
        private static HttpServer server;

        /**
         * Lazy and synchronized so all callers share one server; port 0 takes any free port, read
         * back for the URL.
         */
        static synchronized String url() throws Exception {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", ex -> {
                    // Tells the client that a metadata block follows every 1600 bytes of audio.
                    ex.getResponseHeaders().set("icy-metaint", "1600");
                    // A response length of 0 makes HttpServer send a chunked body with no fixed
                    // length, so the stream can run without end.
                    ex.sendResponseHeaders(200, 0);
                    ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    // Builds a 44-byte WAV header: PCM, mono, 8000 Hz, 16000 bytes per second,
                    // 2-byte frames of 16 bits; the RIFF and data sizes are -1 because the length
                    // is unknown.
                    wav.put("RIFF".getBytes(UTF_8)).putInt(-1).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                            .putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(-1);
                    // The first chunk is the header followed by zeros, i.e. silence.
                    byte[] audio = Arrays.copyOf(wav.array(), 1600); // 0.1 s per metadata interval
                    try (OutputStream out = ex.getResponseBody()) {
                        while (true) {
                            out.write(audio);
                            byte[] meta = ("StreamTitle='" + title + "';").getBytes(UTF_8);
                            // The length byte counts 16-byte blocks, rounded up: a 30-byte block
                            // gives (30 + 15) / 16 = 2 and is padded with zeros to 32 bytes.
                            out.write((meta.length + 15) / 16);
                            out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                            out.flush();
                            // Later chunks are silence only, as the header is sent once at the
                            // start.
                            audio = new byte[1600];
                            // Pausing 100 ms per chunk paces the stream at about real time.
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        // the player closed the stream
                    }
                });
                // Each handler loops until the client closes, so a cached pool gives every
                // connection its own thread, and daemon threads do not keep the JVM alive after
                // the tests.
                server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "IcyStream");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            // Any path is served by the root context; /live is used only in the returned URL.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        }
    }
}
