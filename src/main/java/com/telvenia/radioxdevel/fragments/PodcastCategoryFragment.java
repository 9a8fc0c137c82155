/*
 * Lists the chart categories of the selected channel inside the chart tab's ChartWrapperFragment.
 * Categories are fetched as JSON through RadioTelveniaApplication and parsed by
 * ChartItem.parseCategories. They are held in a static cache shared by all instances, with a fetch
 * time that limits refetching. When the cache holds exactly one category, the list is replaced in
 * the wrapper's child stack by a PodcastListFragment for it. Swipe-to-refresh forces a new fetch,
 * and both Volley callbacks hide the spinner.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.CategoryAdapter;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryFragment extends Fragment {
    public static final String logTag = PodcastCategoryFragment.class.getSimpleName();
    /**
     * Static, so categories outlive a recreated fragment and are shared by every instance.
     * Insertion order is kept, and PodcastListFragment picks a category by its position in that
     * order.
     */
    private static LinkedHashMap<String, ArrayList<ChartItem>> categoryCache = new LinkedHashMap<>();
    /**
     * Uptime in milliseconds when the last fetch was started, null until the first one.
     */
    private static Long lastFetchTime;
    private MainScreenHost listener;
    private View rootView;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private int spanCount = 1;

    private Response.Listener<JSONObject> categoryListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The cache is cleared before parsing, so a JSONException leaves it empty rather
                // than stale.
                categoryCache.clear();
                categoryCache.putAll(ChartItem.parseCategories(response));
            } catch (JSONException e1) {
                Log.e(logTag, e1.toString());
            } finally {
                hideRefreshing();
            }
            // With exactly one category, the list is skipped and that category is opened at index
            // 0, unless this fragment has left its host meanwhile.
            if(categoryCache.size() == 1 && listener != null){
                if(listener.getSelectedTab() == MainActivity.chartTabIndex) {
                    AppCompatTextView mMenuTitle = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
                    mMenuTitle.setText(R.string.tab_chart_name_1);
                }
                showChartFragment();
            }
            else {
                // The adapter receives the shared cache; a null adapter raises the
                // NullPointerException that is logged here.
                try {
                    ((CategoryAdapter) adapter).updateCategories(categoryCache);
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
            }
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            try {
                // getString can throw once the fragment is detached. The spinner is still hidden in
                // finally.
                Log.d(logTag, getString(R.string.connection_error_msg) + e.toString());
            } catch (NullPointerException | IllegalStateException e1) {
                Log.e(logTag, e1.toString());
            } finally {
                hideRefreshing();
            }
        }
    };
    /**
     * Gets the chart tab's wrapper from the host, pops its top child back-stack entry and pushes a
     * PodcastListFragment opened at category 0. A missing host or wrapper ends in the logged
     * NullPointerException.
     */
    private void showChartFragment(){
        try {
            FragmentManager categoryFragmentManager =
                    ((ChartWrapperFragment) listener.getFragment(MainActivity.chartTabIndex)).getChildFragmentManager();
            try {
                categoryFragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(logTag, e.toString());
            }
            FragmentTransaction categoryTransaction = categoryFragmentManager.beginTransaction();
            PodcastListFragment chartFragment =
                    PodcastListFragment.newInstance(categoryCache, 0);
            categoryTransaction.replace(R.id.chart_wrapper_anchor, chartFragment, PodcastListFragment.logTag);
            categoryTransaction.addToBackStack(PodcastListFragment.logTag);
            // Allows the commit from a network callback after the host's state was saved; such a
            // commit may be lost on restore.
            categoryTransaction.commitAllowingStateLoss();
        }
        catch (NullPointerException e){
            Log.e(logTag, e.toString());
        }
    }
    public PodcastCategoryFragment() {
    }

    public static PodcastCategoryFragment newInstance() {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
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
    private void loadCategories() {
        fetchCategories(false);
    }
    /**
     * Without forceReload, a non-empty cache fetched within 300000 ms is reused. For example, a
     * fetch at uptime 1000000 is reused through 1300000, and at 1300001 a new request goes out.
     * The time is stamped even when no chart URL lets a request be sent.
     */
    private void fetchCategories(Boolean forceReload) {
        long newTime = SystemClock.uptimeMillis();
        // cached categories stay valid for five minutes
        if (!categoryCache.isEmpty() && !forceReload &&
                lastFetchTime != null && newTime <= lastFetchTime + 300000L) {
            // The reused cache takes the same single-category shortcut as the network path; this
            // path calls listener and getActivity directly, so the fragment must be attached.
            if(categoryCache.size() == 1){
                if(listener.getSelectedTab() == MainActivity.chartTabIndex) {
                    AppCompatTextView mMenuTitle = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
                    mMenuTitle.setText(R.string.tab_chart_name_1);
                }
                showChartFragment();
            }
            return;
        }
        lastFetchTime = newTime;

        Channel selectedChannel =
                RadioTelveniaApplication.getRadioResult().getSelectedChannel();
        if (selectedChannel != null && selectedChannel.chartsUrl != null) {
            String url = selectedChannel.chartsUrl;
            Log.d(logTag, "GetUrl " + url);
            // The spinner is forced on only when nothing is cached to show; a swipe shows its own
            // spinner.
            if(categoryCache.isEmpty()) {
                refreshLayout.setRefreshing(true);
            }
            RadioTelveniaApplication.addJsonRequest(url, categoryListener, errorListener);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late response sees null and skips the single-category shortcut.
        listener = null;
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
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // spanCount stays 1, so a LinearLayoutManager is used; GridLayoutManager extends it, which
        // lets one variable hold either.
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Built from the static cache, so categories fetched earlier can be shown without waiting;
        // a later fetch passes the new cache to updateCategories.
        adapter = new CategoryAdapter(categoryCache, listener);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCategories(true);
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
        // Runs last because fetchCategories may switch on refreshLayout and its response updates
        // the adapter.
        loadCategories();
        return rootView;
    }
}
