package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the chart tab's categories from the charts URL, a category's items, an item's detail. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobTest {
    /** The list with this id once it is shown and holds count rows (the first ones laid out). */
    static RecyclerView rows(MainActivity main, int id, int count) {
        assertTrue("list shows " + count + " rows", AppTestSupport.idleUntil(() -> {
            RecyclerView list = main.findViewById(id);
            return list != null && list.isShown() && list.getAdapter() != null
                    && list.getAdapter().getItemCount() == count && list.getChildCount() > 1;
        }, 10000));
        return main.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryItemOpensItsDetailWithPlay() {
        AppTestSupport.cacheLastConfig();
        MainActivity main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).view.performClick();
        RecyclerView categories = rows(main, R.id.podcast_category_list_recycler_view, 2);
        assertEquals("Top 5", text(categories.getChildAt(0), R.id.item_category_title));
        assertEquals("Podcast picks", text(categories.getChildAt(1), R.id.item_category_title));

        categories.getChildAt(1).performClick();
        RecyclerView items = rows(main, R.id.podcast_list_recycler_view, 3);
        assertEquals("Podcast picks", text(main.getWindow().getDecorView(), R.id.podcast_list_category_title_textview));
        assertEquals("Episode 2", text(items.getChildAt(1), R.id.item_track_title));

        items.getChildAt(1).performClick();
        AppTestSupport.idleUntil(() -> main.findViewById(R.id.detail_title) != null, 3000);
        View root = main.getWindow().getDecorView();
        assertEquals("Episode 2", text(root, R.id.detail_title));
        assertEquals("Radio 102 Podcast", text(root, R.id.detail_artist));
        assertEquals(View.VISIBLE, main.findViewById(R.id.detail_play_button).getVisibility());
    }
}
