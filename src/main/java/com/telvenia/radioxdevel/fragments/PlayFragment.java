/*
 * Plays live audio stations and podcast episodes through the BASS library and live video stations
 * through a VideoView, and keeps the screen controls, play bar, titles and cover in step with
 * playback. A play request goes from togglePlayback to startPlayService, which either calls
 * startPlayback directly or starts PlayService, whose onStartCommand calls startPlayback.
 * StreamOpener then opens the stream on a worker thread, registers BASS sync callbacks and starts
 * the monitor threads. The syncs and the stallCheck runnable report state back through
 * showPlaying, showBuffering and showStopped, and song details from stream tags or a polled
 * provider go through fetchSongInfo and onSongInfo to the cover loaders. Much state lives in
 * static fields shared with PlayService, and Boolean flags plus try-locks keep loops and delayed
 * tasks from running twice; initBass must run before any stream opens because it builds
 * stallCheck.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ChartItem;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.ProgramSlot;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.telvenia.radioxdevel.utils.EventBus;
import com.telvenia.radioxdevel.utils.FlipAnimation;
import com.telvenia.radioxdevel.utils.UiUtils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.wasabeef.blurry.Blurry;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with EventBus for orientation events in onResume and unregisters in onPause, so
 * onOrientationChange only runs while the fragment is resumed. Many fields are static, so their
 * values outlive a single fragment instance and are read by PlayService and by the static helpers.
 */
public class PlayFragment extends Fragment implements EventBus.OrientationListener {

    public final static String TAG = PlayFragment.class.getSimpleName();
    /**
     * Song now shown on screen; set by onSongInfo and loadPodcastCover, cleared on lookup errors,
     * station switches and when podcast mode ends. refreshTitles, shareTrack, updateFavorite and
     * the logo click read it, and null means the station defaults are shown.
     */
    public static ChartItem currentSong;
    public MainScreenHost host;
    /**
     * Written only through setVideoMode and true while a video station is selected;
     * startVideoTitlePolling keeps looping while it stays true, and onResume takes the video path
     * instead of the audio one.
     */
    public static Boolean videoMode = false;
    /**
     * Set when playVideo asks for playback, cleared on player errors, in onPrepared and in the
     * retry timer of onVideoTouch; onVideoTouch uses it to tell a start that is still loading from
     * a stopped player.
     */
    public static Boolean videoPlaying = false;
    /**
     * Blur settings passed to every Blurry request here: the bitmap is downsampled by blurSampling
     * and blurred with blurRadius.
     */
    public static final Integer blurSampling = 2;
    public static final Integer blurRadius = 25;
    /**
     * Last song cover handed to rotateLogo from outside the rotation loop; onResume reblurs the
     * backdrop from it and puts it back on the logo and play bar. Null means the station logo is
     * shown.
     */
    public static Bitmap coverBitmap = null;
    /**
     * Station logo, or the app background for podcasts, set by initStation; loadLogo, the play bar
     * and the rotation loop use it as the fallback image.
     */
    public static Bitmap defaultCover = null;
    /**
     * Uptime in milliseconds of the last schedule request; being static, the 15 minute cache
     * window in fetchVideoScheduleNow spans fragment instances. Null means no request was made
     * yet.
     */
    private static Long lastScheduleFetchTime;
    /**
     * Fallback texts when no song is known. refreshTitles puts defaultTitle (the station name, or
     * the podcast label) on the upper artist line and defaultArtist (the station slogan) on the
     * lower title line.
     */
    public static String defaultArtist = "";
    public static String defaultTitle = "";
    Drawable savedLogoDrawable;
    /**
     * Set by PlayService.onStartCommand and cleared by stopPlayback; startPlayService starts
     * playback directly when it is true and otherwise starts the service first.
     */
    public static Boolean serviceRunning = false;
    /**
     * Records whether PlayService currently holds the foreground notification; the stop broadcast
     * ends the service only when this is true or on Android versions before O.
     */
    public static Boolean serviceForeground = false;
    /**
     * Set by togglePlaybackWith before a start and by showBuffering, cleared by showPlaying and
     * showStopped; while set, a further toggle does not open a second stream.
     */
    public static Boolean isBuffering = false;

    /**
     * Set when startChannel selects a different audio station; initStation consumes it to load
     * that station's name, slogan, stream URL, logo and background once, then clears it.
     */
    private Boolean pendingStationSwitch = false;

    /**
     * BASS handle of the open stream, exposed statically through getChannel. It is 0 when the last
     * open failed, and StreamOpener.play replaces it only under streamLock, so a late, superseded
     * open cannot overwrite a newer one.
     */
    private static int currentChannel;
    /**
     * Set when a station or episode switch happens while something plays, or when an episode
     * switch asks for autoplay; onResume then restarts playback once and clears it, and
     * autoPlayCheck(2) also reads it.
     */
    public Boolean resumeOnFocus = false;
    /**
     * URL that BASS opens. For podcasts with an OAuth token, header lines follow the URL after a
     * CRLF, which is why the log calls split on CRLF and print only the part before it.
     */
    private String streamUrl;

    Channel currentStation;
    private Channel videoStation;
    Bitmap bgBitmap = null;

    /**
     * Programme schedule keyed by the weekday strings of getDayOfWeekKey; replaced in full by
     * scheduleListener and read by findCurrentSchedule. An empty map means no schedule is known
     * and forces a fetch.
     */
    private Map<String, ArrayList<ProgramSlot>> scheduleCache = new HashMap<>();
    private ArrayList<NewsItem> newsItems = new ArrayList<>();

    /**
     * Stream volume saved when a focus loss allowed ducking; restored and cleared on
     * AUDIOFOCUS_GAIN. Null means there is nothing to restore.
     */
    private Integer savedVolume;
    /**
     * Uptime of the last volume bar change; the hide thread in showVolumePanel keeps the bar
     * visible until three seconds after it.
     */
    private long lastVolumeChangeTime;
    /**
     * True while a hide thread from showVolumePanel is alive, so at most one runs at a time.
     */
    private Boolean volumeBarHiding = false;
    /**
     * Keeps the marquee thread of startMarquee looping; onDetach clears it so that thread ends at
     * its next check.
     */
    private Boolean marqueeRunning = false;
    /**
     * Set around the animateLogo call in rotateLogo; while set, rotateLogo only redraws the
     * titles.
     */
    private Boolean rotating = false;
    /**
     * Set while handleMetadata works and cleared 500 ms later, so metadata syncs arriving in a
     * burst cause at most one song lookup in that window.
     */
    private Boolean metaBusy = false;
    /**
     * True until the first progress change of the volume bar after onCreateView; it is only logged
     * and reset there.
     */
    private Boolean creatingView = true;
    /**
     * Allows one pending delayed check from scheduleUiRefresh at a time.
     */
    private Boolean titleRefreshPending = false;
    /**
     * Allows one pending forced song re-lookup from onSongInfo at a time.
     */
    private Boolean songRecheckPending = false;
    /**
     * Allows one pending 1.5 s video stop from onVideoTouch at a time.
     */
    private Boolean videoRetryPending = false;
    /**
     * Ends the podcast progress loop of startProgressMonitor; set by requestStop and cleared when
     * a new loop starts. The rotation and metadata loops do not read it; they end on the channel
     * state.
     */
    private Boolean stopRequested = false;
    /**
     * True while the user drags the podcast seek bar, so updateProgressText does not move the
     * thumb under the finger.
     */
    private Boolean seeking = false;
    /**
     * Debounce for the episode buttons: while set, seekPodcast drops the request; a delayed task
     * clears it after the episode delay plus 1.5 s.
     */
    public Boolean podcastSwitching = false;
    /**
     * Debounce for the station buttons: while set, nextAudioStation and nextVideoStation drop the
     * request; a delayed task clears it 1.5 s later.
     */
    public Boolean channelSwitching = false;
    /**
     * Set by downloadSync when a live stream's download ends, so endSync retries instead of
     * stopping; endCheckRunnable and endSync clear it, and onResume shows buffering while it is
     * set.
     */
    private Boolean connectionLost = false;
    /**
     * Channel state captured at the last focus loss; on AUDIOFOCUS_GAIN playback resumes only if
     * it was PLAYING.
     */
    private int focusState;
    /**
     * Posts stallCheck after a stream opens and whenever the stall sync fires.
     */
    Handler handler = new Handler();
    /**
     * streamSerial counts play requests and is read and written only inside streamLock;
     * StreamOpener.play compares its own number with it after the slow open to learn whether a
     * newer play has started.
     */
    Object streamLock = new Object();
    int streamSerial;
    /**
     * Each lock lets at most one loop thread of its kind run: logo rotation, provider polling,
     * podcast progress and video titles. A thread that fails tryLock returns at once, except the
     * progress task, which first refreshes the duration.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock providerLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock titleLock = new ReentrantLock();
    /**
     * Consecutive 50 ms checks that found the channel neither stopped nor playing; after more than
     * 200, about 10 s of buffering, stallCheck stops and restarts the stream. Reset whenever the
     * channel is seen stopped or playing.
     */
    double stallCount = 0;

    LinearLayout audioLayout;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;

    LinearLayout videoLayout;
    AppCompatImageView logoBackground;
    public AppCompatImageView logoImage;
    AppCompatImageView playbarLogo;
    public AppCompatImageButton heartButton;
    private AppCompatImageButton playPauseAudio;
    public AppCompatImageButton prevAudioButton;
    public AppCompatImageButton nextAudioButton;
    private AppCompatImageButton podcastListButton;
    private AppCompatImageButton volumeButton;
    private AppCompatImageButton shareAudioButton;
    private AppCompatImageButton podcastPlayPause;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastNextButton;

    private CardView logoCard;
    private CardView channelsCard;
    private TextView channelsText;
    private CardView backToLiveCard;

    private ProgressBar circleProgress;
    private AppCompatTextView podcastPosText;
    private AppCompatTextView podcastLengthText;
    private AppCompatTextView backToLiveText;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatSeekBar podcastSeekBar;
    private FrameLayout audioSupLayout;
    private FrameLayout videoFrame;
    private FrameLayout podcastSupLayout;
    private ProgressBar playbarProgress;
    private ProgressBar podcastProgress;
    private ProgressBar videoProgress;
    /**
     * The play bar views are looked up in the activity's layout, not in rootView.
     */
    private AppCompatImageButton playbarPlayPause;
    private AppCompatImageButton playbarVolume;
    private AppCompatTextView mainTitle;
    private TextView playbarArtist;
    private TextView playbarTitle;
    private LinearLayout videoTitleLayout;
    private CardView videoProgressCard;
    private CardView videoCard;
    private ProgressBar videoCircle;
    private AppCompatImageButton videoShareButton;
    private CardView videoChannelsCard;
    private TextView videoChannelsText;
    private AppCompatTextView podcastTitle;
    private AppCompatTextView podcastDateRange;
    private AppCompatImageButton podcastShareButton;
    private AppCompatImageButton playPauseVideo;
    private AppCompatImageButton prevVideoButton;
    private AppCompatImageButton nextVideoButton;
    private AppCompatImageButton fullscreenButton;
    private AppCompatImageButton videoVolumeButton;
    private LinearLayout newsLayout;
    private AppCompatTextView newsTicker;
    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private AppCompatTextView overlay;
    /**
     * Player of the inline VideoView, captured in onPrepared and released in stopVideo; null when
     * no video is prepared.
     */
    MediaPlayer mediaPlayer;
    private View rootView;

