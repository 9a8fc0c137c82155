/*
 * Plays the live station from a tap with autoplay off and follows it through the BASS channel. The
 * stream's ICY title must match the player's text and the looked-up song, and the cover must be
 * shown. A tap on the cover opens the song's detail, and the meter must take several values. Stop
 * must then end the channel and rest the meter. Last, the play service is started twice, and log
 * lines count how many receivers handle one local broadcast.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Play the live station, see the stream's song (via song info, with its cover) and the meter, stop. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest {
    private static int state() {
        // Returns one of the BASS_ACTIVE_* states for the channel the player holds.
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
    }

    private static int icon(ImageView view) {
        // Gives the resource id the shown drawable was built from, so the play/pause icon can be
        // compared to R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsLiveStationWithSongInfoCoverAndMeterThenStops() {
        Context app = RuntimeEnvironment.getApplication();
        // With autoplay off, the first state check sees a stopped channel and the tap is what
        // starts playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = AppTestSupport.launch();
        ImageView play = main.findViewById(R.id.play_play_pause_button);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        play.performClick();
        assertTrue("the live stream plays", AppTestSupport.idleUntil(() -> {
            // Started services are run on each poll so that the play service the tap starts can
            // open the stream.
            AppTestSupport.runStartedServices();
            return state() == BASS.BASS_ACTIVE_PLAYING;
        }, 15000));

        TextView artist = main.findViewById(R.id.play_artist_text_view);
        TextView title = main.findViewById(R.id.play_title_text_view);
        ImageView logo = main.findViewById(R.id.logo_radio);
        assertTrue("the stream title reaches the player through song info, the cover flips in",
                AppTestSupport.idleUntil(() -> {
                    String meta = (String) BASS.BASS_ChannelGetTags(PlayFragment.getChannel(), BASS.BASS_TAG_META);
                    String shown = artist.getText() + " - " + title.getText();
                    // True only when all agree: the lookup filled currentSong with a non-empty
                    // album, its text equals the on-screen "artist - title", that same text is the
                    // channel's StreamTitle tag, and the logo's tag is the very coverBitmap
                    // object; e.g. on-screen "A - B" needs the tag StreamTitle='A - B';.
                    return PlayFragment.currentSong != null && !PlayFragment.currentSong.album.isEmpty()
                            && PlayFragment.currentSong.toString().equals(shown)
                            && ("StreamTitle='" + shown + "';").equals(meta)
                            && PlayFragment.coverBitmap != null && logo.getTag() == PlayFragment.coverBitmap;
                }, 15000));
        assertEquals(R.drawable.ic_ms_pause, icon(play));

        logo.performClick();
        assertTrue("a tap on the cover opens the song's detail", AppTestSupport.idleUntil(() -> {
            TextView detailTitle = main.findViewById(R.id.detail_title);
            return detailTitle != null && detailTitle.isShown()
                    && detailTitle.getText().toString().equals(PlayFragment.currentSong.title);
        }, 5000));
        main.findViewById(R.id.back_imagebutton).performClick();
        // Gives the return from the detail screen time to settle before the meter is sampled.
        AppTestSupport.idleUntil(() -> false, 500);

        ProgressBar meter = main.findViewById(R.id.db_level_progress_bar_left);
        Set<Integer> levels = new HashSet<>();
        AppTestSupport.idleUntil(() -> {
            // Zero readings are skipped, and three distinct non-zero values show that the meter
            // keeps changing rather than being set once.
            if (meter.getProgress() > 0)
                levels.add(meter.getProgress());
            return levels.size() >= 3;
        }, 5000);
        assertTrue("the level meter moves: " + levels, levels.size() >= 3);

        play.performClick();
        assertTrue("stop ends the stream and rests the meter", AppTestSupport.idleUntil(
                () -> state() == BASS.BASS_ACTIVE_STOPPED && meter.getProgress() == 0, 5000));
        assertEquals(R.drawable.ic_ms_play, icon(play));

        // Started again while it runs, the play service still takes each broadcast once.
        Intent stopForeground = new Intent("com.telvenia.radioin102.playservice")
                .setAction("com.telvenia.radioin102.stopforeground");
        // Counts the broadcast's handlers before the extra starts, as a baseline.
        int receivers = timesReceived(app, stopForeground);
        // One created service gets two start commands; the count may rise by only one, so a
        // repeated start adds no second receiver.
        Robolectric.buildService(PlayFragment.PlayService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(receivers + 1, timesReceived(app, stopForeground));
    }

    private static int timesReceived(Context app, Intent intent) {
        ShadowLog.clear();
        // Sent synchronously, so every receiver runs and logs before the lines are counted.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
        // Each receiver that handles the broadcast logs "stopMusicService 1", so the number of
        // such lines is the number of receivers.
        return (int) ShadowLog.getLogsForTag(PlayFragment.TAG).stream()
                .filter(item -> item.msg.equals("stopMusicService 1")).count();
    }
}
