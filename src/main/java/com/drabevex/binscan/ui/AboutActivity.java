/*
 * Shows device, server, version and record counts handed in as intent extras, and keeps them
 * across re-creation through the saved instance state. Two checkboxes mirror boolean shared
 * preferences, one for RFID and one for GPS tracking. Each click writes the new checked state
 * straight back. A database helper can be acquired lazily and is released when the activity is
 * destroyed.
 */
package com.drabevex.binscan.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AboutActivity extends AppCompatActivity {
    /**
     * Display values: on first creation they come from intent extras, and after re-creation from
     * saved state under the same keys.
     */
    private String deviceName;
    private String serverName;
    private String appVersion;
    private long propertyCount;
    private long binsCount;
    private long pendingBinsUploadCount;
    /**
     * Null until getHelper acquires a helper. onDestroy releases it and resets it to null.
     */
    private DatabaseHelper databaseHelper = null;
    private CheckBox rfidEnabledCheckbox;
    private CheckBox gpsTrackingCheckbox;
    private CheckBox createBinFromBarcodeCheckbox;
    private CheckBox extractBinTypeFromBarcodeCheckbox;
    private CheckBox allocateBinToFirstUnallocatedBinRequestCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run before getSupportActionBar below, which returns the action bar only once one is
        // set.
        setSupportActionBar(toolbar);

        //enable up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //restore state
        if (savedInstanceState == null) {
            // With no extras at all, the strings stay null and the counts stay 0. A missing key
            // likewise yields null or 0.
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                deviceName = extras.getString("deviceName");
                serverName = extras.getString("serverName");
                appVersion = extras.getString("appVersion");
                propertyCount = extras.getLong("propertyCount");
                binsCount = extras.getLong("binsCount");
                pendingBinsUploadCount = extras.getLong("pendingBinsUploadCount");
            }

        }else {
            // On re-creation the same keys are read from the state onSaveInstanceState saved.
            deviceName = savedInstanceState.getString("deviceName");
            serverName = savedInstanceState.getString("serverName");
            appVersion = savedInstanceState.getString("appVersion");
            propertyCount = savedInstanceState.getLong("propertyCount");
            binsCount = savedInstanceState.getLong("binsCount");
            pendingBinsUploadCount = savedInstanceState.getLong("pendingBinsUploadCount");
        }

        // Preference keys come from string resources. An absent key reads as the default given
        // here.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        boolean rfidEnabled = shared.getBoolean(getString(R.string.preference_rfid_enabled), false);
        boolean gpsTrackingEnabled = shared.getBoolean(getString(R.string.preference_gps_tracking_enabled), false);
        shared.getBoolean(getString(R.string.preference_extract_bin_type_from_barcode), true);
        shared.getBoolean(getString(R.string.preference_create_bin_from_barcode_enabled), false);
        shared.getBoolean(getString(R.string.preference_allocate_bin_to_first_unallocated_bin_request_enabled), false);

        ((TextView)(findViewById(R.id.deviceNameTextView))).setText(deviceName);
        ((TextView)(findViewById(R.id.serverNameTextView))).setText(serverName);
        ((TextView)(findViewById(R.id.appVersionTextView))).setText(appVersion);
        ((TextView)(findViewById(R.id.propertyCountTextView))).setText(String.valueOf(propertyCount));
        ((TextView)(findViewById(R.id.binsCountTextView))).setText(String.valueOf(binsCount));
        ((TextView)(findViewById(R.id.pendingBinsUploadCountTextView))).setText(String.valueOf(pendingBinsUploadCount));

        // The checkbox starts from the stored preference, and each click saves its current state.
        // commit writes synchronously on the UI thread.
        rfidEnabledCheckbox = (CheckBox) findViewById(R.id.rfidEnabledCheckbox);
        rfidEnabledCheckbox.setChecked(rfidEnabled);
        rfidEnabledCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener fetches the preferences again instead of capturing the local
                // variable from onCreate.
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean(getString(R.string.preference_rfid_enabled), rfidEnabledCheckbox.isChecked());
                editor.commit();
            }
        });

        // Same pattern as the RFID checkbox, applied to the GPS tracking preference key.
        gpsTrackingCheckbox = (CheckBox) findViewById(R.id.gpsTrackingCheckbox);
        gpsTrackingCheckbox.setChecked(gpsTrackingEnabled);
        gpsTrackingCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean(getString(R.string.preference_gps_tracking_enabled), gpsTrackingCheckbox.isChecked());
                editor.commit();
            }
        });

        setTitle("About - bin service app");

    }

    /**
     * Writes the same six keys onCreate reads on re-creation. Renaming a key on one side only
     * would lose that value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceName", deviceName);
        outState.putString("serverName", serverName);
        outState.putString("appVersion", appVersion);
        outState.putLong("propertyCount", propertyCount);
        outState.putLong("binsCount", binsCount);
        outState.putLong("pendingBinsUploadCount", pendingBinsUploadCount);
    }

    @Override
    protected void onDestroy() {
        // Free resource
        if (databaseHelper != null) {
            // Runs only when getHelper actually acquired a helper, which keeps OpenHelperManager's
            // acquire and release calls paired.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private DatabaseHelper getHelper() {
        // Acquired on first use and then reused until onDestroy.
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }


}
