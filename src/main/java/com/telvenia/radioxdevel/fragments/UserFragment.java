package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;

/**
 * The user-tab page: tab 0 shows the settings, tab 1 the favourites. FavoriteFragment lives in
 * the activity's fragment manager under its TAG, where MainActivity looks it up.
 */
public class UserFragment extends Fragment {
    private TabLayout tabLayout;
    private View settingsAnchor, favoriteAnchor;
    /**
     * Kept in the fragment, which outlives its view, so a rebuilt view returns to the last page. A
     * selectPage() call before the view exists is stored here too.
     */
    private int page = 0;

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        settingsAnchor = rootView.findViewById(R.id.user_settings_anchor);
        favoriteAnchor = rootView.findViewById(R.id.user_favorite_anchor);
        tabLayout = rootView.findViewById(R.id.user_tab_layout);
        tabLayout.setBackgroundColor(MainActivity.tabBarColor);
        tabLayout.setTabTextColors(MainActivity.textColor, MainActivity.selectedTabColor);
        tabLayout.setSelectedTabIndicatorColor(MainActivity.selectedTabColor);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.user_tab_settings));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.user_tab_favorites));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // A settings page restored with the child manager is kept, so a recreated view does not
        // stack a second one.
        if (getChildFragmentManager().findFragmentById(R.id.user_settings_anchor) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.user_settings_anchor, SettingsFragment.newInstance())
                    .commit();
        }
        // Committed, not run now: the favourites anchor must first be in the activity's views.
        // Replacing also drops a copy that the activity restored without its anchor. State loss
        // is allowed: the pages are rebuilt also while the activity is stopped (next episode).
        FragmentManager activityManager = requireActivity().getSupportFragmentManager();
        activityManager.beginTransaction()
                .replace(R.id.user_favorite_anchor, FavoriteFragment.newInstance(),
                        FavoriteFragment.TAG)
                .commitAllowingStateLoss();
        // The first added tab is selected before the listener exists, so the anchors' visibility
        // is set here. If page is 1, selecting its tab calls selectPage(1) again through the
        // listener, which then stops at the isSelected check.
        selectPage(page);
        return rootView;
    }

    /** Shows page 0 (settings) or 1 (favourites); before the view exists it is kept for later. */
    public void selectPage(int position) {
        page = position;
        if (tabLayout == null) {
            return;
        }
        settingsAnchor.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // A position other than 0 or 1 hides both pages.
        favoriteAnchor.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Without the isSelected check, select() would loop back through the listener into this
        // method.
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, selectPage() only records the page.
        tabLayout = null;
    }
}
