package com.drabevex.binscan.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drabevex.binscan.R;

/**
 * The server URL, the device name and the RFID/scanner driver, stored in the default shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_data_sync);
    }
}
