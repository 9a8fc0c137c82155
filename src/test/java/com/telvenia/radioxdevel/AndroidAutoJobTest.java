/*
 * Runs one end-to-end scenario. The app is launched already playing, car mode is turned on, and
 * the Android Auto browser service is built and browsed through a real MediaBrowserCompat bound
 * via Robolectric's shadow. Commands then go straight into the session callbacks, reached by
 * reflection with get() and field(): first the car service's session, then MainActivity's. After
 * each command the test polls until the title, the stream and the car-side metadata or state
 * follow.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Android Auto lists the stations, plays the chosen one and shows song and state;
 * MainActivity's media session commands drive the player. Robolectric's media controllers reach
 * no session, so commands go to the session's callback as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void carBrowsesPlaysAndFollowsThePlayerAndSessionCommandsDriveIt() throws Exception {
        MainActivity main = AppTestSupport.launchPlaying();
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        MyAndroidAutoMusicService auto = Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();

        List<String> listed = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : browse(auto)) {
            assertTrue(item.isPlayable());
            // Each station is recorded as "mediaId title", so the expected list checks the ids 0
            // to 2, the titles and their order together.
            listed.add(item.getMediaId() + " " + item.getDescription().getTitle());
        }
        assertEquals(Arrays.asList("0 Radio X Live", "1 Radio X Classics", "2 Radio X Lounge"), listed);

        // The car service's private session field, then the support library's mImpl, which holds
        // the callback, metadata and playback state read below.
        Object car = get(field(auto.getClass(), "session").get(auto), "mImpl");
        ((MediaSessionCompat.Callback) get(car, "mCallback")).onPlayFromMediaId("2", null);
        AppTestSupport.assertPlaying(main, "Radio X Lounge");
        // Waits up to 15 s for the player's current song title to equal the title in the car
        // session's metadata.
        assertTrue("the car shows the song", AppTestSupport.idleUntil(() -> PlayFragment.currentSong != null
                && PlayFragment.currentSong.title.equals(((MediaMetadataCompat) get(car, "mMetadata"))
                        .getString(MediaMetadataCompat.METADATA_KEY_TITLE)), 15000));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, ((PlaybackStateCompat) get(car, "mPlaybackState")).getState());

        MediaSessionCompat.Callback phone = (MediaSessionCompat.Callback)
                get(get(field(MainActivity.class, "mediaSession").get(null), "mImpl"), "mCallback");
        phone.onPause();
        assertTrue("stopped", AppTestSupport.idleUntil(() -> !AppTestSupport.playing(), 5000));
        assertTrue("the car shows it", AppTestSupport.idleUntil(() -> PlaybackStateCompat.STATE_PAUSED
                == ((PlaybackStateCompat) get(car, "mPlaybackState")).getState(), 5000));
        phone.onPlay();
        AppTestSupport.assertPlaying(main, "Radio X Lounge");
        // Next from Lounge, the last station (id 2), wraps around to Live (id 0), and previous
        // from Live wraps back to Lounge.
        phone.onSkipToNext();
        AppTestSupport.assertPlaying(main, "Radio X Live");
        phone.onSkipToPrevious();
        AppTestSupport.assertPlaying(main, "Radio X Lounge");
        phone.onPlayFromMediaId("1", null);
        AppTestSupport.assertPlaying(main, "Radio X Classics");
    }

    /** Connects to the service as the car's media browser does and lists the root's children. */
    private List<MediaBrowserCompat.MediaItem> browse(MyAndroidAutoMusicService auto) {
        ComponentName name = new ComponentName(app, MyAndroidAutoMusicService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Makes the shadow application answer a bind for this intent with the service's own
        // binder, so connect() below reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, auto.onBind(bind));
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // A one-element array lets the anonymous callback refer to the browser that is still being
        // constructed.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                // Subscribing needs a connection, so it happens in onConnected, on the root id the
                // service returned.
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                        children.addAll(items);
                    }
                });
            }
        }, null);
        browser[0].connect();
        // Callbacks run on the main looper; idling it for up to 5 s lets the children arrive.
        assertTrue("the car lists the stations", AppTestSupport.idleUntil(() -> !children.isEmpty(), 5000));
        return children;
    }

    /** A private field of the app or of the media library (the session's impl holds callback and state). */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an AssertionError, which fails the test with the
            // cause attached.
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up from the given class, so fields declared by a superclass, such as the
        // library's, are found; the most derived declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
