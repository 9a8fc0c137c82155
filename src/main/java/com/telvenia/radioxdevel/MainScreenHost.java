/*
 * Declares what a main screen offers its fragments and other screens: drawer and tab control,
 * fragment switching and display, opening a chart track, starting and stopping the meter,
 * refreshing favorites, building and updating the playback notification, and reporting settings
 * and visibility flags. Several queries return boxed Boolean, so implementations may return null
 * and callers that unbox must handle it.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.model.ChartItem;

public interface MainScreenHost {
    void closeDrawer();

    void selectTab(int pos);

    void switchFragment(Fragment fragment, Boolean addToStack);

    void openTrack(ChartItem chartItem, Boolean showPlayBtn);

    Fragment getFragment(int pos);

    void stopMeter();

    void refreshFavorites();

    void startMeter();

    Boolean isPaused();

    Boolean hasDrawerSection();

    void showMessage(String message);

    void updateNotification();

    Notification buildNotification();

    Boolean isAutoplayEnabled();

    int getSelectedTab();

    Boolean isMeterEnabled();

    Boolean isFavoritesVisible();

    ViewPager getViewPager();

    /**
     * True when banner stations are loaded; the argument only names the caller.
     */
    Boolean isFavorite(String tag);

    boolean isBannerVisible();

    void showFragment(Fragment fragment);

    void setScreenTitle(String url);
}
