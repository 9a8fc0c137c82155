/*
 * A single Robolectric test of the autoplay and level-meter switches. First it checks that both
 * start on: the station plays by itself and the left meter moves. It then taps both switches and
 * checks that false is stored under each preference key. Last it checks the effects: after a
 * restart the meter stays at 0 during playback, and a picked video station is shown without
 * playing. The steps run in one sequence on the shared main field, switching tabs between them.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The autoplay and level-meter switches on the user tab's settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private MainActivity main;

    private void tapPlay() {
        // The same button both stops and starts the station, so two taps give a fresh start.
        main.findViewById(R.id.play_play_pause_button).performClick();
    }

    @Test
    public void switchesAreStoredAndRead() {
        main = AppTestSupport.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String autoplayKey = main.getString(R.string.sp_key_settings_autoplay);
        String meterKey = main.getString(R.string.sp_key_settings_meter);
        ProgressBar meter = main.findViewById(R.id.db_level_progress_bar_left);
        // Both default to on: the station starts by itself and the meter moves.
        assertTrue("autoplay", idleUntil(AppTestSupport::playing, 10000));
        // A progress above 0 on the left meter bar shows the meter is fed while playing.
        assertTrue("meter", idleUntil(() -> meter.getProgress() > 0, 5000));

        TabLayout tabs = main.findViewById(R.id.tbl);
        // Index 4 is taken as the tab holding the settings page. The 500 ms idle lets it lay out
        // before its switches are looked up.
        tabs.getTabAt(4).view.performClick();
        idleUntil(() -> false, 500);
        CompoundButton autoplay = main.findViewById(R.id.settings_autoplay_switch);
        CompoundButton meterSwitch = main.findViewById(R.id.settings_meter_switch);
        assertTrue(autoplay.isShown() && autoplay.isChecked() && meterSwitch.isChecked());
        autoplay.performClick();
        meterSwitch.performClick();
        // With true as the default, these checks pass only if the clicks actually wrote false.
        assertFalse(prefs.getBoolean(autoplayKey, true));
        assertFalse(prefs.getBoolean(meterKey, true));

        // Meter off: playing again leaves the meter still.
        tabs.getTabAt(2).view.performClick();
        // Tab 2 holds the play button. This first tap stops the station that autoplay started.
        tapPlay();
        assertTrue("stopped", idleUntil(() -> !AppTestSupport.playing(), 5000));
        // Not asserted. It just gives the meter time to fall back before the restart.
        idleUntil(() -> meter.getProgress() == 0, 3000);
        tapPlay();
        assertTrue("played", idleUntil(AppTestSupport::playing, 10000));
        // After 1.5 s of playback with the meter off, the bar must still read 0.
        idleUntil(() -> false, 1500);
        assertEquals(0, meter.getProgress());

        // Autoplay off: a video station picked from the station list is shown, not played.
        AppTestSupport.pickStation(main, "Radio X TV");
        // With autoplay off, the station still switches the player to video mode, but videoPlaying
        // stays false.
        assertTrue(PlayFragment.isVideoMode());
        assertTrue(main.findViewById(R.id.play_video_play_pause_button).isShown());
        assertFalse(PlayFragment.videoPlaying);
    }
}
