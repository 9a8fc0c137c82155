/*
 * Shows one schedule slot passed through arguments. newInstance stores the slot and a day key, and
 * onCreateView reads both back. They are bound to an image, a title, a day name from
 * ScheduleFragment.dayName and a start-to-end time text. Without an image URL the config's default
 * image is shown instead.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.ProgramSlot;

/** One programme slot: its image, title, day and time range. */
public class ProgramDetailFragment extends Fragment {
    private static final String ARG_SLOT = "slot";
    private static final String ARG_DAY = "dayKey";

    public static ProgramDetailFragment newInstance(ProgramSlot slot, String dayKey) {
        ProgramDetailFragment fragment = new ProgramDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SLOT, slot);
        args.putString(ARG_DAY, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_detail, container, false);
        // requireArguments throws IllegalStateException when the fragment was created without
        // newInstance's arguments.
        ProgramSlot slot = (ProgramSlot) requireArguments().getSerializable(ARG_SLOT);
        String dayKey = requireArguments().getString(ARG_DAY);

        ImageView image = rootView.findViewById(R.id.program_detail_imageview);
        TextView title = rootView.findViewById(R.id.program_detail_title);
        TextView day = rootView.findViewById(R.id.program_detail_day);
        TextView time = rootView.findViewById(R.id.program_detail_time);
        title.setTextColor(MainActivity.textColor);
        day.setTextColor(MainActivity.secondaryTextColor);
        time.setTextColor(MainActivity.secondaryTextColor);

        title.setText(slot.title);
        day.setText(ScheduleFragment.dayName(dayKey));
        // The dashboard_date_range format string receives the start time as its first argument and
        // the end time as its second.
        time.setText(getString(R.string.dashboard_date_range, slot.startTime, slot.endTime));
        if (slot.imageUrl != null && !slot.imageUrl.equals("")) {
            Glide.with(this).load(slot.imageUrl).into(image);
        } else {
            // Reached for both a null and an empty imageUrl.
            image.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultImage());
        }
        return rootView;
    }
}
