/*
 * Checks that favourite songs survive a restart: the test writes favourites through the
 * Application and ChartItem, restarts by clearing the static list and rerunning onCreate, and
 * compares what the Application then returns.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telvenia.radioxdevel.model.ChartItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites are saved in SharedPreferences and read back by the Application after a restart. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRulesTest {
    @Test
    public void favouritesAreSavedAndReadBackWhenTheAppRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from an empty saved list so favourites left by earlier runs cannot affect the
        // first check.
        RadioTelveniaApplication.setFavoriteSongs(new ArrayList<>(), app);
        restart(app);
        assertTrue("nothing saved gives an empty list", RadioTelveniaApplication.getFavoriteSongs().isEmpty());

        ChartItem a = ChartItem.Builder.create("Artist A", "Song A").setCoverUrl("http://127.0.0.1/a.png").build();
        ChartItem b = new ChartItem("Song B", "Artist B");
        a.addToFavorites(app);
        b.addToFavorites(app);
        restart(app);
        // The expected order is b then a, the reverse of the order they were added, so the
        // read-back list puts the latest addition first.
        assertEquals(Arrays.asList(b, a), RadioTelveniaApplication.getFavoriteSongs());
        // Index 1 is a in that order; this checks that the cover URL set through the Builder is
        // kept, not only the artist and title.
        assertEquals("http://127.0.0.1/a.png", RadioTelveniaApplication.getFavoriteSongs().get(1).coverUrl);

        b.removeFromFavorites(app);
        restart(app);
        assertEquals(Arrays.asList(a), RadioTelveniaApplication.getFavoriteSongs());
    }

    /** A new process: the static list is gone and the Application boots again. */
    private static void restart(Application app) throws Exception {
        Field favorites = RadioTelveniaApplication.class.getDeclaredField("favoriteSongs");
        favorites.setAccessible(true);
        // A static field is nulled with a null target; clearing it mimics process death, so
        // onCreate runs as on a fresh start.
        favorites.set(null, null);
        app.onCreate();
    }
}
