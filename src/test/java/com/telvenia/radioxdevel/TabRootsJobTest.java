/*
 * A Robolectric test that walks the menu, media and user tabs of MainActivity, opening a screen in
 * each and pressing back to check that the tab returns to its root. Screens live in each tab
 * page's child fragment manager at an anchor view. shown looks them up there, and list waits until
 * a resumed screen of the wanted class shows a RecyclerView with items. Back is sent as a key
 * event to the activity, which decides whether a tab's stack is popped or the pager moves to the
 * home tab. Each wait goes through await, which fails the test after 15 s.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.*;
import com.telvenia.radioxdevel.model.Channel;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu, media and user tabs show their roots; screens opened in a tab and back return to them. */
@RunWith(RobolectricTestRunner.class)
public class TabRootsJobTest {
    private MainActivity main;

    @Test
    public void tabsShowTheirRootsAndBackPopsToThem() {
        main = AppTestSupport.launch();

        // Menu tab: dashboard -> "Menu" screen -> its schedule section -> back, back.
        tapTab(MainActivity.menuTabIndex);
        // The dashboard must be the menu tab's first screen before its buttons are used.
        await("menu root", () -> shown(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor) instanceof DashboardFragment);
        List<Channel> buttons = RadioTelveniaApplication.getRadioResult().getMediaSections().get(0).getChannels();
        // Finds the first "Menu" channel in the first media section, and its index picks the
        // matching dashboard button. The loop relies on such a channel existing.
        int menu = 0;
        while (!buttons.get(menu).type.equals("Menu")) {
            menu++;
        }
        shown(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor).requireView()
                .findViewById(DashboardJobTest.BUTTONS[menu]).performClick();
        RecyclerView sections = list(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor, MenuFragment.class);
        // The menu screen is expected to list 5 sections.
        assertEquals("menu sections", 5, sections.getAdapter().getItemCount());
        // Row 0 is the timer section, which opens the schedule in the same anchor.
        row(sections, 0).performClick();
        await("timer section opens the schedule",
                () -> shown(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor) instanceof ScheduleFragment);
        // Each back pops one screen off the menu tab's stack: first the schedule, then the menu
        // screen, leaving the dashboard.
        back();
        await("back to the menu screen",
                () -> shown(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        back();
        await("back to the dashboard",
                () -> shown(MainActivity.menuTabIndex, R.id.menu_wrapper_anchor) instanceof DashboardFragment);

        // Media tab: the media section's channels -> the first (News) -> back.
        tapTab(MainActivity.mediaTabIndex);
        RecyclerView media = list(MainActivity.mediaTabIndex, R.id.media_wrapper_anchor, MediaFragment.class);
        List<Channel> channels = RadioTelveniaApplication.getRadioResult().getMediaSection().getChannels();
        // The media list shows one row per channel of the media section, in order, so row 0
        // carries the first channel's name.
        assertEquals(channels.size(), media.getAdapter().getItemCount());
        assertEquals(channels.get(0).name,
                ((TextView) row(media, 0).findViewById(R.id.media_row_name)).getText().toString());
        row(media, 0).performClick();
        // Called only to wait: the detail screen must be resumed in the same anchor with a
        // non-empty list.
        list(MainActivity.mediaTabIndex, R.id.media_wrapper_anchor, MediaDetailFragment.class);
        back();
        // Back pops the detail, and the channel list must come back with its items.
        list(MainActivity.mediaTabIndex, R.id.media_wrapper_anchor, MediaFragment.class);

        // User tab: settings page first, the favourites page from its tab; back goes to the home tab.
        tapTab(MainActivity.userTabIndex);
        await("user root", () -> main.getFragment(MainActivity.userTabIndex) instanceof UserFragment
                && main.getFragment(MainActivity.userTabIndex).getView() != null);
        // The user tab's root view is fetched once, after the wait shows it exists, and reused for
        // the page checks.
        View user = main.getFragment(MainActivity.userTabIndex).requireView();
        await("settings page", () -> user.findViewById(R.id.user_settings_anchor).getVisibility() == View.VISIBLE
                && user.findViewById(R.id.settings_autoplay_switch) != null);
        ((TabLayout) user.findViewById(R.id.user_tab_layout)).getTabAt(1).view.performClick();
        // The favourites page counts as shown only when its anchor is visible, settings is gone, a
        // FavoriteFragment is attached under its tag and its list exists.
        await("favourites page", () -> user.findViewById(R.id.user_favorite_anchor).getVisibility() == View.VISIBLE
                && user.findViewById(R.id.user_settings_anchor).getVisibility() == View.GONE
                && main.getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG) != null
                && user.findViewById(R.id.favorite_list_recycler_view) != null);
        // On the user tab, back leaves the tab for the home tab instead of popping a screen.
        back();
        ViewPager pager = main.findViewById(R.id.pager);
        await("back from the user tab goes home", () -> pager.getCurrentItem() == MainActivity.homeTabIndex);
    }

    private void tapTab(int index) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(index).view.performClick();
    }

    private void back() {
        // Only the key-down event is sent, straight to the activity's key handling.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private Fragment shown(int tab, int anchor) {
        Fragment page = main.getFragment(tab);
        // Returns null while the tab's page is not created yet, so waits keep polling instead of
        // throwing.
        return page == null ? null : page.getChildFragmentManager().findFragmentById(anchor);
    }

    /** Waits for a screen of this class in the tab's anchor with its loaded list, and returns the list. */
    private RecyclerView list(int tab, int anchor, Class<?> screen) {
        // A one-element array lets the lambda hand the found list back to the caller.
        RecyclerView[] found = new RecyclerView[1];
        await(screen.getSimpleName() + " with items", () -> {
            Fragment f = shown(tab, anchor);
            // The checks run in this order so requireView is called only on a resumed screen of
            // the right class. The screen's root view must itself be the RecyclerView.
            if (!screen.isInstance(f) || !f.isResumed() || !(f.requireView() instanceof RecyclerView)) {
                return false;
            }
            found[0] = (RecyclerView) f.requireView();
            // An empty adapter means the list has not loaded yet, so the wait goes on.
            return found[0].getAdapter().getItemCount() > 0;
        });
        return found[0];
    }

    private static View row(RecyclerView list, int position) {
        // Row views exist only after layout, so the holder is polled until that position is bound.
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void await(String what, BooleanSupplier cond) {
        assertTrue(what, idleUntil(cond, 15000));
    }
}
