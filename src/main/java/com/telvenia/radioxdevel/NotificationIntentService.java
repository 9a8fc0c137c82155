/*
 * A started service that turns notification button intents into calls on the player page and stops
 * itself after each start. onStartCommand hands the action to handleAction, which finds the
 * PlayFragment through MainActivity and dispatches on the full action string. skip is shared with
 * the car media session.
 */
package com.telvenia.radioxdevel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

/**
 * Runs the playback notification's action buttons against the player page.
 */
public class NotificationIntentService extends Service {
    private static final String TAG = NotificationIntentService.class.getSimpleName();
    private static final String ACTION_PREFIX = "com.telvenia.radioin102.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored, but the start is still stopped.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        }
        // stopSelf(startId) stops only if no later start has arrived. START_NOT_STICKY keeps the
        // system from restarting the service with a null intent after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleAction(String action) {
        Log.d(TAG, "handleAction " + action);
        // When the activity or the player page is gone, the button press is dropped.
        if (MainActivity.getInstance() == null) {
            return;
        }
        PlayFragment fragment =
            (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
        if (fragment == null) {
            return;
        }

        // Each case is a compile-time constant built from the prefix; an unknown action matches
        // none and does nothing.
        switch (action) {
            case ACTION_PREFIX + "favorite":
                fragment.updateFavorite(false);
                break;
            case ACTION_PREFIX + "play":
                fragment.togglePlayback();
                break;
            case ACTION_PREFIX + "volume":
                fragment.onMuteClicked();
                break;
            case ACTION_PREFIX + "prev":
                skip(fragment, -1);
                break;
            case ACTION_PREFIX + "next":
                skip(fragment, 1);
                break;
        }
    }

    /**
     * Same rule as the media session's skip commands: episodes in podcast mode, stations
     * otherwise, each ignored while its switch guard is held. Back restarts or goes to the
     * previous episode.
     */
    static void skip(PlayFragment fragment, int direction) {
        // The sign of the direction matters only for stations. In podcast mode any positive value
        // skips one episode forward, and anything else, zero included, calls restartOrPrevious.
        if (PlayFragment.isPodcast() && !fragment.podcastSwitching) {
            if (direction > 0) {
                fragment.skipEpisode(1);
            } else {
                fragment.restartOrPrevious();
            }
        } else if (!PlayFragment.isPodcast() && !fragment.channelSwitching) {
            fragment.nextAudioStation(direction);
        }
    }
}
