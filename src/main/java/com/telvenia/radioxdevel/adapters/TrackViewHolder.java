/*
 * A row holder for a track, built only through create, so every instance inflates item_track. bind
 * sets the text, the theme colours and the cover, and hasAudio decides whether a track's detail
 * gets a play button.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.model.ChartItem;
import com.telvenia.radioxdevel.utils.UiUtils;

/**
 * A track row (cover, title, artist) shared by the podcast and favourite lists.
 */
class TrackViewHolder extends RecyclerView.ViewHolder {
    final ImageView coverView;
    final TextView titleView;
    final TextView artistView;

    private TrackViewHolder(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.item_track_cover);
        titleView = itemView.findViewById(R.id.item_track_title);
        artistView = itemView.findViewById(R.id.item_track_artist);
    }

    static TrackViewHolder create(ViewGroup parent) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false));
    }

    void bind(ChartItem item) {
        // Colours are set only when non-zero, so before that a recycled row keeps its earlier
        // colour or the layout's default.
        titleView.setText(item.title);
        artistView.setText(item.artist);
        // The theme colours are 0 until MainActivity has read the config.
        if (MainActivity.textColor != 0)
            titleView.setTextColor(MainActivity.textColor);
        if (MainActivity.secondaryTextColor != 0)
            artistView.setTextColor(MainActivity.secondaryTextColor);
        // An invalid URL falls back to the note icon. The pending request is cancelled first, so a
        // late load from an earlier binding cannot land in a recycled row.
        if (UiUtils.isValidUrl(item.coverUrl)) {
            Picasso.with(itemView.getContext()).load(item.coverUrl)
                    .transform(UiUtils.getCoverTransformation())
                    .placeholder(R.drawable.ic_music_note_white_24dp)
                    .into(coverView);
        } else {
            Picasso.with(itemView.getContext()).cancelRequest(coverView);
            coverView.setImageResource(R.drawable.ic_music_note_white_24dp);
        }
    }

    /**
     * A track opens with a play button only when it carries audio.
     */
    static boolean hasAudio(ChartItem item) {
        // Null and empty both mean no audio; any other string, even whitespace, counts as audio.
        return item.audioUrl != null && !item.audioUrl.equals("");
    }
}
