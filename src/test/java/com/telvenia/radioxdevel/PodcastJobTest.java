/*
 * Opens the podcast list from the menu tab, plays the first episode from a tap, and waits until
 * the player, in podcast mode, moves on to the second episode by itself. playing(n) is the shared
 * poll: it runs started services and checks that the BASS channel plays with episode n in its
 * tags. Only then does it let the main looper run and read the player's buffering flag.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Podcast channel's episodes, one played in the player's podcast mode, then the next at its end. */
@RunWith(RobolectricTestRunner.class)
public class PodcastJobTest {
    /** Runs the started services and tells whether the player streams episode n and shows it playing. */
    static boolean playing(int n) {
        AppTestSupport.runStartedServices();
        int channel = PlayFragment.getChannel();
        Object meta = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META);
        // The quote after the number means "Episode 1" is not matched by a tag reading "Episode
        // 12'".
        if (BASS.BASS_ChannelIsActive(channel) != BASS.BASS_ACTIVE_PLAYING
                || meta == null || !meta.toString().contains("Episode " + n + "'"))
            return false;
        // The stream plays once its buffering view is posted: run that, then ask the player.
        shadowOf(Looper.getMainLooper()).idle();
        return !PlayFragment.isBuffering;
    }

    static boolean shows(MainActivity main, String title) {
        return title.equals(((TextView) main.findViewById(R.id.play_title_text_view)).getText().toString());
    }

    @Test
    public void episodeFromTheListPlaysAndTheNextFollows() {
        MainActivity main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).view.performClick();
        main.findViewById(R.id.dashboard_button_a3).performClick();
        // The rows are read only after the button has opened the podcast screen.
        RecyclerView list = ChartJobTest.rows(main, R.id.podcast_recycler_view, 3);
        assertEquals("Episode 1: Morning Talk",
                ((TextView) list.getChildAt(0).findViewById(R.id.podcast_row_title)).getText().toString());

        list.getChildAt(0).performClick();
        // Up to 30 s is allowed for the episode stream to load and buffer.
        assertTrue("the tapped episode plays", AppTestSupport.idleUntil(() -> playing(1), 30000));
        // Tapping an episode moves the app to the play tab.
        assertEquals(MainActivity.playTabIndex, main.getSelectedTab());
        // Podcast mode swaps the audio bottom bar for the podcast one.
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.play_audio_bottom_layout).getVisibility());
        // The shown length of "00:03" means the episode ends within seconds, so the next check
        // needs no long wait.
        assertTrue("its length is shown", AppTestSupport.idleUntil(() -> "00:03".equals(
                ((TextView) main.findViewById(R.id.play_podcast_timer_length)).getText().toString()), 3000));
        assertTrue("its title is shown", AppTestSupport.idleUntil(() -> shows(main, "Episode 1: Morning Talk"), 3000));

        // No tap here: the end of episode 1 is what starts episode 2.
        assertTrue("at its end the next episode plays", AppTestSupport.idleUntil(() -> playing(2), 30000));
        assertTrue("with its title", AppTestSupport.idleUntil(() -> shows(main, "Episode 2: Music Stories"), 3000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
    }
}
