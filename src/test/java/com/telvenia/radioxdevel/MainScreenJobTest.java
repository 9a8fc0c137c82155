/*
 * Drives the launched main activity as a user would: it waits for autoplay and the level meter,
 * checks the five tabs, the theme colours and the toolbar screens, then uses the play bar's volume
 * controls and the back key until the exit dialog sends the app home. The steps share state and
 * must run in this order: each toolbar screen is closed before the next opens, and the volume
 * checked after the hardware key builds on the level set from the seek bar. The helpers find
 * views, read the fragment in the main anchor and send a key, then let the app settle.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.MediaListFragment;
import com.telvenia.radioxdevel.fragments.MenuListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen a user reaches from the launcher, driven by taps and keys. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {
    /**
     * Set by the test from AppTestSupport.launch; the helpers read it, so they work only after
     * launch.
     */
    private MainActivity main;

    private View view(int id) {
        return main.findViewById(id);
    }

    private Fragment shown() {
        // Screens opened from the toolbar are read from this container, while the tab pages are
        // read through main.getFragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    private void key(int code) {
        // Only an ACTION_DOWN event is sent, which is enough for the activity to act on the key.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // A condition that is never true keeps idleUntil from finishing early, so the key's
        // effects settle before the next assertion.
        idleUntil(() -> false, 300);
    }

    @Test
    public void mainScreenFromLauncher() {
        main = AppTestSupport.launch();
        // The level meter moves while the autoplayed station plays.
        ProgressBar meter = (ProgressBar) view(R.id.db_level_progress_bar_left);
        // Autoplay is left on here, unlike in the player tests, so the station starts without a
        // tap and the meter is checked only once it plays.
        assertTrue("autoplay", idleUntil(AppTestSupport::playing, 10000));
        assertTrue("meter", idleUntil(() -> meter.getProgress() > 0, 5000));
        TabLayout tabs = (TabLayout) view(R.id.tbl);
        TextView title = (TextView) view(R.id.main_textview_title);

        // Five tabs from the config's sections, the player (home) selected, the station as title.
        Class<?>[] pages = {MenuListFragment.class, MediaListFragment.class, PlayFragment.class,
                ChartWrapperFragment.class, UserFragment.class};
        // The tab order fixes the indices used later: 2 is the player, 3 the chart tab.
        assertEquals(pages.length, tabs.getTabCount());
        for (int i = 0; i < pages.length; i++) {
            assertTrue(pages[i].isInstance(main.getFragment(i)));
        }
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals("Radio X Live", title.getText().toString());

        // Theme colours from uiConfig.
        assertEquals(Color.parseColor("#1E2A38"), ((ColorDrawable) view(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor("#16202B"), ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(Color.parseColor("#16202B"), ((ColorDrawable) view(R.id.play_bar_view).getBackground()).getColor());
        assertEquals(Color.parseColor("#37474F"), ((ColorDrawable) view(R.id.main_meter_view).getBackground()).getColor());

        // Toolbar: info button (no logo mode), frequencies, settings; back appears on a screen.
        assertEquals(View.GONE, view(R.id.back_imagebutton).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_logo).getVisibility());
        view(R.id.settings_imagebutton).performClick();
        // Waits up to 2 s for the fragment to appear, then asserts, so a timeout fails on the
        // assertion that follows.
        idleUntil(() -> shown() instanceof SettingsFragment, 2000);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(View.GONE, view(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.back_imagebutton).getVisibility());
        // The toolbar back button restores the pager at once; the checks follow without idling.
        view(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, view(R.id.pager).getVisibility());
        assertEquals(View.GONE, view(R.id.back_imagebutton).getVisibility());
        view(R.id.info_imagebutton).performClick();
        idleUntil(() -> shown() instanceof ContactFragment, 2000);
        assertTrue(shown() instanceof ContactFragment);
        // The hardware back key closes the contact screen just as the toolbar back button closed
        // settings.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, view(R.id.pager).getVisibility());
        view(R.id.freq_imagebutton).performClick();
        idleUntil(() -> shown() instanceof FrequencyFragment, 2000);
        assertTrue(shown() instanceof FrequencyFragment);
        // Closes the frequency screen so that the pager is back before a tab is tapped.
        key(KeyEvent.KEYCODE_BACK);

        // Another tab: the play bar slides in; its volume button opens the volume bar.
        tabs.getTabAt(3).view.performClick();
        idleUntil(() -> view(R.id.play_bar_view).getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, view(R.id.play_bar_view).getVisibility());
        assertEquals(main.getString(R.string.tab_chart_name), title.getText().toString());
        view(R.id.playbar_volume_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.playbar_volume_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.playbar_info_layout).getVisibility());
        AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
        ((SeekBar) view(R.id.playbar_volume_seek_bar)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        view(R.id.playbar_volume_button).performClick();
        assertEquals(View.GONE, view(R.id.playbar_volume_layout).getVisibility());

        // Hardware volume key: the play bar's volume bar shows and sets the new level, one step;
        // the key goes no further, so the system does not step the volume again.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, view(R.id.playbar_volume_layout).getVisibility());
        // 3 from the seek bar plus one volume-up step gives 4, on both the bar and the stream.
        assertEquals(4, ((SeekBar) view(R.id.playbar_volume_seek_bar)).getProgress());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back from another tab goes home (player tab), where the play bar hides.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(View.GONE, view(R.id.play_bar_view).getVisibility());

        // Back at home while playing asks: exit, cancel or background.
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.exit_dialog_msg),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is the background choice: it starts a home-category intent, which is
        // read back below.
        exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> false, 200);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
