/*
 * An adapter over the favourite songs, with rows drawn by TrackViewHolder. Taps call the host's
 * openTrack and ask for play only when the item has audio. Long presses go to MainActivity only
 * when the host is that activity.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;

/**
 * The favourite songs. A tap opens the song's detail; a long press lets MainActivity turn swipe
 * removal back on.
 */
public class FavoriteSongsAdapter extends RecyclerView.Adapter<TrackViewHolder> {
    /**
     * Replaced by updateItems; the click handler indexes it at click time, so it always reads the
     * current list.
     */
    private ArrayList<ChartItem> items;
    private final MainScreenHost listener;

    public FavoriteSongsAdapter(ArrayList<ChartItem> items, MainScreenHost listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Shows the given list, which may be the one already held, refilled.
     */
    public void updateItems(ArrayList<ChartItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = TrackViewHolder.create(parent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A recycled row that is no longer placed, or a missing host, turns the tap into a
                // no-op.
                if (position == RecyclerView.NO_POSITION || listener == null)
                    return;
                ChartItem item = items.get(position);
                listener.openTrack(item, TrackViewHolder.hasAudio(item));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For any other host the long press is not consumed, so the view handles it as
                // ordinary input.
                if (listener instanceof MainActivity) {
                    ((MainActivity) listener).onFavoriteRecordLongClick(v);
                    return true;
                }
                return false;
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
