/*
 * An adapter showing one row per key of a chart map, with the first item's cover as the row image.
 * A position maps to a key through the map's key order, so a position names the same key as long
 * as the map is unchanged. A tap passes the whole map and the position to a PodcastListFragment
 * placed inside the chart tab's ChartWrapperFragment.
 */
package com.telvenia.radioxdevel.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.model.ChartItem;
import com.telvenia.radioxdevel.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The chart categories, in the map's key order. A tap opens the category's list by its position
 * in the chart tab's wrapper, with a back-stack entry that returns to the categories.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private static final String TAG = CategoryAdapter.class.getSimpleName();
    /**
     * Not final, so updateCategories can swap it; binding and counting read it on every call.
     */
    private LinkedHashMap<String, ArrayList<ChartItem>> categories;
    private final MainScreenHost listener;

    public CategoryAdapter(LinkedHashMap<String, ArrayList<ChartItem>> categories,
                           MainScreenHost listener) {
        this.categories = categories;
        this.listener = listener;
    }

    /**
     * Shows the given map, which may be the one already held, refilled.
     */
    public void updateCategories(LinkedHashMap<String, ArrayList<ChartItem>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    /**
     * Copies the key set into a list on each call, so every lookup is one pass over the keys. With
     * keys [charts, rock, pop], position 1 gives rock.
     */
    private String titleAt(int position) {
        return new ArrayList<>(categories.keySet()).get(position);
    }

    /**
     * Does nothing without a host. If the tab at chartTabIndex is not the wrapper, it logs and
     * returns.
     */
    private void openCategory(int position) {
        if (listener == null)
            return;
        Fragment wrapper = listener.getFragment(MainActivity.chartTabIndex);
        if (!(wrapper instanceof ChartWrapperFragment)) {
            Log.e(TAG, "openCategory: no chart wrapper at tab " + MainActivity.chartTabIndex);
            return;
        }
        // The list replaces whatever sits in the wrapper's anchor. commitAllowingStateLoss lets a
        // tap commit even after state is saved, but such a transaction can be lost on restore.
        wrapper.getChildFragmentManager().beginTransaction()
                .replace(R.id.chart_wrapper_anchor,
                        PodcastListFragment.newInstance(categories, position),
                        PodcastListFragment.logTag)
                .addToBackStack(PodcastListFragment.logTag)
                .commitAllowingStateLoss();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder may have been rebound
                // since it was created. NO_POSITION means the row's data changed before layout,
                // and the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    openCategory(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String title = titleAt(position);
        // The "charts" key stands for the main chart, shown under the chart tab's name.
        if (title.equals("charts"))
            holder.titleView.setText(R.string.tab_chart_name_1);
        else
            holder.titleView.setText(title);
        if (MainActivity.textColor != 0)
            holder.titleView.setTextColor(MainActivity.textColor);
        // The first item's cover stands for the category.
        ArrayList<ChartItem> items = categories.get(title);
        // A missing or empty list gives a null URL, which falls back to the chart icon.
        String coverUrl = items != null && !items.isEmpty() ? items.get(0).coverUrl : null;
        if (UiUtils.isValidUrl(coverUrl)) {
            Picasso.with(holder.itemView.getContext()).load(coverUrl)
                    .transform(UiUtils.getCoverTransformation())
                    .placeholder(R.drawable.ic_chart_24dp)
                    .into(holder.imageView);
        } else {
            // Cancelling first keeps an earlier load for this recycled holder from replacing the
            // icon later.
            Picasso.with(holder.itemView.getContext()).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_chart_24dp);
        }
    }

    @Override
    public int getItemCount() {
        // One row per key, including categories whose lists are empty.
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_category_image);
            titleView = itemView.findViewById(R.id.item_category_title);
        }
    }
}
