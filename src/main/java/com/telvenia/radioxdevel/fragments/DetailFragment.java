/*
 * A fragment showing one ChartItem, passed in the arguments as a Serializable so it survives
 * recreation. newInstance stores the track and a play flag, and onCreate reads them back.
 * onCreateView fills the views and shows the play button only when play was asked for and the
 * track has audio. Playing closes this screen first, then hands a one-item list to
 * PodcastFragment.play through the host kept from onAttach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.model.AppModel;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;

/**
 * A track's cover, title and artist. With play asked for and an audio URL on the track, a play
 * button plays the track in the player's podcast mode.
 */
public class DetailFragment extends Fragment {
    public static final String TAG = DetailFragment.class.getSimpleName();
    private static final String ARG_TRACK = "track";
    private static final String ARG_PLAY = "play";

    private MainScreenHost host;
    private ChartItem track;
    private boolean play;

    public static DetailFragment newInstance(ChartItem track, Boolean play) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRACK, track);
        // A null Boolean is stored as false.
        args.putBoolean(ARG_PLAY, play != null && play);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity must implement MainScreenHost, or the cast throws on attach; onDetach drops
        // the reference.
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
            track = (ChartItem) getArguments().getSerializable(ARG_TRACK);
            play = getArguments().getBoolean(ARG_PLAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        ImageView cover = rootView.findViewById(R.id.detail_cover_imageview);
        ((TextView) rootView.findViewById(R.id.detail_title)).setText(track.title);
        ((TextView) rootView.findViewById(R.id.detail_artist)).setText(track.artist);
        ((TextView) rootView.findViewById(R.id.detail_title)).setTextColor(MainActivity.textColor);
        ((TextView) rootView.findViewById(R.id.detail_artist)).setTextColor(MainActivity.secondaryTextColor);
        // The literal "null" is treated like an empty URL, and in both cases the image view stays
        // as inflated.
        if (!track.coverUrl.equals("") && !track.coverUrl.equals("null")) {
            Glide.with(this).load(track.coverUrl).into(cover);
        }
        View playButton = rootView.findViewById(R.id.detail_play_button);
        if (play && !track.audioUrl.equals("")) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playTrack();
                }
            });
        }
        return rootView;
    }

    /**
     * Closes this screen through the toolbar's back button, which shows the pager again, then
     * plays the track as a one-episode podcast.
     */
    private void playTrack() {
        // The host is copied before the back click, which may detach this fragment and null the
        // field, so the play call below still has a host.
        MainScreenHost host = this.host;
        View backButton = requireActivity().findViewById(R.id.back_imagebutton);
        if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
            backButton.performClick();
        }
        // An empty artist gives the title alone; otherwise artist "A" and title "B" give "A - B".
        String title = track.artist.equals("") ? track.title : track.artist + " - " + track.title;
        AppModel model = new AppModel(title, track.audioUrl, track.coverUrl);
        model.shareUrl = track.audioUrl;
        model.song = track;
        ArrayList<AppModel> list = new ArrayList<>();
        // A single-element list started at index 0 makes this track the whole podcast.
        list.add(model);
        PodcastFragment.play(host, list, 0);
    }
}
