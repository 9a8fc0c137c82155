/*
 * Plays the video URL from the "VideoLive" intent extra full screen, in one VideoView kept in a
 * static field and shared by instances of this activity. onCreate reuses or builds that view, sets
 * its URI, media controller and listeners, then moves it into this screen's layout. When the
 * player is prepared, the play fragment's audio is stopped and the video started. onPause records
 * in the static wasPlaying whether video was running, stops it and detaches the view; onPostResume
 * then either re-attaches the view and starts it, or finishes the screen.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.KeyStoreSocketFactory;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlayVideoActivity extends AppCompatActivity {
    public static final String TAG = PlayVideoActivity.class.getSimpleName();
    /**
     * Tri-state: null means no pause of this screen has been recorded yet (onCreate clears what an
     * earlier screen left), so onPostResume neither restarts playback nor finishes.
     */
    public static Boolean wasPlaying;
    /**
     * Stream address read in onCreate; it is passed to the shared view on every creation, even
     * when the view is reused.
     */
    private String videoUrl;
    /**
     * Container the shared view is added to; the info listener hides and shows it around
     * buffering.
     */
    private LinearLayout videoLayout;

    public PlayVideoActivity() {
    }

    public static void setWasPlaying(Boolean wasPlaying) {
        PlayVideoActivity.wasPlaying = wasPlaying;
    }

    public static Boolean getWasPlaying() {
        return wasPlaying;
    }

    /**
     * Static, so one VideoView outlives activity instances and is re-parented into each new layout
     * instead of being rebuilt, until the activity that built it is destroyed.
     */
    public static VideoView videoView = null;

    /**
     * Does nothing while the shared view is null, for example after the building activity has been
     * destroyed.
     */
    public void startVideo() {
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wasPlaying = null;

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_play_video);

        Intent intent = getIntent();
        videoUrl = (String) intent.getSerializableExtra("VideoLive");
        videoLayout = (LinearLayout) findViewById(R.id.PlayVideoActivity_video_layout);

        // The false argument leaves out the fast-forward and rewind buttons.
        MediaController mediaController = new MediaController(this, false);

        // Created only when missing; later activities reuse the same view until onDestroy of the
        // activity that built it drops it.
        if (videoView == null) {
            videoView = new VideoView(this) {
                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public void setVideoURI(Uri uri) {
                    // The URI is handed to the parent first, so a failure in the key-store steps
                    // below is only logged and never stops the video from being set up.
                    super.setVideoURI(uri);
                    try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        KeyStoreSocketFactory sf = new KeyStoreSocketFactory(trustStore);
                        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                        sf.initialize();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };
        }

        // Set video link
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Controller and view are bound in both directions: the controller drives the view, and
        // the view shows the controller on touch.
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        mediaController.requestFocus();


        // Show the layout while the video renders, hide it while buffering
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            // arg1 carries the info code; only the rendering and buffering codes change the
            // layout, the rest are only logged.
            public boolean onInfo(MediaPlayer mediaPlayer, int arg1, int arg2) {
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                    videoLayout.setVisibility(View.VISIBLE);
                }

                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                    videoLayout.setVisibility(View.INVISIBLE);
                }

                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                    videoLayout.setVisibility(View.VISIBLE);
                }

                if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                }

                if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                }

                if (MediaPlayer.MEDIA_ERROR_IO == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                }

                if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                }

                if (MediaPlayer.MEDIA_ERROR_MALFORMED == arg1) {
                    Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                }

                // Returning false reports the info as not handled, so other default handling still
                // runs.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Notify the play fragment and start the video
            public void onPrepared(MediaPlayer mp) {
                // The fragment at the play tab is asked to stop with true before the video starts,
                // so its audio does not play over the video.
                PlayFragment fragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
                if (fragment != null) {
                    fragment.stopPlayback(true);
                }
                startVideo();

            }
        });

        try {
            // A view can have only one parent, and addView throws if it still has one, so a view
            // reused from an earlier screen is detached from its old layout first.
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            videoLayout.addView(videoView);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "mVideoView step3");
        Log.d(TAG, "PlayVideoActivity onDestroy " + wasPlaying);
        // The context check keeps a view built by another, still-live instance; only the instance
        // that built it clears the field, so the next onCreate builds a new view.
        if (videoView != null && videoView.getContext() == this) {
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Read before stopPlayback, because once stopped the view would report that it is not
        // playing.
        wasPlaying = videoView.isPlaying();
        Log.d(TAG, "PlayVideoActivity onPause " + wasPlaying);

        Log.d(TAG, "mVideoView step1");
        videoView.stopPlayback();
        // Detaching here lets onPostResume or a new instance add the view again without a parent
        // conflict.
        videoLayout.removeAllViews();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Local copy of the static flag; null means no pause has been recorded, so nothing
        // happens.
        Boolean wasPlaying = getWasPlaying();

        if (wasPlaying != null) {
            // Video that was running at pause is re-attached and started again; a screen paused
            // while not playing closes itself when it comes back.
            if (wasPlaying) {
                try {
                    videoLayout.removeAllViews();
                    videoLayout.addView(videoView);
                    startVideo();
                } catch (Exception ex) {
                    Log.d(TAG, "mVideoView step5");
                }
            } else {
                Log.d(TAG, "mVideoView step6");
                finish();

            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PlayVideoActivity onStop " + wasPlaying);
        Log.d(TAG, "mVideoView step2");
        super.onStop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards everything the framework just saved, so a recreated screen
        // receives an empty bundle.
        outState.clear();
    }
}
