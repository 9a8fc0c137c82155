/*
 * A fragment listing place and frequency pairs for the config's frequency channel. onCreateView
 * installs an empty adapter, sets the title and starts a JSON request to the channel's URL. The
 * response replaces rows and notifies the adapter, which reads rows directly. Without a frequency
 * channel the list stays empty and the title keeps its layout text.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The frequency channel's list of places and their frequencies, read from the channel's URL as
 * {"frequencies":[{"place":"...","frequency":"..."}, ...]}.
 */
public class FrequencyFragment extends Fragment {
    public static final String TAG = FrequencyFragment.class.getSimpleName();

    /**
     * Each entry is a two-element array with the place at index 0 and the frequency at index 1;
     * the inner adapter reads it by those indexes.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    private RecyclerView recyclerView;

    public static FrequencyFragment newInstance() {
        return new FrequencyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_frequency, container, false);
        recyclerView = rootView.findViewById(R.id.frequency_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FrequencyAdapter());
        // getRadioResult is dereferenced directly, so the config must be loaded before this view
        // is created.
        Channel channel = RadioTelveniaApplication.getRadioResult().getFrequencyChannel();
        if (channel != null) {
            TextView title = rootView.findViewById(R.id.frequency_title);
            title.setTextColor(MainActivity.textColor);
            title.setText(channel.name);
            // Each view creation sends a new request; rows kept from an earlier response stay
            // shown until the new one replaces them.
            loadFrequencies(channel.url);
        }
        return rootView;
    }

    private void loadFrequencies(String url) {
        RadioTelveniaApplication.addJsonRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray list = response.getJSONArray("frequencies");
                    // A response without the "frequencies" array throws before the clear, so the
                    // old rows stay. A bad entry part way through throws after the clear and
                    // before the notify.
                    rows.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        rows.add(new String[]{item.getString("place"), item.getString("frequency")});
                    }
                    // recyclerView is reassigned whenever the view is recreated, so this notifies
                    // the list that is currently shown.
                    recyclerView.getAdapter().notifyDataSetChanged();
                } catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and the list keeps what it had.
                Log.d(TAG, "Frequencies not loaded " + error);
            }
        });
    }

    private class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_frequency, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.place.setText(rows.get(position)[0]);
            holder.frequency.setText(rows.get(position)[1]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView place;
            final TextView frequency;

            Holder(View view) {
                super(view);
                place = view.findViewById(R.id.frequency_row_place);
                frequency = view.findViewById(R.id.frequency_row_value);
                // Colours are applied once per holder, at creation, from the theme values at that
                // moment.
                place.setTextColor(MainActivity.textColor);
                frequency.setTextColor(MainActivity.accentColor);
            }
        }
    }
}
