/*
 * Shows the favorite songs in a RecyclerView with pull-to-refresh and swipe-left removal, offering
 * undo in a Snackbar. The list and adapter are static, so all instances share one favorites list,
 * which refreshFavorites refills in place from RadioTelveniaApplication.getFavoriteSongs() before
 * handing it to the adapter. After a removal or undo, a delayed task asks the play tab's
 * PlayFragment to refresh its heart button. onCreateView must run before refreshFavorites or
 * setTouchHelperEnabled, which use the rootView and itemTouchHelper it creates.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.FavoriteSongsAdapter;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.model.ChartItem;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment {

    public static final String TAG = FavoriteFragment.class.getSimpleName();
    /**
     * Static, so it outlives any one view; the adapter is built on this same list object, which is
     * cleared and refilled rather than replaced.
     */
    private static ArrayList<ChartItem> favorites = new ArrayList<>();
    /**
     * Rebuilt by each onCreateView; refreshFavorites casts it to FavoriteSongsAdapter and logs the
     * NullPointerException if none has been built yet.
     */
    private static RecyclerView.Adapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View rootView;

    private MainScreenHost listener;
    /**
     * Nothing here changes it, so the linear layout manager is always chosen.
     */
    private int spanCount = 1;
    ItemTouchHelper itemTouchHelper;

    /**
     * No drag directions, and only left swipes are handled.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false refuses every drag move, so items cannot be reordered.
            return false;
        }
        // lets the player page refresh its heart button after a favorites change
        private void refreshPlayer() {
            // A Handler built without a Looper binds to the calling thread's looper, here the UI
            // thread of the swipe or undo callback. The task runs 250 ms later; a null listener or
            // play fragment surfaces as a NullPointerException, which is logged.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((PlayFragment) listener.getFragment(MainActivity.playTabIndex)).refreshHeartButton();
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 250);
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Item and adapter position are captured before the removal so undo can reinsert at
            // the same index: swiping the third row removes it, and undo calls addToFavorites with
            // position 2.
            final ChartItem item = favorites.get(viewHolder.getAdapterPosition());
            final Integer position = viewHolder.getAdapterPosition();
            // The list refresh, snackbar and player refresh happen only when removeFromFavorites
            // reports success.
            if (item.removeFromFavorites(FavoriteFragment.this.getContext())) {
                refreshFavorites();
                Snackbar snackbar = Snackbar.make(FavoriteFragment.this.getView(), FavoriteFragment.this.getString(com.telvenia.radioin102.R.string.song_removed) + "        |", Snackbar.LENGTH_LONG);
                TextView snackbarTextView = snackbar.getView().findViewById(com.telvenia.radioin102.R.id.snackbar_text);
                // setTextAlignment is used from API 23 (M) onward; older versions right-align
                // through gravity instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    snackbarTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                } else {
                    snackbarTextView.setGravity(Gravity.RIGHT);
                }
                snackbar.setAction(com.telvenia.radioin102.R.string.undo_snack_msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The context given to onAttach is the host, so casting listener to
                        // Context works while the fragment is attached.
                        if (item.addToFavorites((Context) listener, position)) {
                            refreshFavorites();
                            refreshPlayer();
                        }
                    }
                });
                snackbar.show();
                refreshPlayer();
            }
        }
    };

    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setTouchHelperEnabled(Boolean enabled) {
        // Passing null detaches the helper and disables swiping; itemTouchHelper is created in
        // onCreateView, so this must not be called before that.
        itemTouchHelper.attachToRecyclerView(enabled ? recyclerView : null);
    }

    public void refreshFavorites() {
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());

        // Shows the empty-state card whenever the favorites source is empty, matching the check in
        // onCreateView.
        if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
            rootView.findViewById(com.telvenia.radioin102.R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(com.telvenia.radioin102.R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
        try {
            ((FavoriteSongsAdapter) adapter).updateItems(favorites);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        } else {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.telvenia.radioin102.R.layout.fragment_favorite_list, container, false);

        if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
            rootView.findViewById(com.telvenia.radioin102.R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(com.telvenia.radioin102.R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so either one fits the declared type.
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
        adapter = new FavoriteSongsAdapter(favorites, listener);

        recyclerView = rootView.findViewById(com.telvenia.radioin102.R.id.favorite_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(com.telvenia.radioin102.R.id.favorite_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFavorites();
                // refreshFavorites finishes synchronously, so the spinner can stop straight away.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        itemTouchHelper  = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The adapter is attached 50 ms after the view is returned rather than at once; until then
        // the list shows nothing.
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
