/*
 * Robolectric tests of the schedule reached from the menu tab: which slot the dashboard header
 * opens, and how the schedule screen lists a day and opens a slot. Both tests go through
 * openDashboard. It clears the static ScheduleFragment.schedule, launches the app and waits until
 * the dashboard has loaded the server's schedule into it. The first test then rewrites that shared
 * map with hand-built slots before each header tap, while the second reads the loaded slots. shown
 * returns the screen sitting in the menu tab's anchor. assertDetail waits for a
 * ProgramDetailFragment and compares its title, day and time range.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.ProgramDetailFragment;
import com.telvenia.radioxdevel.fragments.ScheduleFragment;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ProgramSlot;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which slot is on air (the dashboard header's lookup) and the programme detail of a slot. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Set by openDashboard. It is read by shown and assertDetail through the menu tab's page.
     */
    private MainActivity main;

    /** Today's slots only, in Rome time, both ends inclusive, the earlier slot first; none otherwise. */
    @Test
    public void headerTapOpensTheSlotOnAirNow() {
        openDashboard();
        String today = PlayFragment.getDayOfWeekKey();
        // Any key other than today gives a day the lookup must ignore.
        String otherDay = today.equals("mon") ? "tue" : "mon";
        LocalTime now = LocalTime.now(ZoneId.of("Europe/Rome"));
        // Stays clear of a minute change during the lookup and of the day's first and last minute.
        while (now.getSecond() > 50 || now.toSecondOfDay() < 60 || now.toSecondOfDay() >= 23 * 3600 + 59 * 60) {
            idleUntil(() -> false, 1000);
            now = LocalTime.now(ZoneId.of("Europe/Rome"));
        }
        // At 12:30, for example, before is 12:29, at is 12:30 and after is 12:31.
        String before = hhmm(now.minusMinutes(1)), at = hhmm(now), after = hhmm(now.plusMinutes(1));

        ScheduleFragment.schedule.clear();
        tapHeader();
        // tapHeader waits only 1 s and asserts nothing, so a dashboard still in place means the
        // tap opened no detail.
        assertTrue("empty schedule: nothing opens", shown() instanceof DashboardFragment);

        // put only replaces the given day's list, so this other-day entry stays in the map for the
        // later steps too.
        schedule(otherDay, slot("Other day", "00:00", "23:59"));
        tapHeader();
        assertTrue("no day for today: nothing opens", shown() instanceof DashboardFragment);

        // A slot starting one minute after now does not cover now, even though it runs to the
        // day's end.
        schedule(today, slot("Later", after, "23:59"));
        tapHeader();
        assertTrue("no slot of today covers now: nothing opens", shown() instanceof DashboardFragment);

        // Now is both the end of "Ending now" and the start of "Starting now", and "Earlier" ends
        // a minute before. The expected pick is "Ending now", which shows that both ends are
        // inclusive and that the earlier slot in the list wins.
        schedule(today, slot("Earlier", "00:00", before), slot("Ending now", before, at),
                slot("Starting now", at, "23:59"));
        tapHeader();
        assertDetail("Ending now", DayOfWeek.from(java.time.LocalDate.now()), before, at);
        ImageView image = shown().requireView().findViewById(R.id.program_detail_imageview);
        // slot gives no image URL, so the detail must show the app's default image, compared pixel
        // by pixel with sameAs.
        assertTrue("a slot without image shows the default image", ((BitmapDrawable) image.getDrawable())
                .getBitmap().sameAs(RadioTelveniaApplication.getRadioResult().getDefaultImage()));
    }

    /** The schedule screen opens on today, lists the chosen day's slots and opens a slot's detail. */
    @Test
    public void scheduleScreenListsADayAndOpensASlot() {
        openDashboard();
        // Finds the first channel of type "Planning" in the first media section. Its index picks
        // the matching entry of DashboardJobTest.BUTTONS. The loop relies on such a channel
        // existing.
        List<Channel> buttons = RadioTelveniaApplication.getRadioResult().getMediaSections().get(0).getChannels();
        int planning = 0;
        while (!buttons.get(planning).type.equals("Planning")) {
            planning++;
        }
        shown().requireView().findViewById(DashboardJobTest.BUTTONS[planning]).performClick();
        await("schedule screen", () -> shown() instanceof ScheduleFragment && shown().isResumed());
        TabLayout days = shown().requireView().findViewById(R.id.schedule_tab_layout);
        RecyclerView list = shown().requireView().findViewById(R.id.schedule_recycler_view);
        String today = PlayFragment.getDayOfWeekKey();
        // The tab order follows DAY_KEYS, so today's key gives the tab expected to be selected on
        // opening.
        int todayIndex = Arrays.asList(ProgramSlot.DAY_KEYS).indexOf(today);
        assertEquals("today's tab first", todayIndex, days.getSelectedTabPosition());
        assertEquals(ScheduleFragment.schedule.get(today).size(), list.getAdapter().getItemCount());

        // The day after today, wrapping from index 6 back to 0.
        int dayIndex = (todayIndex + 1) % 7;
        days.getTabAt(dayIndex).view.performClick();
        List<ProgramSlot> slots = ScheduleFragment.schedule.get(ProgramSlot.DAY_KEYS[dayIndex]);
        // Waits for both the new count and a bound row 1, since the list updates only after the
        // tab click is handled.
        await("the chosen day's slots", () -> list.getAdapter().getItemCount() == slots.size()
                && list.findViewHolderForAdapterPosition(1) != null);
        ProgramSlot slot = slots.get(1);
        TextView rowTitle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.schedule_row_title);
        assertEquals(slot.title, rowTitle.getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // DayOfWeek.of counts Monday as 1, so the expected day treats DAY_KEYS index 0 as Monday.
        assertDetail(slot.title, DayOfWeek.of(dayIndex + 1), slot.startTime, slot.endTime);
    }

    private void openDashboard() {
        // The schedule is static and outlives a test, so it is emptied before launch. The wait
        // below then proves the dashboard filled it again.
        ScheduleFragment.schedule.clear();
        main = AppTestSupport.launch();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).view.performClick();
        // The dashboard loads the planning channel's schedule when it is built.
        await("dashboard with the server's schedule", () -> shown() instanceof DashboardFragment
                && shown().isResumed() && !ScheduleFragment.schedule.isEmpty());
    }

    private void tapHeader() {
        shown().requireView().findViewById(R.id.dashboard_top_layout).performClick();
        // Waits at most 1 s and does not fail, so callers can also assert that nothing opened.
        idleUntil(() -> shown() instanceof ProgramDetailFragment, 1000);
    }

    private void assertDetail(String title, DayOfWeek day, String from, String to) {
        await("detail of " + title, () -> shown() instanceof ProgramDetailFragment && shown().getView() != null);
        assertEquals(title, text(R.id.program_detail_title));
        assertEquals(day.getDisplayName(TextStyle.FULL, Locale.getDefault()), text(R.id.program_detail_day));
        // The expected time text is built from the same string resource, so it matches whatever
        // format the resource holds.
        assertEquals(main.getString(R.string.dashboard_date_range, from, to), text(R.id.program_detail_time));
    }

    private String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // The menu tab's page hosts its screens in a child fragment manager, and the fragment at
        // menu_wrapper_anchor is the one currently shown.
        return main.getFragment(MainActivity.menuTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
    }

    private static void schedule(String day, ProgramSlot... slots) {
        // Copies the slots into an ArrayList so the stored list is a mutable one. Any earlier list
        // for that day is replaced, and other days are kept.
        ScheduleFragment.schedule.put(day, new ArrayList<>(Arrays.asList(slots)));
    }

    private static ProgramSlot slot(String title, String from, String to) {
        ProgramSlot slot = new ProgramSlot();
        slot.title = title;
        slot.startTime = from;
        slot.endTime = to;
        slot.imageUrl = "";
        return slot;
    }

    private static String hhmm(LocalTime time) {
        // Locale.ROOT keeps plain digits, giving zero-padded strings such as "09:05" in the same
        // form as the slot times.
        return String.format(Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
    }

    private static void await(String what, BooleanSupplier cond) {
        // Fails with the given message unless cond turns true within 15 s.
        assertTrue(what, idleUntil(cond, 15000));
    }
}
