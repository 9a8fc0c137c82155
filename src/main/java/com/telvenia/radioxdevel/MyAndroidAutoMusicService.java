/*
 * Exposes the player to a car head unit as a media browser and a media session. onLoadChildren
 * lists the playable live audio channels. The session's metadata and state are rebuilt from the
 * static fields and the player page's cover bitmaps. The car's commands go to the PlayFragment
 * held by MainActivity. onCreate publishes the current metadata and state before it registers for
 * the two local broadcasts, and onDestroy unregisters before it releases the session, the reverse
 * of that order. Senders must write the static fields before broadcasting, because the receiver
 * reads nothing from the intent but its action.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Channel;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;

/**
 * Android Auto: browses the config's live audio channels and mirrors the player's metadata and
 * state, which MainActivity announces with two local broadcasts.
 */
public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {
    private static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();
    private static final String ROOT_ID = "root";
    /**
     * Local broadcast actions: the cover action republishes title, artist, album and art, and the
     * state action republishes the playback state.
     */
    public static final String ACTION_UPDATE_COVER = "AndroidAutoIntentActionUpdateCover";
    public static final String ACTION_UPDATE_STATE = "AndroidAutoIntentActionUpdateState";

    // Written by MainActivity.updateAndroidAutoMetadata before it sends each broadcast.
    public static String currentArtist;
    public static String currentTitle;
    public static String currentAlbum;
    // Neither STATE_PLAYING nor STATE_PAUSED, so the first state is always announced.
    public static int playbackState = -1;

    /**
     * Created in onCreate and released in onDestroy; both update methods dereference it, so they
     * may only run between those two calls.
     */
    private MediaSessionCompat session;

    /**
     * LocalBroadcastManager delivers on the main thread; intents carrying any other action are
     * ignored.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            if (ACTION_UPDATE_COVER.equals(intent.getAction())) {
                updateMetadata();
            } else if (ACTION_UPDATE_STATE.equals(intent.getAction())) {
                updatePlaybackState();
            }
        }
    };

    /**
     * True only when the UI mode service exists and reports the car mode type; a missing service
     * yields false instead of throwing.
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The session token has to be set in onCreate for clients to connect. Metadata and state
        // are pushed at once, so a client that attaches before any broadcast still sees the
        // current values instead of an empty session.
        session = new MediaSessionCompat(this, TAG);
        session.setCallback(new SessionCallback());
        session.setActive(true);
        setSessionToken(session.getSessionToken());
        updateMetadata();
        updatePlaybackState();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_COVER);
        filter.addAction(ACTION_UPDATE_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        session.setActive(false);
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root, whose id onLoadChildren matches; the null extras return
        // no root hints.
        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * The root lists the live audio channels; a media id is the channel's index in
     * AppConfig.getChannels(), as the session's onPlayFromMediaId reads it.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Any other parent id, or a config that has not loaded yet, sends an empty list rather
        // than leaving the result pending.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        if (ROOT_ID.equals(parentId) && config != null) {
            ArrayList<Channel> channels = config.getChannels();
            // The loop index becomes the media id, not a count of kept items, so ids skip the
            // filtered channels. With channels [AudioLive, Video, AudioLive] the items get ids 0
            // and 2, which still index the full list.
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                if (!"AudioLive".equals(channel.type)) {
                    continue;
                }
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(i))
                    .setTitle(channel.name)
                    .setSubtitle(channel.getSlogan())
                    .setIconBitmap(channel.getLogo())
                    .build();
                items.add(new MediaBrowserCompat.MediaItem(description,
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(items);
    }

    /**
     * Rebuilds the whole metadata from the static fields as they are at call time, so each call
     * replaces the previous metadata rather than merging with it.
     */
    private void updateMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum);
        // The cover is the current song's, or the station's default one.
        Bitmap art = PlayFragment.coverBitmap != null ? PlayFragment.coverBitmap : PlayFragment.defaultCover;
        // With neither bitmap present, the art key is left out and the car shows no artwork.
        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        }
        session.setMetadata(builder.build());
    }

    private void updatePlaybackState() {
        // Any value other than STATE_PLAYING, the initial -1 included, is reported as paused; no
        // other state is ever published.
        int state = playbackState == PlaybackStateCompat.STATE_PLAYING
            ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // The same action set is advertised in both states, so play, pause, skip and channel
        // selection stay offered whatever the state.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // Speed is 1.0 only while playing; no position is tracked here, so it is reported as
        // unknown.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0.0f)
            .build());
    }

    /**
     * Returns null when the activity is gone, and every command below then does nothing. The cast
     * relies on the fragment at playTabIndex being a PlayFragment.
     */
    private static PlayFragment getPlayFragment() {
        if (MainActivity.getInstance() == null) {
            return null;
        }
        return (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
    }

    /**
     * The car's commands, run on the player page by the same rules as MainActivity's session.
     */
    private static final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            // The id is parsed back into the index onLoadChildren wrote; for example, "2" selects
            // getChannels().get(2).
            PlayFragment fragment = getPlayFragment();
            if (fragment != null) {
                fragment.switchChannel(RadioTelveniaApplication
                        .getRadioResult().getChannels().get(Integer.valueOf(mediaId)));
            }
        }

        @Override
        public void onPlay() {
            // The stream's BASS activity is read first. onPlay and onPause test complementary
            // conditions, so the same togglePlaybackWith(true) call moves the stream only in the
            // intended direction.
            int state = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
            PlayFragment fragment = getPlayFragment();
            // Play only starts from stopped or paused, pause only stops an active stream.
            if (fragment != null && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering) {
                fragment.togglePlaybackWith(true);
            }
        }

        @Override
        public void onPause() {
            int state = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
            PlayFragment fragment = getPlayFragment();
            // Here buffering counts as active, so a pause during buffering toggles, while onPlay
            // refuses to toggle then. Any BASS state other than stopped or paused, such as playing
            // or stalled, also pauses.
            if (fragment != null && ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering)) {
                fragment.togglePlaybackWith(true);
            }
        }

        @Override
        public void onSkipToNext() {
            // Skips use the same helper as the notification buttons, which picks episodes or
            // stations by mode.
            PlayFragment fragment = getPlayFragment();
            if (fragment != null) {
                NotificationIntentService.skip(fragment, 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            PlayFragment fragment = getPlayFragment();
            if (fragment != null) {
                NotificationIntentService.skip(fragment, -1);
            }
        }
    }
}
