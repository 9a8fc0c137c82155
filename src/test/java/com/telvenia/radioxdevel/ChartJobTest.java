/*
 * Walks the chart tab from its category list through an item list and a detail screen to playback,
 * then restores an item list from parcelled arguments. rows() polls the main looper until a
 * RecyclerView is shown with the expected item count and at least two laid-out children, and
 * text() reads a TextView. Lists are fetched again after each navigation step.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chart tab's categories from the charts URL, a category's items, an item's detail, and
 * a track with audio played from it as a podcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartJobTest {
    /** The list with this id once it is shown and holds count rows (the first ones laid out). */
    static RecyclerView rows(MainActivity main, int id, int count) {
        assertTrue("list shows " + count + " rows", AppTestSupport.idleUntil(() -> {
            RecyclerView list = main.findViewById(id);
            // getChildCount() > 1 makes sure children 0 and 1, which callers use, are laid out and
            // not just counted by the adapter.
            return list != null && list.isShown() && list.getAdapter() != null
                    && list.getAdapter().getItemCount() == count && list.getChildCount() > 1;
        }, 10000));
        // The list is looked up again because the lambda's local is not visible here; if the wait
        // timed out, the assertion has already failed.
        return main.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryItemOpensItsDetailAndPlays() {
        MainActivity main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).view.performClick();
        // Two categories in order: the first opens five items, the second three.
        RecyclerView categories = rows(main, R.id.podcast_category_list_recycler_view, 2);
        assertEquals("Top 5", text(categories.getChildAt(0), R.id.item_category_title));
        assertEquals("Podcast picks", text(categories.getChildAt(1), R.id.item_category_title));

        categories.getChildAt(0).performClick();
        rows(main, R.id.podcast_list_recycler_view, 5).getChildAt(0).performClick();
        AppTestSupport.idleUntil(() -> main.findViewById(R.id.detail_play_button) != null, 3000);
        // The first item of the first category has no audio, so its play button is hidden.
        assertEquals("a track without audio opens without play", View.GONE,
                main.findViewById(R.id.detail_play_button).getVisibility());
        // Two backs: the first leaves the detail for the item list, the second leaves the item
        // list for the categories.
        main.findViewById(R.id.back_imagebutton).performClick();
        main.findViewById(R.id.back_imagebutton).performClick();

        categories = rows(main, R.id.podcast_category_list_recycler_view, 2);
        categories.getChildAt(1).performClick();
        RecyclerView items = rows(main, R.id.podcast_list_recycler_view, 3);
        FragmentManager charts = main.getFragment(MainActivity.chartTabIndex).getChildFragmentManager();
        // Kept so its arguments can be parcelled at the end, after playback has rebuilt the pages.
        Fragment list = charts.findFragmentById(R.id.chart_wrapper_anchor);
        assertEquals("Podcast picks", text(main.getWindow().getDecorView(), R.id.podcast_list_category_title_textview));
        assertEquals("Episode 2", text(items.getChildAt(1), R.id.item_track_title));

        items.getChildAt(1).performClick();
        AppTestSupport.idleUntil(() -> main.findViewById(R.id.detail_title) != null, 3000);
        View root = main.getWindow().getDecorView();
        assertEquals("Episode 2", text(root, R.id.detail_title));
        assertEquals("Radio 102 Podcast", text(root, R.id.detail_artist));
        assertEquals(View.VISIBLE, main.findViewById(R.id.detail_play_button).getVisibility());

        main.findViewById(R.id.detail_play_button).performClick();
        // Waits up to 30 s for playback; then the player tab must be the selected one.
        assertTrue("the track plays as a podcast", AppTestSupport.idleUntil(() -> PodcastJobTest.playing(2), 30000));
        assertEquals(MainActivity.playTabIndex, main.getSelectedTab());
        // The pages were rebuilt when the track played: the chart tab is back at its one root screen.
        assertEquals(1, charts.getBackStackEntryCount());
        assertNotNull(RadioTelveniaApplication.appModel.song);
        // A single-track list hides both the previous and next buttons.
        assertEquals("one track: no prev or next", View.GONE,
                main.findViewById(R.id.play_podcast_next_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.play_podcast_prev_button).getVisibility());

        main.findViewById(R.id.play_podcast_list_button).performClick();
        // Idles for 300 ms so the tab switch is applied before the check.
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals("its list button goes back to the chart", MainActivity.chartTabIndex, main.getSelectedTab());

        // A list restored from parcelled arguments, as after the process was ended, shows its category.
        Parcel parcel = Parcel.obtain();
        // Round-trips the arguments through a Parcel, so only parcelable content survives, as
        // after the process is ended.
        parcel.writeBundle(list.getArguments());
        parcel.setDataPosition(0);
        // Built through the manager's FragmentFactory, as the system does on restore, rather than
        // with a direct constructor call.
        Fragment restored = charts.getFragmentFactory().instantiate(getClass().getClassLoader(), PodcastListFragment.class.getName());
        restored.setArguments(parcel.readBundle(getClass().getClassLoader()));
        // commitNow attaches the fragment synchronously, so rows() polls the new list rather than
        // the old one.
        charts.beginTransaction().replace(R.id.chart_wrapper_anchor, restored).commitNow();
        assertEquals("Episode 2", text(rows(main, R.id.podcast_list_recycler_view, 3).getChildAt(1), R.id.item_track_title));
        assertEquals("Podcast picks", text(main.getWindow().getDecorView(), R.id.podcast_list_category_title_textview));
    }
}
