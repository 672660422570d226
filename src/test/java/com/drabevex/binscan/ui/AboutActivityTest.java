/*
 * Checks three things about AboutActivity: it shows the device, server, version and count extras
 * it is started with, it keeps them when re-created, and it stores its two checkboxes in the
 * default shared preferences so that a new instance opens with them checked.
 */
package com.drabevex.binscan.ui;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabevex.binscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsExtrasAndStoresTheToggles() {
        // The counts go in as long extras and come out as plain decimal text, so 12L is shown as
        // "12" and 2L as "2".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)
                .putExtra("deviceName", "Van7").putExtra("serverName", "http://localhost/sync")
                .putExtra("appVersion", "1.0").putExtra("propertyCount", 12L)
                .putExtra("binsCount", 30L).putExtra("pendingBinsUploadCount", 2L);
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        AboutActivity about = controller.get();
        assertEquals("Van7", text(about, R.id.deviceNameTextView));
        assertEquals("http://localhost/sync", text(about, R.id.serverNameTextView));
        assertEquals("1.0", text(about, R.id.appVersionTextView));
        assertEquals("12", text(about, R.id.propertyCountTextView));
        assertEquals("30", text(about, R.id.binsCountTextView));
        assertEquals("2", text(about, R.id.pendingBinsUploadCountTextView));

        // re-created, as after a rotation
        about = controller.recreate().get();
        // The re-created activity gets the same intent, so the extras are expected to show
        // unchanged.
        assertEquals("Van7", text(about, R.id.deviceNameTextView));
        assertEquals("http://localhost/sync", text(about, R.id.serverNameTextView));
        assertEquals("12", text(about, R.id.propertyCountTextView));
        assertEquals("2", text(about, R.id.pendingBinsUploadCountTextView));

        CheckBox rfid = (CheckBox) about.findViewById(R.id.rfidEnabledCheckbox);
        CheckBox gps = (CheckBox) about.findViewById(R.id.gpsTrackingCheckbox);
        // Nothing has been stored for either preference yet in this fresh application, so both
        // boxes start unchecked.
        assertFalse(rfid.isChecked() || gps.isChecked());
        rfid.performClick();
        gps.performClick();
        // Only the RFID key is read back directly here; the GPS box is checked through the new
        // instance below.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(about)
                .getBoolean(about.getString(R.string.preference_rfid_enabled), false));

        // This second instance is started with no extras, so its checked boxes can come only from
        // the stored preferences.
        AboutActivity again = Robolectric.setupActivity(AboutActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.rfidEnabledCheckbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.gpsTrackingCheckbox)).isChecked());
    }

    /**
     * Casts the view to TextView, so an id that names another kind of view throws
     * ClassCastException.
     */
    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
