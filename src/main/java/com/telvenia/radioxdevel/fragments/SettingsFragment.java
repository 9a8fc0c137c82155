/*
 * Shows two switches for the autoplay and level-meter preferences and writes each change straight
 * to the default SharedPreferences. Each switch starts at the stored value, or at the given
 * default when the key has never been written.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainActivity;

/**
 * The autoplay and level-meter switches, kept in the default SharedPreferences under the keys
 * MainActivity and the application read.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        bindSwitch(rootView, preferences, R.id.settings_autoplay_switch,
                R.string.sp_key_settings_autoplay, MainActivity.defaultAutoplay);
        // The meter's default is MainActivity's defaultMeterOn, which equals defaultAutoplay.
        bindSwitch(rootView, preferences, R.id.settings_meter_switch,
                R.string.sp_key_settings_meter, MainActivity.defaultAutoplay);
        return rootView;
    }

    private void bindSwitch(View rootView, final SharedPreferences preferences, int switchId,
                            int keyId, boolean defaultValue) {
        // The preference key is the text of the given string resource.
        final String key = getString(keyId);
        SwitchCompat switchView = rootView.findViewById(switchId);
        switchView.setTextColor(MainActivity.textColor);
        // The stored value is set before the listener is attached, so this initial check does not
        // write it back.
        switchView.setChecked(preferences.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so each toggle is saved without blocking the UI thread.
                preferences.edit().putBoolean(key, checked).apply();
            }
        });
    }
}
