/*
 * Lists podcast episodes and starts them in the player. Episodes either come ready as an argument
 * or are fetched from a channel's URL and parsed by parseEpisodes into AppModel entries. A tap
 * calls play, which stops the player tab's running stream and stores a copy of the list and the
 * tapped index in the static podcasts and podcastIndex fields. It then sets the application's
 * current model and selects the player tab, in that order, so the static state shared with the
 * player is set before the tab change.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppModel;
import com.telvenia.radioxdevel.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The episodes of a Podcast channel, or a given episode list. A tap plays the episode in the
 * player's podcast mode.
 */
public class PodcastFragment extends Fragment {
    public static final String TAG = PodcastFragment.class.getSimpleName();
    private static final String ARG_CHANNEL = "channel";
    private static final String ARG_PODCASTS = "podcasts";

    /**
     * The episode list of podcast mode and the index of the episode playing in it; the player
     * steps through them and clears both on going back to live.
     */
    public static ArrayList<AppModel> podcasts;
    /**
     * play sets this together with podcasts, as an index into that list.
     */
    public static Integer podcastIndex;

    private MainScreenHost host;
    private Channel channel;
    /**
     * Filled from the argument in onCreate or from the network response; the adapter reads it
     * directly.
     */
    private final ArrayList<AppModel> episodes = new ArrayList<>();
    private EpisodeAdapter adapter;

    public static PodcastFragment newInstance(Channel channel) {
        PodcastFragment fragment = new PodcastFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With this list as an argument, onCreate prefills the episodes and onCreateView makes no
     * request.
     */
    public static PodcastFragment newInstance(ArrayList<AppModel> podcasts) {
        PodcastFragment fragment = new PodcastFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PODCASTS, podcasts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads {"coverUrl":..,"episodes":[{"title","streamUrl","coverUrl","shareUrl"}]}; an episode
     * without a cover takes the feed's.
     */
    static ArrayList<AppModel> parseEpisodes(JSONObject json) throws JSONException {
        ArrayList<AppModel> list = new ArrayList<>();
        // Example: with a feed coverUrl of "a.jpg", an episode without its own coverUrl gets
        // "a.jpg"; with no feed cover it gets "". shareUrl likewise falls back to the episode's
        // streamUrl.
        String feedCover = json.optString("coverUrl", "");
        // getJSONArray and getString throw JSONException when "episodes", "title" or "streamUrl"
        // is missing, so one incomplete episode fails the whole parse.
        JSONArray array = json.getJSONArray("episodes");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AppModel episode = new AppModel(o.getString("title"), o.getString("streamUrl"),
                    o.optString("coverUrl", feedCover));
            episode.shareUrl = o.optString("shareUrl", episode.streamUrl);
            list.add(episode);
        }
        return list;
    }

    /**
     * Starts podcast mode on list[index] as an episode switch does: the running stream stops, the
     * rebuilt player page opens the episode and starts it, and the player tab is shown.
     */
    static void play(MainScreenHost host, ArrayList<AppModel> list, int index) {
        PlayFragment player = (PlayFragment) host.getFragment(MainActivity.playTabIndex);
        // The stop calls run only on an attached player; otherwise play only sets the statics and
        // selects the tab.
        if (player != null && player.isAdded()) {
            // Video is stopped and video mode cleared before the audio stop call.
            if (PlayFragment.isVideoMode()) {
                player.stopVideo();
                PlayFragment.setVideoMode(false);
            }
            player.stopAudio();
            player.resumeOnFocus = true;
        }
        podcasts = list;
        podcastIndex = index;
        // list.get throws IndexOutOfBoundsException for an out-of-range index. The tap handler
        // passes an adapter position that it has checked against NO_POSITION.
        RadioTelveniaApplication.appModel = list.get(index);
        host.closeDrawer();
        host.selectTab(MainActivity.playTabIndex);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        host = (MainScreenHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * The argument cast to ArrayList<AppModel> cannot be checked at runtime, hence the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel = (Channel) getArguments().getSerializable(ARG_CHANNEL);
            // Either argument may be absent. A given list prefills episodes, so no request
            // follows.
            ArrayList<AppModel> given = (ArrayList<AppModel>) getArguments().getSerializable(ARG_PODCASTS);
            if (given != null) {
                episodes.addAll(given);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.podcast_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EpisodeAdapter();
        recyclerView.setAdapter(adapter);
        // Requests only when there is a channel and nothing was prefilled. With neither argument
        // the list stays empty.
        if (episodes.isEmpty() && channel != null) {
            requestEpisodes();
        }
        return rootView;
    }

    private void requestEpisodes() {
        Log.d(TAG, "GetUrl " + channel.url);
        RadioTelveniaApplication.addJsonRequest(channel.url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response replaces the list, and a failed request is only logged.
                    episodes.clear();
                    episodes.addAll(parseEpisodes(response));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Connection Error: " + error.toString());
            }
        });
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_podcast, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            AppModel episode = episodes.get(position);
            holder.title.setText(episode.title);
            if (!episode.coverUrl.equals("")) {
                Glide.with(PodcastFragment.this).load(episode.coverUrl).into(holder.cover);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, not bind time, so a row that moved after
                    // binding still plays its own episode. NO_POSITION means the row has no
                    // current position in the adapter.
                    int index = holder.getAdapterPosition();
                    if (host != null && index != RecyclerView.NO_POSITION) {
                        // A copy is passed, so later changes to this fragment's list, such as a
                        // refetch clearing it, do not alter the list the player steps through.
                        play(host, new ArrayList<>(episodes), index);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView cover;
            final TextView title;

            Holder(View view) {
                super(view);
                cover = view.findViewById(R.id.podcast_row_imageview);
                title = view.findViewById(R.id.podcast_row_title);
                title.setTextColor(MainActivity.textColor);
            }
        }
    }
}
