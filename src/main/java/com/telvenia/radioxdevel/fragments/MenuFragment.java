/*
 * Builds the menu screen from up to five optional config channels, each paired with its own
 * drawable. The rows are shown through MediaFragment's ChannelAdapter, so a tap goes through
 * openChannel. addSection keeps the channel and icon lists the same length and order, which the
 * adapter depends on when it looks up an icon by row position.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Channel;

import java.util.ArrayList;

/**
 * The "Menu" channel's screen: the menu sections the config has (timer, calendar, globe,
 * headphone, video podcast), each opened by its type as the dashboard buttons do.
 */
public class MenuFragment extends Fragment {

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        ArrayList<Channel> sections = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        // Example: if only the timer and globe sections exist, sections holds those two channels
        // and icons holds ic_ms_timer and ic_ms_globe, both at positions 0 and 1.
        addSection(sections, icons, config.getTimerSection(), R.drawable.ic_ms_timer);
        addSection(sections, icons, config.getCalendarSection(), R.drawable.ic_ms_calendar);
        addSection(sections, icons, config.getGlobeSection(), R.drawable.ic_ms_globe);
        addSection(sections, icons, config.getHeadphoneSection(), R.drawable.ic_ms_headphone);
        addSection(sections, icons, config.getVideoPodcastSection(), R.drawable.ic_ms_video_podcast);
        RecyclerView recyclerView = rootView.findViewById(R.id.menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new MediaFragment.ChannelAdapter(this, sections, icons));
        return rootView;
    }

    /**
     * A null section adds neither entry, so every icon stays aligned with its channel.
     */
    private static void addSection(ArrayList<Channel> sections, ArrayList<Integer> icons,
                                   Channel section, int icon) {
        if (section != null) {
            sections.add(section);
            icons.add(icon);
        }
    }
}
