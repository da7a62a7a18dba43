package ru.garbetor.tabatatimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the rounds, rest, work and prepare that TimerFragment reads at each fresh start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TimerFragment reads MainActivity.getPreferences, a file named after its local class name.
        getPreferenceManager().setSharedPreferencesName(MainActivity.class.getSimpleName());
        addPreferencesFromResource(R.xml.settings);
    }
}
