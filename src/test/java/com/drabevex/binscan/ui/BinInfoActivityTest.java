/*
 * Checks BinInfoActivity, which shows a scanned bin with its property address, type, epc and
 * position, and lets the user disassociate the bin with a reason. setUp seeds the database through
 * BinService with property P10 and bins B1 and B2 tied to it. It points scanner.barcodes.file at a
 * file that holds only B1 and then starts the activity. Dialog buttons are pressed through answer,
 * which also runs the main looper so their effects land before the assertions.
 */
package com.drabevex.binscan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.service.BinService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BinInfoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DatabaseHelper db;
    private ActivityController<BinInfoActivity> controller;
    private BinInfoActivity info;

    @Before
    public void setUp() throws Exception {
        // The helper is acquired before the activity starts. tearDown releases it only after the
        // activity has been destroyed.
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        BinService service = new BinService(db);
        // The JSON carries the tenant inline and a request for two W240 bins.
        Property property = new ObjectMapper().readValue("{\"id\":10,\"barcode\":\"P10\",\"fullText\":\"1 High St\","
                + "\"tenant\":{\"id\":1,\"name\":\"Shire\"},\"requestedBins\":[{\"id\":100,\"type\":\"W240\",\"qty\":2}]}", Property.class);
        // The tenant is stored before the property, which refers to it.
        service.createOrUpdateTenant(property.getTenant());
        service.createOrUpdateProperty(property);
        for (String barcode : new String[] { "B1", "B2" }) {
            Bin bin = new Bin();
            bin.setBarcode(barcode);
            bin.setType(Bin.Type.W240);
            // The epc is "E2" plus the barcode, so B1 gets E2B1, which the epc view must show as
            // "Epc: E2B1".
            bin.setEpc("E2" + barcode);
            bin.setLatitude(-33.5);
            bin.setLongitude(151.2);
            service.associateBin(bin, property);
        }
        // Reuses MainActivityTest's helpers for the preferences and the barcode file. The
        // key-driven scan below reads its barcode from this file.
        MainActivityTest.prefs().edit().putString("arcus_client_rfid_driver", "lightpioneer-lp006-std").commit();
        System.setProperty("scanner.barcodes.file", MainActivityTest.lines(tmp, "B1").getPath());
        controller = Robolectric.buildActivity(BinInfoActivity.class).setup();
        info = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is taken down before the helper it uses is released.
        controller.pause().stop().destroy();
        OpenHelperManager.releaseHelper();
        System.clearProperty("scanner.barcodes.file");
    }

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper lets whatever the click posted, such as the next dialog, appear
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedBinIsShownAndItsPositionOpensTheMap() {
        // The function-key broadcast triggers a scan, which reads B1, the only line in the file.
        info.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keydown", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B1", text(R.id.binInfoTextView));
        assertEquals("1 High St", text(R.id.binInfoPropertyAddress));
        // The stored type W240 is shown by its display name, "Waste 240l".
        assertEquals("Waste 240l", text(R.id.binInfoBinType));
        assertEquals("Epc: E2B1", text(R.id.binInfoEpc));
        assertEquals("-33.5,151.2", text(R.id.binInfoCoordinatesInfo));

        info.findViewById(R.id.binInfoCoordinatesInfo).performClick();
        // Confirming the dialog starts a view intent. Its geo URI prints each coordinate with six
        // decimals, so -33.5 becomes -33.500000, and it asks for zoom 21.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:-33.500000,151.200000?q=-33.500000,151.200000&z=21", map.getDataString());

        // An invalid barcode leaves the current bin on screen, while B9, which passes the format
        // check but is not in the database, clears the display.
        info.onDecodeEvent(null, "X,123");
        assertEquals("B1", text(R.id.binInfoTextView));
        info.onDecodeEvent(null, "B9");
        assertEquals("", text(R.id.binInfoTextView));
    }

    @Test
    public void disassociationClearsTheBinAndCommentsUnlessNotApplicable() throws Exception {
        // Each pair is a barcode and the reason its chosen list item is expected to give: item 1
        // for B1 and item 6 for B2.
        String[] reasons = { "B1", "Resident refused bin", "B2", "N/A" };
        for (int i = 0; i < reasons.length; i += 2) {
            info.onDecodeEvent(null, reasons[i]);
            // The fab opens a confirmation dialog; the positive answer then brings up the list of
            // reasons.
            info.findViewById(R.id.fab).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i == 0 ? 1 : 6);
            assertEquals("", text(R.id.binInfoPropertyAddress));
            Bin bin = db.getBinDao().queryForEq("barcode", reasons[i]).get(0);
            assertNull(bin.getProperty());
            assertNull(bin.getLatitude());
            // The bin loses its property and position and is flagged as updated, so the next
            // upload carries the change.
            assertTrue(bin.isUpdated());
        }
        // Two bins were disassociated but only one comment exists, because the N/A reason adds
        // none.
        assertEquals(1, db.getCommentDao().countOf());
        assertEquals("bin W240(B1) deassociated. Reason:Resident refused bin",
                db.getCommentDao().queryRaw("select description from propertycomment").getFirstResult()[0]);
    }
}
