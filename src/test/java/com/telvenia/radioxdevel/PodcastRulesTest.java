/*
 * Robolectric tests that drive the podcast player through MainActivity's UI and check the results
 * on the BASS channel and on the static PodcastFragment.podcastIndex. Each test begins with
 * startEpisode. It launches the app, opens the podcast list from the menu tab, taps a row and
 * waits until the playing helper reports that episode. All three helpers share the main field, so
 * tab and tap work only after startEpisode has set it. Waits go through AppTestSupport.idleUntil
 * with a timeout, and the test asserts the result wherever it depends on it.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.ChartJobTest.rows;
import static com.telvenia.radioxdevel.PodcastJobTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast mode: prev/next wrap around the list, pause, seek, restart, share, the list button, back
 * to live, and the next episode in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {
    /**
     * Set by startEpisode. Both tab and tap read it, so they must not run before it.
     */
    private MainActivity main;

    /**
     * Selects a tab by clicking its view, the same route as a user's tap, so the tab's own
     * listeners run.
     */
    private void tab(int index) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(index).view.performClick();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /** Launches the app and plays episode n from the dashboard's Podcasts list. */
    private void startEpisode(int n) {
        main = AppTestSupport.launch();
        tab(MainActivity.menuTabIndex);
        tap(R.id.dashboard_button_a3);
        // Rows are positions 0 to 2 while episodes are numbered from 1, so row n - 1 plays episode
        // n. The list is expected to show 3 episodes.
        rows(main, R.id.podcast_recycler_view, 3).getChildAt(n - 1).performClick();
        // Playback starts asynchronously, so this polls for up to 30 s instead of checking right
        // after the click.
        assertTrue("episode " + n + " plays", AppTestSupport.idleUntil(() -> playing(n), 30000));
    }

    /**
     * Converts the channel's byte position to seconds through BASS, so the seek checks compare
     * time and not byte counts that depend on the stream format.
     */
    private static double seconds() {
        int channel = PlayFragment.getChannel();
        return BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE));
    }

    @Test
    public void prevAndNextWrapAroundPausedSeekAndRestart() {
        startEpisode(1);
        tap(R.id.play_podcast_prev_button);
        // From index 0, prev wraps to the last of the 3 episodes, index 2, which the next
        // assertion checks.
        assertTrue("prev at the first episode plays the last", AppTestSupport.idleUntil(() -> playing(3), 30000));
        assertEquals(Integer.valueOf(2), PodcastFragment.podcastIndex);

        tap(R.id.play_podcast_play_pause_button);
        // A condition that is never true makes idleUntil just idle the looper for 300 ms, giving
        // the pause time to reach the channel.
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(BASS.BASS_ACTIVE_PAUSED, BASS.BASS_ChannelIsActive(PlayFragment.getChannel()));
        SeekBar bar = main.findViewById(R.id.play_podcast_slider_seek_bar);
        assertEquals("the seek bar spans the episode's 4 s", 4, bar.getMax());
        // x sits three quarters of the way along the track between the paddings. On a bar with max
        // 4 that maps to progress 3, so the stream should move to 3.0 s.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals("a drop on the seek bar moves the stream", 3.0, seconds(), 0.1);

        // The position is now about 3 s, past 2 s, so prev restarts the current episode instead of
        // going back. The index stays 2, as checked after play resumes.
        tap(R.id.play_podcast_prev_button);
        assertEquals("prev after 2 s restarts the episode", 0.0, seconds(), 0.1);
        // Play after the seek and restart resumes episode 3 from its paused state rather than
        // loading another episode.
        tap(R.id.play_podcast_play_pause_button);
        assertTrue("play resumes the paused episode", AppTestSupport.idleUntil(() -> playing(3), 30000));
        assertEquals(Integer.valueOf(2), PodcastFragment.podcastIndex);

        // From index 2, next wraps to index 0, which is episode 1.
        tap(R.id.play_podcast_next_button);
        assertTrue("next at the last episode plays the first", AppTestSupport.idleUntil(() -> playing(1), 30000));
        assertEquals(Integer.valueOf(0), PodcastFragment.podcastIndex);
    }

    @Test
    public void shareListButtonAndBackToLive() {
        startEpisode(2);
        tap(R.id.podcast_share_button);
        // The share button starts a chooser, and its wrapped EXTRA_INTENT carries the shared text
        // checked below.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must name the episode and end with the feed's episode anchor. The whole string
        // is the failure message, so a mismatch shows what was shared.
        assertTrue(shared, shared.contains("Episode 2: Music Stories") && shared.endsWith("podcast.json#episode2"));

        tap(R.id.play_podcast_list_button);
        // The list button leaves the play tab and shows the 3-row podcast list on the menu tab.
        assertEquals(3, rows(main, R.id.podcast_recycler_view, 3).getAdapter().getItemCount());
        assertEquals(MainActivity.menuTabIndex, main.getSelectedTab());

        tab(MainActivity.playTabIndex);
        tap(R.id.play_podcast_back_to_live_cardview);
        // The live station starts through a service, so each poll first runs the started services.
        // It then checks that the channel plays and that its metadata no longer names an episode.
        assertTrue("back to live plays the default station", AppTestSupport.idleUntil(() -> {
            AppTestSupport.runStartedServices();
            Object meta = BASS.BASS_ChannelGetTags(PlayFragment.getChannel(), BASS.BASS_TAG_META);
            return BASS.BASS_ChannelIsActive(PlayFragment.getChannel()) == BASS.BASS_ACTIVE_PLAYING
                    && meta != null && !meta.toString().contains("Episode");
        }, 30000));
        // Going back to live clears the app model and the podcast list held in static fields.
        assertNull(RadioTelveniaApplication.appModel);
        assertNull(PodcastFragment.podcasts);
        // The live bottom bar is shown again and the podcast one is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_audio_bottom_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
    }

    @Test
    public void nextEpisodeFollowsWhileTheAppIsInTheBackground() {
        startEpisode(1);
        // The user leaves the app (Home): the activity pauses, stops and saves its state.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // These three calls replay the Home key in the order Android uses. The wait below then
        // requires the player to move on to episode 2 with no activity in front.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnSaveInstanceState(main, new Bundle());
        assertTrue("the next episode plays in the background", AppTestSupport.idleUntil(() -> playing(2), 30000));
    }
}
