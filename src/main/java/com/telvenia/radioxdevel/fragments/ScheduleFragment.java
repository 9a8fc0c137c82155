/*
 * Shows the week's programme as one tab per day key, with a list of that day's slots below.
 * Tapping a slot opens ProgramDetailFragment in this fragment's container and adds a back-stack
 * entry. onCreateView builds the tabs and lists the selected day through showDay. It requests the
 * schedule only while the static map is still empty, so a fetched schedule outlives this view and
 * serves later instances. The network callback refills the shared map and calls showDay, which
 * does nothing once onDestroyView has cleared tabLayout.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ProgramSlot;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The week's programme, one tab per day (today first selected). The schedule is shared with the
 * dashboard and the player; when it is empty the planning channel is loaded.
 */
public class ScheduleFragment extends Fragment {
    public static final String TAG = ScheduleFragment.class.getSimpleName();
    /** Day key -> that day's slots, keys "mon".."sun"; never null. */
    public static HashMap<String, ArrayList<ProgramSlot>> schedule = new HashMap<>();
    /** Uptime of the last schedule request, or null before the first. */
    public static Long lastScheduleUpdate;

    /**
     * Calendar constants in the same order as ProgramSlot.DAY_KEYS (Monday first), so the index of
     * a day key picks its weekday; the two arrays must stay aligned.
     */
    private static final int[] CALENDAR_DAYS = {Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private TabLayout tabLayout;
    private RecyclerView recyclerView;

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    /** The weekday's name in the device language for a day key; the key itself if unknown. */
    static String dayName(String dayKey) {
        for (int i = 0; i < ProgramSlot.DAY_KEYS.length; i++) {
            if (ProgramSlot.DAY_KEYS[i].equals(dayKey)) {
                // getWeekdays() is indexed by Calendar constants, with index 0 unused; for "wed"
                // at index 2, CALENDAR_DAYS[2] is Calendar.WEDNESDAY (4), so weekdays[4] gives the
                // locale's name for Wednesday.
                return new DateFormatSymbols().getWeekdays()[CALENDAR_DAYS[i]];
            }
        }
        return dayKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        recyclerView = rootView.findViewById(R.id.schedule_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        tabLayout = rootView.findViewById(R.id.schedule_tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabTextColors(MainActivity.textColor, MainActivity.accentColor);
        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentColor);
        String today = PlayFragment.getDayOfWeekKey();
        // Tabs are added in DAY_KEYS order, which showDay relies on to turn a tab position back
        // into its key; only the tab whose key equals today's key is added as selected.
        for (String day : ProgramSlot.DAY_KEYS) {
            tabLayout.addTab(tabLayout.newTab().setText(dayName(day)).setTag(day), day.equals(today));
        }
        // The listener is attached after the tabs are added, so selecting today's tab during setup
        // does not call it; that is why showDay is called directly below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showDay();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showDay();
        // Only an empty shared schedule triggers a request; a schedule filled by an earlier
        // instance is reused as it is.
        if (schedule.isEmpty()) {
            loadSchedule();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a response arriving after the view is gone makes showDay return early
        // instead of touching detached views.
        tabLayout = null;
    }

    private void loadSchedule() {
        Channel planningChannel = RadioTelveniaApplication.getRadioResult().getPlanningChannel();
        // Without a planning channel or its URL nothing is requested, and the list stays empty.
        if (planningChannel == null || planningChannel.url == null) {
            return;
        }
        // Recorded before the request is sent, so the time marks the attempt even when the request
        // fails.
        lastScheduleUpdate = SystemClock.uptimeMillis();
        RadioTelveniaApplication.addJsonRequest(planningChannel.url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The map is cleared before parsing, so if parseSchedule throws, the shared
                    // schedule is left empty and the error is only logged.
                    schedule.clear();
                    schedule.putAll(ProgramSlot.parseSchedule(response));
                    showDay();
                } catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Schedule not loaded " + error);
            }
        });
    }

    /** Lists the slots of the selected day tab; nothing once the view is gone. */
    private void showDay() {
        // A selected position of -1 means no tab is selected, so there is no day to show.
        if (tabLayout == null || tabLayout.getSelectedTabPosition() < 0) {
            return;
        }
        // The tab position indexes DAY_KEYS because the tabs were added in that order.
        String day = ProgramSlot.DAY_KEYS[tabLayout.getSelectedTabPosition()];
        List<ProgramSlot> slots = schedule.get(day);
        // A day missing from the map gets an empty list, so the adapter never holds null; each
        // call sets a new adapter.
        recyclerView.setAdapter(new SlotAdapter(day, slots != null ? slots : new ArrayList<ProgramSlot>()));
    }

    private void openSlot(ProgramSlot slot, String day) {
        String tag = ProgramDetailFragment.class.getSimpleName();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // Replaces this fragment inside its own container (getId()), and the back-stack entry lets
        // Back return to the schedule.
        transaction.replace(getId(), ProgramDetailFragment.newInstance(slot, day), tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Holds one day's slots together with the day key, which is passed on with the tapped slot to
     * the detail screen.
     */
    private class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.Holder> {
        private final String day;
        private final List<ProgramSlot> slots;

        SlotAdapter(String day, List<ProgramSlot> slots) {
            this.day = day;
            this.slots = slots;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_schedule, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final ProgramSlot slot = slots.get(position);
            holder.title.setText(slot.title);
            // Fills the dashboard_date_range string with the slot's start and end times.
            holder.time.setText(getString(R.string.dashboard_date_range, slot.startTime, slot.endTime));
            // Glide is called only when the image URL is non-null and non-empty.
            if (slot.imageUrl != null && !slot.imageUrl.equals("")) {
                Glide.with(ScheduleFragment.this).load(slot.imageUrl).into(holder.image);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSlot(slot, day);
                }
            });
        }

        @Override
        public int getItemCount() {
            return slots.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView time;

            Holder(View view) {
                super(view);
                image = view.findViewById(R.id.schedule_row_imageview);
                title = view.findViewById(R.id.schedule_row_title);
                time = view.findViewById(R.id.schedule_row_time);
                // Colours come from MainActivity's static theme values and are set once for each
                // created row.
                title.setTextColor(MainActivity.textColor);
                time.setTextColor(MainActivity.secondaryTextColor);
            }
        }
    }
}
