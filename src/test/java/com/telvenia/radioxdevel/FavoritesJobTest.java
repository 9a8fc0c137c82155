/*
 * Starts playback, adds one song straight to favourites, stops the player so the live song stays
 * fixed, then drives the heart through add, duplicate check, remove and re-add, checking the
 * stored list, the icon resource and the snackbar text each time. It then follows the snackbar's
 * action to the user tab's favourites list, swipes the second row away with built touch events and
 * taps Undo, checking both the stored order and the rows on screen. The helpers search the
 * window's decor view for snackbar views and read row titles after a short idle.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites and their rules: the heart adds the live song first (no duplicates) and a second tap removes
 * it; the snackbar opens the favourites page of the user tab; a swipe removes, Undo puts it back.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    @Test
    public void heartedSongIsListedRemovedBySwipeAndPutBackByUndo() {
        MainActivity main = AppTestSupport.launchPlaying();
        ChartItem other = new ChartItem("Other song", "Other artist");
        // Added first, so the live song added next comes before it in the newest-first list.
        assertTrue(other.addToFavorites(main));
        // Stopped, the live song cannot change between the taps.
        main.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !AppTestSupport.playing(), 5000));
        // Read after stopping, so this is the song the heart acts on for every tap below.
        ChartItem song = PlayFragment.currentSong;
        ImageView heart = main.findViewById(R.id.play_heart_button);
        heart.performClick();
        assertEquals("newest first", Arrays.asList(song, other), RadioTelveniaApplication.getFavoriteSongs());
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertSnackbarText(main, R.string.added_favorites_snack_msg);
        // A separate object with the same title and artist is refused, so a duplicate is found by
        // those values, not by identity.
        assertFalse("no duplicates", new ChartItem(song.title, song.artist).addToFavorites(main));
        heart.performClick();
        assertEquals(Arrays.asList(other), RadioTelveniaApplication.getFavoriteSongs());
        assertEquals(R.drawable.ic_ms_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertSnackbarText(main, R.string.removed_favorites_snack_msg);
        // This third tap adds the live song back, so the list again holds song then other, and its
        // snackbar offers the way to the favourites page.
        heart.performClick();

        clickSnackbarAction(main, R.string.goto_favorites_snack_msg);
        assertTrue("the user tab", AppTestSupport.idleUntil(() -> main.getSelectedTab() == MainActivity.userTabIndex, 2000));
        RecyclerView list = main.findViewById(R.id.favorite_list_recycler_view);
        // Two rows, song and other, show that the page read the stored list after the re-add.
        assertTrue("its favourites page", AppTestSupport.idleUntil(() -> list.isShown() && list.getChildCount() == 2, 2000));
        assertEquals(Arrays.asList(song.title, other.title), titles(list));

        // Idling is kept short from the swipe to Undo: the looper's clock runs ahead of real time.
        swipeLeft(list, list.getChildAt(1));
        assertEquals(Arrays.asList(song), RadioTelveniaApplication.getFavoriteSongs());
        clickSnackbarAction(main, R.string.undo_snack_msg);
        // Undo must restore the entry at its old index, not append it, so the order after Undo
        // matches the order before the swipe.
        assertEquals("back in its place", Arrays.asList(song, other), RadioTelveniaApplication.getFavoriteSongs());
        assertEquals(Arrays.asList(song.title, other.title), titles(list));
    }

    private static List<String> titles(RecyclerView list) {
        // The condition never holds, so this just runs the main looper for 300 ms to let pending
        // layout finish before the rows are read; the result is ignored.
        AppTestSupport.idleUntil(() -> false, 300);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_track_title)).getText().toString());
        }
        return titles;
    }

    /** Swipes the item of a list to the left as a finger does, until the list has let it go. */
    private static void swipeLeft(RecyclerView list, View item) {
        // Taken before the gesture, so a smaller count afterwards shows the adapter dropped a row.
        int count = list.getAdapter().getItemCount();
        float y = item.getTop() + item.getHeight() / 2f;
        // The finger starts 10 px inside the right edge and moves left a tenth of the width every
        // 10 ms; for a width of 1080 it goes from 1070 to 962 and on to -10, and lifts at -10
        // after 120 ms.
        float x = item.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x - i * item.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
                x - item.getWidth(), y, 0));
        assertTrue("swiped away", AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() < count, 3000));
    }

    private static void assertSnackbarText(Activity activity, int textRes) {
        assertTrue("snackbar " + activity.getString(textRes), AppTestSupport.idleUntil(() -> {
            // Searched from the decor view, which holds the snackbar wherever it is attached in
            // the activity.
            TextView view = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            return view != null && view.getText().toString().equals(activity.getString(textRes));
        }, 3000));
    }

    /** Taps the action of the snackbar on screen that reads the given text, once it shows. */
    private static void clickSnackbarAction(Activity activity, int textRes) {
        View root = activity.getWindow().getDecorView();
        String text = activity.getString(textRes);
        // The action is matched by its text as well as its id, so a snackbar still on screen with
        // another action is not the one clicked.
        assertTrue("snackbar " + text, AppTestSupport.idleUntil(() -> snackbarAction(root, text) != null, 5000));
        snackbarAction(root, text).performClick();
        // A fixed 500 ms idle after the click lets the tab switch or the Undo run before the
        // caller checks.
        AppTestSupport.idleUntil(() -> false, 500);
    }

    private static View snackbarAction(View view, String text) {
        // Depth-first search returning the first match; the cast assumes the view carrying the
        // snackbar_action id is a TextView.
        if (view.getId() == R.id.snackbar_action && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = snackbarAction(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
