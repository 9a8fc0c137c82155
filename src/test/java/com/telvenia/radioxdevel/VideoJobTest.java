/*
 * Robolectric tests of a video channel in the player. openVideoChannel, also used by
 * VideoRulesTest, clears the static PlayVideoActivity.videoView and wasPlaying, launches the app,
 * taps the dashboard's "Radio X TV" button and waits for the play tab to show the video layout.
 * The test then checks the stream URI, the on-air programme's range against the clock, and mute
 * and unmute through the music stream's volume. It also checks that the static videoView passes to
 * the full-screen PlayVideoActivity, which is built from the intent MainActivity started.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.ChartJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A video channel in the player with the programme on air, mute, and full screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
    /** Resets the shared video state, launches the app and picks "Radio X TV" on the dashboard. */
    static MainActivity openVideoChannel() {
        // These statics outlive a test, so they are reset before launch. The wait below can then
        // detect the new view as non-null.
        PlayVideoActivity.videoView = null;
        PlayVideoActivity.wasPlaying = null;
        MainActivity main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).view.performClick();
        View root = main.getWindow().getDecorView();
        assertEquals("Radio X TV", text(root, R.id.dashboard_textview_a2));
        main.findViewById(R.id.dashboard_button_a2).performClick();
        // All three must hold together: the play tab is selected, the video view exists and the
        // video layout is visible.
        assertTrue("the player shows the video channel", AppTestSupport.idleUntil(() ->
                main.getSelectedTab() == MainActivity.playTabIndex && PlayVideoActivity.videoView != null
                        && main.findViewById(R.id.play_video_layout).getVisibility() == View.VISIBLE, 5000));
        return main;
    }

    @Test
    public void videoChannelWithProgrammeMuteAndFullScreen() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A known volume of 5 lets the unmute step check that the earlier level comes back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity main = openVideoChannel();
        View root = main.getWindow().getDecorView();
        // The view must be loaded with the url of config channel 1.
        String stream = RadioTelveniaApplication.getRadioResult().getChannel(1).url;
        assertEquals(stream, shadowOf(PlayVideoActivity.videoView).getVideoURIString());
        assertEquals(View.GONE, main.findViewById(R.id.play_audio_layout).getVisibility());
        assertEquals("Radio X TV", text(root, R.id.main_textview_title));

        // The title is filled from the schedule after the player shows, so it is polled until
        // non-empty.
        assertTrue("the programme on air, from the schedule", AppTestSupport.idleUntil(
                () -> !text(root, R.id.play_video_title).isEmpty(), 10000));
        // The range text must be exactly two HH:mm times joined by " – ".
        Matcher range = Pattern.compile("(\\d\\d:\\d\\d) – (\\d\\d:\\d\\d)").matcher(text(root, R.id.play_video_date_range));
        assertTrue(range.matches());
        // Compares HH:mm strings. Zero padding makes string order equal time order, for example
        // "09:05" sorts before "10:00".
        String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date());
        assertTrue(now + " in " + range.group(0), now.compareTo(range.group(1)) >= 0 && now.compareTo(range.group(2)) <= 0);

        main.findViewById(R.id.play_video_volume_button).performClick();
        // The first tap sets the music stream to 0, and the second must restore 5.
        assertEquals("mute", 0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals("unmute restores the volume", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        main.findViewById(R.id.play_video_fullscreen_button).performClick();
        // Polls with peek so the intent stays queued for getNextStartedActivity on the next line.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the full-screen activity is built by
        // hand from the captured intent.
        ActivityController<PlayVideoActivity> fullScreen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        PlayVideoActivity full = fullScreen.get();
        assertEquals("full screen plays the channel", stream, shadowOf(PlayVideoActivity.videoView).getVideoURIString());
        // The one static videoView is moved into the full-screen layout, so its parent now belongs
        // to that activity.
        assertEquals(full.findViewById(R.id.PlayVideoActivity_video_layout), PlayVideoActivity.videoView.getParent());

        // Left while the video stands still, full screen opens again later and stays open.
        fullScreen.pause().stop().destroy();
        // The first full-screen activity was destroyed while the video was not playing. A second
        // one must open and not be finishing right after setup.
        main.findViewById(R.id.play_video_fullscreen_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        PlayVideoActivity again = Robolectric.buildActivity(PlayVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(again.isFinishing());
    }
}
