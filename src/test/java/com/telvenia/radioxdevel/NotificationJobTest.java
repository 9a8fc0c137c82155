package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.SeekBar;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The notification's actions and its tap reach the player; push registration; analytics events. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationActionsAndTapReachThePlayer() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        MainActivity main = AppTestSupport.launchPlaying();
        main.findViewById(R.id.playbar_volume_button).performClick();
        ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).setProgress(5);
        AppTestSupport.idleUntil(() -> false, 300);

        // No idling from here to the favourite press, so the live song stays the same.
        ChartItem song = PlayFragment.currentSong;
        assertEquals(song.title, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(song.artist, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A Bluetooth device shows the same title and artist, from the media session.
        MediaMetadataCompat shown = (MediaMetadataCompat) AndroidAutoJobTest.get(AndroidAutoJobTest.get(
                AndroidAutoJobTest.field(MainActivity.class, "mediaSession").get(null), "mImpl"), "mMetadata");
        assertEquals(song.title, shown.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(song.artist, shown.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The order is fixed: indexes 0 and 4 are read below.
        assertEquals(Arrays.asList("ADD", "PREV", "STOP", "NEXT", "SILENCE"), actions());
        press("ADD");
        assertEquals(Collections.singletonList(song), RadioTelveniaApplication.getFavoriteSongs());
        // Once the song is a favourite, the first action flips from ADD to REMOVE.
        assertEquals("REMOVE", actions().get(0));

        press("SILENCE");
        // SILENCE mutes to 0 and turns the fifth action into VOLUME UP, which restores the earlier
        // 5.
        assertEquals(0, (int) MainActivity.currentVolume);
        assertEquals("VOLUME UP", actions().get(4));
        press("VOLUME UP");
        assertEquals(5, (int) MainActivity.currentVolume);

        // NEXT from Radio X Live goes to Radio X Classics, and PREV comes back.
        press("NEXT");
        AppTestSupport.assertPlaying(main, "Radio X Classics");
        press("PREV");
        AppTestSupport.assertPlaying(main, "Radio X Live");
        press("STOP");
        // After a stop the action list offers PLAY in place of STOP.
        assertTrue("stopped", AppTestSupport.idleUntil(() -> !AppTestSupport.playing() && actions().contains("PLAY"), 5000));
        press("PLAY");
        AppTestSupport.assertPlaying(main, "Radio X Live");
        assertTrue(AppTestSupport.idleUntil(() -> actions().contains("STOP"), 10000));

        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Push registration is skipped without an app id; analytics got the player's events.
        assertTrue(logged("MyOneSignal", "register skipped: no OneSignal app id"));
        for (String event : Arrays.asList("APP_start", "ONAIR_display", "ONAIR_play_audio_stream", "ONAIR_switch_channels")) {
            assertTrue(event, logged("RadioTelveniaApplication", "firebaseEvent " + event));
        }
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    private Notification notification() {
        // 434 must match the id the player posts its notification under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(434);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Presses a notification action: its intent starts NotificationIntentService, run as the system would. */
    private void press(String action) throws Exception {
        // A missing title gives indexOf -1 and an ArrayIndexOutOfBoundsException, which fails the
        // test.
        notification().actions[actions().indexOf(action)].actionIntent.send();
        // Services started by the intent do not run on their own under Robolectric.
        AppTestSupport.runStartedServices();
    }
}
