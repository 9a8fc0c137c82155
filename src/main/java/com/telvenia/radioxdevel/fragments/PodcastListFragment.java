/*
 * Shows the chart items of one category, chosen by its position in an ordered category map passed
 * in the arguments. onCreate unpacks the map and index, and onCreateView fills the items from that
 * category through refreshList before handing them to a PodcastAdapter. While resumed, the shared
 * back button is shown only when there is more than one category, and it is hidden again on pause.
 * Swipe-to-refresh re-reads the same map and fetches nothing.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PodcastListFragment extends Fragment {
    public static final String logTag = PodcastListFragment.class.getSimpleName();
    private LinkedHashMap<String, ArrayList<ChartItem>> categories;
    /**
     * Counts keys in the map's insertion order and must be below the number of keys.
     */
    private Integer selectedIndex;
    private MainScreenHost listener;
    private View rootView;
    private AppCompatTextView titleView;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * refreshList clears and refills this same list object rather than replacing it.
     */
    private ArrayList<ChartItem> items = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private int spanCount = 1;

    public PodcastListFragment() {}
    public static PodcastListFragment newInstance(
            LinkedHashMap<String, ArrayList<ChartItem>> categories, int index) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        // In an array, so a parcelled Bundle gives back the LinkedHashMap in its order; a map
        // alone would come back as a HashMap.
        args.putSerializable("param1", new LinkedHashMap[] {categories});
        args.putInt("param2", index);
        fragment.setArguments(args);
        return fragment;
    }
    private void hideRefreshing(){
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }
    }
    /**
     * Hides the title bar, then takes the key at selectedIndex, copies its items and shows the key
     * as title unless it is "charts". Example: with keys charts and pop, index 1 lists pop's items
     * under the title pop, while index 0 lists charts with no title bar.
     */
    private void refreshList() {
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        if(categories != null) {
            items.clear();
            if (!categories.isEmpty() && selectedIndex != null) {
                String title = (String)categories.keySet().toArray()[selectedIndex];
                items.addAll(categories.get(title));
                if (!title.equals("charts")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
                Log.d(logTag, "updateChartListFromMap " + categories.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }
        hideRefreshing();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backBtn = (AppCompatImageButton) getActivity().findViewById(
                R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("CHARTS_display");
        // With one category there is no category list to go back to, so the back button stays
        // hidden.
        if(categories.size() > 1) {
            AppCompatImageButton backBtn = (AppCompatImageButton) getActivity().findViewById(
                    R.id.back_imagebutton);
            backBtn.setVisibility(View.VISIBLE);

        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The map arrives inside the one-element array built by newInstance; an optional
            // param3 item list replaces the initial empty items.
            categories = ((LinkedHashMap<String, ArrayList<ChartItem>>[]) getArguments().getSerializable("param1"))[0];
            selectedIndex = getArguments().getInt("param2");
            if (getArguments().getSerializable("param3") != null) {
                items = (ArrayList<ChartItem>) getArguments().getSerializable("param3");
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleView = (AppCompatTextView)
                rootView.findViewById(R.id.podcast_list_category_title_textview);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }
        // Runs after titleView is found, which refreshList writes, and before the adapter is
        // built, so the adapter starts with the filled items.
        refreshList();
        adapter = new PodcastAdapter(items, listener);
        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // attach the adapter shortly after the view is created
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());

        return rootView;
    }

}
