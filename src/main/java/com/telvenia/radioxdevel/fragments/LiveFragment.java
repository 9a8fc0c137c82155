/*
 * A fragment listing the videos of the config's video-podcast section and opening
 * PlayVideoActivity for the one tapped. onCreateView installs the adapter and requests the
 * section's JSON only while the list is empty. parseVideos turns the response into Video records
 * that replace videos before the adapter is notified. The list belongs to the fragment instance,
 * so a recreated view reuses it without a second request.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Intent;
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
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The "VideoPodcast" screen: the videos of the config's video-podcast section. A tap plays one
 * full screen.
 */
public class LiveFragment extends Fragment {
    public static final String TAG = LiveFragment.class.getSimpleName();

    /**
     * Lives as long as the fragment instance; while it holds entries, onCreateView sends no
     * request.
     */
    private final ArrayList<Video> videos = new ArrayList<>();
    private VideoAdapter adapter;

    /**
     * A plain record built from one JSON entry; imageUrl is an empty string rather than null when
     * absent.
     */
    static class Video {
        String title;
        String imageUrl;
        String videoUrl;
    }

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    /**
     * Reads {"videos":[{"title","imageUrl","videoUrl"}]}.
     */
    static ArrayList<Video> parseVideos(JSONObject json) throws JSONException {
        ArrayList<Video> list = new ArrayList<>();
        JSONArray array = json.getJSONArray("videos");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Video video = new Video();
            video.title = o.getString("title");
            video.imageUrl = o.optString("imageUrl", "");
            video.videoUrl = o.getString("videoUrl");
            list.add(video);
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.live_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        Channel section = RadioTelveniaApplication.getRadioResult().getVideoPodcastSection();
        // A failed request leaves videos empty, so the next view creation tries again.
        if (videos.isEmpty() && section != null) {
            requestVideos(section.url);
        }
        return rootView;
    }

    private void requestVideos(String url) {
        Log.d(TAG, "GetUrl " + url);
        RadioTelveniaApplication.addJsonRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The clear comes before parsing, so a response that fails to parse leaves
                    // videos empty and the next view creation requests again.
                    videos.clear();
                    videos.addAll(parseVideos(response));
                    // adapter is reassigned in each onCreateView, so this notifies the adapter of
                    // the current view.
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

    private void playVideo(Video video) {
        Intent intent = new Intent(requireActivity(), PlayVideoActivity.class);
        // The URL travels in the "VideoLive" extra, the key the receiving activity has to read.
        intent.putExtra("VideoLive", video.videoUrl);
        startActivity(intent);
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_live, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Video video = videos.get(position);
            holder.title.setText(video.title);
            if (!video.imageUrl.equals("")) {
                // Glide is bound to this fragment, so its loads follow the fragment's lifecycle.
                Glide.with(LiveFragment.this).load(video.imageUrl).into(holder.image);
            }
            // A new listener on each bind captures this row's video, so a recycled holder plays
            // the video it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo(video);
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;

            Holder(View view) {
                super(view);
                image = view.findViewById(R.id.live_row_imageview);
                title = view.findViewById(R.id.live_row_title);
                title.setTextColor(MainActivity.textColor);
            }
        }
    }
}
