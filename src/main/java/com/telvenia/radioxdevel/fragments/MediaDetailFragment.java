/*
 * Shows news items fetched as JSON. The URL is the channel passed as an argument or, without one,
 * the news URL of the station the player tab currently has. onAttach keeps the activity as the
 * host and onCreate reads the channel back. onCreateView builds the list and starts a request only
 * when no items are loaded yet. The response replaces the items list that the inner adapter reads,
 * and a tapped row hands that item's link to the host's setScreenTitle.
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
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The news items of a News or Feed channel, or without a channel those of the playing station's
 * news feed. A tap opens the item's link.
 */
public class MediaDetailFragment extends Fragment {
    public static final String TAG = MediaDetailFragment.class.getSimpleName();
    private static final String ARG_CHANNEL = "channel";

    /**
     * Set to the activity in onAttach and cleared in onDetach, so it is null only while detached.
     * The row click checks for that.
     */
    private MainScreenHost host;
    private Channel channel;
    /**
     * Belongs to the fragment, not its view. A view rebuilt from the back stack still finds the
     * loaded items, so onCreateView does not fetch them again.
     */
    private final ArrayList<NewsItem> items = new ArrayList<>();
    private NewsAdapter adapter;

    /**
     * The channel is stored as a Serializable argument so it is restored with the fragment;
     * onCreate reads it back.
     */
    public static MediaDetailFragment newInstance(Channel channel) {
        MediaDetailFragment fragment = new MediaDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, channel stays null and getNewsUrl falls back to the player's current
     * station.
     */
    public static MediaDetailFragment newInstance() {
        return new MediaDetailFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement MainScreenHost.
        host = (MainScreenHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel = (Channel) getArguments().getSerializable(ARG_CHANNEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_detail, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.media_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);
        // Fetches only when the list is empty. An empty response also leaves it empty, so the next
        // view creation requests the feed again.
        if (items.isEmpty()) {
            requestNews(getNewsUrl());
        }
        return rootView;
    }

    /**
     * The channel's URL, or the news feed of the station the player is on ("" when none).
     */
    private String getNewsUrl() {
        if (channel != null) {
            return channel.url;
        }
        // host is set by onAttach, which runs before onCreateView calls this. The player is found
        // by its tab index, and a null player, station or newsUrl all lead to "".
        PlayFragment player = (PlayFragment) host.getFragment(MainActivity.playTabIndex);
        if (player != null && player.currentStation != null && player.currentStation.newsUrl != null) {
            return player.currentStation.newsUrl;
        }
        return "";
    }

    private void requestNews(String url) {
        // For a null or empty URL no request is made and the list stays empty.
        if (url == null || url.equals("")) {
            return;
        }
        Log.d(TAG, "GetUrl " + url);
        // Both callbacks run later, when the response arrives. A failed request is only logged and
        // leaves the list as it was.
        RadioTelveniaApplication.addJsonRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response replaces the list rather than appending to it, and
                    // notifyDataSetChanged redraws every row.
                    items.clear();
                    items.addAll(NewsItem.listFromJson(response));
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

    private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_media_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final NewsItem item = items.get(position);
            holder.title.setText(item.title);
            holder.date.setText(item.date);
            holder.description.setText(item.description);
            // For an empty imageUrl, no image load is started for this row.
            if (!item.imageUrl.equals("")) {
                Glide.with(MediaDetailFragment.this).load(item.imageUrl).into(holder.image);
            }
            // The listener captures the item bound at this position. Because host is null after
            // onDetach, a tap then does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (host != null) {
                        host.setScreenTitle(item.link);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView date;
            final TextView description;

            Holder(View view) {
                super(view);
                image = view.findViewById(R.id.media_detail_row_imageview);
                title = view.findViewById(R.id.media_detail_row_title);
                date = view.findViewById(R.id.media_detail_row_date);
                description = view.findViewById(R.id.media_detail_row_description);
                // The colours are read from MainActivity's static fields once, when each holder is
                // created.
                title.setTextColor(MainActivity.textColor);
                date.setTextColor(MainActivity.secondaryTextColor);
                description.setTextColor(MainActivity.secondaryTextColor);
            }
        }
    }
}
