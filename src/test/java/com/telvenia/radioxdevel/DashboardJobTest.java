/*
 * Launches the main activity, waits for autoplay, moves to another station with the next button,
 * then opens the menu tab that hosts the dashboard. It checks the on-air header against the
 * schedule slot found from Rome time and the detail that header opens. Then, for each channel of
 * the first media section up to the fifteen buttons, it checks the button's label, clicks it and
 * waits for its effect: a type in SCREENS must anchor that fragment with content, while tab and
 * live types must switch the pager or the playback. After each button the dashboard is brought
 * back, by Back for anchored screens or by the menu tab otherwise, so the next button is found on
 * a resumed dashboard.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.*;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ProgramSlot;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's on-air header and every configured button, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {
    /**
     * Order matters: the i-th id is paired with the i-th channel of the first media section,
     * reading the grid row by row from a1 to e3.
     */
    static final int[] BUTTONS = {R.id.dashboard_button_a1, R.id.dashboard_button_a2,
            R.id.dashboard_button_a3, R.id.dashboard_button_b1, R.id.dashboard_button_b2,
            R.id.dashboard_button_b3, R.id.dashboard_button_c1, R.id.dashboard_button_c2,
            R.id.dashboard_button_c3, R.id.dashboard_button_d1, R.id.dashboard_button_d2,
            R.id.dashboard_button_d3, R.id.dashboard_button_e1, R.id.dashboard_button_e2,
            R.id.dashboard_button_e3};
    /**
     * Channel type to the fragment class its button must put in the menu tab's anchor; types not
     * here go to the switch in the loop, and a type in neither fails the test.
     */
    static final Map<String, Class<?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put("Podcast", PodcastFragment.class);
        SCREENS.put("JsonFeed", PodcastFragment.class);
        SCREENS.put("News", MediaDetailFragment.class);
        SCREENS.put("Feed", MediaDetailFragment.class);
        SCREENS.put("Html", WebViewFragment.class);
        SCREENS.put("Planning", ScheduleFragment.class);
        SCREENS.put("Frequencies", FrequencyFragment.class);
        SCREENS.put("Menu", MenuFragment.class);
        SCREENS.put("VideoPodcast", LiveFragment.class);
    }

    /**
     * Set at the start of the test; anchored, openTab and dashboardView all read it.
     */
    private MainActivity main;

    @Test
    public void headerAndEveryButtonOpenTheirScreens() {
        main = AppTestSupport.launch();
        ViewPager pager = main.findViewById(R.id.pager);
        TextView title = main.findViewById(R.id.main_textview_title);
        // Another station plays first, so the dashboard's live button has something to switch.
        await("autoplay", AppTestSupport::playing);
        main.findViewById(R.id.play_next_button).performClick();
        // A title different from the default channel's name shows the next button changed station,
        // not autoplay still running the first one.
        await("next station plays", () -> !title.getText().toString().equals(
                RadioTelveniaApplication.getRadioResult().getDefaultChannel().name) && AppTestSupport.playing());
        openTab(MainActivity.menuTabIndex);

        // The header names the slot on air now (Rome time) and a tap opens its detail.
        await("schedule loaded", () -> !ScheduleFragment.schedule.isEmpty());
        // The header view is looked up once the schedule is loaded, since the dashboard fills it
        // from that schedule.
        TextView onAirView = dashboardView().findViewById(R.id.dashboard_onair_textview);
        await("on-air header", () -> onAirView.getText().toString().equals(
                main.getString(R.string.dashboard_on_air_now) + ": " + onAirNow().toUpperCase()));
        // Taken before the tap, so the detail title is compared with the slot on air when the
        // header was tapped.
        String onAir = onAirNow();
        dashboardView().findViewById(R.id.dashboard_top_layout).performClick();
        // The detail replaces the dashboard in the menu tab's anchor, which is why anchored() sees
        // it.
        await("programme detail", () -> anchored() instanceof ProgramDetailFragment);
        assertEquals(onAir, ((TextView) anchored().requireView()
                .findViewById(R.id.program_detail_title)).getText().toString());
        backToDashboard();

        List<Channel> channels = RadioTelveniaApplication.getRadioResult().getMediaSections().get(0).getChannels();
        // More than ten channels make most of the grid take part; the loop stops at the smaller of
        // the channel count and the fifteen buttons.
        assertTrue(channels.size() > 10);
        for (int i = 0; i < Math.min(channels.size(), BUTTONS.length); i++) {
            Channel channel = channels.get(i);
            String what = "button " + i + " (" + channel.type + ")";
            View button = dashboardView().findViewById(BUTTONS[i]);
            // The label is the second child of the button's parent, so the check depends on the
            // layout keeping the text at index 1.
            assertEquals(what + " label", channel.name, ((TextView) ((ViewGroup) button.getParent())
                    .getChildAt(1)).getText().toString());
            button.performClick();
            Class<?> screen = SCREENS.get(channel.type);
            // A mapped screen passes only when it is anchored, has a view and that view holds
            // content, so a screen that opens empty still fails.
            if (screen != null) {
                await(what + " opens " + screen.getSimpleName(), () -> screen.isInstance(anchored())
                        && anchored().getView() != null && hasContent(anchored().getView(), channel));
                backToDashboard();
                continue;
            }
            switch (channel.type) {
                case "MediaTab":
                    // Tab channels switch the pager instead of anchoring a screen, so the pager's
                    // current item is the only check.
                    await(what, () -> pager.getCurrentItem() == MainActivity.mediaTabIndex);
                    break;
                case "Chart":
                    await(what, () -> pager.getCurrentItem() == MainActivity.chartTabIndex);
                    break;
                case "VideoLive":
                    // startsWith lets the player's URI carry extra text after the channel URL;
                    // String.valueOf turns a null URI into "null", which fails the check instead
                    // of throwing.
                    await(what + " plays video", () -> pager.getCurrentItem() == MainActivity.playTabIndex
                            && PlayFragment.isVideoMode() && PlayVideoActivity.videoView != null
                            && String.valueOf(shadowOf(PlayVideoActivity.videoView).getVideoURIString())
                            .startsWith(channel.url));
                    break;
                case "AudioLive":
                    // The title must show this channel, so an older station still playing does not
                    // pass.
                    await(what + " plays " + channel.name, () -> pager.getCurrentItem() == MainActivity.playTabIndex
                            && !PlayFragment.isVideoMode() && AppTestSupport.playing()
                            && channel.name.equals(title.getText().toString()));
                    break;
                default:
                    throw new AssertionError(what + " has no screen");
            }
            // The cases of the switch leave the menu tab, so it is reopened rather than going
            // Back.
            openTab(MainActivity.menuTabIndex);
        }
    }

    /** The title of today's first slot whose start and end (inclusive) hold the time in Rome. */
    private static String onAirNow() {
        // LocalTime's text begins with zero-padded HH:mm, so the first five characters give for
        // example "09:30", which compares as a string inside a slot from "09:00" to "10:00"; the
        // comparison orders correctly only if slot times share that form. An empty string is
        // returned when no slot holds the time.
        String now = LocalTime.now(ZoneId.of("Europe/Rome")).toString().substring(0, 5);
        for (ProgramSlot slot : ScheduleFragment.schedule.get(PlayFragment.getDayOfWeekKey())) {
            if (now.compareTo(slot.startTime) >= 0 && now.compareTo(slot.endTime) <= 0) {
                return slot.title;
            }
        }
        return "";
    }

    /** A list screen shows the items it loaded; the web page loads the channel's URL. */
    private static boolean hasContent(View view, Channel channel) {
        // WebView is itself a ViewGroup, so it is tested first; otherwise the search would descend
        // into it and never compare its URL.
        if (view instanceof WebView) {
            return channel.url.equals(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getAdapter().getItemCount() > 0;
        }
        // Depth-first over the children; the first child holding content ends the search with
        // true.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasContent(((ViewGroup) view).getChildAt(i), channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openTab(int index) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(index).view.performClick();
        // A resumed dashboard with a view is required, so the following findViewById calls on
        // dashboardView do not hit a detached or missing view.
        await("tab " + index + " shows the dashboard", () -> anchored() instanceof DashboardFragment
                && anchored().getView() != null && anchored().isResumed());
    }

    private void backToDashboard() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("back shows the dashboard", () -> anchored() instanceof DashboardFragment
                && anchored().getView() != null && anchored().isResumed());
    }

    private Fragment anchored() {
        // Before the pager has created the menu page this gives null, which the instanceof checks
        // in the waits treat as not ready.
        Fragment page = main.getFragment(MainActivity.menuTabIndex);
        return page == null ? null : page.getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    private View dashboardView() {
        // requireView throws when the anchored fragment has no view, so callers use it only after
        // a wait has shown the dashboard's view.
        return anchored().requireView();
    }

    private static void await(String what, BooleanSupplier cond) {
        // Every wait shares a 15000 ms cap; on timeout idleUntil gives false and the message names
        // the step that failed.
        assertTrue(what, idleUntil(cond, 15000));
    }
}

