/*
 * Checks that the data sync defaults are written to the default shared preferences and that edits
 * made through SettingsActivity's preferences are stored there as well.
 */
package com.drabevex.binscan.ui;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.drabevex.binscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void defaultsAreWrittenAndEditsAreStored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Passing true reapplies the XML defaults even if they were applied before, so the
        // defaults are written no matter what ran earlier.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.pref_data_sync, true);
        assertEquals("http://binservice.example/binservice/sync", prefs.getString("binscan_server_url", null));
        assertEquals("lightpioneer-lp006-std", prefs.getString("arcus_client_rfid_driver", null));

        // The activity works on the same default preferences as prefs, so its edits show up there
        // with no reload.
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ((EditTextPreference) activity.findPreference("binscan_server_url")).setText("http://localhost:8080/sync");
        ((EditTextPreference) activity.findPreference("binscan_device_name")).setText("Van7");
        ListPreference driver = (ListPreference) activity.findPreference("arcus_client_rfid_driver");
        // Setting the value through the preference persists it under the key, which the assertions
        // below read back.
        driver.setValue("andea");

        assertEquals("http://localhost:8080/sync", prefs.getString("binscan_server_url", null));
        assertEquals("Van7", prefs.getString("binscan_device_name", null));
        assertEquals("andea", prefs.getString("arcus_client_rfid_driver", null));
        // getEntry maps the stored value to its visible label through the list's entries.
        assertEquals("Andea HF (Bluetooth)", driver.getEntry());
    }
}
