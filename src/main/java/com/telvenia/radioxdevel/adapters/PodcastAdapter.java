/*
 * An adapter over one chart category's items, drawn with TrackViewHolder. Taps go to the host's
 * openTrack, asking for play only when the item has an audio URL.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;

/**
 * The items of one chart category. The list is the fragment's own, refilled in place; a tap opens
 * the item's detail, with play when it has audio.
 */
public class PodcastAdapter extends RecyclerView.Adapter<TrackViewHolder> {
    /**
     * Held by reference and never replaced; the adapter has no update method, so whoever refills
     * this list must notify the adapter.
     */
    private final ArrayList<ChartItem> items;
    private final MainScreenHost listener;

    public PodcastAdapter(ArrayList<ChartItem> items, MainScreenHost listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = TrackViewHolder.create(parent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a recycled holder opens the row it now shows.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || listener == null)
                    return;
                ChartItem item = items.get(position);
                listener.openTrack(item, TrackViewHolder.hasAudio(item));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
