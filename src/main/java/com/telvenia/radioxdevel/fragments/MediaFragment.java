/*
 * Lists the media section's channels and routes a tapped channel to a screen chosen by its type
 * string. onCreateView reads the section from the application's config and hands its channels to
 * ChannelAdapter. The adapter's click calls openChannel, which selects a tab, tells the player to
 * switch channel, or pushes a new fragment in place of the calling one. ChannelAdapter and
 * openChannel are package-visible, and MenuFragment reuses both, so its rows route the same way.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.MediaSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the media tab: the channels of the media section. A tap opens the channel's screen by
 * its type, as the dashboard buttons do.
 */
public class MediaFragment extends Fragment {
    public static final String TAG = MediaFragment.class.getSimpleName();

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media, container, false);
        MediaSection section = RadioTelveniaApplication.getRadioResult().getMediaSection();
        // Without a media section the adapter gets an empty list rather than null, so getItemCount
        // returns 0.
        List<Channel> channels = section != null ? section.getChannels() : new ArrayList<Channel>();
        RecyclerView recyclerView = rootView.findViewById(R.id.media_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // No drawable list is passed, so a channel without an icon URL gets no icon set.
        recyclerView.setAdapter(new ChannelAdapter(this, channels, null));
        return rootView;
    }

    /**
     * Opens the screen of the channel's type, as DashboardFragment's buttons do. Screens go into
     * the container that holds {@code from}, on its manager's back stack.
     */
    static void openChannel(Fragment from, final Channel channel) {
        // requireActivity throws if from is not attached. The cast needs the activity to implement
        // MainScreenHost.
        final MainScreenHost host = (MainScreenHost) from.requireActivity();
        Fragment fragment = null;
        // Type strings are matched exactly. Cases that return act only through the host; the
        // others set fragment and reach the transaction below. Example: "Feed" builds a
        // MediaDetailFragment for the channel and pushes it, while "Chart" only selects the chart
        // tab.
        switch (channel.type) {
            case "AudioLive":
            case "VideoLive":
                final PlayFragment playFragment =
                        (PlayFragment) host.getFragment(MainActivity.playTabIndex);
                // Without a player fragment nothing happens, not even the tab change.
                if (playFragment != null) {
                    host.selectTab(MainActivity.playTabIndex);
                    // The tab is selected first. The channel switch is posted on the main thread
                    // 300 ms later, so it runs after this click handling has returned.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.switchChannel(channel);
                        }
                    }, 300);
                }
                return;
            case "VideoPodcast":
                // The channel is not passed on; LiveFragment is created without arguments.
                fragment = LiveFragment.newInstance();
                break;
            case "Podcast":
            case "JsonFeed":
                fragment = PodcastFragment.newInstance(channel);
                break;
            case "News":
            case "Feed":
                fragment = MediaDetailFragment.newInstance(channel);
                break;
            case "Html":
                fragment = WebViewFragment.newInstance(channel.url, channel.name);
                break;
            case "MediaTab":
                host.selectTab(MainActivity.mediaTabIndex);
                return;
            case "Frequencies":
                fragment = FrequencyFragment.newInstance();
                break;
            case "Menu":
                fragment = MenuFragment.newInstance();
                break;
            case "Planning":
                fragment = ScheduleFragment.newInstance();
                break;
            case "Chart":
                host.selectTab(MainActivity.chartTabIndex);
                return;
            default:
                // Unknown types are only logged. Every path that leaves fragment null returns, so
                // it is non-null below.
                Log.d(TAG, "No screen for type " + channel.type);
                return;
        }
        // The class's simple name serves as both the fragment tag and the back-stack entry name.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = from.getParentFragmentManager().beginTransaction();
        // from.getId() is the container that holds the caller, so the new screen takes its place
        // in the same parent. Popping the back stack brings the caller back.
        transaction.replace(from.getId(), fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /** Rows of icon and name; a tap opens the channel. Without an icon URL the fallback icon shows. */
    static class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
        /**
         * Used as the Glide lifecycle owner and as the fragment that openChannel replaces.
         */
        private final Fragment owner;
        private final List<Channel> channels;
        /**
         * Drawable IDs matched to channels by row position. May be null; when given, it needs an
         * entry for every channel row.
         */
        private final List<Integer> icons;

        ChannelAdapter(Fragment owner, List<Channel> channels, List<Integer> icons) {
            this.owner = owner;
            this.channels = channels;
            this.icons = icons;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_media, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Channel channel = channels.get(position);
            holder.name.setText(channel.name);
            holder.name.setTextColor(MainActivity.textColor);
            // A non-empty icon URL takes precedence over the drawable list. With neither, nothing
            // is set on the icon view.
            if (channel.iconUrl != null && !channel.iconUrl.equals("")) {
                Glide.with(owner).load(channel.iconUrl).into(holder.icon);
            } else if (icons != null) {
                holder.icon.setImageResource(icons.get(position));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(owner, channel);
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;

            Holder(View view) {
                super(view);
                icon = view.findViewById(R.id.media_row_imageview);
                name = view.findViewById(R.id.media_row_name);
            }
        }
    }
}