    /**
     * Picasso target for song and podcast covers. A loaded bitmap goes to showCover, while a
     * failure or a null bitmap calls showCover(null), which drops coverBitmap and brings the
     * station logo back.
     */
    private final Target coverTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            showCover(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "coverUrl 3d");
        }

        @Override
        public void onBitmapLoaded(final Bitmap cover, Picasso.LoadedFrom loadedFrom) {
            Log.d(TAG, "coverUrl 3a");
            if (cover != null) {
                Log.d(TAG, "coverUrl 3b");
                showCover(cover);
            } else {
                showCover(null);
            }
        }
    };

    /**
     * Fills the video title and time range from the schedule slot running now; when no slot
     * matches, the earlier texts stay.
     */
    private void updateVideoInfo() {
        ProgramSlot slot = findCurrentSchedule();
        if (slot != null) {
            podcastTitle.setText(slot.title);
            podcastDateRange.setText(
                    getString(R.string.video_planning_date_range, slot.startTime, slot.endTime));
        }
    }

    /**
     * Builds the news ticker: six leading spaces, then each title followed by a double bar with
     * spaces, so titles A and B give "      A  ||  B  ||  ". setSelected(true) lets the marquee
     * scroll. On a JSON error the list has already been cleared and the ticker keeps its old text.
     */
    private final Response.Listener<String> newsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Get Response " + response);
            JSONObject jsonObject;
            jsonObject = UiUtils.toJson(response);
            try {
                newsItems.clear();
                newsItems.addAll(NewsItem.listFromJson(jsonObject));
                StringBuilder desc = new StringBuilder();
                desc.append("      ");
                for (NewsItem item : newsItems)
                    desc.append(item.title).append("  ||  ");
                newsTicker.setText(desc.toString());
                newsTicker.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Called by BASS for the metadata syncs that StreamOpener registers; the work moves to the UI
     * thread because it touches views. Podcasts reload their fixed episode cover, live streams
     * reparse the tags through handleMetadata.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (isPodcast())
                        loadPodcastCover();
                    else
                        handleMetadata();
                }
            });
        }
    };

    /**
     * Stall sync: only a data value of 0 schedules stallCheck 100 ms later, which shows buffering
     * and counts the stall until playback resumes or the retry limit is reached; other values are
     * ignored.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(stallCheck, 100);
            }
        }
    };

    /**
     * Download sync: with data 0 on a live stream it asks for playback again and marks
     * connectionLost, so the end sync that follows is handled as a dropped connection. Podcasts
     * are not handled here; their end goes through endSync.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (! isPodcast()) {
                    startPlayService();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + connectionLost);
                }
            }
        }
    };

    /**
     * Retries a dropped live stream. While the spinner is visible it checks connectivity, polls
     * again every 1.5 s while offline and calls startPlayService once online. If the spinner is
     * already gone, the flag is simply cleared.
     */
    private Runnable endCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            if (circleProgress.getVisibility() == View.VISIBLE) {
                connectionLost = ! UiUtils.isOnline(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + connectionLost);
                if (connectionLost) {
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + connectionLost);
                    Handler handler = new Handler();
                    handler.postDelayed(this, 1500);
                } else {
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + connectionLost);
                    startPlayService();
                }
            } else {
                connectionLost = false;
            }
        }
    };

    /**
     * End sync, run on the UI thread. A podcast end logs an event and moves to the next episode
     * with autoplay. A live end after connectionLost shows buffering and runs endCheckRunnable 500
     * ms later; any other live end stops playback.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle params = new Bundle();
                        params.putString("title", RadioTelveniaApplication.appModel.title);
                        RadioTelveniaApplication.logEventWithParams("PODCAST_end", params);
                        seekPodcast(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            // connectionLost was cleared just above, so this passes false and only
                            // the spinner and pause icons show, without a percentage.
                            showBuffering(connectionLost);
                            Handler handler = new Handler();
                            handler.postDelayed(endCheckRunnable, 500);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stopAudio();
                        }
                    }
                }
            });
        }
    };

    /**
     * Download callback given to BASS_StreamCreateURL; it leaves the received data untouched, and
     * the play request serial travels with it as the user value.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Reacts to audio focus changes for the BASS channel. Ducking lowers the stream volume to 1
     * and saves the old value; a transient or full loss calls togglePlayback, which pauses a
     * podcast but stops a live stream; gain restarts playback if it was playing at the last loss
     * and restores the saved volume. Example: volume 7 is ducked to 1 and returns to 7 on gain.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    focusState = BASS.BASS_ChannelIsActive(getChannel());
                    if (focusState == BASS.BASS_ACTIVE_PLAYING) {
                        AudioManager audioManager = MainActivity.audioManager;
                        Objects.requireNonNull(audioManager);
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Volumes of 0 or 1 are left as they are and nothing is saved, so the gain
                        // branch has nothing to restore.
                        if (currentVolume > 1) {
                            savedVolume = currentVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    1, 0);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    focusState = BASS.BASS_ChannelIsActive(getChannel());
                    if (focusState == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    focusState = BASS.BASS_ChannelIsActive(getChannel());
                    if (focusState == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    // focusState still holds the state from the last loss; before any loss it is
                    // 0, the stopped state, so a gain then resumes nothing.
                    int currentState = BASS.BASS_ChannelIsActive(getChannel());
                    if (focusState == BASS.BASS_ACTIVE_PLAYING) {
                        if (currentState == BASS.BASS_ACTIVE_STOPPED || currentState == BASS.BASS_ACTIVE_PAUSED) {
                            togglePlayback();
                        }
                    }
                    if (savedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                savedVolume, 0);
                        savedVolume = null;
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                    break;
            }
        }
    };

    /**
     * Built in initBass, so it stays null until this instance has initialised BASS; posted by
     * StreamOpener after an open and by stallSync.
     */
    Runnable stallCheck;

    /**
     * Song lookup results go straight to onSongInfo.
     */
    private final Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            onSongInfo(response);
        }
    };

    /**
     * A failed song lookup drops the current song, so the titles fall back to the station defaults
     * and the cover to the station logo.
     */
    private final Response.ErrorListener songInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " "+error.toString());
                currentSong = null;
                refreshTitles();
                showCover(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Answer of the provider poll from startMetadataMonitor. When the station shows song info, a 3
     * s title check is scheduled before onSongInfo parses the answer.
     */
    private final Response.Listener<JSONObject> providerListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                if (currentStation != null && currentStation.songInfoEnabled)
                    scheduleUiRefresh();
                onSongInfo(response);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Takes the short link from the shortener answer and opens the share sheet with it. The link
     * starts right after shortUrl":" (11 characters) and ends at the next "} ; backslashes are
     * removed, so {"shortUrl":"a\/b"} gives a/b. Any exception is logged and no share sheet opens.
     */
    private final Response.Listener<String> shareLinkListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());

                int start = response.indexOf("shortUrl\":\"");
                int stop = response.indexOf("\"}", start+11);
                String str = response.substring(start+11,stop);
                str = str.replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + str);
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Shared error listener for news, provider, shortener and schedule requests; failures are only
     * logged, so the screen keeps what it already shows.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, (getString(R.string.connection_error_msg) + " " + error.toString()));
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Replaces the schedule cache with the parsed answer and starts the video title loop; a parse
     * error leaves the cache empty because it was cleared first.
     */
    private final Response.Listener<JSONObject> scheduleListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                scheduleCache.clear();
                scheduleCache.putAll(ProgramSlot.parseSchedule(response));
                startVideoTitlePolling();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Podcast list button: an episode that carries a song opens the chart tab instead. Otherwise
     * the menu tab shows a PodcastFragment for the current list, pushed on the menu's back stack
     * so Back returns to the menu.
     */
    private void showPodcastMenu() {
        if (RadioTelveniaApplication.appModel.song != null) {
            host.selectTab(MainActivity.chartTabIndex);
            return;
        }
        host.selectTab(MainActivity.menuTabIndex);
        FragmentTransaction transaction =
                ((MenuListFragment) host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
        Fragment podcastFragment = PodcastFragment.newInstance(PodcastFragment.podcasts);
        transaction.replace(R.id.menu_wrapper_anchor, podcastFragment, PodcastFragment.TAG);
        transaction.addToBackStack(PodcastFragment.TAG);
        transaction.commit();
    }

    /**
     * Puts the configured video card image behind the play button; showVideoControls calls it
     * whenever no video plays.
     */
    private void setVideoCardImage() {
        Bitmap heroImage = RadioTelveniaApplication.getRadioResult().getVideoCardBitmap();
        AppCompatImageView cardimage = (AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview);
        cardimage.setImageBitmap(heroImage);
    }

    /**
     * Reads the stream length in bytes, converts it to whole seconds and shows it, also as the
     * seek bar maximum, on the UI thread. A length of 0 seconds or less shows --:--. Example: 3725
     * s shows 1:02:05 and the bar runs from 0 to 3725.
     */
    private void updateDurationText() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long lengthBytes = BASS.BASS_ChannelGetLength(currentChannel, BASS.BASS_POS_BYTE);
                long duration = (long) BASS.BASS_ChannelBytes2Seconds(currentChannel, lengthBytes);
                String myDuration = "--:--";
                if (duration > 0)
                    myDuration = DateUtils.formatElapsedTime(duration);
                podcastLengthText.setText(myDuration);
                podcastSeekBar.setMax((int) duration);
            }
        });
    }

    /**
     * Moves the seek bar to the current position in whole seconds, once per call from the progress
     * loop; skipped while the user drags.
     */
    private void updateProgressText() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long pos = BASS.BASS_ChannelGetPosition(currentChannel, BASS.BASS_POS_BYTE);
                long elapsed = (long) BASS.BASS_ChannelBytes2Seconds(currentChannel, pos);
                if (! seeking)
                    podcastSeekBar.setProgress((int) elapsed);
            }
        });
    }

    /**
     * Switches the screen to a channel. A VideoLive channel stops audio and video, shows the video
     * layout, loads the schedule and backdrop and, when start is true, builds and starts the
     * inline video. Any other type is handled as audio: only a different station resets song and
     * cover, stops playback and marks pendingStationSwitch, which initStation consumes.
     */
    private void startChannel(Channel channel, Boolean start) {

        if (channel.type.equals("VideoLive")) {
            stopPlayback(true);
            stopVideo();
            setVideoMode(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoCircle.setVisibility(View.VISIBLE);
            // 0.5625 is 9/16, so the card keeps a 16:9 shape; a card 1080 px wide gets 607 px.
            // Before the card has been laid out its width is 0, and so is the height set here.
            videoProgressCard.getLayoutParams().height =
                    (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);
            updateVideoVolumeIcon();
            currentStation = null;
            videoStation = channel;
            fetchVideoSchedule();

            // The app background is loaded once and reused as the blurred backdrop behind the
            // video.
            if (bgBitmap == null)
                bgBitmap = RadioTelveniaApplication.getRadioResult().getBackgroundBitmap();

            try {
                Blurry.Composer blurRequest = Blurry.with(getActivity());
                blurRequest.radius(blurRadius);
                blurRequest.sampling(blurSampling);
                blurRequest.async();
                blurRequest.from(bgBitmap).into(logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            defaultTitle = videoStation.name;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    mainTitle.setText(defaultTitle);
                }
            }, 50);

            // Without start, only the play button and card image are shown; no VideoView is built
            // or prepared.
            if (!start) {
                showVideoControls();
                return;
            }

            final String videoUrl = ApiUrls.getStreamUrl(videoStation);
            Log.d(TAG, "GetWasKey videoUrl " + videoUrl);

            LinearLayout mContainer;
            mContainer = (LinearLayout) rootView.findViewById(R.id.play_video_view);
            Log.d(TAG, "mVideoView step4a " + PlayVideoActivity.getWasPlaying());
            // When PlayVideoActivity holds a wasPlaying value, the shared static VideoView is
            // dropped and a new one is built; otherwise an existing one is reused.
            if (PlayVideoActivity.getWasPlaying() != null) {
                Log.d(TAG, "mVideoView step4b " + PlayVideoActivity.getWasPlaying());
                PlayVideoActivity.videoView = null;
            }
            if (PlayVideoActivity.videoView == null) {
                PlayVideoActivity.videoView = new VideoView(getContext()) {
                    @Override
                    public boolean canPause() {
                        return true;
                    }
                };
            }
            // A view can have only one parent, so the VideoView is detached from any earlier
            // container before it is added here; addView would throw otherwise.
            mContainer.removeAllViews();
            if (PlayVideoActivity.videoView.getParent() != null)
                ((ViewGroup) PlayVideoActivity.videoView.getParent()).removeView(PlayVideoActivity.videoView);
            mContainer.addView(PlayVideoActivity.videoView);

            // A playback error shows a message, with a connectivity hint when offline, and stops
            // the video; returning true marks the error as handled by this listener.
            PlayVideoActivity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "mVideoView onError ");
                    String msg = getString(R.string.cant_play_error_msg) + "\n\n";
                    msg += ! UiUtils.isOnline(getContext()) ?
                            getString(R.string.splash_dialog_check_connection_msg) : "";
                    showError(msg);
                    stopVideo();
                    videoPlaying = false;
                    return true;
                }
            });

            PlayVideoActivity.videoView.setVideoURI(Uri.parse(videoUrl));

            // Keeps the prepared player so stopVideo can stop and release it, then starts playback
            // with the loading view shown until rendering begins.
            PlayVideoActivity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    if (start) {
                        videoPlaying = false;
                        showVideoLoading();
                        mp.start();
                    } else
                        showVideoControls();
                }
            });

            // Maps player info to the view: rendering start and buffering end show the playing
            // view, buffering start the loading view. When the video stops playing, an offline
            // device gets an error and a stop, an online one a stop and a fresh start. The error
            // codes are only logged, and returning false leaves default handling in place.
            PlayVideoActivity.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(final MediaPlayer mediaPlayer, int what, int extra) {

                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoPlaying();
                    }

                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoLoading();
                    }

                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoPlaying();
                    }

                    if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                        if (!UiUtils.isOnline(getContext())) {
                            String msg = getString(R.string.cant_play_error_msg) + "\n\n";
                            msg += getString(R.string.splash_dialog_check_connection_msg);
                            showError(msg);
                            stopVideo();
                        } else {
                            stopVideo();
                            playVideo();
                        }
                    }

                    if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }

                    if (MediaPlayer.MEDIA_ERROR_IO == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }

                    if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }

                    if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }

                    return false;

                }

            });

        } else {
            // An audio channel equal to the current station changes nothing. A different one
            // resets song and cover, records in resumeOnFocus whether audio or video was playing
            // so onResume can restart it, stops both players and closes the drawer.
            if (! channel.equals(currentStation)) {
                setVideoMode(false);
                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                videoProgressCard.setVisibility(View.VISIBLE);
                videoCircle.setVisibility(View.VISIBLE);
                videoCard.setVisibility(View.INVISIBLE);
                currentStation = channel;
                currentSong = null;
                coverBitmap = null;
                videoStation = null;
                pendingStationSwitch = true;
                resumeOnFocus = BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING
                    || isVideoPlaying();
                stopVideo();
                stopAudio();
                host.closeDrawer();
            }
        }
    }

    /**
     * Loads the news ticker for a station; nothing happens without a station or a news URL.
     */
    private void requestNews(Channel station) {
        if (station == null || station.newsUrl == null)
            return;
        Log.d(TAG, "GetUrl " + station.newsUrl);
        RadioTelveniaApplication.addStringRequest(station.newsUrl, newsListener, errorListener);
    }

    /**
     * Sends one provider request; a missing station is caught as NullPointerException and only
     * logged.
     */
    private void fetchMetadataProvider() {
        try {
            final String metadataUrl = currentStation.metadataUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + metadataUrl);
            RadioTelveniaApplication.addJsonRequest(metadataUrl, providerListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Asks the shortener service for a short link to the given data; the answer goes to listener.
     */
    private void requestShareLink(String url, Response.Listener<String> listener) {
        final String ENDPOINT_URL = ApiUrls.getShortenerUrl(url);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + ENDPOINT_URL);
        RadioTelveniaApplication.addStringRequest(ENDPOINT_URL, listener, errorListener);
    }

    private void onVolumeClicked() {
        showVolumePanel(true);
    }

    /**
     * Non-forced lookup, so a repeat of the current artist and title is skipped.
     */
    private void fetchSongInfo(String artist, String title) {
        fetchSongInfoWith(artist, title, false);
    }

    /**
     * Looks up song details for artist and title on the current station. It is skipped when both
     * match currentSong and force is false; otherwise the title lines show the looking-for text
     * until onSongInfo or the error listener redraws them, and showBuffering checks that text to
     * show its completed message.
     */
    private void fetchSongInfoWith(String artist, String title, boolean force) {
        if (currentSong != null && artist.equals(currentSong.artist)
                && title.equals(currentSong.title) && !force) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }
        titleText.setText(R.string.buffering_msg_looking_for);
        playbarTitle.setText(R.string.buffering_msg_looking_for);
        final String ENDPOINT_URL = ApiUrls.getSongInfoUrl(artist, title, currentStation.stationId);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + ENDPOINT_URL);
        RadioTelveniaApplication.addJsonRequest(ENDPOINT_URL, songInfoListener, songInfoErrorListener);
    }

    /**
     * Parses a song answer; the second argument tells ChartItem whether the station has a metadata
     * provider. A new song becomes currentSong and its cover is loaded through Picasso when it has
     * one; every other case shows the station logo. A parse error or missing field drops the song.
     */
    private void onSongInfo(JSONObject response) {
        try {
            ChartItem song = ChartItem.fromJson(response, !currentStation.metadataUrl.equals(""));
            if (!currentStation.stationId.equals("")) {
                Log.d(TAG, "dometa 4 inondaStationId " + currentStation.stationId);
                // When the service returns the same song again, the titles are redrawn, a forced
                // lookup is scheduled 5 s later (one at a time) and the cover is left as is.
                if (currentSong != null && song != null) {
                    if (song.artist.equals(currentSong.artist)
                            && song.title.equals(currentSong.title)) {
                        Log.d(TAG, "dometa 5");
                        refreshTitles();
                        if (songRecheckPending)
                            return;
                        songRecheckPending = true;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                songRecheckPending = false;
                                if (currentSong != null && currentStation != null) {
                                    Log.d(TAG, "dometa 6");
                                    fetchSongInfoWith(currentSong.artist, currentSong.title, true);
                                    scheduleUiRefresh();
                                }
                            }
                        }, 5000);
                        return;
                    }
                }
            }
            currentSong = song;
            // An artist equal to defaultTitle, the station name, gets no cover lookup and the logo
            // is shown.
            if (currentSong != null && !currentSong.artist.equals(defaultTitle)) {
                final String COVER_URL = currentSong.coverUrl;
                Log.d(TAG, "coverUrl song " + currentSong);
                Log.d(TAG, "coverUrl 1 " + COVER_URL);
                // The text null counts as an empty URL, and covers are fetched only when the
                // station enables them; the return skips showCover(null) because coverTarget calls
                // showCover when the load ends.
                if (!COVER_URL.equals("null") && !COVER_URL.equals("") && currentStation.coversEnabled) {
                    Log.d(TAG, "coverUrl 2");
                    RequestCreator coverRequest;
                    coverRequest = Picasso.with(getContext()).load(COVER_URL);
                    coverRequest.transform(UiUtils.getCoverTransformation());
                    coverRequest.into(coverTarget);
                    return;
                } else
                    Log.d(TAG, "no coverUrl 1");
            } else
                Log.d(TAG, "no coverUrl 2");
            showCover(null);
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            showCover(null);
        }
    }

    private void fetchVideoSchedule() {
        fetchVideoScheduleNow(false);
    }

    /**
     * Schedule fetch with a 15 minute cache, 900000 ms of uptime. A non-empty cache younger than
     * that, without force, only restarts title polling. Example: fetched at uptime 1000000 ms, a
     * call at 1800000 reuses the cache and a call at 1900001 fetches again. The timestamp is
     * updated even when there is no video station or schedule URL to fetch.
     */
    private void fetchVideoScheduleNow(Boolean force) {
        long now = SystemClock.uptimeMillis();
        final long CACHE_TTL_MS = 15 * 60 * 1000L;
        if (!scheduleCache.isEmpty() && !force && lastScheduleFetchTime != null
                && now <= lastScheduleFetchTime + CACHE_TTL_MS) {
            startVideoTitlePolling();
            return;
        }
        lastScheduleFetchTime = now;
        if (videoStation == null)
            return;
        String url = videoStation.scheduleUrl;
        if (url != null && !url.equals("") && !url.equals("null")) {
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.addJsonRequest(url, scheduleListener, errorListener);
        }
    }

    /**
     * Redraws the artist and title lines on screen and in the play bar, the heart icon and the
     * notification. Posting to the main looper lets worker threads call it. Missing fields fall
     * back to defaultTitle and defaultArtist, and selection is cleared so the marquee stops until
     * startMarquee turns it on again.
     */
    final void refreshTitles() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String mainText = null;
                String subText = null;
                if (currentSong != null) {
                    try {
                        mainText = currentSong.artist;
                        subText = currentSong.title;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (mainText == null) mainText = defaultTitle;
                if (subText == null) subText = defaultArtist;

                artistText.setText(mainText);
                playbarArtist.setText(mainText);
                titleText.setText(subText);
                playbarTitle.setText(subText);

                artistText.setSelected(false);
                titleText.setSelected(false);
                playbarArtist.setSelected(false);
                playbarTitle.setSelected(false);

                if (currentSong != null && currentSong.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }
                host.updateNotification();
            }
        });
    }

    /**
     * Same heart and notification update as refreshTitles but done at once, so it must be called
     * on the UI thread.
     */
    public void refreshHeartButton() {
        if (currentSong != null && currentSong.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }
        host.updateNotification();
    }

    /**
     * Rebuilds currentSong from the podcast episode: the podcast label as artist, the episode
     * title and its cover URL. An empty or null cover URL shows the station logo, otherwise
     * Picasso loads the cover into coverTarget. Live streams are left alone.
     */
    private void loadPodcastCover() {
        if (isPodcast()) {
            ChartItem.Builder songBuilder = ChartItem.Builder.create(getString(R.string.podcast),
                    RadioTelveniaApplication.appModel.title);
            songBuilder.setCoverUrl(RadioTelveniaApplication.appModel.coverUrl);
            currentSong = songBuilder.build();
            if (currentSong == null || currentSong.coverUrl.equals("") || currentSong.coverUrl.equals("null")) {
                showCover(null);
                return;
            }
            RequestCreator coverRequest;
            coverRequest = Picasso.with(getContext()).load(currentSong.coverUrl);
            coverRequest.transform(UiUtils.getCoverTransformation());
            coverRequest.into(coverTarget);
        }
    }

    /**
     * Asks for full audio focus on the music stream; the result is only logged, and playback goes
     * on even when focus is refused.
     */
    private int requestAudioFocus() {
        int result = MainActivity.audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED "+result);
        else
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        return result;
    }

    /**
     * Leaves podcast mode: with appModel null, isPodcast returns false everywhere, and the episode
     * list, index and song are dropped.
     */
    private void clearPodcastState() {
        RadioTelveniaApplication.appModel = null;
        PodcastFragment.podcasts = null;
        PodcastFragment.podcastIndex = null;
        PlayFragment.currentSong = null;
    }

    /**
     * Delayed auto start. State 1 comes from initBass after a fresh BASS init and starts the
     * default station when autoplay is on, the device is not in car UI mode and the default
     * channel is audio. State 2 comes from onCreateView and restarts playback when resumeOnFocus
     * is set and the host is paused. Both wait 250 ms and toggle only if the channel is still
     * stopped or paused.
     */
    private void autoPlayCheck(int state) {
        if (state == 1) {
            if (host.isAutoplayEnabled() && !MyAndroidAutoMusicService.isCarUiMode(getContext())
                    && RadioTelveniaApplication.getRadioResult().getDefaultChannel().type.equals("AudioLive"))
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int active = BASS.BASS_ChannelIsActive(currentChannel);
                        if (active == BASS.BASS_ACTIVE_STOPPED
                                || active == BASS.BASS_ACTIVE_PAUSED) {
                            Log.d(TAG, "autoPlayCheck");
                            togglePlayback();
                        }
                    }
                }, 250);
        } else if (state == 2) {
            if (resumeOnFocus) {
                if (host.isPaused()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int active = BASS.BASS_ChannelIsActive(currentChannel);
                            if (active == BASS.BASS_ACTIVE_STOPPED ||
                                active == BASS.BASS_ACTIVE_PAUSED) {
                                Log.d(TAG, "autoPlayCheck");
                                togglePlayback();
                            }
                        }
                    }, 250);
                }
            }
        }
    }

    /**
     * Only the white colour mode recolours the controls; other modes keep the layout colours.
     */
    private void applyThemeColors() {
        if (RadioTelveniaApplication.getRadioResult().getStyle().colorMode.equals("white")) {
            applyColorTint(R.color.transparent_white, MainActivity.dividerColor);
        }
    }

    /**
     * Sets the overlay background and tints the audio, podcast and video controls and texts with
     * one colour; initStation also calls it for stations with an on-air background.
     */
    private void applyColorTint(int res, int color) {
        overlay.setBackgroundResource(res);
        shareAudioButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        artistText.setTextColor(color);
        titleText.setTextColor(color);
        volumeSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        prevAudioButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextAudioButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        playPauseAudio.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        volumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastListButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPlayPause.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPosText.setTextColor(color);
        podcastLengthText.setTextColor(color);
        podcastShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        playPauseVideo.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        prevVideoButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextVideoButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        fullscreenButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastTitle.setTextColor(color);
        podcastDateRange.setTextColor(color);
    }
    /**
     * Schedules one title check 3 s later; while one is pending, further calls are dropped. The
     * check redraws the titles only if the artist line still shows the buffering-check text, and
     * the flag is cleared in finally so a failure cannot block later checks.
     */
    private void scheduleUiRefresh() {
        if (titleRefreshPending)
            return;
        titleRefreshPending = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String visible = artistText.getText().toString();
                    if (visible.contains(getString(R.string.buffering_check)))
                        refreshTitles();
                } finally {
                    titleRefreshPending = false;
                }
            }
        }, 3000);
    }

    /**
     * Resizes the logo and video cards for the current orientation when the host reports
     * favourites visible and the named favourite is not set. Landscape uses 75% of the smallest
     * screen width for the cards, portrait that width minus 32 dp. Example: smallestScreenWidthDp
     * 400 gives about dpToPx(300) in landscape and dpToPx(368) in portrait.
     */
    private void updateLayoutSizes() {
        if (host.isFavoritesVisible() && !host.isFavorite("checkTabletVideoPlayerGraphic")) {
            int dimen;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoImage.getLayoutParams().height = dimen;
                logoImage.getLayoutParams().width = dimen;
                videoCard.getLayoutParams().width = (int) (UiUtils.dpToPx(getContext(), (getResources().getConfiguration().smallestScreenWidthDp)) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (UiUtils.dpToPx(getContext(), (getResources().getConfiguration().smallestScreenWidthDp)) * 0.75);
            } else {
                dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoImage.getLayoutParams().height = dimen;
                logoImage.getLayoutParams().width = dimen;
                videoCard.getLayoutParams().width = UiUtils.dpToPx(getContext(), (getResources().getConfiguration().smallestScreenWidthDp) - 32);
                videoProgressCard.getLayoutParams().width = UiUtils.dpToPx(getContext(), (getResources().getConfiguration().smallestScreenWidthDp) - 32);
            }
            // The height is 9/16 of the card's current measured width, which reflects the last
            // layout rather than the width just set.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
        }
    }

    /**
     * Removes the playback notification; 434 is the same id PlayService passes to startForeground.
     */
    public static void cancelNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(MainActivity.getInstance());
        manager.cancel(434);
    }

    public static void setVideoMode(Boolean bol) {
        videoMode = bol;
    }


    /**
     * Shares the current item. A podcast shares a message with its title and share URL. A live
     * song with real artist and title (not empty and not the station defaults) marked shareable is
     * Base64 encoded and sent to the shortener, and the share sheet opens later from
     * shareLinkListener. Otherwise the station name and app URL are shared, or nothing when the
     * station name is empty or null.
     */
    private void shareTrack() {
        String message;
        Intent sendIntent;
        if (isPodcast()) {
            StringBuilder str = new StringBuilder();
            str.append(getString(R.string.share_msg_1));
            if (!RadioTelveniaApplication.appModel.title.equals("")) {
                str.append(" ");
                str.append(RadioTelveniaApplication.appModel.title);
                str.append(" ");
                str.append(getString(R.string.share_msg_3));
            }
            str.append(" ");
            str.append(getString(R.string.app_name));
            str.append("\n");
            str.append(RadioTelveniaApplication.appModel.shareUrl);
            message = str.toString();
            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        } else {
            if (currentSong != null &&
                !currentSong.title.equals("") &&
                !currentSong.title.equals(defaultArtist) &&
                !currentSong.artist.equals("") &&
                !currentSong.artist.equals(defaultTitle) &&
                currentSong.shareable) {
                String sec = "434";
                String artist = currentSong.artist;
                String title = currentSong.title;
                String cover = currentSong.coverUrl;
                String data = ApiUrls.buildShareData(sec, artist, title, cover);
                // The share data is turned into bytes with the platform default charset before
                // Base64 encoding.
                data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
                requestShareLink(data, shareLinkListener);
                return;
            }
            if (defaultTitle.equals("") || defaultTitle.equals("null"))
                return;
            message = getString(R.string.share_msg_1);
            message += " " + defaultTitle;
            message += "\n" + RadioTelveniaApplication.getRadioResult().info.appUrl;
            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        }
        startActivity(sendIntent);
    }

    /**
     * Shares the station name with the configured share URL, falling back to the app URL and then
     * to no link; nothing happens while the station name is empty or null.
     */
    private void shareStation() {
        if (defaultTitle.equals("") || defaultTitle.equals("null"))
            return;
        StringBuilder str = new StringBuilder();
        str.append(getString(R.string.share_msg_4));
        str.append(" ");
        str.append(defaultTitle);
        if (!RadioTelveniaApplication.getRadioResult().info.shareUrl.equals("")) {
            str.append("\n");
            str.append(RadioTelveniaApplication.getRadioResult().info.shareUrl);
        } else if (!RadioTelveniaApplication.getRadioResult().info.appUrl.equals("")) {
            str.append("\n");
            str.append(RadioTelveniaApplication.getRadioResult().info.appUrl);
        }
        String message = str.toString();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        startActivity(shareIntent);
    }

    public static int getChannel() {
        return currentChannel;
    }

    /**
     * Shows a snackbar with the app icon after a favourite change; its action opens the user tab
     * and selects page 1 of UserFragment.
     */
    private void showFavoriteSnack(Boolean added) {
        int text;
        if (added)
            text = R.string.added_favorites_snack_msg;
        else
            text = R.string.removed_favorites_snack_msg;
        Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(
                getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.selectTab(MainActivity.userTabIndex);
                try {
                    ((UserFragment) host.getFragment(MainActivity.userTabIndex)).selectPage(1);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * Returns the first slot of today's list that contains the current time, or null when the
     * cache is empty, today has no list or no slot matches.
     */
    private ProgramSlot findCurrentSchedule() {
        if (!scheduleCache.isEmpty()) {
            List<ProgramSlot> slots = scheduleCache.get(getDayOfWeekKey());
            if (slots == null)
                return null;
            // Times are formatted as zero-padded HH:mm, so string comparison matches clock order;
            // both bounds count, so 10:00 falls in a 09:00–10:00 slot. A slot that ends at or
            // before its start runs past midnight, so it lasts until the end of the day.
            String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
            // List order decides between overlapping slots: at 09:59, slots 09:00–10:00 and
            // 09:30–11:00 both match and the one listed first is returned.
            for (ProgramSlot slot : slots) {
                final String START_TIME = slot.startTime;
                final String END_TIME = slot.endTime;
                if (now.compareTo(START_TIME) >= 0 && (now.compareTo(END_TIME) <= 0 || END_TIME.compareTo(START_TIME) <= 0))
                    return slot;
            }
        }
        return null;
    }

    /**
     * Stops the marquee on the four title views now and, unless a marquee thread already runs,
     * starts one that switches it on and off; a running thread keeps its own timing.
     */
    private void startMarquee() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        playbarArtist.setSelected(false);
        playbarTitle.setSelected(false);
        if (!marqueeRunning) {
            marqueeRunning = true;
            Thread marqueeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                        // After 10 s, the text marquee scrolls for 30 s at a time until
                        // marqueeRunning is cleared in onDetach.
                        while (marqueeRunning) {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(true);
                                    titleText.setSelected(true);
                                    playbarArtist.setSelected(true);
                                    playbarTitle.setSelected(true);
                                }
                            });
                            Thread.sleep(30000);
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);
                                    playbarArtist.setSelected(false);
                                    playbarTitle.setSelected(false);
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        marqueeRunning = false;
                    }
                }
            });
            marqueeThread.start();
        }
    }

    /**
     * Key into scheduleCache for today, so the schedule data must use these same strings; mon is
     * also the fallback for any value outside the seven weekdays.
     */
    public static String getDayOfWeekKey() {
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return "mon";
            case Calendar.TUESDAY: return "tue";
            case Calendar.WEDNESDAY: return "wed";
            case Calendar.THURSDAY: return "thu";
            case Calendar.FRIDAY: return "fri";
            case Calendar.SATURDAY: return "sat";
            case Calendar.SUNDAY: return "sun";
        }
        return "mon";
    }

    /**
     * Sets up what the screen plays. For a podcast: no station, the podcast label as title, the
     * episode stream URL and the background as cover. For live audio: it picks the default station
     * when none is set and, when pendingStationSwitch is set, loads that station's texts, stream
     * URL, logo and background once. A non-audio default channel with no pending switch goes
     * through switchChannel.
     */
    private void initStation() {
        AppConfig radioResult = RadioTelveniaApplication.getRadioResult();
        if (isPodcast()) {
            currentStation = null;
            videoStation = null;
            defaultArtist = radioResult.getDefaultArtist();
            defaultTitle = getString(R.string.podcast);
            streamUrl = RadioTelveniaApplication.appModel.streamUrl;
            // With a token, an Accept line and an OAuth Authorization line follow the URL after a
            // CRLF; BASS sends lines placed after the URL as extra request headers.
            if (!RadioTelveniaApplication.appModel.oauthToken.equals("")) {
                streamUrl +=  "\r\naccept: application/json; charset=utf-8\r\nAuthorization: OAuth " +
                              RadioTelveniaApplication.appModel.oauthToken + "\r\n";
            }
            defaultCover = radioResult.getBackgroundBitmap();
            bgBitmap = radioResult.getBackgroundBitmap();
            new BitmapDrawable(getResources(), defaultCover);
            if (host.isPaused()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else {
            // By operator precedence this reads as (pendingStationSwitch and audio channels exist)
            // or (the default channel is audio).
            if (pendingStationSwitch && radioResult.hasAudioChannels() ||
                radioResult.getDefaultChannel().type.equals("AudioLive")) {
                if (currentStation == null) {
                    currentStation = radioResult.getDefaultChannel();
                    pendingStationSwitch = true;
                }
                if (pendingStationSwitch) {
                    pendingStationSwitch = false;
                    defaultArtist = currentStation.getSlogan();
                    if (!currentStation.name.equals("null")) {
                        defaultTitle = currentStation.name;
                    }
                    streamUrl = ApiUrls.getStreamUrl(currentStation);
                    Log.d(TAG, "GetWasKey mUrlStream " + streamUrl);
                    defaultCover = currentStation.getLogo();
                    // bgOnair stations use their on-air background, shown unblurred in onResume,
                    // and tint the controls: the white colour mode uses the light background with
                    // the divider colour, other modes the dark one with white.
                    if (currentStation.backgroundMode.equals("bgOnair")) {
                        bgBitmap = currentStation.getOnairBackground();
                        int res, color;
                        if (radioResult.getStyle().colorMode.equals("white")) {
                            res = R.drawable.bg_onair_background_light;
                            color = MainActivity.dividerColor;
                        } else {
                            res = R.drawable.bg_onair_background_dark;
                            color = Color.parseColor("#FFFFFF");
                        }
                        applyColorTint(res, color);
                    } else {
                        bgBitmap = currentStation.getLogo();
                    }
                    new BitmapDrawable(getResources(), defaultCover);
                    loadLogo(null);
                    if (currentStation.hideLogo) {
                        logoImage.setVisibility(View.INVISIBLE);
                        artistText.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.INVISIBLE);
                    }
                    refreshTitles();
                }
                if (!currentStation.songInfoEnabled) {
                    heartButton.setVisibility(View.INVISIBLE);
                }
                // Stations with a news URL show the ticker and, while favourites are hidden,
                // shrink the logo by 28 dp.
                if (!currentStation.newsUrl.equals("")) {
                    newsLayout.setVisibility(View.VISIBLE);
                    if (!host.isFavoritesVisible())
                        resizeLogoForNews(UiUtils.dpToPx(getContext(), 28));
                    requestNews(currentStation);
                } else {
                    newsLayout.setVisibility(View.GONE);
                }
            } else {
                switchChannel(radioResult.getDefaultChannel());
            }
        }
    }

    public void resizeLogo() {
        resizeLogoForBanner(null);
    }

    /**
     * Shrinks the logo by offset pixels in both width and height when the named favourite is set
     * or a banner shows; null uses the banner height. Example: a 300 px cover size and a 50 px
     * banner give a 250 by 250 logo.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null)
            offset = MainActivity.bannerHeight;
        if (host.isFavorite("resizeLogoForBanner") || host.isBannerVisible()) {
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - offset;
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - offset;
        }
    }

    /**
     * Same shrink for stations with a news URL; currentStation must be set.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentStation.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offeset " + offset);
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - offset;
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - offset;
        }
    }

    /**
     * Moves to the previous or next audio station with wrap-around. Nothing happens for podcasts,
     * non-audio stations, a list of one, or a current station missing from the list. Example with
     * three stations: index 2 with +1 becomes 0, index 0 with -1 becomes 2.
     */
    private void switchAudioStation(int direction) {
        if (isPodcast() || !currentStation.type.equals("AudioLive"))
            return;
        ArrayList<Channel> channels = RadioTelveniaApplication.getRadioResult().getAudioChannels();
        if (channels.size() <= 1)
            return;
        int index = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (currentStation.equals(channels.get(i))) {
                index = i + direction;
                if (direction > 0)
                    index = (index <= channels.size() - 1) ? index : 0;
                else
                    index = (index < 0) ? channels.size() - 1 : index;
                switchChannel(channels.get(index));
                break;
            }
        }
    }

    /**
     * Podcast mode depends only on appModel being set.
     */
    public static Boolean isPodcast() {
        return RadioTelveniaApplication.appModel != null;
    }

    /**
     * Same wrap-around, but over all channels, audio and video, starting from whichever of
     * videoStation or currentStation is found first in the list.
     */
    private void switchVideoStation(int direction) {
        if (isPodcast())
            return;
        ArrayList<Channel> channels = RadioTelveniaApplication.getRadioResult().getChannels();
        if (channels.size() <= 1)
            return;
        int index = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (videoStation != null && videoStation.equals(channels.get(i))
            || currentStation != null && currentStation.equals(channels.get(i))) {
                index = i + direction;
                if (direction > 0)
                    index = (index <= channels.size() - 1) ? index : 0;
                else
                    index = (index < 0) ? channels.size() - 1 : index;
                switchChannel(channels.get(index));
                break;
            }
        }
    }

    public static Boolean isVideoMode() {
        return videoMode;
    }

    /**
     * Starts a thread that shows the current schedule slot at once and again every 10 s while
     * video mode lasts. titleLock lets only one such thread run, so repeated calls from the
     * schedule listener do not stack loops. After video mode ends the loop finishes its sleep and
     * updates once more before it ends.
     */
    private void startVideoTitlePolling() {
        if (!isVideoMode())
            return;
        Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                if (!titleLock.tryLock())
                    return;
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateVideoInfo();
                        }
                    });
                    do {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateVideoInfo();
                            }
                        });
                    } while (isVideoMode());
                } finally {
                    titleLock.unlock();
                }
            }
        };
        Thread thread = new Thread(pollTask);
        thread.start();
    }

    /**
     * Stops audio, records in resumeOnFocus whether to play again, and after delay moves the
     * episode index with wrap-around and makes that episode current. Example with five episodes:
     * index 4 with +1 becomes 0, index 0 with -1 becomes 4.
     */
    private void switchPodcastEpisode(int nextEpisode, boolean autoPlay, long delay) {
        if (PodcastFragment.podcasts == null)
            return;
        resumeOnFocus = autoPlay || BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING;
        stopAudio();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PodcastFragment.podcastIndex += nextEpisode;
                if (PodcastFragment.podcastIndex > (PodcastFragment.podcasts.size() - 1))
                    PodcastFragment.podcastIndex = 0;
                else if (PodcastFragment.podcastIndex < 0)
                    PodcastFragment.podcastIndex = PodcastFragment.podcasts.size() - 1;
                Log.d(TAG, "sPodcastIndex " + PodcastFragment.podcastIndex);
                RadioTelveniaApplication.appModel = PodcastFragment.podcasts.get(PodcastFragment.podcastIndex);
                host.closeDrawer();
            }
        }, delay);
    }

    public static PlayFragment newInstance() {
        PlayFragment fragment = new PlayFragment();
        return fragment;
    }

    /**
     * Ends the marquee thread at its next check and drops host; code that still runs after detach
     * must not use host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        marqueeRunning = false;
        host = null;
    }


    /**
     * Debounced station step: within 1.5 s of a switch, taps are ignored. The finally block
     * schedules the reset even when the switch returns early.
     */
    public void nextAudioStation(int direction) {
        if (channelSwitching) return;
        try {
            channelSwitching = true;
            RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
            switchAudioStation(direction);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelSwitching = false;
                }
            }, 1500);
        }
    }

    /**
     * Stopping requests the monitor threads to end, stops the channel and tells the service to
     * leave the foreground; the notification is cancelled only when removeNotification is true.
     */
    public void stopPlayback(boolean removeNotification) {
        host.stopMeter();
        requestStop();
        BASS.BASS_ChannelStop(currentChannel);
        showStopped();
        Log.d(TAG, "playMusic stopMusic 1");
        Intent serviceIntent;
        // The prefix builds the action names the PlayService receiver filters on; setAction
        // replaces the action given to the constructor, so only the stopforeground action is sent.
        String pkg = "com.telvenia.radioin102.";
        Log.d(TAG, "playMusic stopMusic 2 stop service");
        serviceRunning = false;
        serviceIntent = new Intent(pkg + "playservice").setAction(pkg + "stopforeground");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(serviceIntent);
        // stopAudio passes false, so ordinary stops leave the notification; startChannel's video
        // path passes true and removes it.
        if (removeNotification) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    cancelNotification();
                }
            }, 200);
        }
    }

    /**
     * Same debounce around switchVideoStation; onCreateView wires both the audio and the video
     * prev and next buttons here, so they step through all channels.
     */
    public void nextVideoStation(int direction) {
        if (channelSwitching)
            return;
        try {
            channelSwitching = true;
            RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
            switchVideoStation(direction);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelSwitching = false;
                }
            }, 1500);
        }
    }

    /**
     * Only the podcast progress loop reads this flag.
     */
    public void requestStop() {
        stopRequested = true;
    }

    public void skipEpisode(int direction) {
        seekPodcast(direction, false);
    }

    /**
     * Stops and releases the inline player and empties the video container, then shows the play
     * controls. Nothing happens when no VideoView exists; with a VideoView but no prepared player,
     * only the controls are shown. An IllegalStateException from stop is logged and the release
     * still runs.
     */
    public void stopVideo() {
        if (PlayVideoActivity.videoView == null)
            return;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            LinearLayout mContainer = (LinearLayout) rootView.findViewById(R.id.play_video_view);
            mContainer.removeAllViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        showVideoControls();
    }

    /**
     * Episode step with two guards: podcastSwitching drops taps during a switch, and a held
     * progressLock means a progress loop still runs, so the switch waits 1100 ms, longer than that
     * loop's 1 s sleep, letting it see the stopped channel and end. The flag then clears after
     * delay plus 1500 ms, 2600 ms in that case.
     */
    public void seekPodcast(int nextEpisode, boolean autoPlay) {
        if (podcastSwitching)
            return;
        long delay = 0;
        if (! progressLock.tryLock()) {
            delay = 1100;
        } else {
            progressLock.unlock();
        }
        try {
            podcastSwitching = true;
            switchPodcastEpisode(nextEpisode, autoPlay, delay);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    podcastSwitching = false;
                }
            }, delay + 1500);
        }
    }

    public void togglePlayback() {
        togglePlaybackWith(false);
    }

    /**
     * Podcasts pause, which keeps the position for resume; live streams stop and are opened anew
     * on the next start. lowVolume raises a muted volume when starting.
     */
    public void togglePlaybackWith(Boolean lowVolume) {
        int active = BASS.BASS_ChannelIsActive(currentChannel);
        // States 0 and 3 are stopped and paused; the isBuffering flag blocks a second start while a
        // start is already buffering.
        if ((active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED) && ! isBuffering) {
            isBuffering = true;
            startPlayService();
            if (lowVolume)
                restoreVolumeIfZero();
        } else if (isPodcast()) {
            Log.d(TAG, "playMusic pauseMusic");
            pausePlayback();
        } else {
            Log.d(TAG, "playMusic stopMusic");
            stopAudio();
        }
    }

    /**
     * A muted stream gets volume 2 so a start is audible; any other volume is kept.
     */
    public void restoreVolumeIfZero() {
        if (MainActivity.currentVolume == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).updateVolumeIcon();
        }
    }

    /**
     * Logs the play event, then starts playback: directly when PlayService already runs, otherwise
     * by starting the service, whose onStartCommand calls startPlayback. From Android O it uses
     * startForegroundService, which the service answers with startForeground. A start refused with
     * IllegalStateException is only logged and nothing plays.
     */
    public void startPlayService() {
        if (isPodcast()) {
            Bundle params = new Bundle();
            params.putString("title", RadioTelveniaApplication.appModel.title);
            RadioTelveniaApplication.logEventWithParams("PODCAST_play", params);
        } else {
            Bundle params = new Bundle();
            params.putString("ViewTitle", defaultTitle);
            RadioTelveniaApplication.logEventWithParams("ONAIR_play_audio_stream", params);
            host.showMessage("ONAIR_play_audio_stream");
        }
        if (serviceRunning) {
            startPlayback();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(new Intent(getContext(), PlayService.class));
                            } else {
                                getContext().startService(new Intent(getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Previous button for podcasts: after 2 s or more of a channel that is not stopped it rewinds
     * to the start, before that it goes to the previous episode. Example: at 1.5 s it switches
     * episodes, at 40 s it rewinds.
     */
    public void restartOrPrevious() {
        if (BASS.BASS_ChannelIsActive(currentChannel) != BASS.BASS_ACTIVE_STOPPED &&
                BASS.BASS_ChannelBytes2Seconds(currentChannel,
                        BASS.BASS_ChannelGetPosition(currentChannel, BASS.BASS_POS_BYTE)) >= 2) {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(currentChannel, 0, BASS.BASS_POS_BYTE);
        } else
            skipEpisode(-1);
    }

    public Boolean isVideoPlaying() {
        if (PlayVideoActivity.videoView != null && PlayVideoActivity.videoView.isPlaying())
            return true;
        return false;
    }

    /**
     * Leaving the screen stops inline video and ends the progress loop; audio playback itself goes
     * on.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        stopVideo();
        requestStop();
        // The background drawable is kept so onResume can show it again after a pause.
        savedLogoDrawable = logoBackground.getDrawable();
        rotating = false;
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Stops the inline video, then 250 ms later opens PlayVideoActivity with the stream URL under
     * the VideoLive extra. Nothing happens without a video station.
     */
    public void openVideoFullscreen() {
        if (videoStation != null) {
            stopVideo();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", ApiUrls.getStreamUrl(videoStation));
                    startActivity(intent);
                }
            }, 250);
        }
    }

    public void toggleVideoMute() {
        // volumeBeforeMute holds the volume from before muting and is restored when unmuting.
        if (MainActivity.currentVolume != 0) {
            MainActivity.volumeBeforeMute = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.volumeBeforeMute;
        }
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        updateVideoVolumeIcon();
    }

    /**
     * A volume of 0 or less shows the muted icon, any other value the full icon.
     */
    public void updateVideoVolumeIcon() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        ((AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button))
                .setImageResource(MainActivity.currentVolume <= 0 ? R.drawable.ic_volume_0_24dp
                        : R.drawable.ic_volume_3_24dp);
    }

    /**
     * Tap on the video. A playing player is stopped. A start still loading, with videoPlaying set,
     * shows the controls and, at most once per 1.5 s, clears videoPlaying and stops the video.
     * Otherwise the video starts.
     */
    public void onVideoTouch() {
        if (mediaPlayer != null && PlayVideoActivity.videoView != null && PlayVideoActivity.videoView.isPlaying()) {

            stopVideo();

        }
        else if (videoPlaying) {

            showVideoControls();

            if (videoRetryPending)
                return;
            videoRetryPending = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoPlaying = false;
                        stopVideo();
                    } finally {
                        videoRetryPending = false;
                    }
                }
            }, 1500);

        } else {

            RadioTelveniaApplication.logEvent("ONAIR_play_video_stream");
            playVideo();

        }
    }

    /**
     * Toggles the volume bar. Opening it sets the bar to the current volume and starts one hide
     * thread that polls every 250 ms and hides the bar 3 s after the last change; each slider move
     * pushes that time back. Example: opened at 0 s and moved at 2 s, it hides at about 5 s. A
     * second tap of the volume button hides it at once; other callers leave an open bar as it is.
     */
    public void showVolumePanel(Boolean isVolumeButton) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();
            if (volumeBarHiding)
                return;
            volumeBarHiding = true;
            Thread controlTimeout = new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeChangeTime + (3 * 1000))
                            Thread.sleep(250);
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeBarHiding = false;
                    }
                }
            };
            controlTimeout.start();
        } else {
            if (isVolumeButton)
                volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores the screen. Video mode resumes or stops the inline video from the state
     * PlayVideoActivity left, used once and then cleared, or from the autoplay setting. Audio mode
     * restarts playback when resumeOnFocus is set, shows the channel state, reads the system
     * volume, redraws titles and marquee and restores cover or logo and backdrop. The progress
     * loop and podcast cover load run only when no restart was requested; otherwise the flag is
     * cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("ONAIR_display");
        mainTitle.setText(defaultTitle);
        EventBus.getInstance().register(this);
        Log.d(TAG, "onResume");
        ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scrollview != null)
            scrollview.post(new Runnable() {
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        if (isVideoMode()) {
            Boolean wasPlaying = PlayVideoActivity.getWasPlaying();
            if (wasPlaying != null) {
                if (wasPlaying.booleanValue()) {
                    playVideo();
                } else {
                    stopVideo();
                }
                PlayVideoActivity.setWasPlaying(null);
            } else {
                if (host.isAutoplayEnabled()) {
                    playVideo();
                } else {
                    stopVideo();
                }
            }
            updateLayoutSizes();
            return;
        }
        updateLayoutSizes();
        if (!RadioTelveniaApplication.getRadioResult().hasAudioChannels() && !isPodcast())
            return;
        // active is read before any restart, so the buttons first show the old state until
        // StreamOpener and stallCheck update them.
        int active = BASS.BASS_ChannelIsActive(currentChannel);
        if (resumeOnFocus && (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED)) {
            togglePlayback();
        }
        if (active == BASS.BASS_ACTIVE_PLAYING)
            showPlaying();
        else if (active == BASS.BASS_ACTIVE_STALLED || connectionLost)
            showBuffering(false);
        else
            showStopped();
        AudioManager audioManager = MainActivity.audioManager;
        Objects.requireNonNull(audioManager);
        MainActivity.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateVolumeIcon();
        refreshTitles();
        startMarquee();
        if (savedLogoDrawable != null)
            logoBackground.setImageDrawable(savedLogoDrawable);
        if (coverBitmap != null) {
            try {
                Blurry.Composer blurRequest = Blurry.with(getActivity());
                blurRequest.radius(blurRadius);
                blurRequest.sampling(blurSampling);
                blurRequest.async();
                blurRequest.from(coverBitmap).into(logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadLogo(coverBitmap);
            logoImage.setTag(coverBitmap);
            playbarLogo.setImageBitmap(coverBitmap);
        }
        else {
            try {
                // bgOnair stations show their background as it is, others get it blurred; a
                // missing station ends up in the catch with the blur errors.
                if (currentStation.backgroundMode.equals("bgOnair")) {
                    logoBackground.setImageBitmap(bgBitmap);
                } else {
                    Blurry.Composer blurRequest = Blurry.with(getActivity());
                    blurRequest.radius(blurRadius);
                    blurRequest.sampling(blurSampling);
                    blurRequest.async();
                    blurRequest.from(bgBitmap).into(logoBackground);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadLogo(null);
            logoImage.setTag("radioLogoTag");
            playbarLogo.setImageBitmap(defaultCover);
        }
        if (!resumeOnFocus) {
            startProgressMonitor();
            loadPodcastCover();
        } else {
            resumeOnFocus = false;
        }
    }

    /**
     * Pauses the channel, keeping its handle and position for StreamOpener.resume, and ends the
     * meter and the progress loop.
     */
    public void pausePlayback() {
        host.stopMeter();
        requestStop();
        BASS.BASS_ChannelPause(currentChannel);
        showStopped();
    }

    public void startPlayback() {
        // A station that needs the was-key plays with the current one, which the refresh loop renews.
        if (!isPodcast() && currentStation != null) streamUrl = ApiUrls.getStreamUrl(currentStation);
        final String url = String.valueOf(streamUrl);
        if (url != null) {
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A stopped channel is opened anew and a paused one resumed; a playing or
                        // stalled channel is left alone. The work runs on a new thread because
                        // BASS_StreamCreateURL waits for the connection.
                        int state = BASS.BASS_ChannelIsActive(currentChannel);
                        StreamOpener opener = new StreamOpener(url);
                        if (state == BASS.BASS_ACTIVE_STOPPED) {
                            Log.d(TAG, "playMusic play " + url.split("\r\n")[0]);
                            opener.play();
                        } else if (state == BASS.BASS_ACTIVE_PAUSED) {
                            Log.d(TAG, "playMusic resume " + url.split("\r\n")[0]);
                            opener.resume();
                        }
                    }
                }
            ).start();
        }
    }

    /**
     * Opens or resumes the BASS stream for one URL on the calling worker thread and wires the
     * syncs, monitors, audio focus and foreground notification to it.
     */
    public class StreamOpener {

        String url;

        StreamOpener(String url) {
            this.url = url;
        }

        /**
         * Opens the URL as a new stream. Each call takes a new serial, frees the old channel and
         * shows buffering. After the blocking open, a call whose serial is no longer the latest
         * frees its own channel and returns, so only the newest request becomes currentChannel.
         * Example: play A takes 1, play B takes 2; if A's open finishes last, 1 does not match 2
         * and A's channel is freed.
         */
        public void play() {
            int request;
            synchronized (streamLock)
            {
                request = ++streamSerial;
            }
            BASS.BASS_StreamFree(currentChannel);
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 play " + url.split("\r\n")[0]);
            int flags = isPodcast() ? 8650752 : 9699328;
            int channel = BASS.BASS_StreamCreateURL(url, 0,
                    flags,
                    downloadProc, request);
            Log.e(TAG, "BASS Error: " + BASS.BASS_ErrorGetCode());
            synchronized (streamLock)
            {
                if (request != streamSerial) {
                    if (channel != 0) {
                        BASS.BASS_StreamFree(channel);
                    }
                    return;
                }
                currentChannel = channel;
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(currentChannel, info);
            // Handle 0 means the open failed: the message asks to check the connection when
            // offline, otherwise says the podcast is not available or the radio is offline, and
            // playback is stopped.
            if (currentChannel == 0) {
                String msg = getString(R.string.cant_play_error_msg) + "\n\n";
                msg += !UiUtils.isOnline(getContext()) ?
                    getString(R.string.splash_dialog_check_connection_msg) :
                    (isPodcast()) ?
                        getString(R.string.podcast_not_available_msg) : getString(R.string.radio_offline_msg);
                showError(msg);
                stopAudio();
            } else {
                // On success stallCheck runs 100 ms later to set the buttons, the syncs report
                // metadata, stall, end and download events, and the startforeground broadcast
                // tells PlayService to show its notification.
                handler.postDelayed(stallCheck, 100);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_META, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, 66304, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);
                BASS.BASS_ChannelPlay(currentChannel, false);
                rotating = false;
                requestAudioFocus();
                host.startMeter();
                startProgressMonitor();
                startMetadataMonitor();
                startRotation();
                String pkg = "com.telvenia.radioin102.";
                Intent serviceIntent = new Intent(pkg + "playservice")
                    .setAction(pkg + "startforeground");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(serviceIntent);
            }
        }

        /**
         * Resumes the paused currentChannel with the same checks and wiring as play, without
         * opening a new stream or taking a serial.
         */
        public void resume() {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 resume " + url.split("\r\n")[0]);
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(currentChannel, info);
            if (currentChannel == 0) {
                String msg = getString(R.string.cant_play_error_msg) + "\n\n";
                msg += !UiUtils.isOnline(getContext()) ?
                        getString(R.string.splash_dialog_check_connection_msg) :
                        (isPodcast()) ?
                                getString(R.string.podcast_not_available_msg) : getString(R.string.radio_offline_msg);
                showError(msg);
                stopAudio();
            } else {
                handler.postDelayed(stallCheck, 100);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_META, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, 66304, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(currentChannel, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);
                BASS.BASS_ChannelPlay(currentChannel, false);
                rotating = false;
                requestAudioFocus();
                host.startMeter();
                startProgressMonitor();
                startMetadataMonitor();
                startRotation();
                String pkg = "com.telvenia.radioin102.";
                Intent serviceIntent = new Intent(pkg + "playservice")
                        .setAction(pkg + "startforeground");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(serviceIntent);
            }
        }
    }

    /**
     * Logs the message with the last BASS error code and shows it in a dialog.
     */
    void showError(String errorMsg) {
        String newMsg = String.format(getString(R.string.error_code_log_msg), errorMsg, BASS.BASS_ErrorGetCode());
        Log.e(TAG, newMsg);
        showErrorDialog(errorMsg);
    }

    /**
     * Service that keeps playback alive. Each start fetches the play fragment from MainActivity,
     * marks serviceRunning and starts playback; from Android O it enters the foreground at once
     * with id 434. A missing activity or fragment is caught, clears serviceRunning and leaves
     * nothing playing. START_STICKY asks the system to recreate the service after it is killed.
     */
    public static class PlayService extends Service {

        PlayFragment fragment;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                fragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
                serviceRunning = true;
                fragment.startPlayback();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceForeground = true;
                    startForeground(434, fragment.host.buildNotification());
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.telvenia.radioin102.startforeground");
                filter.addAction("com.telvenia.radioin102.stopforeground");
                // Registered on every start: the earlier registration goes first, so each broadcast
                // arrives once.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                serviceRunning = false;
            }
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }

        /**
         * Foreground control from the fragment. A stop leaves the foreground, keeping the
         * notification detached from Android N on and removing it before, and ends the service
         * only when it was in the foreground or on versions before O. A start puts it in the
         * foreground again with a new notification.
         */
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.telvenia.radioin102.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                    else
                        stopForeground(true);
                    if (serviceForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2a");
                        stopSelf();
                    } else {
                        Log.d(TAG, "stopMusicService 2b");
                    }
                    serviceForeground = false;
                } else if (intent.getAction().equals("com.telvenia.radioin102.startforeground")) {
                    startForeground(434, fragment.host.buildNotification());
                    serviceForeground = true;
                }
            }
        };

    }

    /**
     * Podcast-only loop that refreshes the duration once and then the seek bar every second while
     * the channel plays and no stop was requested. When another loop already holds progressLock,
     * the call only refreshes the duration.
     */
    public void startProgressMonitor() {
        if (!isPodcast())
            return;
        stopRequested = false;
        Runnable progressTask = new Runnable() {
            @Override
            public void run() {
                if (! progressLock.tryLock()) {
                    updateDurationText();
                    return;
                }
                try {
                    updateDurationText();
                    do {
                        updateProgressText();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                    } while (BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING
                            && ! stopRequested);
                } finally {
                    progressLock.unlock();
                }
            }
        };
        Thread thread = new Thread(progressTask);
        thread.start();
    }

    /**
     * When logo rotation is on, one thread waits 20 s and then shows the station logo for 3 s and
     * the song cover for 20 s, a 23 s cycle, while the channel plays. Passing true as fromLoop
     * keeps these flips from changing coverBitmap.
     */
    public void startRotation() {
        if (RadioTelveniaApplication.getRadioResult().getStyle().logoRotation == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable rotationTask = new Runnable() {
                @Override
                public void run() {
                    if (! rotationLock.tryLock())
                        return;
                    try {
                        try {
                            Thread.sleep(20000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                        do {
                            rotateLogo(defaultCover, true);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            rotateLogo(coverBitmap, true);
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(currentChannel)
                                == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        rotationLock.unlock();
                    }
                }
            };
            Thread thread = new Thread(rotationTask);
            thread.start();
        }
    }

    /**
     * Polls the station's metadata provider every 5 s while the channel plays, one thread at a
     * time. Stations without a provider URL, and podcasts, get no poll, and handleMetadata reads
     * the stream tags instead. The first request is sent even if the channel is not playing yet.
     */
    public void startMetadataMonitor() {
        String url = "";
        if (currentStation != null)
            url = currentStation.metadataUrl;
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + url);
        if (url.equals(""))
            return;
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable fetchThread = new Runnable() {
            @Override
            public void run() {
                if (! providerLock.tryLock())
                    return;
                try {
                    do {
                        fetchMetadataProvider();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                    } while (BASS.BASS_ChannelIsActive(currentChannel) == BASS.BASS_ACTIVE_PLAYING);
                } finally {
                    providerLock.unlock();
                }
            }
        };
        Thread thread = new Thread(fetchThread);
        thread.start();
    }

    @Override
    public void onCreate(Bundle instate) {
        super.onCreate(instate);
    }

    /**
     * Binds views and handlers, shows the podcast or live controls, then sets up the station, BASS
     * and auto start in that order.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);
        ArrayList<Channel> videoStationList = RadioTelveniaApplication.getRadioResult().getChannels();
        // Counts all channels, audio and video, and decides whether the channel pickers and prev
        // and next buttons show in both layouts.
        Boolean multipleVideoStations = (videoStationList.size() > 1);
        logoBackground = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
        logoCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view);
        logoCard.setCardElevation(0);
        overlay = (AppCompatTextView) rootView.findViewById(R.id.play_overlay);
        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = (FrameLayout) rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = (FrameLayout) rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);
        if (RadioTelveniaApplication.getRadioResult().hasAudioChannels()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        View backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
        creatingView = true;
        mainTitle = (AppCompatTextView) requireActivity().findViewById(R.id.main_textview_title);
        videoFrame = (FrameLayout) rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = (CardView) rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = (CardView) rootView.findViewById(R.id.play_video_card_view);
        videoCircle = (ProgressBar) rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = (LinearLayout) rootView.findViewById(R.id.play_video_title_layout);
        // Tapping the video title opens the detail of the slot running now, if there is one and a
        // host.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ProgramSlot slot = findCurrentSchedule();
                if (host != null && slot != null) {
                    String dayKey = getDayOfWeekKey();
                    Fragment detailFragment =
                            ProgramDetailFragment.newInstance(slot, dayKey);
                    host.showFragment(detailFragment);
                }
            }
        });
        podcastTitle = (AppCompatTextView) rootView.findViewById(R.id.play_video_title);
        podcastDateRange = (AppCompatTextView) rootView.findViewById(R.id.play_video_date_range);
        // Returning false lets the touch go on to other handlers after onVideoTouch.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onVideoTouch();
                return false;
            }
        });
        videoShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_video");
                shareStation();
            }
        });
        videoChannelsCard = (CardView) rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setCardBackgroundColor(MainActivity.highlightColor);
        videoChannelsCard.setVisibility(multipleVideoStations ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        videoChannelsText = (TextView) rootView.findViewById(R.id.play_video_channels_textview);
        videoChannelsText.setTextColor(MainActivity.progressColor);
        playPauseVideo = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button);
        playPauseVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onVideoTouch();
            }
        });
        prevVideoButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_prev_button);
        prevVideoButton.setVisibility(multipleVideoStations ? View.VISIBLE : View.GONE);
        prevVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextVideoStation(-1);
            }
        });
        nextVideoButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_next_button);
        nextVideoButton.setVisibility(multipleVideoStations ? View.VISIBLE : View.GONE);
        nextVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextVideoStation(1);
            }
        });
        videoProgress = (ProgressBar) rootView.findViewById(R.id.play_video_circle_progress_bar);
        fullscreenButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoFullscreen();
            }
        });
        videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoMute();
            }
        });
        shareAudioButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button);
        shareAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_audio");
                shareTrack();
            }
        });
        podcastShareButton = (AppCompatImageButton) rootView.findViewById(R.id.podcast_share_button);
        podcastShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("PODCAST_share");
                shareTrack();
            }
        });
        channelsCard = (CardView) rootView.findViewById(R.id.play_channels_cardview);
        channelsCard.setCardBackgroundColor(MainActivity.highlightColor);
        channelsCard.setVisibility(multipleVideoStations ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        channelsText = (TextView) rootView.findViewById(R.id.play_channels_textview);
        channelsText.setTextColor(MainActivity.progressColor);
        logoImage = (AppCompatImageView) rootView.findViewById(R.id.logo_radio);
        // A songInfoMode of 0 leaves the logo without a click handler. Otherwise a live song opens
        // its track page, and a podcast opens the track page of the song attached to its episode,
        // if any.
        if (! RadioTelveniaApplication.getRadioResult().info.songInfoMode.equals("0")) {
            logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("ONAIR_display_song_info");
                    ChartItem song;
                    if (!isPodcast() && currentSong != null) {
                        song = currentSong;
                        host.openTrack(song, false);
                    } else {
                        if (!isPodcast())
                            return;
                        song = RadioTelveniaApplication.appModel.song;
                        if (song == null)
                            return;
                        host.openTrack(song, true);
                    }

                }
            });
        }
        if (!host.isFavoritesVisible())
            resizeLogo();
        artistText = (AppCompatTextView) rootView.findViewById(R.id.play_artist_text_view);
        titleText = (AppCompatTextView) rootView.findViewById(R.id.play_title_text_view);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_news_scroll_layout);
        newsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                host.selectTab(MainActivity.menuTabIndex);
                MenuListFragment fragment =
                        (MenuListFragment) host.getFragment(MainActivity.menuTabIndex);
                if (fragment != null) {
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.menu_wrapper_anchor,
                            MediaDetailFragment.newInstance(), MediaDetailFragment.TAG);
                    transaction.addToBackStack(MediaDetailFragment.TAG);
                    transaction.commit();
                }
            }
        });
        newsTicker = (AppCompatTextView) rootView.findViewById(R.id.play_audio_news_scroll_textview);
        heartButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        prevAudioButton = (AppCompatImageButton) rootView.findViewById(R.id.play_prev_button);
        prevAudioButton.setVisibility(multipleVideoStations ? View.VISIBLE : View.GONE);
        prevAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextVideoStation(-1);
            }
        });
        nextAudioButton = (AppCompatImageButton) rootView.findViewById(R.id.play_next_button);
        nextAudioButton.setVisibility(multipleVideoStations ? View.VISIBLE : View.GONE);
        nextAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextVideoStation(1);
            }
        });
        playPauseAudio = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button);
        playPauseAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        circleProgress = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setMeterColor(circleProgress, MainActivity.tabBarColor);
        circleProgress.setVisibility(View.GONE);
        volumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateVolumeIcon();

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeClicked();
            }
        });
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        // fromuser is not checked, so setProgress calls from code, such as in showVolumePanel,
        // also write the stream volume and push back the hide time.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                if (creatingView && ! MainActivity.isBasicVersion()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).updateVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        playbarPlayPause = (AppCompatImageButton) requireActivity().findViewById(R.id.playbar_play_pause_button);
        playbarPlayPause.setColorFilter(MainActivity.playBarTextColor, PorterDuff.Mode.SRC_IN);

        playbarProgress = (ProgressBar) getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setMeterColor(playbarProgress, MainActivity.tabBarColor);

        playbarVolume = (AppCompatImageButton) getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolume.setColorFilter(MainActivity.playBarTextColor, PorterDuff.Mode.SRC_IN);

        playbarArtist = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtist.setTextColor(MainActivity.playBarTextColor);

        playbarTitle = (TextView) getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitle.setTextColor(MainActivity.playBarTextColor);

        playbarLogo = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);

        playbarPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        Log.d(TAG, "onCreateView1");
        // Both layouts are set again here, so the audio layout shows whatever was chosen above;
        // startChannel switches to video when a video channel is selected.
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);
        podcastListButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_list_button);
        backToLiveCard = (CardView) rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPause = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgress = (ProgressBar) rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastPosText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastLengthText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPodcastMenu();
            }
        });

        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveText.setTextColor(MainActivity.progressColor);
        backToLiveCard.setCardBackgroundColor(MainActivity.highlightColor);
        // Back to live: switchChannel leaves podcast mode and loads the default channel.
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig config = RadioTelveniaApplication.getRadioResult();
                switchChannel(config.getDefaultChannel());
            }
        });
        podcastProgress.setVisibility(View.GONE);
        podcastPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // The episode buttons show only when the current podcast has no attached song.
        podcastPrevButton.setVisibility(
                (RadioTelveniaApplication.appModel == null ||
                        RadioTelveniaApplication.appModel.song == null) ? View.VISIBLE : View.GONE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartOrPrevious();
            }
        });
        podcastNextButton.setVisibility(
                (RadioTelveniaApplication.appModel == null ||
                        RadioTelveniaApplication.appModel.song == null) ? View.VISIBLE : View.GONE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipEpisode(1);
            }
        });
        if (isPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }
        // While dragging, only the position text follows the thumb; on release the seconds are
        // converted to bytes and the channel seeks. A failed seek with a position error shows a
        // snackbar, other failures stay silent.
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                podcastPosText.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Example: releasing at 90 seeks to the byte offset of second 90.
                long pos = BASS.BASS_ChannelSeconds2Bytes(currentChannel, bar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(currentChannel, pos, BASS.BASS_POS_BYTE)
                        && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar snackbar =
                            Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg,
                                    Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                seeking = false;
            }
        });
        applyThemeColors();
        // Without audio channels, initStation runs from a later message on the view's queue
        // instead of inside onCreateView.
        if (RadioTelveniaApplication.getRadioResult().hasAudioChannels()) {
            initStation();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    initStation();
                }
            });
        }
        // initBass must come before any stream opens, since it builds stallCheck, which
        // StreamOpener posts right after an open.
        initBass();
        autoPlayCheck(2);
        return rootView;
    }

    /**
     * Frees all BASS resources and gives up audio focus when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    public void toggleFavorite() {
        updateFavorite(true);
    }

    public void playVideo() {
        if (videoStation != null) {
            videoPlaying = true;
            startChannel(videoStation, videoPlaying);
            showVideoLoading();
        }
    }

    /**
     * Toggles the favourite: adding is tried first and, when it reports no change, removal is
     * tried. The heart follows the result, and the notification and favourites list refresh
     * whenever a song is set, even if neither call changed anything. toast selects whether a
     * snackbar shows.
     */
    public void updateFavorite(Boolean toast) {

        if (currentSong != null) {

            if (currentSong.addToFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (toast)
                    showFavoriteSnack(true);
            } else if (currentSong.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (toast)
                    showFavoriteSnack(false);
            }
            host.updateNotification();
            host.refreshFavorites();
        }
    }

    /**
     * Only VideoLive channels are taken; the channel becomes the video station and starts playing.
     */
    public void setVideoChannel(Channel channel) {
        if (channel.type.equals("VideoLive")) {
            videoStation = channel;
            playVideo();
        }
    }

    /**
     * Play bar mute: muting saves the volume in volumeBeforeMute and sets 0, unmuting restores it.
     * The play bar switches from its volume layout back to its info layout and the screen's volume
     * bar is hidden.
     */
    public void onMuteClicked() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        if (MainActivity.currentVolume > 0) {
            MainActivity.volumeBeforeMute = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.volumeBeforeMute;
        }
        LinearLayout volumeLayout =
                (LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout);
        volumeLayout.setVisibility(View.GONE);
        LinearLayout infoLayout =
                (LinearLayout) getActivity().findViewById(R.id.playbar_info_layout);
        infoLayout.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                MainActivity.currentVolume, 0);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateVolumeIcon();
    }

    /**
     * Stops without removing the notification.
     */
    public void stopAudio() {
        stopPlayback(false);
    }

    /**
     * Shows a song cover, or the station logo when bitmap is null, through rotateLogo.
     */
    void showCover(Bitmap bitmap) {
        rotateLogo(bitmap, false);
    }

    /**
     * Runs on the main looper. A call from outside the rotation loop stores the bitmap in
     * coverBitmap unless it is the default cover. While another call is inside animateLogo, only
     * the titles are redrawn. Every call also schedules the 3 s title check.
     */
    void rotateLogo(final Bitmap bitmap, final Boolean fromLoop) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleUiRefresh();
                Log.d(TAG, "rotateLogo 1a");
                if (!fromLoop && bitmap != defaultCover)
                    coverBitmap = bitmap;
                if (rotating) {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshTitles();
                    return;
                }
                Log.d(TAG, "rotateLogo b");
                rotating = true;
                try {
                    animateLogo(bitmap, fromLoop);
                } finally {
                    Log.d(TAG, "rotateLogo 8b finally");
                    rotating = false;
                }
            }
        });
    }

    /**
     * Shows the spinner and pause icons on screen, in the podcast controls and in the play bar.
     * With update true the artist lines show a percentage: the BASS_FILEPOS_BUFFERING value is
     * taken from 100, so a reading of 30 shows 70. While the title still shows the looking-for
     * text, the completed message replaces the percentage.
     */
    public void showBuffering(Boolean update) {
        isBuffering = true;
        circleProgress.setVisibility(View.VISIBLE);
        playPauseAudio.setVisibility(View.VISIBLE);
        playPauseAudio.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.VISIBLE);
        podcastPlayPause.setVisibility(View.VISIBLE);
        podcastPlayPause.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.VISIBLE);
        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);
        if (update) {
            int percent = (100 - (int) BASS.BASS_StreamGetFilePosition(currentChannel,
                    BASS.BASS_FILEPOS_BUFFERING));
            artistText.setText(String.format(getString(R.string.buffering_msg), percent));
            playbarArtist.setText(String.format(getString(R.string.buffering_msg), percent));
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                playbarArtist.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Hides the spinners, shows pause icons and updates the notification; must run on the UI
     * thread.
     */
    public void showPlaying() {
        isBuffering = false;
        playPauseAudio.setVisibility(View.VISIBLE);
        playPauseAudio.setImageResource(R.drawable.ic_ms_pause);
        circleProgress.setVisibility(View.GONE);
        podcastPlayPause.setVisibility(View.VISIBLE);
        podcastPlayPause.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.GONE);
        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.GONE);
        host.updateNotification();
    }

    /**
     * Lists every channel by name in a dialog; the tapped index maps back to the same list and
     * goes to switchChannel.
     */
    public void showChannelPicker(View view) {
        final ArrayList<Channel> list = RadioTelveniaApplication.getRadioResult().getChannels();
        List<String> channelNameList = new ArrayList();
        Iterator<Channel> iterator = list.iterator();
        while (iterator.hasNext()) {
            Channel channel = iterator.next();
            channelNameList.add(channel.name);
        }
        String[] names = new String[channelNameList.size()];
        names = channelNameList.toArray(names);
        String pickerTitle = RadioTelveniaApplication.getRadioResult().getChannelsTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(pickerTitle);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                switchChannel(list.get(which));
            }
        });
        AlertDialog alert = builder.create();
        ListView lv = alert.getListView();
        lv.setDivider(new ColorDrawable(MainActivity.primaryColor));
        lv.setDividerHeight(2);
        alert.show();
    }

    /**
     * Sets the large logo. Without a cover it loads the station logo URL, or the app logo URL when
     * the station has none, through Glide with full disk caching; an invalid URL shows
     * defaultCover. With a cover it loads currentSong's cover URL, and an invalid URL shows the
     * given bitmap. A missing station or song is caught and logged.
     */
    void loadLogo(Bitmap cover) {
        try {
            RequestBuilder glideRequest;
            if (cover == null) {
                String radioUrl = null;
                if (currentStation != null && !currentStation.logoUrl.equals(""))
                    radioUrl = currentStation.logoUrl;
                else
                    radioUrl = RadioTelveniaApplication.getRadioResult().getLogoUrl();
                if (UiUtils.isValidUrl(radioUrl)) {
                    glideRequest = Glide.with(getContext()).asBitmap().load(radioUrl);
                } else {
                    logoImage.setImageBitmap(defaultCover);
                    return;
                }
                ((RequestBuilder) glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL)).into(logoImage);
            } else {
                if (UiUtils.isValidUrl(currentSong.coverUrl)) {
                    glideRequest = Glide.with(getContext()).asBitmap().load(currentSong.coverUrl);
                } else {
                    logoImage.setImageBitmap(cover);
                    return;
                }
                ((RequestBuilder) glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL)).into(logoImage);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shows play icons and hides the spinners on the UI thread, so worker threads such as
     * StreamOpener can call it; it also redraws the titles and the notification.
     */
    public void showStopped() {
        isBuffering = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseAudio.setVisibility(View.VISIBLE);
                    playPauseAudio.setImageResource(R.drawable.ic_ms_play);
                    circleProgress.setVisibility(View.GONE);
                    podcastPlayPause.setVisibility(View.VISIBLE);
                    podcastPlayPause.setImageResource(R.drawable.ic_ms_play);
                    podcastProgress.setVisibility(View.GONE);
                    playbarPlayPause.setVisibility(View.VISIBLE);
                    playbarPlayPause.setImageResource(R.drawable.ic_ms_play);
                    playbarProgress.setVisibility(View.GONE);
                    refreshTitles();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                host.updateNotification();
            }
        });
    }

    public void showVideoLoading() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        playPauseVideo.setVisibility(View.VISIBLE);
        playPauseVideo.setImageResource(R.drawable.ic_ms_pause);
        videoProgress.setVisibility(View.VISIBLE);
        videoCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the current song from the stream tags when the station has no metadata provider and
     * song info is on. ICY metadata comes first, then OGG comments, then the tag read with type
     * 81920, and each result goes to fetchSongInfo. Calls within 500 ms of the last run are
     * dropped.
     */
    void handleMetadata() {
        if (currentStation != null && !currentStation.metadataUrl.equals(""))
            return;
        Log.d(TAG, "dometa 2");
        if (currentStation != null)
            scheduleUiRefresh();
        if (currentStation != null && !currentStation.songInfoEnabled)
            return;
        if (metaBusy)
            return;
        metaBusy = true;
        String defaultMainText = defaultTitle;
        String defaultSubText = defaultArtist;
        String mainText = defaultMainText;
        String subText = defaultSubText;
        String meta = (String) BASS.BASS_ChannelGetTags(currentChannel, BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            int startOfStreamTitle = meta.indexOf("StreamTitle='");
            if (startOfStreamTitle >= 0) {
                try {
                    // 13 is the length of StreamTitle=' . Text that splits on ~ into more than two
                    // parts gives artist and title directly, so StreamTitle='A~B~C' yields A and
                    // B.
                    String[] split = meta.substring(startOfStreamTitle + 13).split("~");
                    if (split.length > 2) {
                        mainText = split[0];
                        subText = split[1];
                        Log.d(TAG, "dometa 2b meta " + mainText + " " + subText);
                    } else {
                        // Otherwise the text is read as artist, space dash space, title, up to the
                        // closing quote and semicolon. Example: StreamTitle='Artist - Song';
                        // yields Artist and Song. Text lacking the dash or the closing mark throws
                        // and keeps the defaults.
                        int end = meta.indexOf("';", startOfStreamTitle);
                        mainText = meta.substring(startOfStreamTitle + 13,
                                meta.indexOf(" - ", startOfStreamTitle + 13));
                        subText = meta.substring(meta.indexOf(" - ") + 3, end);
                        Log.d(TAG, "dometa 2c meta " + mainText + " " + subText);
                    }
                } catch (StringIndexOutOfBoundsException ex) {
                    mainText = defaultMainText;
                    subText = defaultSubText;
                    Log.e(TAG, ex.toString());
                }
                mainText = StringEscapeUtils.unescapeHtml4(mainText);
                subText = StringEscapeUtils.unescapeHtml4(subText);
                // HTML entities are decoded, and two empty results fall back to the station texts.
                if (mainText.isEmpty() && subText.isEmpty()) {
                    mainText = defaultMainText;
                    subText = defaultSubText;
                }
            }
            fetchSongInfo(mainText, subText);
        } else {
            String[] comments = (String[]) BASS.BASS_ChannelGetTags(currentChannel, BASS.BASS_TAG_OGG);
            if (comments != null) {
                String title = null;
                String artist = null;
                // Comment names are matched without regard to case, so ARTIST= and artist= both
                // count, and a later match overwrites an earlier one.
                for (String s : comments) {
                    if (s.regionMatches(true, 0, "artist=", 0, 7))
                        artist = s.substring(7);
                    else if (s.regionMatches(true, 0, "title=", 0, 6))
                        title = s.substring(6);
                }
                if (title != null) {
                    subText = StringEscapeUtils.unescapeHtml4(title);
                }
                if (artist != null) {
                    mainText = StringEscapeUtils.unescapeHtml4(artist);
                }
                fetchSongInfo(mainText, subText);
            } else {
                String extinf = (String) BASS.BASS_ChannelGetTags(currentChannel, 81920);
                if (extinf != null) {
                    int comma = extinf.indexOf(',');
                    // Only the text after the first comma is used, as the title, while the artist
                    // line keeps the station default; no comma, or a comma at position 0, means no
                    // lookup.
                    if (comma > 0) {
                        subText = StringEscapeUtils.unescapeHtml4(extinf.substring(comma + 1));
                        fetchSongInfo(mainText, subText);
                    }
                }
            }
        }
        // metaBusy is cleared 500 ms later on every path that set it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaBusy = false;
            }
        }, 500);
    }

    /**
     * Decides whether the logo flips to a new image. Showing the logo is skipped when the logo
     * view is tagged as the station logo, and showing a cover outside the loop is skipped when the
     * same non-GIF bitmap is already shown. The play bar logo is updated when the bar is visible.
     * While the host is paused the image is set without animation; otherwise a FlipAnimation runs
     * on the logo card and LogoAnimationListener completes the change.
     */
    void animateLogo(Bitmap cover, Boolean fromLoop) {
        if (cover == null) {
            if (logoImage.getTag() != null && logoImage.getTag().equals("radioLogoTag")) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshTitles();
                return;
            }
        } else {
            if (!fromLoop) {
                try {
                    Log.d(TAG, "rotateLogo 4 don't turn");
                    if (!(logoImage.getDrawable() instanceof GifDrawable)) {
                        Bitmap currentBitmap =
                                ((BitmapDrawable) logoImage.getDrawable()).getBitmap();
                        // Bitmap.equals is reference equality, so only the very same bitmap object
                        // skips the flip.
                        if (currentBitmap.equals(cover)) {
                            refreshTitles();
                            return;
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        Log.d(TAG, "rotateLogo 5");
        LinearLayout layout=
                (LinearLayout) getActivity().findViewById(R.id.play_bar_view);
        if (layout.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            refreshTitles();
            if (playbarLogo != null) {
                if (cover != null)
                    playbarLogo.setImageBitmap(cover);
                else
                    playbarLogo.setImageBitmap(defaultCover);
            }
        }
        if (host.isPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            loadLogo(cover);
            refreshTitles();
            return;
        }
        Animation flip = new FlipAnimation();
        flip.setAnimationListener(new LogoAnimationListener(PlayFragment.this, cover, fromLoop, flip));
        logoCard.startAnimation(flip);
    }

    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        playPauseVideo.setVisibility(View.VISIBLE);
        playPauseVideo.setImageResource(R.drawable.ic_ms_pause);
        videoProgress.setVisibility(View.INVISIBLE);
        videoCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the play icon and the card image while no video plays.
     */
    public void showVideoControls() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        playPauseVideo.setVisibility(View.VISIBLE);
        playPauseVideo.setImageResource(R.drawable.ic_ms_play);
        videoProgress.setVisibility(View.INVISIBLE);
        videoCircle.setVisibility(View.INVISIBLE);
        setVideoCardImage();
    }

    /**
     * Shows the message in an OK dialog on the main looper 50 ms later, so worker threads can call
     * it.
     */
    void showErrorDialog(final String errorMsg) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(errorMsg);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }, 50);
    }

    /**
     * Recomputes the logo and video sizes for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutSizes();
    }

    /**
     * 90 and 270 degrees count as landscape; turning to landscape while inline video plays on the
     * visible play tab opens fullscreen video.
     */
    @Override
    public void onOrientationChange(int degrees) {
        if (degrees != 90 && degrees != 270) {
            Log.d(TAG, "onOrientationChange portrait " + degrees);
        } else {
            Log.d(TAG, "onOrientationChange landscape " + degrees);
            if (isVideoPlaying() && host.getSelectedTab() == MainActivity.playTabIndex
                    && host.getViewPager().getVisibility() == View.VISIBLE) {
                openVideoFullscreen();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            host = (MainScreenHost) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    /**
     * Channel change entry point. Leaving podcast mode clears its state and cover first. Choosing
     * the current audio or video station does nothing. An audio station starts playing only with
     * autoplay on; a video station plays at once with autoplay, otherwise only its controls show.
     * Other channel types are ignored.
     */
    public void switchChannel(Channel channel) {
        if (channel == null)
            return;
        if (isPodcast()) {
            clearPodcastState();
            showCover(null);
        }
        Boolean play;
        if (channel.type.equals("AudioLive")) {
            if (channel.equals(currentStation))
                return;
            play = host.isAutoplayEnabled();
        } else if (channel.type.equals("VideoLive")) {
            if (channel.equals(videoStation))
                return;
            if (host.isAutoplayEnabled()) {
                setVideoChannel(channel);
                return;
            }
            play = false;
        } else {
            return;
        }
        startChannel(channel, play);
    }

    /**
     * Sets up BASS for screens with audio or podcasts: the default output device at 44100 Hz, the
     * config values and two plugins loaded by file name without checking the result. When BASS is
     * already initialised it returns at once, before autoPlayCheck(1) and before stallCheck is
     * built. A failed init shows an error and the stopped controls.
     */
    public void initBass() {
        Log.d(TAG, "step50");
        if (!RadioTelveniaApplication.getRadioResult().hasAudioChannels() && !isPodcast())
            return;
        Log.d(TAG, "step51");
        Log.d(TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            String msg = getString(R.string.cant_initialize_error_msg) + "\n\n";
            msg += getString(R.string.splash_dialog_check_connection_msg);
            showError(msg);
            showStopped();
            return;
        }
        Log.d(TAG, "step1 Init2");
        BASS.BASS_SetConfig(21, 1);
        BASS.BASS_SetConfig(60, 1);
        BASS.BASS_SetConfig(15, 50);
        BASS.BASS_SetConfig(12, 10000);
        BASS.BASS_SetConfigPtr(16, "TelveniaApp/Android");
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        Log.d(TAG, "step60");
        autoPlayCheck(1);
        // A stopped channel shows the stopped controls, a playing one the playing controls and
        // reads its metadata; both reset the stall count and end the check without posting it
        // again. Any other state shows buffering with the percentage and checks again 50 ms later.
        stallCheck = new Runnable() {
            public void run() {
                int active = BASS.BASS_ChannelIsActive(currentChannel);
                if (active == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "mtimer step2 " + active);
                    showStopped();
                    stallCount = 0;
                } else if (active == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + active);
                    showPlaying();
                    stallCount = 0;
                    Log.d(TAG, "dometa 1");
                    if (isPodcast())
                        loadPodcastCover();
                    else
                        handleMetadata();
                } else {
                    Log.d(TAG, "mtimer step4a buffering active " + active);
                    if (BASS.BASS_ChannelIsActive(currentChannel) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + active);
                        showBuffering(true);
                    }
                    stallCount++;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                    // Example: at the 201st consecutive check stallCount exceeds 200, is reset to
                    // 0 and the stream is stopped and started again.
                    if (stallCount <= 200) {
                        handler.postDelayed(stallCheck, 50);
                    } else {
                        stallCount = 0;
                        stopAudio();
                        startPlayService();
                    }
                }
            }
        };
    }

}
