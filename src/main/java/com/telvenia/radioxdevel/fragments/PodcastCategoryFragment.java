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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

/**
 * Lists podcast categories from the selected channel's chartsUrl. When there is exactly one
 * category, it opens that list directly.
 */
public class PodcastCategoryFragment extends Fragment {
    public static final String logTag = PodcastCategoryFragment.class.getSimpleName();
    /**
     * This cache is static, so it is shared by all instances and survives view recreation. Its
     * insertion order is the order that PodcastListFragment indexes by position.
     */
    private static LinkedHashMap<String, ArrayList<ChartItem>> categoryCache = new LinkedHashMap<>();
    /**
     * Uptime of the last fetch start; null until the first fetch.
     */
    private static Long lastFetchTime;
    private MainScreenHost listener;
    private View rootView;
    private RecyclerView.f_2 adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private int spanCount = 1;

    private c.a.b.p.b_2<JSONObject> categoryListener = new c.a.b.p.b_2<JSONObject>() {
        @Override
        public void a(JSONObject response) {
            try {
                // The cache is cleared first. If parsing throws, putAll never runs and the cache
                // stays empty.
                categoryCache.clear();
                categoryCache.putAll(ChartItem.parseCategories(response));
            } catch (JSONException e1) {
                Log.e(logTag, e1.toString());
            } finally {
                hideRefreshing();
            }
            // With exactly one category, the list is skipped and that category is opened at index
            // 0.
            if(categoryCache.size() == 1){
                if(listener.getSelectedTab() == MainActivity.chartTabIndex) {
                    AppCompatTextView mMenuTitle = (AppCompatTextView) j().findViewById(R.id.main_textview_title);
                    mMenuTitle.setText(R.string.tab_chart_name_1);
                }
                showChartFragment();
            }
            else {
                try {
                    ((CategoryAdapter) adapter).updateCategories(categoryCache);
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
            }
        }
    };
    private c.a.b.p.a_2 errorListener = new c.a.b.p.a_2() {
        @Override
        public void a(c.a.b.u e) {
            try {
                // S can throw once the fragment is detached. The spinner is still hidden in
                // finally.
                Log.d(logTag, S(R.string.connection_error_msg) + e.toString());
            } catch (NullPointerException | IllegalStateException e1) {
                Log.e(logTag, e1.toString());
            } finally {
                hideRefreshing();
            }
        }
    };
    private void showChartFragment(){
        try {
            androidx.fragment.app.n categoryFragmentManager =
                    ((ChartWrapperFragment) listener.getFragment(MainActivity.chartTabIndex)).p();
            try {
                // A failure here is logged, and the new list is still pushed.
                categoryFragmentManager.U0();
            } catch (IllegalStateException e) {
                Log.e(logTag, e.toString());
            }
            androidx.fragment.app.x categoryTransaction = categoryFragmentManager.m();
            PodcastListFragment chartFragment =
                    PodcastListFragment.newInstance(categoryCache, 0);
            categoryTransaction.o(R.id.chart_wrapper_anchor, chartFragment, PodcastListFragment.logTag);
            // Adding to the back stack lets back return to the category screen.
            categoryTransaction.f(PodcastListFragment.logTag);
            categoryTransaction.i();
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
    private void fetchCategories(Boolean forceReload) {
        long newTime = SystemClock.uptimeMillis();
        // cached categories stay valid for five minutes
        if (!categoryCache.isEmpty() && !forceReload &&
                lastFetchTime != null && newTime <= lastFetchTime + 300000L) {
            if(categoryCache.size() == 1){
                if(listener.getSelectedTab() == MainActivity.chartTabIndex) {
                    AppCompatTextView mMenuTitle = (AppCompatTextView) j().findViewById(R.id.main_textview_title);
                    mMenuTitle.setText(R.string.tab_chart_name_1);
                }
                showChartFragment();
            }
            return;
        }
        // The time is stored before the request is sent, so a failed request also blocks reloads
        // for five minutes unless the reload is forced.
        lastFetchTime = newTime;

        Channel selectedChannel =
                RadioTelveniaApplication.getRadioResult().getSelectedChannel();
        if (selectedChannel != null && selectedChannel.chartsUrl != null) {
            String url = selectedChannel.chartsUrl;
            Log.d(logTag, "GetUrl " + url);
            if(categoryCache.isEmpty()) {
                // The spinner is shown only on an empty cache. A swipe refresh already shows its
                // own indicator.
                refreshLayout.setRefreshing(true);
            }
            RadioTelveniaApplication.addJsonRequest(url, categoryListener, errorListener);
        }

    }

    @Override
    public void A0() {
        super.A0();
        // After this, response callbacks that reach listener would throw.
        listener = null;
    }
    @Override
    public void p0(Context context) {
        super.p0(context);
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        }
        else {
            throw new RuntimeException(context.toString()
                + " must implement RadioTelveniaInterface");
        }
    }
    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        if (o() != null) {
            o().getString("param1");
            o().getString("param2");
        }
    }
    @Override
    public View w0(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The adapter gets the static cache map itself, which later updateCategories calls refill.
        adapter = new CategoryAdapter(categoryCache, listener);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.j() {
            @Override
            public void a() {
                fetchCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.G2(RecyclerView.VERTICAL);
        layoutManager.D1(0);

        // attach the adapter shortly after the view is created
        Handler handler = new Handler();
        // The adapter is attached 50 ms later on the main looper, not synchronously.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.i(new ItemSpacingDecoration());
        // This runs after refreshLayout is assigned, because fetching may call setRefreshing on
        // it.
        loadCategories();
        return rootView;
    }
}
