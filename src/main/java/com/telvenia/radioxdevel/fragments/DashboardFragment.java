/*
 * Builds the dashboard screen, which has a header showing the programme on air now and fifteen
 * image buttons (A1 to E3) bound to the channels of the first media section. onCreateView inflates
 * a layout chosen by the dashboardLayout setting and binds each button through
 * createButtonListener and getButtonText, using each view's numeric string tag as a channel index.
 * It then restores the cached header and calls loadFeed 200 ms later. The planning feed response
 * fills the static ScheduleFragment.schedule and starts a background thread that posts
 * updateOnAirInfo to the main thread every 10 seconds, and lock keeps that to one loop. Button
 * clicks either open a fragment in the parent fragment's child fragment manager after 150 ms, or
 * switch to the play tab and change channel after 300 ms.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppSettings;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.MediaSection;
import com.telvenia.radioxdevel.model.ProgramSlot;
import com.telvenia.radioxdevel.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context implementing MainScreenHost, because onAttach throws otherwise and
 * onResume and onConfigurationChanged rely on listener being set.
 */
public class DashboardFragment extends Fragment {
    public static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach and cleared in onDetach; the refresh loop checks it for null
     * before each update because its thread keeps running after detach.
     */
    private MainScreenHost listener;

    /**
     * Held for the life of the first refresh thread. Its loop never ends normally, so later
     * startRefreshTimer calls start threads whose tryLock fails and which finish at once. The
     * finally unlock runs only if the loop throws.
     */
    public Lock lock = new ReentrantLock();

    LinearLayout topLayout;

    LinearLayout buttonLayoutA1;
    AppCompatImageButton buttonA1, buttonA2, buttonA3;
    AppCompatImageButton buttonB1, buttonB2, buttonB3;
    AppCompatImageButton buttonC1, buttonC2, buttonC3;
    AppCompatImageButton buttonD1, buttonD2, buttonD3;
    AppCompatImageButton buttonE1, buttonE2, buttonE3;

    AppCompatImageView topImage;
    AppCompatTextView topNameView;
    AppCompatTextView topTimeView;
    AppCompatTextView onAirView;

    AppCompatTextView textA1, textA2, textA3;
    AppCompatTextView textB1, textB2, textB3;
    AppCompatTextView textC1, textC2, textC3;
    AppCompatTextView textD1, textD2, textD3;
    AppCompatTextView textE1, textE2, textE3;

    View rootView;

    /**
     * One instance shared by every button cell. It is built in onCreateView from the A1 cell's
     * params with a flex basis taken from the column count, and createButtonListener applies it,
     * so it must exist before the buttons are bound.
     */
    FlexboxLayout.LayoutParams flexLayoutParams;

    /**
     * Last header image delivered to imageTarget; it outlives view re-creation, and onCreateView
     * shows it instead of the placeholder.
     */
    Bitmap loadedBitmap;
    Bitmap placeholderBitmap;

    /**
     * Cached header text: the full prefixed on-air line for layout 1, or the bare programme title
     * for layout 2, with dateRangeText holding its start-end range.
     */
    String onAirText;
    String dateRangeText;

    /**
     * Copied from the dashboardLayout setting in onCreateView; 1 and 2 select how the header text
     * is shown, 3 hides the on-air line, and other values get no header text updates.
     */
    Integer layoutType;

    /**
     * Each button's tag is a numeric string used as a channel index; this listener hands that
     * index to playStation.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer tag = Integer.valueOf((String) view.getTag());
            playStation(tag);
        }
    };

    /**
     * Opens the detail screen for the channel at the tag index, looked up through getChannel
     * rather than the first media section list that createButtonListener reads.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = Integer.valueOf((String) view.getTag());
            Channel channel = RadioTelveniaApplication.getRadioResult().getChannel(position);
            showFragment(MediaDetailFragment.newInstance(channel));
        }
    };

    /**
     * Opens the podcast list for the channel at the tag index.
     */
    View.OnClickListener podcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = Integer.valueOf((String) view.getTag());
            Channel channel = RadioTelveniaApplication.getRadioResult().getChannel(position);
            Log.d(TAG, "podcastListener " + position + " " + channel.toString());

