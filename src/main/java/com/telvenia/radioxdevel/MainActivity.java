/*
 * Runs the app's main screen: a tabbed ViewPager of fragments, a full-screen fragment container
 * that temporarily replaces the pager, a toolbar, a play bar with volume controls and a stereo
 * level meter, a banner area, a media session and a playback notification. onCreate reads the
 * application config, derives which tabs exist (configureTabs), builds all views and the pager,
 * then calls loadBanner. loadBanner either fetches banner entries as JSON and rotates them on a
 * background thread, or falls back to an AdMob banner. Playback state is not held here: it is read
 * from BASS and PlayFragment statics and pushed to the media session, Android Auto and the
 * notification. Tab indices, theme colors and volume live in public statics, so configureTabs and
 * applyThemeColors must run before any view or adapter reads them.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.DetailFragment;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaListFragment;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.MenuListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.fragments.WebViewFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ChartItem;
import com.telvenia.radioxdevel.model.Station;
import com.telvenia.radioxdevel.utils.MyOneSignal;
import com.telvenia.radioxdevel.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MainScreenHost {

    // region Constants and static fields
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Public statics, readable without an activity reference. applyThemeColors fills them from the
     * UI config on each onCreate. statusBarColor, brighterHighlightColor and accentLightColor are
     * not read from the config; they are scaled from primaryColor, highlightColor and
     * accentBaseColor.
     */
    public static int statusBarColor, primaryColor, textColor, accentColor, secondaryTextColor;
    public static int dividerColor, tabBarColor, selectedTabColor, accentLightColor;
    /**
     * The tab that back navigation returns to and that is selected at startup. At the end of
     * onCreate it is set to menuTabIndex when custom tabs are configured, otherwise to
     * playTabIndex.
     */
    public static int homeTabIndex;
    public static int playBarColor, playBarTextColor, meterBackgroundColor, meterColor;
    public static int highlightColor, brighterHighlightColor, progressColor, accentBaseColor;
    /**
     * bannerHeight stays 0 until loadBanner computes it, and startBannerTurnover applies it to the
     * banner view. backgroundColor keeps its previous value (0 on first use) when the config gives
     * "#000000", because applyThemeColors skips that case.
     */
    public static int bannerHeight = 0, backgroundColor;
    public static AudioManager audioManager;
    /**
     * Mirror of the STREAM_MUSIC range and level. onCreate reads both from AudioManager.
     * currentVolume then changes through the volume seek bar listener and the volume keys, and
     * drives the volume icons and the notification's volume action.
     */
    public static Integer maxVolume, currentVolume;
    public static final Boolean defaultAutoplay = true;
    /**
     * The meter preference defaults to the same value as autoplay, which is true.
     */
    private static final Boolean defaultMeterOn = defaultAutoplay;
    /**
     * Pager positions of each tab. configureTabs rewrites all five on every onCreate, and -1 marks
     * a tab that does not exist in the current layout. The initial values match the full five-tab
     * layout. The adapter's page count is userTabIndex + 1, so the user tab is always the last
     * page.
     */
    public static int menuTabIndex = 0, mediaTabIndex = 1, playTabIndex = 2;
    public static Integer volumeBeforeMute = 2;
    public static int chartTabIndex = 3, userTabIndex = 4;
    /**
     * Shared by every activity instance because it is static. initMediaSession creates it only
     * when null, so a recreated activity keeps the first session and its callback.
     */
    private static MediaSessionCompat mediaSession;
    /**
     * Last metadata and playback state pushed to the media session. They let updateMediaSession
     * and updatePlaybackState skip unchanged updates. lastPlaybackState starts at -1, which
     * matches neither paused nor playing, so the first state update is always published.
     */
    private static String lastTitle = "";
    private static String lastArtist = "";
    private static String lastAlbum = "";
    private static int lastPlaybackState = -1;
    /**
     * Set in onCreate and returned by getInstance. MediaSessionCallback uses it to reach the play
     * fragment.
     */
    private static MainActivity instance;
    private static NotificationManagerCompat notificationManager;
    // endregion

    // region Views and UI state
    private Toolbar toolbar;
    private TextView titleView;
    private AppCompatImageButton settingsButton, freqButton;
    private AppCompatImageButton backButton, infoButton;
    private AppCompatImageView logoView;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private AdView adView;
    private SharedPreferences preferences;
    private LinearLayout meterLayout, playBar, volumeLayout, infoLayout;
    private ProgressBar leftMeter, rightMeter;
    private FrameLayout fragmentContainer;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    /**
     * bannerLink is the link opened by a banner click. pendingBannerLink is the link of the image
     * currently loading, and it is copied into bannerLink only when that image arrives.
     */
    private String bannerLink;
    private String pendingBannerLink;
    private Context appContext;
    /**
     * Uptime of the last volume change. The volume bar hide thread keeps the bar open until 3000
     * ms after this value, and the seek bar listener refreshes it on every change.
     */
    private long lastVolumeChangeTime;
    // endregion

    // region App-scoped state
    private List<Station> stations = new ArrayList<>();
    /**
     * Stays null until the first ad callback; isBannerVisible treats null as not loaded.
     */
    public Boolean adLoaded;
    private Boolean paused = false;
    /**
     * Each lock is taken with tryLock by its worker thread, so at most one meter thread and one
     * banner rotation thread do real work at a time.
     */
    Lock meterLock = new ReentrantLock();
    Lock bannerLock = new ReentrantLock();
    private AppConfig appConfig;
    /**
     * Keeps refreshTabs, which also runs from closeDrawer, from registering the tab listener more
     * than once.
     */
    private Boolean tabListenerAdded = false;
    /**
     * Set while a hide thread is polling, so repeated showVolumeBar calls do not start a second
     * thread.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * Written by stopMeter and startMeter on the main thread and read by the meter thread's loop
     * condition.
     */
    private Boolean meterStopped = false;
    // endregion

    AppEventsLogger facebookLogger;

    // region Remote config callbacks
    private Response.Listener<JSONObject> stationsListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The whole list is replaced by the response. An empty result or malformed JSON
                // falls back to AdMob; otherwise the banner rotation starts.
                stations.clear();
                stations.addAll(Station.parseList(response));

                if (stations == null || stations.isEmpty()) {
                    initAdMob();
                } else {
                    startBannerTurnover();
                }
            } catch (JSONException e) {
                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.ErrorListener stationsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // A failed request also falls back to AdMob, so one of the two banner kinds is
                // attempted either way.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                initAdMob();
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    // endregion

    private void handleBack() {
        // Back handling has two modes. While the pager is visible, back walks the current tab's
        // nested back stack or leaves the tab. While the full-screen container is visible, back
        // pops that container or restores the pager.
        FragmentManager manager;

        if (viewPager.getVisibility() != View.GONE) {
            // tabs are visible, handle if on top of other fragment
            int currentTab = viewPager.getCurrentItem();

            // Only the menu, media and chart tabs host a wrapper with its own child back stack;
            // any other tab goes straight home.
            if (currentTab == menuTabIndex || currentTab == mediaTabIndex
                || currentTab == chartTabIndex) {
                int anchorId = -1;

                if (currentTab == menuTabIndex) {
                    anchorId = R.id.menu_wrapper_anchor;
                } else if (currentTab == mediaTabIndex) {
                    anchorId = R.id.media_wrapper_anchor;
                } else if (currentTab == chartTabIndex) {
                    anchorId = R.id.chart_wrapper_anchor;
                }

                // The wrapper fragment's child manager holds the tab's nested screen at the tab's
                // anchor. When the current page is null, this call throws a NullPointerException.
                Fragment nested = getCurrentFragment().getChildFragmentManager()
                        .findFragmentById(anchorId);

                // The tab counts as being at its root, and back leaves it, when the dashboard,
                // media or podcast category root is showing, or when the child stack has one entry
                // or none.
                if (nested instanceof DashboardFragment || nested instanceof MediaFragment
                    || nested instanceof PodcastCategoryFragment
                    || getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                    goHomeTab();
                    return;
                }

                manager = getCurrentFragment().getChildFragmentManager();
            } else {
                goHomeTab();
                return;
            }
        } else {
            // showFragment commits without a back stack entry, so screens shown through it leave
            // the count at 0 and back returns straight to the pager.
            manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() <= 1) {
                // Restores the pager and the tab title. The back button is shown again only when
                // the current tab's wrapper holds a screen other than its own root.
                viewPager.setVisibility(View.VISIBLE);
                fragmentContainer.setVisibility(View.GONE);
                int currentPosition = viewPager.getCurrentItem();
                updateTabTitle(currentPosition);
                backButton.setVisibility(View.GONE);

                if (viewPager.getCurrentItem() == menuTabIndex) {
                    Fragment nested = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);

                    if (nested != null && !(nested instanceof DashboardFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == mediaTabIndex) {
                    Fragment nested = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);

                    if (nested != null && !(nested instanceof MediaFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == chartTabIndex) {
                    Fragment nested = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);

                    if (nested != null && !(nested instanceof PodcastCategoryFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }

                // On the play tab the mini play bar is redundant, so it is hidden when returning
                // there.
                if (getCurrentFragment() instanceof PlayFragment) {
                    hidePlayBar();
                }
                return;
            }
        }

        // Reached only when a stack deeper than one entry exists, either in the tab wrapper's
        // child manager or in the activity's container.
        manager.popBackStack();
    }

    /**
     * A first back press away from home switches to the home tab; a back press on the home tab
     * goes to exitOrMinimize.
     */
    private void goHomeTab() {
        int currentTab = viewPager.getCurrentItem();

        if (currentTab != homeTabIndex) {
            viewPager.setCurrentItem(homeTabIndex);
            backButton.setVisibility(View.GONE);
        } else {
            exitOrMinimize();
        }
    }

    /**
     * Classifies the config by which tab groups it has. menuTab is true when any of five menu
     * sections exists; chartTab and mediaTab come from their own sections. The branch order
     * resolves all eight combinations: all three give "pro", menu+chart gives "menu_3nd_chart",
     * chart alone gives "menu_chart", menu alone gives "menu", media alone gives "media",
     * menu+media gives "menu_3nd_media", chart+media gives "chart_3nd_media", and none gives
     * "basic". A null config returns "".
     */
    public static String getAppVersionType() {
        String versionType = "";
        AppConfig config = RadioTelveniaApplication.getRadioResult();

        if (config != null) {
            Boolean menuTab = false;

            if (config.getTimerSection() != null || config.getCalendarSection() != null
                    || config.getGlobeSection() != null || config.getHeadphoneSection() != null
                    || config.getVideoPodcastSection() != null) {
                menuTab = true;
            }

            Boolean chartTab = config.getChartSection() != null;
            Boolean mediaTab = config.getMediaSection() != null;

            Log.d(TAG, "getAppVersionType tabs: menuTab "
                + menuTab + ", chartTab " + chartTab + ", mediaTab " + mediaTab);

            // Example: a config with only a chart section gives menuTab false, chartTab true and
            // mediaTab false. It fails the first two tests, matches the third and yields
            // "menu_chart", for which configureTabs puts play at 0, chart at 1 and user at 2.
            if (menuTab && chartTab && mediaTab) {
                versionType = "pro";
            } else if (menuTab && chartTab) {
                versionType = "menu_3nd_chart";
            } else if (!menuTab && chartTab && !mediaTab) {
                versionType = "menu_chart";
            } else if (menuTab && !chartTab && !mediaTab) {
                versionType = "menu";
            } else if (!menuTab && !chartTab && mediaTab) {
                versionType = "media";
            } else if (menuTab && mediaTab) {
                versionType = "menu_3nd_media";
            } else if (!menuTab && chartTab && mediaTab) {
                versionType = "chart_3nd_media";
            } else {
                versionType = "basic";
            }

            Log.d(TAG, "getAppVersionType " + versionType);
        }

        return versionType;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    // region Platform and UI setup helpers
    private int getTabIcon(int position) {
        int iconResId;

        if (position == menuTabIndex) {
            int visibleMenuSections = 0;
            // Each present menu section sets one bit, but only when menuTabCount is 0. The timer
            // bit also needs a non-empty timer URL.
            if (appConfig.getUiConfig().menuTabCount == 0) {
                if (appConfig.getTimerSection() != null && !RadioTelveniaApplication.getRadioResult().getTimerSection().url.equals("")) {
                    visibleMenuSections |= 1;
                }
                if (appConfig.getCalendarSection() != null) {
                    visibleMenuSections |= 1 << 1;
                }
                if (appConfig.getGlobeSection() != null) {
                    visibleMenuSections |= 1 << 2;
                }
                if (appConfig.getHeadphoneSection() != null) {
                    visibleMenuSections |= 1 << 3;
                }
                if (appConfig.getVideoPodcastSection() != null) {
                    visibleMenuSections |= 1 << 4;
                }
            }

            // A single set bit selects that section's own icon. Zero or several bits fall to the
            // generic menu icon. Example: calendar (2) plus globe (4) gives 6, which matches no
            // case, so the menu icon is used.
            switch (visibleMenuSections) {
                case 1:
                    iconResId = R.drawable.ic_ms_timer;
                    break;
                case 1 << 1:
                    iconResId = R.drawable.ic_ms_calendar;
                    break;
                case 1 << 2:
                    iconResId = R.drawable.ic_ms_globe;
                    break;
                case 1 << 3:
                    iconResId = R.drawable.ic_ms_headphone;
                    break;
                case 1 << 4:
                    iconResId = R.drawable.ic_ms_video_podcast;
                    break;
                default:
                    iconResId = R.drawable.ic_ms_menu;
            }
        } else if (position == mediaTabIndex) {
            iconResId = R.drawable.ic_photo_filter;
        } else if (position == playTabIndex) {
            iconResId = R.drawable.ic_play_circle_outline_white_24dp;
        } else if (position == chartTabIndex) {
            iconResId = R.drawable.ic_chart_24dp;
        } else if (position == userTabIndex) {
            iconResId = R.drawable.ic_account_circle_white_24dp;
        } else {
            // Reached when refreshTabs asks for a position that none of the five tab indices
            // matches.
            throw new IllegalArgumentException("No icon id for the given tab id");
        }

        return iconResId;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void initAdMob() {
        // AdMob is used only when no banner entries exist and the config has a drawer section.
        // Tablets are locked to portrait here, which mirrors onCreate's portrait lock for phones.
        if (!isFavorite("initAdMob") && hasDrawerSection()) {
            if (isFavoritesVisible()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Initialization runs in the background and its completion is ignored. The ad request
            // below is issued without waiting for it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adView = (AdView)findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            // Both outcomes record adLoaded and, on phone layouts only, resize the play fragment's
            // logo: to no banner space when loading fails, and to the banner-aware size when it
            // succeeds.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    Log.d(TAG, "initAdMob onAdFailedToLoad ");
                    adView.setVisibility(View.GONE);
                    adLoaded = false;

                    if (!isFavoritesVisible()) {
                        PlayFragment fragment = (PlayFragment)getFragment(playTabIndex);

                        if (fragment != null) {
                            fragment.resizeLogoForBanner(0);
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(TAG, "initAdMob onAdLoaded");
                    adView.setVisibility(View.VISIBLE);
                    adLoaded = true;

                    if (!isFavoritesVisible()) {
                        PlayFragment fragment = (PlayFragment)getFragment(playTabIndex);

                        if (fragment != null) {
                            fragment.resizeLogo();
                        }
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void applyThemeColors() {
        AppConfig2 uiConfig = appConfig.getUiConfig();

        // Color.parseColor throws IllegalArgumentException for an unparseable string. Any
        // malformed color field in the UI config therefore aborts onCreate at this point.
        primaryColor = Color.parseColor(uiConfig.primaryColor);
        statusBarColor = UiUtils.scaleColor(primaryColor, 0.8f);
        textColor = Color.parseColor(uiConfig.textColor);
        accentColor = Color.parseColor(uiConfig.accentColor);
        secondaryTextColor = Color.parseColor(uiConfig.secondaryTextColor);
        dividerColor = Color.parseColor(uiConfig.dividerColor);
        tabBarColor = Color.parseColor(uiConfig.tabBarColor);
        selectedTabColor = Color.parseColor(uiConfig.selectedTabColor);
        playBarColor = Color.parseColor(uiConfig.playBarColor);
        playBarTextColor = Color.parseColor(uiConfig.playBarTextColor);
        meterBackgroundColor = Color.parseColor(uiConfig.meterBackgroundColor);
        meterColor = Color.parseColor(uiConfig.meterColor);
        highlightColor = Color.parseColor(uiConfig.highlightColor);
        brighterHighlightColor = UiUtils.scaleColor(highlightColor, 1.25f);
        progressColor = Color.parseColor(uiConfig.progressColor);

        // The light status bar flag exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLightStatusBar(this, uiConfig.statusBarTheme.toLowerCase().equals("light"));
        }

        accentBaseColor = Color.parseColor(uiConfig.accentBaseColor);
        accentLightColor = UiUtils.scaleColor(accentBaseColor, 2.0f);

        // For "#000000", backgroundColor keeps whatever value it already had instead of being set
        // to opaque black.
        if (!uiConfig.backgroundColor.equals("#000000")) {
            backgroundColor = Color.parseColor(uiConfig.backgroundColor);
        }
    }

    private void initMediaSession() {
        // The session is created once per process. It receives media buttons and transport
        // controls and is activated immediately, so MediaSessionCallback can get play, pause and
        // skip commands even before any metadata is set.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, this.getPackageName());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    public static Boolean isBasicVersion() {
        return getAppVersionType().equals("basic");
    }

    public static Boolean isChartMediaVersion() {
        return getAppVersionType().equals("chart_3nd_media");
    }

    public static Boolean isMenuChartVersion() {
        return getAppVersionType().equals("menu_chart");
    }

    /**
     * A menuTabCount of 1 or more switches the home tab, the menu tab title and the menu icon
     * logic to custom-tab behavior.
     */
    public static Boolean hasCustomTabs() {
        return RadioTelveniaApplication.getRadioResult().getUiConfig().menuTabCount >= 1;
    }

    public static Boolean isMediaVersion() {
        return getAppVersionType().equals("media");
    }

    public static Boolean isMenu3ndChartVersion() {
        return getAppVersionType().equals("menu_3nd_chart");
    }

    public static Boolean isMenu3ndMediaVersion() {
        return getAppVersionType().equals("menu_3nd_media");
    }

    public static Boolean isMenuVersion() {
        return getAppVersionType().equals("menu");
    }
    // endregion

    private void showVolumeBar(Boolean fromButton) {
        // The seek bar is resynced first, because currentVolume may have changed through the
        // volume keys while the bar was hidden.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();

            // With a hide thread already polling, the reset of lastVolumeChangeTime above is
            // enough to extend its deadline.
            if (volumeHideScheduled) {
                return;
            }

            volumeHideScheduled = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The thread polls every 250 ms until 3000 ms after the latest change.
                        // Example: shown at t=0 and dragged at t=2000, the bar hides between
                        // t=5000 and t=5250.
                        while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000) {
                            sleep(250);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeLayout.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                            }
                        });

                        // Cleared only after the hide has been posted, so a showVolumeBar call
                        // during the wait reuses this thread.
                        volumeHideScheduled = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if (fromButton) {
            volumeLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showPlayBar() {
        // Video mode keeps the play bar hidden.
        if (PlayFragment.isVideoMode()) {
            return;
        }

        // The meter slides down out of view when the play bar starts to appear, and slides back
        // once the play bar is in place, so the two never animate into each other.
        playBar.animate().translationY(0f)
            .setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    meterLayout.animate().translationY(0f);
                }

                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    meterLayout.animate().translationY(meterLayout.getHeight());
                    playBar.setVisibility(View.VISIBLE);
                }
            });
    }

    private void hidePlayBar() {
        // The bar is moved twice its height down and made GONE at animation start. The volume row
        // is reset so the info row shows the next time the bar opens.
        playBar.animate().translationY(playBar.getHeight() * 2)
            .setListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    meterLayout.animate().translationY(0f);
                    playBar.setVisibility(View.GONE);
                }
            });

        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    // region Playback and metadata sync
    private void updateAndroidAutoMetadata(String artist, String title, String album) {
        // The values go into MyAndroidAutoMusicService's static fields, and a local broadcast
        // follows only when one of them changed. This avoids redundant cover refreshes on each
        // volume icon update.
        if (!artist.equals(MyAndroidAutoMusicService.currentArtist)
                || !title.equals(MyAndroidAutoMusicService.currentTitle)
                || !album.equals(MyAndroidAutoMusicService.currentAlbum)) {
            MyAndroidAutoMusicService.currentArtist = artist;
            MyAndroidAutoMusicService.currentTitle = title;
            MyAndroidAutoMusicService.currentAlbum = album;
            Intent intent =
                new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        // Stopped and paused BASS states map to PAUSED; every other state maps to PLAYING. A
        // separate broadcast is sent only when this mapped state changes.
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
        int androidAutoState = (BASS.BASS_ACTIVE_STOPPED == channelState || BASS.BASS_ACTIVE_PAUSED == channelState) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        if (androidAutoState != MyAndroidAutoMusicService.playbackState) {
            MyAndroidAutoMusicService.playbackState = androidAutoState;
            Intent intent =
                new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    private void updateBluetoothMetadata(String title, String artist, String album) {
        // Both the audio manager and the session are created lazily here, because the metadata
        // path can run before onCreate has set them in a new activity instance.
        if (audioManager == null) {
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        }

        if (mediaSession == null) {
            initMediaSession();
        }

        // Session metadata is pushed only while Bluetooth A2DP audio is on.
        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            updateMediaSession(title, artist, album, 0, -1, 0);
        }
    }

    private void updateMediaSession(String title, String artist, String album, long mediaId,
                                   long duration, long position) {
        // Metadata is rebuilt only when title, artist or album differ from the cached values. The
        // playback state below is checked on every call.
        if (!title.equals(lastTitle) || !artist.equals(lastArtist) || !album.equals(lastAlbum)) {
            lastTitle = title;
            lastArtist = artist;
            lastAlbum = album;

            MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);

            // ART and DISPLAY_ICON always carry the default cover. ALBUM_ART prefers the current
            // track cover and uses the default only when there is none.
            if (PlayFragment.defaultCover != null) {
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultCover)
                           .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultCover);
            }

            if (PlayFragment.coverBitmap != null) {
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap);
            } else if (PlayFragment.defaultCover != null) {
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultCover);
            }

            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaBuilder.build()));
        }

        // The duration argument is forwarded as updatePlaybackState's position parameter.
        updatePlaybackState(duration);
    }
    // endregion

    private void updateTabTitle(int position) {
        String tabTitle = "";

        // With custom tabs the menu tab shows the app name instead of the generic menu label.
        if (position == menuTabIndex) {
            if (hasCustomTabs()) {
                tabTitle = RadioTelveniaApplication.getRadioResult().getAppName();
            } else {
                tabTitle = getString(R.string.tab_menu_name);
            }
        } else if (position == mediaTabIndex) {
            tabTitle = getString(R.string.tab_media_name);
        } else if (position == playTabIndex) {
            // The play tab shows PlayFragment's default title, or the app name when that is null
            // or empty.
            if (PlayFragment.defaultTitle != null && !PlayFragment.defaultTitle.equals("")) {
                tabTitle = PlayFragment.defaultTitle;
            } else {
                tabTitle = appConfig.getAppName();
            }
        } else if (position == chartTabIndex) {
            tabTitle = getString(R.string.tab_chart_name);
        } else if (position == userTabIndex) {
            // The user tab label depends on both visibility and login being enabled.
            if (appConfig.isUserTabVisible() && appConfig.isUserLoginEnabled()) {
                tabTitle = getString(R.string.tab_user_name);
            } else {
                tabTitle = getString(R.string.tab2_name);
            }
        }

        titleView.setText(tabTitle);
    }

    private void createPagerAdapter() {
        // Must run after configureTabs, because the adapter's page count and page mapping read the
        // static tab indices.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    public static void setMeterColor(ProgressBar meter, int targetColor) {
        meter.getIndeterminateDrawable().setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
    }

    private static final void setLightStatusBar(Activity ctx, boolean light) {
        int flags = ctx.getWindow().getDecorView().getSystemUiVisibility();

        if (light) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        ctx.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void configureTabs() {
        // Maps the version type to page positions with no gaps: the existing tabs take
        // 0..userTabIndex in the order menu, media, play, chart, user, and every missing tab gets
        // -1. Example: "media" gives media 0, play 1 and user 2, so the pager has three pages.
        // Each is* call re-evaluates getAppVersionType from the config.
        if (isBasicVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = -1;
            playTabIndex = 0;
            chartTabIndex = -1;
            userTabIndex = 1;
        } else if (isMenuVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playTabIndex = 1;
            chartTabIndex = -1;
            userTabIndex = 2;
        } else if (isMenuChartVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = -1;
            playTabIndex = 0;
            chartTabIndex = 1;
            userTabIndex = 2;
        } else if (isMenu3ndChartVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playTabIndex = 1;
            chartTabIndex = 2;
            userTabIndex = 3;
        } else if (isMediaVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = -1;
            userTabIndex = 2;
        } else if (isMenu3ndMediaVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playTabIndex = 2;
            chartTabIndex = -1;
            userTabIndex = 3;
        } else if (isChartMediaVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = 2;
            userTabIndex = 3;
        } else {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playTabIndex = 2;
            chartTabIndex = 3;
            userTabIndex = 4;
        }
    }

    private void setupTabs() {
        refreshTabs(0);
    }

    private void refreshTabs(int selectedTab) {
        // The selected tab gets selectedTabColor and every other tab light grey. getTabIcon throws
        // for a position with no tab index.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));
            tabLayout.getTabAt(i).getIcon().setColorFilter(
                i == selectedTab ? selectedTabColor : ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        }

        // The play bar is hidden when starting on the play tab, and also whenever the user tab is
        // hidden. updateNotification uses the same user tab flag.
        if (selectedTab == playTabIndex || !appConfig.isUserTabVisible()) {
            playBar.setVisibility(View.GONE);
        }

        updateTabTitle(selectedTab);

        // Registered once. Later calls only refresh icons and the title.
        if (!tabListenerAdded) {
            tabListenerAdded = true;

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting and reselecting a tab run the same logic.
                    onTabReselected(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {
                        tab.getIcon().setColorFilter(
                            ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                            PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Tapping any tab closes the full-screen container and returns to the pager.
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        fragmentContainer.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }

                    try {
                        tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }

                    // The mini play bar appears on every tab except the play tab.
                    if (tab.getPosition() == playTabIndex) {
                        hidePlayBar();
                    } else {
                        showPlayBar();
                    }

                    if (tab.getPosition() == menuTabIndex || tab.getPosition() == mediaTabIndex
                        || tab.getPosition() == chartTabIndex) {
                        int anchorId = -1;

                        if (tab.getPosition() == menuTabIndex) {
                            anchorId = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTabIndex) {
                            anchorId = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTabIndex) {
                            anchorId = R.id.chart_wrapper_anchor;
                        }

                        FragmentManager manager =
                            getCurrentFragment().getChildFragmentManager();
                        Fragment nested = manager.findFragmentById(anchorId);

                        // If the tab wrapper shows a screen other than one of the three roots, it
                        // is popped back to its first entry. Example: three entries lead to two
                        // pops, leaving one.
                        if (nested != null && !(nested instanceof DashboardFragment)
                            && !(nested instanceof MediaFragment)
                            && !(nested instanceof PodcastCategoryFragment)) {
                            int count = manager.getBackStackEntryCount();

                            if (count > 1) {
                                for (int i = 1; i < count; ++i) {
                                    manager.popBackStack();
                                }
                            }
                        }
                    }

                    updateTabTitle(tab.getPosition());
                }
            });
        }
    }

    private void updatePlaybackState(long position) {
        // Uses the same stopped/paused-to-PAUSED mapping as the Android Auto path, but compares it
        // with this class's own lastPlaybackState, so the two paths track changes independently.
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
        int androidAutoState = (BASS.BASS_ACTIVE_STOPPED == channelState || BASS.BASS_ACTIVE_PAUSED == channelState) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        if (androidAutoState != lastPlaybackState) {
            lastPlaybackState = androidAutoState;
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            long availActions = PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;

            // A podcast always gets previous and next. A station list of zero or one channels
            // allows only play and pause.
            if (!PlayFragment.isPodcast() && RadioTelveniaApplication.getRadioResult().getChannels().size() <= 1) {
                // a single audio station has nothing to skip to
                availActions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
            }

            stateBuilder.setActions(availActions);

            if (PlaybackState.STATE_PAUSED == androidAutoState) {
                // Playback speed is 0 while paused and 1 while playing.
                stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0.0f);
                Log.d(TAG, "mediasession STATE_PAUSED");
            } else {
                stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1.0f);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
        }
    }

    private void fetchBannerStations() {
        // An empty or null URL sends no request, so neither callback fires. loadBanner checks the
        // same condition and calls initAdMob itself in that case.
        String stationsUrl = RadioTelveniaApplication.getRadioResult().getStreamUrl();

        if (stationsUrl != null && !stationsUrl.equals("")) {
            Log.d(TAG, "GetUrl " + stationsUrl);
            RadioTelveniaApplication.addJsonRequest(stationsUrl, stationsListener, stationsErrorListener);
        }
    }

    private void loadBanner() {
        String stationsUrl = RadioTelveniaApplication.getRadioResult().getStreamUrl();
        int smallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;

        // bannerHeight is 0.15625 of the scaled smallest width. Example: a scaled value of 640
        // gives 100.
        bannerHeight = (int)(UiUtils.screenScale(this, smallestWidthDp) * 0.15625);

        if (stationsUrl != null && !stationsUrl.equals("")) {
            fetchBannerStations();
        } else {
            initAdMob();
        }
    }

    /**
     * When the channel is stopped or paused and PlayFragment.isBuffering is false, the app goes
     * straight to the home screen. Otherwise the user chooses to exit, cancel or move to the
     * background.
     */
    private void exitOrMinimize() {
        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());

        if (playbackState == BASS.BASS_ACTIVE_STOPPED || playbackState == BASS.BASS_ACTIVE_PAUSED) {
            if (PlayFragment.isBuffering) {
                showExitDialog();
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
        } else {
            showExitDialog();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O). The id "434" is the one
        // buildNotification passes to its builder. Low importance gives no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appConfig.getAppName();
            String description = appConfig.getAppDescription();
            String channelId = "434";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showExitDialog() {
        // A finishing activity has no window to attach the dialog to.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.exit_dialog_msg);
        // OK finishes the activity, Cancel only dismisses, and the neutral button opens the home
        // screen so playback goes on in the background. Each choice except cancel logs its own
        // event.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            RadioTelveniaApplication.logEvent("APP_exit");
            MainActivity.this.finish();
        });
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.cancel());
        builder.setNeutralButton(R.string.exit_dialog_background_msg, (dialog, id) -> {
            RadioTelveniaApplication.logEvent("APP_background");
            Intent home = new Intent(Intent.ACTION_MAIN);

            home.addCategory(Intent.CATEGORY_HOME);
            MainActivity.this.startActivity(home);
        });

        builder.create().show();
    }

    @Override
    public Boolean isMeterEnabled() {
        // Read from default shared preferences on each call, so a change in settings takes effect
        // at the next startMeter.
        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), defaultMeterOn);
    }

    @Override
    public Boolean isFavoritesVisible() {
        Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
        // Returns the isTablet resource flag. Callers use it to choose tablet behavior: no
        // portrait lock in onCreate, and portrait lock plus fit-center scaling for banners.
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void showFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    @Override
    public void setScreenTitle(String url) {
        // The literal string "null" is rejected along with null and empty, since URLs can arrive
        // as that text.
        if (url == null || url.equals("null") || url.equals("")) {
            return;
        }

        PlayVideoActivity.setWasPlaying(false);

        // The URL opens in an external app when one can handle it. Without a handler it falls back
        // to the in-app web view screen.
        try {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException anf) {
            Log.e(TAG, anf.toString());
            showFragment(WebViewFragment.newInstance(url));
        }
    }

    public Fragment getCurrentFragment() {
        // The page the adapter last made primary. It is null before the pager's first layout pass.
        return ((SectionsPagerAdapter) pagerAdapter).getPrimaryFragment();
    }

    @Override
    public Boolean isFavorite(String tag) {
        // The tag argument does not affect the result; it only reports whether banner entries were
        // loaded.
        return stations != null && !stations.isEmpty();
    }

    @Override
    public boolean isBannerVisible() {
        // A null adLoaded, meaning no ad callback yet, counts as not visible.
        return adLoaded != null && adLoaded;
    }

    @Override
    public void switchFragment(Fragment fragment, Boolean addToStack) {
        FragmentTransaction transaction;
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment =
            manager.findFragmentById(R.id.main_anchor_point);

        // On the first switch from the pager, any leftover fragment in the container is removed
        // and the container replaces the pager. When the container is already visible, a fragment
        // of the same class as the one shown is ignored, so a repeated toolbar tap does not stack
        // duplicates.
        if (fragmentContainer.getVisibility() != View.VISIBLE) {
            if (currentFragment != null) {
                transaction = manager.beginTransaction();
                transaction.remove(currentFragment);
                transaction.commit();
            }

            viewPager.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
        } else if (currentFragment != null
            && currentFragment.getClass().equals(fragment.getClass())) {
            return;
        }

        backButton.setVisibility(View.VISIBLE);

        // The simple class name is the tag. FavoriteFragment's lookups by FavoriteFragment.TAG
        // depend on this naming.
        String fragmentTag = fragment.getClass().getSimpleName();

        transaction = manager.beginTransaction();
        transaction.setCustomAnimations(
            R.anim.slide_in_top, R.anim.slide_out_bottom);
        transaction.replace(R.id.main_anchor_point, fragment, fragmentTag);

        if (addToStack) {
            transaction.addToBackStack(fragmentTag);
        }

        transaction.commit();
        // The mini play bar is shown over every full-screen screen, unless video mode suppresses
        // it.
        showPlayBar();
    }

    @Override
    public Fragment getFragment(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>", and the
        // default item id is the position. Because onCreate keeps every page alive, this finds any
        // tab's fragment once it has been created.
        return getSupportFragmentManager()
            .findFragmentByTag("android:switcher:"
                                   + R.id.pager + ":" + position);
    }

    @Override
    public void startMeter() {
        // With the meter disabled, no thread starts and the bars keep their last values.
        if (!isMeterEnabled()) {
            return;
        }

        // Cleared before the thread starts, so a stopMeter from an earlier pause does not end the
        // new run.
        meterStopped = false;
        Runnable meterTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }

                // tryLock keeps at most one meter thread running. A second startMeter call while
                // a meter is active starts a thread that returns at once.
                if (meterLock.tryLock()) {
                    try {
                        // Waits up to 20 × 250 ms = 5 s for playback to begin. It goes on to
                        // sample even if the channel never reaches playing.
                        for (int tryNr = 0; tryNr < 20; ++tryNr) {
                            if (BASS.BASS_ChannelIsActive(
                                PlayFragment.getChannel())
                                == BASS.BASS_ACTIVE_PLAYING) {
                                break;
                            }

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        final int channelId = PlayFragment.getChannel();
                        double sampleCount = 0;

                        leftMeter = (ProgressBar)findViewById(R.id.db_level_progress_bar_left);
                        // A scale of 1000 maps a level of 0..1 onto the bar. Example: a level of
                        // 0.5 gives progress 500.
                        leftMeter.setMax(1000);
                        rightMeter = (ProgressBar)findViewById(R.id.db_level_progress_bar_right);
                        rightMeter.setMax(1000);

                        // The loop samples every 100 ms and tests its stop condition only when
                        // sampleCount is a multiple of 5. Playback ending or stopMeter is
                        // therefore noticed at roughly 500 ms granularity, and a run always has at
                        // least five samples.
                        do {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }

                            float dbLevel[] =  new float[2];

                            // The two-element array receives the left and right levels over a 0.02
                            // s window of the channel.
                            BASS.BASS_ChannelGetLevelEx(channelId, dbLevel, 0.02f, 2);
                            leftMeter.setProgress((int)(dbLevel[0] * 1000));
                            rightMeter.setProgress((int)(dbLevel[1] * 1000));

                            sampleCount++;
                        } while (sampleCount % 5 != 0 || (BASS.BASS_ChannelIsActive(channelId) == BASS.BASS_ACTIVE_PLAYING && !meterStopped));
                        // The bars are zeroed when sampling ends, so a stopped meter does not
                        // freeze at its last level.
                        leftMeter.setProgress(0);
                        rightMeter.setProgress(0);
                    } finally {
                        meterLock.unlock();
                    }
                }
            }
        };

        new Thread(meterTask).start();
    }

    @Override
    public int getSelectedTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void closeDrawer() {
        // getItemPosition returns POSITION_NONE, so this call makes the pager drop and re-add
        // every page. Tab icons and tint are then reapplied for the current page.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        refreshTabs(viewPager.getCurrentItem());
    }

    @Override
    public Notification buildNotification() {
        NotificationCompat.Builder notificationBuilder;

        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent and replaces its extras.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(),
            0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Every action uses request code 0 but a distinct intent action. Intents that differ in
        // action are treated as different, so each button gets its own PendingIntent.
        Intent favoriteIntent = new Intent(MainActivity.this, NotificationIntentService.class);

        favoriteIntent.setAction("com.telvenia.radioin102.favorite");
        favoriteIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);

        PendingIntent favoritePendingIntent =
            PendingIntent.getService(MainActivity.this, 0, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(MainActivity.this, NotificationIntentService.class);

        playIntent.setAction("com.telvenia.radioin102.play");
        playIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);

        PendingIntent playPendingIntent =
            PendingIntent.getService(MainActivity.this, 0, playIntent, 0);

        Intent volumeIntent = new Intent(MainActivity.this, NotificationIntentService.class);

        volumeIntent.setAction("com.telvenia.radioin102.volume");
        volumeIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);

        PendingIntent volumePendingIntent =
            PendingIntent.getService(MainActivity.this, 0, volumeIntent, 0);

        Intent prevIntent = new Intent(MainActivity.this, NotificationIntentService.class);

        prevIntent.setAction("com.telvenia.radioin102.prev");
        prevIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);

        PendingIntent prevPendingIntent =
            PendingIntent.getService(MainActivity.this, 0, prevIntent, 0);

        Intent nextIntent = new Intent(MainActivity.this, NotificationIntentService.class);

        nextIntent.setAction("com.telvenia.radioin102.next");
        nextIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);

        PendingIntent nextPendingIntent =
            PendingIntent.getService(MainActivity.this, 0, nextIntent, 0);

        int favoriteIconId;
        String favoriteLabel;

        // The heart and its label reflect the current song's favorite flag. Without a current song
        // the action offers ADD.
        if (PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite()) {
            favoriteIconId = R.drawable.ic_ms_heart_filled;
            favoriteLabel = "REMOVE";
        } else {
            favoriteIconId = R.drawable.ic_ms_heart;
            favoriteLabel = "ADD";
        }

        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());
        int playIconId;
        String playLabel;

        // Stopped and paused show a play button; any other state, buffering included, shows a
        // pause button labelled STOP.
        if (playbackState == BASS.BASS_ACTIVE_STOPPED || playbackState == BASS.BASS_ACTIVE_PAUSED) {
            playIconId = R.drawable.ic_if_notification_play;
            playLabel = "PLAY";
        } else {
            playIconId = R.drawable.ic_if_notification_pause;
            playLabel = "STOP";
        }

        int volumeIconId;
        String volumeLabel;

        // A muted or zero volume offers VOLUME UP, and any level above zero offers SILENCE.
        if (currentVolume <= 0) {
            volumeIconId = R.drawable.ic_volume_0_24dp;
            volumeLabel = "VOLUME UP";
        } else {
            volumeIconId = R.drawable.ic_volume_3_24dp;
            volumeLabel = "SILENCE";
        }

        String songTitle = PlayFragment.currentSong != null
            ? PlayFragment.currentSong.title : PlayFragment.defaultTitle;
        String songArtist = PlayFragment.currentSong != null
            ? PlayFragment.currentSong.artist : PlayFragment.defaultArtist;
        Bitmap currentCoverBitmap = PlayFragment.coverBitmap != null
            ? PlayFragment.coverBitmap : PlayFragment.defaultCover;

        notificationBuilder = new NotificationCompat.Builder(MainActivity.this, "434");

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.drawable.ic_music_note_white_24dp);
        notificationBuilder.setColor(primaryColor);
        notificationBuilder.setContentIntent(mainActivityPendingIntent);
        notificationBuilder.setContentTitle(songTitle);
        notificationBuilder.setContentText(songArtist);
        notificationBuilder.setLargeIcon(currentCoverBitmap);

        // numActions ends up as the index of the play button in the action list, and it is passed
        // to the compact view below. Example: with the favorite action and prev/play/next, the
        // actions are favorite 0, prev 1, play 2, and numActions is 2. Without the favorite and
        // with play only, both are 0.
        int numActions = 0;

        if (RadioTelveniaApplication.appModel == null && RadioTelveniaApplication.getRadioResult().isUserLoginEnabled()) {
            notificationBuilder.addAction(
                favoriteIconId, favoriteLabel, favoritePendingIntent);
            ++numActions;
        }

        // Prev and next are offered when appModel exists or there is more than one channel;
        // otherwise only play.
        if (!(RadioTelveniaApplication.appModel != null
                || RadioTelveniaApplication.getRadioResult().getChannels().size() > 1)) {
            notificationBuilder.addAction(playIconId, playLabel, playPendingIntent);
        } else {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_32dp, "PREV", prevPendingIntent);
            notificationBuilder.addAction(playIconId, playLabel, playPendingIntent);
            notificationBuilder.addAction(R.drawable.ic_skip_next_32dp, "NEXT", nextPendingIntent);
            ++numActions;
        }

        // Volume is the last action, so adding it never shifts the play index.
        if (RadioTelveniaApplication.appModel == null) {
            notificationBuilder.addAction(volumeIconId, volumeLabel, volumePendingIntent);
        }

        // From API 30 (R) the MediaStyle is set without a session token; from 23 (M) to 29 the
        // session token is attached. Below 23 no media style is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle();

            mediaStyle.setShowActionsInCompactView(numActions);
            notificationBuilder.setStyle(mediaStyle);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle();

            mediaStyle.setShowActionsInCompactView(numActions);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            notificationBuilder.setStyle(mediaStyle);
        }

        Notification notification = notificationBuilder.build();

        // Clears default sound, vibration and lights, so refreshing the notification on each
        // volume change stays silent.
        notification.defaults = 0;
        return notification;
    }

    @Override
    public void stopMeter() {
        // Only raises the flag. The running meter thread notices it at its next five-sample check
        // and then zeroes the bars.
        meterStopped = true;
    }

    public void updateVolumeIcon() {
        // Posted to the main looper, because the seek bar listener and onCreate both call this and
        // the view updates and notification must run on the UI thread.
        Runnable volumeIconTask = new Runnable() {
            public void run() {
                // Three icons: zero or below, maximum or above, and anything in between.
                // currentVolume can briefly hold -1 or max+1 after a volume key press.
                if (currentVolume <= 0) {
                    Log.d(TAG, "sCurVolume 4 " + currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (currentVolume >= maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }

                // The play screen's own volume button exists only while that layout is inflated,
                // so it is looked up on each call.
                AppCompatImageButton videoVolumeButton =
                        findViewById(R.id.play_volume_button);

                if (videoVolumeButton != null) {
                    if (currentVolume <= 0) {
                        videoVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (currentVolume >= maxVolume) {
                        videoVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        videoVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }

                // Each volume icon update also refreshes the notification and the session
                // metadata.
                updateNotification();
            }
        };

        new Handler(getMainLooper()).post(volumeIconTask);
    }

    @Override
    public Boolean isAutoplayEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), defaultAutoplay);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must precede the adapter and tab setup, which read the static tab indices.
        configureTabs();

        if (!isFavoritesVisible()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        instance = this;
        appContext  = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appConfig = RadioTelveniaApplication.getRadioResult();

        // Without a loaded config nothing can be built, so the activity closes before any view
        // setup.
        if (appConfig == null) {
            finish();
            return;
        }

        initMediaSession();
        // Set before createNotificationChannel, which uses it.
        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel();
        // The colors must be parsed before the toolbar, play bar, meter and tabs below apply them.
        applyThemeColors();

        MyOneSignal oneSignal = new MyOneSignal(this);
        oneSignal.register();

        LinearLayout layout = (LinearLayout)findViewById(R.id.container);
        Bitmap background = appConfig.getBackgroundBitmap();

        if (background != null) {
            layout.setBackground(new BitmapDrawable(getResources(), background));
        }

        Window window = getWindow();

        // A translucent status bar ignores setStatusBarColor, so that flag is cleared and system
        // bar drawing is enabled first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        titleView = (TextView)findViewById(R.id.main_textview_title);
        titleView.setTextColor(textColor);
        fragmentContainer = (FrameLayout)findViewById(R.id.main_anchor_point);

        backButton = findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        settingsButton = (AppCompatImageButton)findViewById(R.id.settings_imagebutton);
        settingsButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SettingsFragment.newInstance());
            }
        });

        infoButton = (AppCompatImageButton)findViewById(R.id.info_imagebutton);
        logoView = (AppCompatImageView)findViewById(R.id.toolbar_logo);

        // Logo mode 1 replaces the info button with the config's logo, and both open the contact
        // screen.
        if (RadioTelveniaApplication.getRadioResult().getUiConfig().toolbarLogoMode == 1) {
            logoView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getLogoBitmap());
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(ContactFragment.newInstance());
                }
            });
            logoView.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(ContactFragment.newInstance());
                }
            });
        }

        final Channel channel =
                RadioTelveniaApplication.getRadioResult().getFrequencyChannel();
        freqButton = findViewById(R.id.freq_imagebutton);
        freqButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        freqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;

                // The frequency channel is either a web page ("Html") opened in the web view or
                // the frequency screen. The button is hidden when no channel exists, so the click
                // never runs with a null channel.
                if (channel.type.equals("Html")) {
                    fragment = WebViewFragment.newInstance(channel.url, channel.name);
                } else {
                    fragment = FrequencyFragment.newInstance();
                }

                showFragment(fragment);
            }
        });
        freqButton.setVisibility(channel != null ? View.VISIBLE : View.GONE);

        playBar = (LinearLayout)findViewById(R.id.play_bar_view);
        playBar.setBackgroundColor(playBarColor);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // currentVolume is read once here; afterwards it changes only through the seek bar and the
        // volume keys.
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeLayout = (LinearLayout)findViewById(R.id.playbar_volume_layout);
        infoLayout = (LinearLayout)findViewById(R.id.playbar_info_layout);
        volumeSeekBar = (AppCompatSeekBar)findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser ) {
                // Every progress change, from the user or from code such as the volume keys, sets
                // the stream volume and restarts the 3 s hide timer.
                audioManager
                    .setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                updateVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        volumeButton = (AppCompatImageButton)findViewById(R.id.playbar_volume_button);
        updateVolumeIcon();

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeBar(true);
            }
        });

        meterLayout = (LinearLayout)findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(meterBackgroundColor);
        leftMeter = (ProgressBar)findViewById(R.id.db_level_progress_bar_left);
        UiUtils.setupMeter(leftMeter, meterColor, meterBackgroundColor);
        rightMeter = (ProgressBar)findViewById(R.id.db_level_progress_bar_right);
        UiUtils.setupMeter(rightMeter, meterColor, meterBackgroundColor);
        createPagerAdapter();
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive off screen, so getFragment(playTabIndex) can reach the play
        // fragment from any tab.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        tabLayout = (TabLayout)findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(tabBarColor);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // The home tab is set after the tabs exist and before selectTab uses it. The selection is
        // posted, so it applies once onCreate returns.
        homeTabIndex = (hasCustomTabs() ? menuTabIndex : playTabIndex);
        selectTab(homeTabIndex);
        // Runs last, because the banner path and its callbacks touch views and tab fragments
        // created above.
        loadBanner();
    }

    public void onFavoriteRecordLongClick(View view) {
        // Looks up the favorites screen by the tag switchFragment gave it. It is expected to be
        // showing when the long click fires.
        FavoriteFragment fragment = (FavoriteFragment)getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);

        fragment.setTouchHelperEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The play screen's own volume seek bar. It is null when that layout is not inflated.
        AppCompatSeekBar volumeSeek = (AppCompatSeekBar)findViewById(R.id.play_volume_seek_bar);

        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The new level is the current stream volume ±1, which the volume bar's listener
                // sets. It can reach -1 or max+1 at the limits.
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;

                // On the play tab the play screen's seek bar and panel take the change; on any
                // other tab the play bar's seek bar does, and the volume bar opens.
                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (volumeSeek != null) {
                        volumeSeek.setProgress(currentVolume);
                        Fragment fragment = getCurrentFragment();

                        if (fragment instanceof PlayFragment) {
                            ((PlayFragment) fragment).showVolumePanel(false);
                        }
                    }
                } else {
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                // The play fragment's video volume icon is refreshed after either key. The cast
                // assumes the page exists, which onCreate's offscreen limit keeps true once the
                // pager has built it.
                PlayFragment fragment = (PlayFragment)getFragment(playTabIndex);
                fragment.updateVideoVolumeIcon();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;

                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (volumeSeek != null) {
                        volumeSeek.setProgress(currentVolume);
                        Fragment currentFragment = getCurrentFragment();

                        if (currentFragment instanceof PlayFragment) {
                            ((PlayFragment) currentFragment).showVolumePanel(false);
                        }
                    }
                } else {
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                PlayFragment playFragment = (PlayFragment)getFragment(playTabIndex);

                playFragment.updateVideoVolumeIcon();
                return true;
            // Back goes through the same handler as the toolbar back button, then also reaches the
            // default key handling.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;
        }

        // The volume keys are consumed above: the volume bar's listener has already set the stream
        // volume, and the system would step it once more.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // These overrides report the events as not handled, so none of them triggers extra
        // behavior here.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The meter stops with the activity; onResume starts it again.
        paused = true;
        stopMeter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate");
        // Logs the startup through showMessage, which sends to Facebook only when the scheme
        // resource is set.
        showMessage("startup completed");
        RadioTelveniaApplication.logEvent("APP_start");

        // In car mode the activity moves behind other tasks right after startup, leaving Android
        // Auto in front.
        if (MyAndroidAutoMusicService.isCarUiMode(this)) {
            showMessage("android auto startup");
            RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
            Log.d(TAG, "IsCarUiMode 5");
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        try {
            paused = false;
            // paused is cleared before the meter starts again.
            super.onResume();
            startMeter();
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, iae.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clearing the bundle discards everything super saved, including fragment state. A
        // recreated activity gets an empty bundle and builds its tabs from scratch.
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Posts the playback notification and pushes metadata to Android Auto or the Bluetooth
     * session. It runs on the main thread after every volume icon update, and
     * does nothing when the user tab is hidden or in video mode.
     */
    @Override
    public void updateNotification () {
        if (!appConfig.isUserTabVisible()) return;

        if (PlayFragment.isVideoMode()) {
            return;
        }

        Notification notification = buildNotification();

        // The notification id 434 is reused on every call, so each update replaces the same
        // notification.
        notificationManager.notify(434, notification);

        String songTitle = PlayFragment.currentSong != null
            ? PlayFragment.currentSong.title : PlayFragment.defaultTitle;
        String songArtist = PlayFragment.currentSong != null
            ? PlayFragment.currentSong.artist : PlayFragment.defaultArtist;
        // The album field carries the station's default title, or the app name when that is empty.
        String defaultTitle = !PlayFragment.defaultTitle.equals("")
            ? PlayFragment.defaultTitle : RadioTelveniaApplication.getRadioResult().getAppName();

        if (MyAndroidAutoMusicService.isCarUiMode(this)) {
            Log.d(TAG, "IsCarUiMode 6a true");
            updateAndroidAutoMetadata(songArtist, songTitle, defaultTitle);
        } else {
            Log.d(TAG, "IsCarUiMode 6b false");
            updateBluetoothMetadata(songTitle, songArtist, defaultTitle);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void startBannerTurnover() {
        // Rotation runs only when banner entries were loaded.
        if (!isFavorite("startBannerTurnover")) {
            return;
        }

        // Tablets are locked to portrait while the banner rotation runs, as initAdMob also does.
        if (isFavoritesVisible()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final AppCompatImageView bannerImageView =
                (AppCompatImageView)findViewById(R.id.banner_imageview);

        if (isFavoritesVisible()) {
            bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // A click opens the link of the banner currently shown, through the same
        // external-or-webview path as setScreenTitle.
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("BANNER_open_link");
                setScreenTitle(bannerLink);
            }
        });

        bannerImageView.getLayoutParams().height = bannerHeight;

        // On a successful load the banner shows the image and adopts the pending link. A failed
        // load keeps the previous image and link.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                bannerImageView.setImageBitmap(bitmap);
                bannerLink = pendingBannerLink;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // Runs on the UI thread, because startBannerTurnover can be reached from a network
        // callback. On phones the play logo is resized to leave room for the banner.
        runOnUiThread(new Runnable() {
            public void run() {
                bannerImageView.setVisibility(View.VISIBLE);

                if (!isFavoritesVisible()) {
                    PlayFragment fragment = (PlayFragment) getFragment(playTabIndex);

                    if (fragment != null) {
                        fragment.resizeLogo();
                    }
                }
            }
        });

        // The global delay in seconds, used for entries whose own delay is 0.
        final Integer bannerDelay =
                RadioTelveniaApplication.getRadioResult().getBannerDelay();

        Runnable bannerTask = new Runnable() {
            @Override
            public void run() {
                // A second call while a rotation is running starts a thread that returns at once.
                if (bannerLock.tryLock()) {
                    try {
                        turnover:
                        do {
                            // Each entry's image load is posted to the UI thread, then this thread
                            // sleeps for that entry's delay. The outer loop repeats the list
                            // forever.
                            for (int i = 0; i < stations.size(); ++i) {
                                final int current = i;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // pendingBannerLink is recorded before the load starts. The
                                        // Target then copies it into bannerLink once the bitmap
                                        // arrives, so a click opens the link of the image actually
                                        // shown.
                                        pendingBannerLink =
                                                stations.get(current).linkUrl;
                                        Picasso.with(MainActivity.this)
                                                .load(stations.get(current).imageUrl)
                                                .into(target);
                                    }
                                });

                                // Example: an entry with delay 0 and a global delay of 8 sleeps
                                // 8000 ms; an entry with delay 5 sleeps 5000 ms.
                                try {
                                    Thread.sleep(1000
                                            * (stations.get(i).delay
                                            == 0 ? bannerDelay : stations.get(i).delay));
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }

                                // With one entry the loop ends after its first display, so that
                                // banner stays up without reloading.
                                if (stations.size() <= 1) {
                                    break turnover;
                                }
                            }
                        } while (true);
                    } finally {
                        bannerLock.unlock();
                    }
                }
            }
        };

        new Thread(bannerTask).start();
    }

    @Override
    public void refreshFavorites() {
        // The refresh is skipped when the favorites screen is not showing.
        FavoriteFragment favFragment = (FavoriteFragment)getSupportFragmentManager()
                .findFragmentByTag(FavoriteFragment.TAG);

        if (favFragment != null) {
            favFragment.refreshFavorites();
        }
    }

    @Override
    public void showMessage(String message) {
        // Events go to Facebook only when the scheme resource is non-empty. The logger is created
        // on first use and then reused.
        String fbScheme = getString(R.string.fb_login_protocol_scheme);

        if (!fbScheme.equals("")) {
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(this, getString(R.string.facebook_app_id));
            }

            facebookLogger.logEvent("Android - " + message);
            Log.d(TAG, "fbLogAppEvent " + message);
        }
    }

    @Override
    public void selectTab(final int tab) {
        // Posted, so it runs after the current main-thread work, such as the rest of onCreate and
        // the pager's first layout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(tab);
            }
        });
    }

    @Override
    public Boolean hasDrawerSection() {
        return RadioTelveniaApplication.getRadioResult().getDrawerSection() != null;
    }

    @Override
    public void openTrack(ChartItem track, Boolean play) {
        // Tracks explicitly marked unplayable, and items titled "Podcast", open nothing. A null
        // playable flag counts as playable.
        if ((track.playable != null && !track.playable)
                || track.title.equals("Podcast")) {
            return;
        }

        showFragment(DetailFragment.newInstance(track, play));
    }

    @Override
    public Boolean isPaused() {
        return paused;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Page used for any position that matches none of the tab indices. It shows the 1-based
     * position in the section label.
     */
    public static class PlaceholderFragment extends Fragment {
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);

            if (getArguments() != null) {
                TextView textView = (TextView) rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }

            return rootView;
        }
    }

    /**
     * Maps pager positions to tab fragments through the static tab indices, and tracks the primary
     * page for getCurrentFragment.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment primaryFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == menuTabIndex) {
                return MenuListFragment.newInstance();
            } else if (position == mediaTabIndex) {
                return MediaListFragment.newInstance();
            } else if (position == playTabIndex) {
                return PlayFragment.newInstance();
            } else if (position == chartTabIndex) {
                return ChartWrapperFragment.newInstance();
            } else if (position == userTabIndex) {
                return UserFragment.newInstance();
            } else {
                return PlaceholderFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            // Tabs occupy 0..userTabIndex with no gaps, so this count covers all of them. Example:
            // basic gives userTabIndex 1 and two pages.
            return userTabIndex + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and re-add every page rather than keep
            // the current ones.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager has made primary; getCurrentFragment returns it.
            if (getPrimaryFragment() != object) {
                this.primaryFragment = (Fragment) object;
            }

            super.setPrimaryItem(container, position, object);
        }

        Fragment getPrimaryFragment() {
            return this.primaryFragment;
        }
    }

    /**
     * Receives media button and transport commands for the session. Each command checks BASS state
     * and PlayFragment flags, then posts the actual change to the main thread.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onSkipToQueueItem(long queueId) {
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);

            PlayFragment fragment =
                (PlayFragment)MainActivity.getInstance().getFragment(playTabIndex);

            if (fragment != null) {
                // The media id is taken as a decimal index into the channel list. Example: "2"
                // switches to the third channel. A non-numeric id throws NumberFormatException.
                fragment.switchChannel(RadioTelveniaApplication
                        .getRadioResult().getChannels().get(Integer.valueOf(mediaId)));
            }
        }

        @Override
        public void onPlay() {
            int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());

            // Play acts only when playback is stopped or paused and not buffering; it then toggles
            // playback on.
            if ((playbackState == BASS.BASS_ACTIVE_STOPPED || playbackState == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering) {
                PlayFragment fragment =
                    (PlayFragment)getFragment(playTabIndex);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.togglePlaybackWith(true);
                    }
                });
            }
        }

        @Override
        public void onSkipToNext() {
            PlayFragment fragment =
                (PlayFragment)getInstance().getFragment(playTabIndex);

            if (fragment != null) {
                // Podcasts skip an episode and stations step to the next channel. A press while
                // the matching switch is still running is ignored.
                if (PlayFragment.isPodcast() && !fragment.podcastSwitching) {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.skipEpisode(1);
                        }
                    });
                } else if (!PlayFragment.isPodcast() && !fragment.channelSwitching) {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.nextAudioStation(1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            final PlayFragment fragment =
                (PlayFragment)getInstance().getFragment(playTabIndex);

            if (fragment != null) {
                // Podcasts either restart or go back an episode; stations step back one channel.
                if (PlayFragment.isPodcast() && !fragment.podcastSwitching) {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.restartOrPrevious();
                        }
                    });
                } else if (!PlayFragment.isPodcast() && !fragment.channelSwitching) {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.nextAudioStation(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onPause() {
            int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannel());

            // Pause acts only when playback is running or buffering. It uses the same toggle call
            // as onPlay, so the state check here decides the direction.
            if ((playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
                PlayFragment fragment =
                    (PlayFragment)getFragment(playTabIndex);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.togglePlaybackWith(true);
                    }
                });
            }
        }

        /**
         * Seek, stop, queue and custom actions have no effect beyond logging for stop.
         */
        @Override
        public void onSeekTo(long pos) {
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }
    }
}
