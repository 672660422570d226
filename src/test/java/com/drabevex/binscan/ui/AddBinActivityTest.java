/*
 * Checks the two exits of AddBinActivity. Save finishes with RESULT_OK and puts the typed barcode
 * in the binBarcode extra. Cancel finishes with RESULT_CANCELED and no result intent.
 */
package com.drabevex.binscan.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.drabevex.binscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddBinActivityTest {

    /**
     * Each call builds and sets up a new instance with binType W240, so the save path and the
     * cancel path do not share state.
     */
    private AddBinActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddBinActivity.class).putExtra("binType", "W240");
        return Robolectric.buildActivity(AddBinActivity.class, intent).setup().get();
    }

    @Test
    public void saveReturnsTheTypedBarcodeAndCancelReturnsNothing() {
        AddBinActivity activity = open();
        ((TextView) activity.findViewById(R.id.binBarcodeTextView)).setText("BIN-0042");
        // The barcode is set on the view before the click, so save must read what is in the view
        // at click time.
        activity.findViewById(R.id.saveBinBttn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("BIN-0042", shadow.getResultIntent().getStringExtra("binBarcode"));

        AddBinActivity cancelled = open();
        cancelled.findViewById(R.id.cancelBttn).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // A cancelled add leaves no intent at all, so callers cannot read a barcode from it by
        // mistake.
        assertNull(shadowOf(cancelled).getResultIntent());
    }
}