            showFragment(PodcastFragment.newInstance(channel));
        }
    };

    View.OnClickListener liveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(LiveFragment.newInstance());
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(MenuFragment.newInstance());
        }
    };

    /**
     * The two tab listeners switch the host's selected tab instead of pushing a fragment.
     */
    View.OnClickListener mediaTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.selectTab(MainActivity.mediaTabIndex);
        }
    };

    View.OnClickListener chartTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.selectTab(MainActivity.chartTabIndex);
        }
    };

    View.OnClickListener planningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(ScheduleFragment.newInstance());
        }
    };

    /**
     * Opens the channel's url in a web view fragment titled with the channel name.
     */
    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = Integer.valueOf((String) view.getTag());
            Channel channel = RadioTelveniaApplication.getRadioResult().getChannel(position);
            showFragment(WebViewFragment.newInstance(channel.url, channel.name));
        }
    };

    View.OnClickListener frequencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(FrequencyFragment.newInstance());
        }
    };


    /**
     * Handles the planning feed. The old schedule is cleared before parsing, so a JSONException
     * leaves the shared schedule empty and starts no refresh timer.
     */
    private Response.Listener<JSONObject> feedResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                ScheduleFragment.schedule.clear();
                ScheduleFragment.schedule.putAll(ProgramSlot.parseSchedule(response));
                // Runs on every successful response; because of the lock, repeat calls never start
                // a second loop.
                startRefreshTimer();
            } catch (JSONException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString needs a context and throws IllegalStateException once the fragment is
                // detached; that case is caught and logged instead.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }

        }
    };

    /**
     * Receives the second, caching image request of updateOnAirInfo. Failures and the prepare step
     * are ignored, so a failed load keeps the previous loadedBitmap.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom source) {
            loadedBitmap = b;
        }
    };

    // Loads the button icon and picks the click action from the channel type; hides the button when none applies
    private View.OnClickListener createButtonListener(AppCompatImageButton button) {
        // The tag is a numeric string, for example "4", naming a position in the first media
        // section's channel list.
        Integer index = Integer.valueOf((String) button.getTag());
        ArrayList<MediaSection> mediaSectionGroup = RadioTelveniaApplication.getRadioResult().getMediaSections();
        ArrayList<Channel> media = mediaSectionGroup.get(0).getChannels();
        Channel channel;
        // The shared flex basis is applied before the lookup, so even a cell hidden below gets it.
        try {
            ((View) button.getParent()).setLayoutParams(flexLayoutParams);
            channel = media.get(index);
            // An empty iconUrl keeps the button's layout image, while a null one throws
            // NullPointerException and hides the cell like a missing channel. For a list of 4
            // channels, a button tagged "6" fails media.get, so its cell is hidden and it gets no
            // listener.
            if (!channel.iconUrl.equals("")) {
                Glide.with(this)
                        .load(channel.iconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(button);
            }
        } catch (IndexOutOfBoundsException | NullPointerException ex) {
            ((View) button.getParent()).setVisibility(View.GONE);
            return null;
        }
        Log.d(TAG, "getButtonAction " + index + " " + channel.type);
        // Maps channel types to the shared listeners, and several types share one; VideoPodcast
        // opens the live screen. An unknown type falls through, hides the cell and returns null,
        // which leaves the button with no click listener.
        switch (channel.type) {
            case "AudioLive":
            case "VideoLive":
                return playClickListener;
            case "VideoPodcast":
                return liveClickListener;
            case "Podcast":
            case "JsonFeed":
                return podcastClickListener;
            case "News":
            case "Feed":
                return itemClickListener;
            case "Html":
                return htmlClickListener;
            case "MediaTab":
                return mediaTabListener;
            case "Frequencies":
                return frequencyClickListener;
            case "Menu":
                return menuClickListener;
            case "Planning":
                return planningClickListener;
            case "Chart":
                return chartTabListener;
        }
        ((View) button.getParent()).setVisibility(View.GONE);
        return null;
    }

    /**
     * Reads the name of the channel at the text view's tag index. When the list or channel is
     * missing it hides the label's parent and returns an empty string, independently of the button
     * cell.
     */
    private String getButtonText(AppCompatTextView textView) {
        Integer index = Integer.valueOf((String) textView.getTag());
        try {
            ArrayList<MediaSection> mediaSectionGroup = RadioTelveniaApplication.getRadioResult().getMediaSections();
            ArrayList<Channel> media = mediaSectionGroup.get(0).getChannels();
            Channel channel = media.get(index);
            return channel.name;
        } catch (NullPointerException | IndexOutOfBoundsException ex) {
            ((View) textView.getParent()).setVisibility(View.GONE);
            return "";
        }
    }

    /**
     * Returns the slot on air now for today, or null when the schedule is empty, has no day for
     * today or no slot covers the current minute.
     */
    private ProgramSlot getCurrentProgram() {
        // An empty schedule, from no load yet or a failed parse, yields null.
        if (!ScheduleFragment.schedule.isEmpty()) {
            // Days are keyed by PlayFragment.getDayOfWeekKey(); a day absent from the map means no
            // programme.
            List<ProgramSlot> todayProgram = ScheduleFragment.schedule.get(PlayFragment.getDayOfWeekKey());
            if (todayProgram == null) {
                return null;
            }
            // The current time is formatted in the Europe/Rome zone rather than the device zone,
            // so a device set to another zone still compares Rome's wall-clock time against the
            // slots.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ITALY);
            TimeZone rome = TimeZone.getTimeZone("Europe/Rome");
            df.setTimeZone(rome);
            String currentTime = df.format(new Date());
            for (ProgramSlot programSlot : todayProgram) {
                String from = programSlot.startTime;
                String to = programSlot.endTime;
                // Plain string comparison works only because times are zero-padded 24-hour
                // "HH:mm". For example, "09:30" lies between "09:00" and "10:00". Both ends are
                // inclusive, so at "10:00" a slot ending then and a slot starting then both match,
                // and the earlier one in the list wins. A slot that ends at or before its start
                // runs past midnight, so it lasts until the end of the day.
                if (currentTime.compareTo(from) >= 0 && (currentTime.compareTo(to) <= 0 || to.compareTo(from) <= 0)) {
                    return programSlot;
                }
            }
        }
        return null;
    }

    private void showFragment(final Fragment fragment) {
        // Posts the transaction to the main looper after 150 ms; it is dropped if no parent
        // fragment exists by then.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        // Replaces whatever sits in the parent's menu_wrapper_anchor container and
                        // records the step under the fragment's class name, so Back pops it.
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                        transaction.addToBackStack(fragment.getClass().getSimpleName());
                        transaction.commit();
                    } catch (IllegalStateException ex) {
                        // A commit after the host has saved its state throws
                        // IllegalStateException; the navigation is then logged and lost.
                        Log.e(TAG, ex.toString());
                    }
                }
            }
        }, 150);
    }

    /**
     * Takes no arguments; onCreate keeps none of what it reads.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    private void playStation(final Integer position) {
        // Nothing happens when the host has no play fragment. Otherwise the tab is selected first
        // and the channel is switched 300 ms later from the first media section; an index past its
        // end is logged and ignored.
        final PlayFragment playFragment = (PlayFragment) listener.getFragment(MainActivity.playTabIndex);

        if (playFragment != null) {
            listener.selectTab(MainActivity.playTabIndex);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<MediaSection> mediaSectionGroup = RadioTelveniaApplication.getRadioResult().getMediaSections();
                        ArrayList<Channel> list = mediaSectionGroup.get(0).getChannels();
                        playFragment.switchChannel(list.get(position));
                    } catch (IndexOutOfBoundsException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
            }, 300);
        }
    }

    // Refreshes the on-air info every 10 seconds while the dashboard tab is shown
    private void startRefreshTimer() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // tryLock returns at once instead of waiting, so a losing thread skips the loop
                // and ends.
                if (lock.tryLock()) {
                    try {
                        while (true) {
                            // The background thread only sleeps and posts; every view update runs
                            // on the main thread through this handler.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // listener is nulled in onDetach, and the loop outlives the host.
                                    // The on-air refresh only runs while attached and while the
                                    // dashboard tab is the current one.
                                    if (listener != null && listener.getSelectedTab() == MainActivity.menuTabIndex) {
                                        updateOnAirInfo();
                                    }
                                }
                            });
                            // An interrupt is logged and the loop carries on, so interrupting the
                            // thread does not stop it.
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Sets the header from getCurrentProgram, then caches the same values for onCreateView. When
     * nothing is on air currentProgram is null, and the first dereference throws
     * NullPointerException. Both catch blocks then apply the fallback: the placeholder image, the
     * bare on-air label for layout 1, or the app title and subtitle for layout 2.
     */
    @SuppressLint("SetTextI18n")
    private void updateOnAirInfo() {
        ProgramSlot currentProgram = getCurrentProgram();
        try {
            Context context = getContext();
            // Picasso loads the image asynchronously with the shared transformation, while the
            // text below is set at once.
            RequestCreator builder = Picasso.with(context).load(currentProgram.imageUrl);
            builder.transform(UiUtils.getImageTransformation());
            builder.into(topImage);

            if (layoutType == 1) {
                String onAirText = getString(R.string.dashboard_on_air_now) + ": " + currentProgram.title.toUpperCase();
                // Skips setText when the line is unchanged, so the 10-second tick does not reset
                // the view's text each time.
                if (!onAirView.getText().toString().equals(onAirText)) {
                    onAirView.setText(getString(R.string.dashboard_on_air_now) + ": " + currentProgram.title.toUpperCase());
                }
            } else if (layoutType == 2) {
                // Layout 2 splits title and time range across two views; the range fills the
                // dashboard_date_range format with start and end, for example 09:00 and 10:00.
                topNameView.setText(currentProgram.title);
                topTimeView.setText(
                        getString(R.string.dashboard_date_range,
                                currentProgram.startTime, currentProgram.endTime)
                );
            }
        } catch (NullPointerException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
            topImage.setImageBitmap(placeholderBitmap);
            // In this fallback, layout 3 and other values get only the placeholder image.
            if (layoutType == 1) {
                onAirView.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameView.setText(RadioTelveniaApplication.getRadioResult().getTitle());
                topTimeView.setText(RadioTelveniaApplication.getRadioResult().getSubtitle());
            }
        }

        // The second block repeats the lookup only to fill loadedBitmap, onAirText and
        // dateRangeText. onCreateView uses these to restore the header when the view is created again.
        try {
            Context context = getContext();
            RequestCreator builder = Picasso.with(context).load(currentProgram.imageUrl);
            builder.transform(UiUtils.getImageTransformation());
            // The target only stores the bitmap, so loadedBitmap changes when Picasso delivers it,
            // not when this line runs.
            builder.into(imageTarget);

            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now) + ": " + currentProgram.title.toUpperCase();
            } else if (layoutType == 2) {
                // Layout 2 keeps only the title in onAirText; layout 3 leaves both text caches as
                // they were.
                onAirText = currentProgram.title;
                dateRangeText = getString(R.string.dashboard_date_range,
                        currentProgram.startTime, currentProgram.endTime);
            }
        } catch (NullPointerException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
            // Caches the fallback header so the next onCreateView shows the placeholder rather than an old
            // program.
            loadedBitmap = placeholderBitmap;
            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now);
            } else if (layoutType == 2) {
                onAirText = RadioTelveniaApplication.getRadioResult().getTitle();
                dateRangeText = RadioTelveniaApplication.getRadioResult().getSubtitle();
            }
        }
    }

    /**
     * Requests the planning feed unless a schedule is already loaded, force is false and the last
     * request began at most 60000 ms of uptime ago. For example, with a schedule loaded and a
     * request at uptime 100000, an unforced call at 150000 returns early, but one at 160001
     * requests again. onCreateView passes true, which always reaches the request.
     */
    private void loadFeed(Boolean force) {
        // Uptime does not advance during deep sleep, so the minute counts only awake time.
        long currentTime = SystemClock.uptimeMillis();
        boolean alreadyLoaded = !ScheduleFragment.schedule.isEmpty();
        if (alreadyLoaded && !force &&
                (ScheduleFragment.lastScheduleUpdate != null) && (currentTime <= ScheduleFragment.lastScheduleUpdate + 60000)) {
            return;
        }
        // The timestamp is set before the request, even when no planning channel exists or the
        // request later fails, so while a schedule is held an unforced retry waits the full
        // minute.
        ScheduleFragment.lastScheduleUpdate = currentTime;

        Channel planningChannel = RadioTelveniaApplication.getRadioResult().getPlanningChannel();
        if (planningChannel != null && planningChannel.url != null) {
            Log.d(TAG, "GetUrl " + planningChannel.url);
            // feedResponseListener fills the schedule and starts the refresh loop, and
            // errorListener only logs errors.
            RadioTelveniaApplication.addJsonRequest(planningChannel.url, feedResponseListener, errorListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling listener is what stops the refresh loop updating the header; the thread itself
        // keeps running.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("DASHBOARD_display");
        // Sets the activity title only when the dashboard tab is the selected one, so the title is
        // left alone while another tab is shown.
        if (listener.getSelectedTab() == MainActivity.menuTabIndex) {
            AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
            textView.setText(RadioTelveniaApplication.getRadioResult().getTitle());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the header in landscape and shows it in portrait, but only while the host reports
        // favourites visible; otherwise the visibility is left unchanged. The orientation comes
        // from the current resources, not newConfig.
        if (listener.isFavoritesVisible() && topLayout != null) {
            int visibility = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE ?
                    View.GONE : View.VISIBLE;
            topLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement MainScreenHost throws here, so listener is set from
        // attach until onDetach.
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument values are read but not kept.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutType must be set before inflation; it also drives the header handling in
        // updateOnAirInfo and in the restore block below.
        layoutType = RadioTelveniaApplication.getRadioResult().getSettings().dashboardLayout;

        Integer layoutId;
        // Layout 3 and unknown values inflate the same file as layout 1.
        switch (layoutType) {
            case 1:
                layoutId = R.layout.fragment_dashboard;
                break;
            case 2:
                layoutId = R.layout.fragment_dashboard_2;
                break;
            default:
                layoutId = R.layout.fragment_dashboard;
        }

        rootView = inflater.inflate(layoutId, container, false);
        AppSettings settings = RadioTelveniaApplication.getRadioResult().getSettings();

        topLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_top_layout);
        LinearLayout bottomLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bottom_layout);
        topImage = (AppCompatImageView) rootView.findViewById(R.id.dashboard_top_imageview);
        topNameView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirView = (AppCompatTextView) rootView.findViewById(R.id.dashboard_onair_textview);

        FlexboxLayout buttonsLayout = (FlexboxLayout) rootView.findViewById(R.id.dashboard_buttons_layout);
        buttonLayoutA1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a1);
        LinearLayout buttonLayoutA2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a2);
        LinearLayout buttonLayoutA3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_a3);

        LinearLayout buttonLayoutB1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b1);
        LinearLayout buttonLayoutB2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b2);
        LinearLayout buttonLayoutB3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_b3);

        LinearLayout buttonLayoutC1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c1);
        LinearLayout buttonLayoutC2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c2);
        LinearLayout buttonLayoutC3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_c3);

        LinearLayout buttonLayoutD1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d1);
        LinearLayout buttonLayoutD2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d2);
        LinearLayout buttonLayoutD3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_d3);

        LinearLayout buttonLayoutE1 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_e1);
        LinearLayout buttonLayoutE2 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_e2);
        LinearLayout buttonLayoutE3 = (LinearLayout) rootView.findViewById(R.id.dashboard_layout_button_e3);
        
        buttonA1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a1);
        buttonA2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a2);
        buttonA3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_a3);

        buttonB1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b1);
        buttonB2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b2);
        buttonB3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_b3);

        buttonC1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c1);
        buttonC2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c2);
        buttonC3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_c3);

        buttonD1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d1);
        buttonD2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d2);
        buttonD3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_d3);

        buttonE1 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_e1);
        buttonE2 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_e2);
        buttonE3 = (AppCompatImageButton) rootView.findViewById(R.id.dashboard_button_e3);

        textA1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a1);
        textA2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a2);
        textA3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_a3);

        textB1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b1);
        textB2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b2);
        textB3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_b3);

        textC1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c1);
        textC2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c2);
        textC3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_c3);

        textD1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d1);
        textD2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d2);
        textD3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_d3);

        textE1 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_e1);
        textE2 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_e2);
        textE3 = (AppCompatTextView) rootView.findViewById(R.id.dashboard_textview_e3);

        // Tapping the header opens the current programme's details for today; with nothing on air
        // it does nothing.
        topLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProgramSlot currentProgram = getCurrentProgram();
                        if (currentProgram != null) {
                            showFragment(ProgramDetailFragment.newInstance(
                                    currentProgram, PlayFragment.getDayOfWeekKey()));
                        }
                    }
                });

        // Layout 3 uses the settings' dashboard image as placeholder, and every other layout uses
        // the app's default image.
        placeholderBitmap = (layoutType == 3) ? settings.getDashboardImage() : RadioTelveniaApplication.getRadioResult().getDefaultImage();

        // Layout 1 gives the on-air strip the accent colour at 70% alpha and selects it; layout 3
        // keeps the strip's space but hides it.
        if (layoutType == 1) {
            onAirView.setBackgroundColor(UiUtils.adjustAlpha(MainActivity.accentColor, 0.7f));
            onAirView.setTextColor(MainActivity.accentLightColor);
            onAirView.setSelected(true);
        } else if (layoutType == 2) {
            topNameView.setTextColor(MainActivity.textColor);
            topTimeView.setTextColor(MainActivity.textColor);
        } else if (layoutType == 3) {
            onAirView.setVisibility(View.INVISIBLE);
        }

        // Restores what the last refresh cached. Text is only restored when onAirText is set and,
        // for layout 2, dateRangeText too.
        if (loadedBitmap != null) {
            topImage.setImageBitmap(loadedBitmap);
            if (onAirText != null && (layoutType == 1 || dateRangeText != null)) {
                if (layoutType == 1) {
                    onAirView.setText(onAirText);
                } else if (layoutType == 2) {
                    topNameView.setText(onAirText);
                    topTimeView.setText(dateRangeText);
                }
            }
        } else {
            // With nothing cached, this shows the placeholder and static texts until the first
            // refresh.
            topImage.setImageBitmap(placeholderBitmap);
            if (layoutType == 1) {
                onAirView.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameView.setText(RadioTelveniaApplication.getRadioResult().getTitle());
                topTimeView.setText(RadioTelveniaApplication.getRadioResult().getSubtitle());
            }
        }

        // Copies the A1 cell's params as the base for every cell before the basis is changed.
        flexLayoutParams = new FlexboxLayout.LayoutParams(buttonLayoutA1.getLayoutParams());

        // The basis is a fraction of the row, truncated to a whole percent. With 3 columns, 100/3
        // = 33.3 is cut to 33, giving 0.33 and three cells per row; 4 columns give 0.25.
        int cellWidth = (int) (100.0f / settings.dashboardColumns);
        float weight = (cellWidth / 100.0f);
        flexLayoutParams.setFlexBasisPercent(weight);

        // Must come after flexLayoutParams, which each call applies to its cell; a null return
        // leaves the button without a click listener.
        buttonA1.setOnClickListener(createButtonListener(buttonA1));
        buttonA2.setOnClickListener(createButtonListener(buttonA2));
        buttonA3.setOnClickListener(createButtonListener(buttonA3));
        buttonB1.setOnClickListener(createButtonListener(buttonB1));
        buttonB2.setOnClickListener(createButtonListener(buttonB2));
        buttonB3.setOnClickListener(createButtonListener(buttonB3));
        buttonC1.setOnClickListener(createButtonListener(buttonC1));
        buttonC2.setOnClickListener(createButtonListener(buttonC2));
        buttonC3.setOnClickListener(createButtonListener(buttonC3));
        buttonD1.setOnClickListener(createButtonListener(buttonD1));
        buttonD2.setOnClickListener(createButtonListener(buttonD2));
        buttonD3.setOnClickListener(createButtonListener(buttonD3));
        buttonE1.setOnClickListener(createButtonListener(buttonE1));
        buttonE2.setOnClickListener(createButtonListener(buttonE2));
        buttonE3.setOnClickListener(createButtonListener(buttonE3));

        // Each label hides its own parent when its channel is missing, separately from the button
        // checks above.
        textA1.setText(getButtonText(textA1));
        textA2.setText(getButtonText(textA2));
        textA3.setText(getButtonText(textA3));

        textB1.setText(getButtonText(textB1));
        textB2.setText(getButtonText(textB2));
        textB3.setText(getButtonText(textB3));

        textC1.setText(getButtonText(textC1));
        textC2.setText(getButtonText(textC2));
        textC3.setText(getButtonText(textC3));

        textD1.setText(getButtonText(textD1));
        textD2.setText(getButtonText(textD2));
        textD3.setText(getButtonText(textD3));

        textE1.setText(getButtonText(textE1));
        textE2.setText(getButtonText(textE2));
        textE3.setText(getButtonText(textE3));

        textA1.setTextColor(MainActivity.textColor);
        textA2.setTextColor(MainActivity.textColor);
        textA3.setTextColor(MainActivity.textColor);
        textB1.setTextColor(MainActivity.textColor);
        textB2.setTextColor(MainActivity.textColor);
        textB3.setTextColor(MainActivity.textColor);
        textC1.setTextColor(MainActivity.textColor);
        textC2.setTextColor(MainActivity.textColor);
        textC3.setTextColor(MainActivity.textColor);
        textD1.setTextColor(MainActivity.textColor);
        textD2.setTextColor(MainActivity.textColor);
        textD3.setTextColor(MainActivity.textColor);
        textE1.setTextColor(MainActivity.textColor);
        textE2.setTextColor(MainActivity.textColor);
        textE3.setTextColor(MainActivity.textColor);

        // Loads the schedule 200 ms after the view is built, forced so that a schedule from an
        // earlier visit is fetched again.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFeed(Boolean.TRUE);
            }
        }, 200);

        return rootView;
    }
}
