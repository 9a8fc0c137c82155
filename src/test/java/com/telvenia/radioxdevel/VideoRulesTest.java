/*
 * Robolectric tests of how full-screen video opens. The first test posts rotation values on the
 * app's EventBus. It checks that PlayVideoActivity starts only for 270 while the shared videoView
 * plays, with the channel's url as the "VideoLive" extra. The second taps the second row of the
 * Videos list and checks that the full-screen activity gets that episode's stream.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.ChartJobTest.rows;
import static com.telvenia.radioxdevel.ChartJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.utils.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Full-screen video: turning the phone while a video plays, and the video-podcast list's items. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    @Test
    public void landscapeOpensFullScreenOnlyWhileTheVideoPlays() {
        MainActivity main = VideoJobTest.openVideoChannel();
        // 270 posted while the video is stopped must start nothing. The 500 ms idle gives the bus
        // handler time to run.
        EventBus.getInstance().post(270);
        AppTestSupport.idleUntil(() -> false, 500);
        assertNull("not while stopped", shadowOf(main).getNextStartedActivity());

        // No decoder runs under Robolectric: the view is started as prepared playback would.
        PlayVideoActivity.videoView.start();
        // 0 counts as portrait: even while playing it must not open full screen.
        EventBus.getInstance().post(0);
        AppTestSupport.idleUntil(() -> false, 500);
        assertNull("not in portrait", shadowOf(main).getNextStartedActivity());
        EventBus.getInstance().post(270);
        // Polls with peek so the intent stays queued for the checks that follow.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(RadioTelveniaApplication.getRadioResult().getChannel(1).url, intent.getSerializableExtra("VideoLive"));
    }

    @Test
    public void videoPodcastItemPlaysFullScreen() {
        MainActivity main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).view.performClick();
        assertEquals("Videos", text(main.getWindow().getDecorView(), R.id.dashboard_textview_d1));
        main.findViewById(R.id.dashboard_button_d1).performClick();
        // Row 1 is the list's second item, whose stream is expected to end in "/stream/episode2".
        rows(main, R.id.live_recycler_view, 2).getChildAt(1).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Built by hand from the captured intent, the activity takes over the static videoView, as
        // the parent check shows.
        PlayVideoActivity full = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        assertTrue(shadowOf(PlayVideoActivity.videoView).getVideoURIString().endsWith("/stream/episode2"));
        assertEquals(full.findViewById(R.id.PlayVideoActivity_video_layout), PlayVideoActivity.videoView.getParent());
    }
}
