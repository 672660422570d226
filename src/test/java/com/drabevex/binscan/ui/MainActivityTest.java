/*
 * Drives MainActivity end to end under Robolectric against a local SyncServer loaded from DATA. It
 * covers download, upload, scan checks, RFID reads, manual bin entry, comments and GPS stamping.
 * Background AsyncTask work is held in a paused executor, so each action must be followed by
 * settle before its effects reach the database and the views. Helpers feed scans through
 * onDecodeEvent and read the snackbar, the latest dialog and the per-type status rows, while bins
 * are checked directly through the DatabaseHelper DAOs. Key-driven scans read barcodes from the
 * file named by scanner.barcodes.file and RFID reads take tags from rfid.tags.file.
 */
package com.drabevex.binscan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.service.BinService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpExchange;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import binservice.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The %s receives the body of the systemPrefs object, so an empty string gives an empty
     * object. P10 requests two W240 bins and one R240, and B1 and B2 are W240 bins with no
     * property; only B2 has an epc.
     */
    private static final String DATA = "{\"tenants\":[{\"id\":1,\"name\":\"Shire\"}],"
            + "\"properties\":[{\"id\":10,\"barcode\":\"P10\",\"fullText\":\"1 High St\",\"tenant\":{\"id\":1},"
            + "\"requestedBins\":[{\"id\":100,\"type\":\"W240\",\"qty\":2},{\"id\":101,\"type\":\"R240\",\"qty\":1}]}],"
            + "\"bins\":[{\"barcode\":\"B1\",\"type\":\"W240\",\"tenant\":{\"id\":1}},"
            + "{\"barcode\":\"B2\",\"type\":\"W240\",\"epc\":\"E2B2\",\"tenant\":{\"id\":1}}],\"systemPrefs\":{%s}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Installed as the AsyncTask executor in setUp, so no background task runs until settle calls
     * runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private SyncServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // The helper is acquired only by tests that call startAndDownload, and OpenHelperManager
        // counts acquisitions, so it is released only when it was taken.
        if (db != null) {
            OpenHelperManager.releaseHelper();
        }
        // Every test builds a controller before it ends, so controller is set here.
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
        // System properties are JVM-wide, and leaving them set would change the scan sources of
        // later tests.
        System.clearProperty("scanner.barcodes.file");
        System.clearProperty("rfid.tags.file");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Joins the lines with newlines and no trailing newline, so "P10", "B1" becomes "P10\nB1".
     * BinInfoActivityTest uses it as well.
     */
    static File lines(TemporaryFolder tmp, String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file;
    }

    /** Starts the server with DATA and the given system prefs, then the app pointed at it, and downloads. */
    private void startAndDownload(String systemPrefs) throws Exception {
        // The server is created with port 0, and the port it actually reports through getPort is
        // then written into the server URL preference.
        server = new SyncServer(0, lines(tmp, String.format(DATA, systemPrefs)));
        // The preferences are committed before the activity is built, so it reads the device name
        // and URL when it starts.
        prefs().edit().putString("binscan_device_name", "Van7")
                .putString("binscan_server_url", "http://localhost:" + server.getPort() + SyncServer.BASE).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        db = OpenHelperManager.getHelper(main, DatabaseHelper.class);
        // The snackbar text is the only sign that the download task ran, because settle has
        // already drained all queued work.
        menu(R.id.action_download);
        assertEquals("Download successful", snackbar());
    }

    private void settle() {
        // Idling the main looper can queue background tasks, and those tasks can post back to the
        // main looper, so the loop repeats until a pass runs no background task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        settle();
    }

    private void scan(String barcode) {
        main.onDecodeEvent(null, barcode);
        settle();
    }

    /** A bin scan with RFID on returns at once; the tag read then posts its outcome. */
    private void read(String barcode) throws Exception {
        // The 2000 ms bound checks that the decode call returns without waiting for the tag read.
        long start = System.currentTimeMillis();
        main.onDecodeEvent(null, barcode);
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Polls for at most 500 × 10 ms, about five seconds, while the main looper stays idle,
        // that is, until the tag read posts its outcome.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        settle();
    }

    private String snackbar() {
        return ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString();
    }

    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Bin bin(String barcode) throws Exception {
        List<Bin> bins = db.getBinDao().queryForEq("barcode", barcode);
        // Returns null when no bin has the barcode, so tests can assert that a bin was never
        // created.
        return bins.isEmpty() ? null : bins.get(0);
    }

    private String status(int child) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.propertyListView);
        // Row 0 of the visible list is the expanded property's own row, so type row n is child n +
        // 1.
        return ((TextView) list.getChildAt(child + 1).findViewById(R.id.bingroupstatus)).getText().toString();
    }

    /**
     * With no server, this test checks only what start-up does alone: the title, the default
     * preferences and the outcome of the location connection under Robolectric.
     */
    @Test
    public void startTitlesWithTheDeviceWritesDefaultSettingsAndTriesGps() {
        prefs().edit().putString("binscan_device_name", "Van7").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
        assertEquals("Bin Scan - Van7", main.getTitle().toString());
        assertEquals(MainActivity.BINSERVICE_SYNC_BASE_URL, prefs().getString("binscan_server_url", null));
        // The server URL and the RFID driver were never set by the test, so these values must be
        // defaults written at start.
        assertEquals("lightpioneer-lp006-std", prefs().getString("arcus_client_rfid_driver", null));
        assertEquals("Location connection failed", snackbar());
    }

    @Test
    public void lp006KeyScansThePropertyThenATappedTypeThenTheBinAndClearEmptiesTheScreen() throws Exception {
        // Line order matters: the key press scans P10 and the later broadcast scans B1.
        System.setProperty("scanner.barcodes.file", lines(tmp, "P10", "B1").getPath());
        startAndDownload("");
        // A key down and up with code 3 triggers the first scan from the file.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 3));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 3));
        settle();
        // 0/2 means no W240 bin is associated yet out of the two requested.
        assertEquals("0/2", status(0));

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.propertyListView);
        // Clicking the first type row, with id 100 (P10's W240 request), selects W240 as the bin
        // type.
        list.performItemClick(list.getChildAt(1), 1, 100);
        // The function-key broadcast triggers the next scan, B1.
        main.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keydown", true));
        settle();
        assertEquals("B1 associated to P10", snackbar());
        assertEquals("1/2", status(0));
        assertEquals(10, bin("B1").getProperty().getId());

        main.findViewById(R.id.clearButton).performClick();
        // Clear removes the adapter entirely, not just its rows.
        assertNull(list.getExpandableListAdapter());
    }

    @Test
    public void downloadIsRefusedWhileUploadsArePendingAndUploadSendsThem() throws Exception {
        startAndDownload("");
        // A property-type barcode selects both at once; the text field shows only the property
        // part.
        scan("P10-W240");
        assertEquals("P10", ((TextView) main.findViewById(R.id.editText)).getText().toString());
        scan("B1");
        assertEquals("B1 associated to P10", snackbar());

        // B1 is flagged as updated, so the download is refused until that change has been
        // uploaded.
        menu(R.id.action_download);
        assertEquals("You need to upload data first", snackbar());
        menu(R.id.action_upload);
        assertEquals("Upload OK", snackbar());
        // The first upload cleared every pending flag, so a second finds nothing to send.
        menu(R.id.action_upload);
        assertEquals("No upload needed", snackbar());
        menu(R.id.action_download);
        assertEquals("Download successful", snackbar());
        assertEquals(10, bin("B1").getProperty().getId());
        // A download after the upload keeps B1 at P10 and leaves it no longer flagged as updated.
        assertFalse(bin("B1").isUpdated());

        menu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals("Van7", about.getStringExtra("deviceName"));
        // The expected counts are 1 property, 2 bins (B1 and B2 from DATA) and 0 pending after the
        // upload.
        assertEquals(1, about.getLongExtra("propertyCount", -1));
        assertEquals(2, about.getLongExtra("binsCount", -1));
        assertEquals(0, about.getLongExtra("pendingBinsUploadCount", -1));
    }

    @Test
    public void whatIsAddedWhileAnUploadIsInFlightStaysPending() throws Exception {
        startAndDownload("");
        scan("P10-W240");
        scan("B1");
        final Property p10 = db.getPropertyDao().queryForId(10L);
        final Bin b2 = bin("B2");
        // This server changes the database while it is serving the upload request: it associates
        // B2 and adds a comment before answering.
        SyncServer busy = new SyncServer(0, lines(tmp, String.format(DATA, ""))) {
            @Override
            public synchronized void handle(HttpExchange exchange) throws IOException {
                try {
                    new BinService(db).associateBin(b2, p10);
                    new BinService(db).addComment(p10, new PropertyComment());
                } catch (SQLException e) {
                    throw new IOException(e);
                }
                super.handle(exchange);
            }
        };
        // Points the app at the busy server; the first server is still running but gets no further
        // requests.
        prefs().edit().putString("binscan_server_url", "http://localhost:" + busy.getPort() + SyncServer.BASE).commit();
        menu(R.id.action_upload);
        busy.stop();
        assertEquals("Upload OK", snackbar());
        assertFalse(bin("B1").isUpdated());
        // Only B1 was sent, so B2, associated during the upload, must still be flagged for the
        // next one.
        assertTrue(bin("B2").isUpdated());
        // The comment added mid-upload is still in its table.
        assertEquals(1, db.getCommentDao().countOf());
    }

    @Test
    public void binScansAreCheckedAgainstTheSelectionAndTheRequests() throws Exception {
        startAndDownload("");
        // A bin scan is checked in order: no address, then an invalid type, then no type, then a
        // type the property does not request.
        scan("B1");
        assertEquals("You need to select an address to continue", dialog());
        scan("P10-X1");
        assertEquals("The bin type X1 is not valid", dialog());
        scan("P10");
        scan("B1");
        assertEquals("You need to select a bin type to continue", dialog());
        scan("P10-G240");
        scan("B1");
        assertEquals("The property doesn't require bins of type Green 240l", snackbar());

        scan("P10-W240");
        // Comma-prefixed scans are judged by what follows the comma: "X,123" is rejected, while
        // "X,B0000009" is stored as B0000009.
        scan("X,123");
        assertEquals("Invalid bin barcode: X,123", snackbar());
        scan("B1");
        // Scanning B1 a second time reports the existing association instead of adding it again.
        scan("B1");
        assertEquals("B1 already associated to 1 High St", snackbar());
        scan("X,B0000009");
        assertEquals("B0000009 associated to P10", snackbar());
        // P10's two W240 slots are filled by B1 and B0000009, so B2 is refused and keeps no
        // property.
        scan("B2");
        assertEquals("The maximum number of bins  Waste 240l has been associated", snackbar());
        assertNull(bin("B2").getProperty());
    }

    @Test
    public void aSingleLimitedTypeWithoutBinBarcodesDeliversABinPerPropertyScan() throws Exception {
        // W240 as the only limited type with noBinBarcode set makes each property scan deliver one
        // bin without a bin barcode.
        startAndDownload("\"limitedBinTypes\":\"W240\",\"noBinBarcode\":\"true\"");
        scan("P10");
        scan("P10");
        assertEquals("2/2", status(0));
        // 4 bins: the 2 downloaded plus 1 created by each of the 2 property scans.
        assertEquals(4, db.getBinDao().countOf());
    }

    @Test
    public void anRfidReadGivesTheBinItsEpcAndConflictsAreAsked() throws Exception {
        // RFID is turned on before launch, so the activity starts with it enabled.
        prefs().edit().putBoolean("preference_rfid_enabled", true).commit();
        startAndDownload("");
        // The tag file is set after the download, and each read takes its tag from it.
        System.setProperty("rfid.tags.file", lines(tmp, "E2B1").getPath());
        scan("P10-W240");
        read("B1");
        assertEquals("E2B1", bin("B1").getEpc());
        assertEquals(10, bin("B1").getProperty().getId());

        System.setProperty("rfid.tags.file", lines(tmp, "E2B2").getPath());
        // E2B2 already belongs to B2 in DATA, so reading it for the new bin B7 raises a conflict
        // question.
        read("B7");
        assertEquals("the epc = E2B2 is associated to a different bin = B2. Do you wish to associate it to bin B7?", dialog());
        // Declining creates nothing, so B7 does not exist afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(bin("B7"));
        // The tag file is unchanged, so this second read raises the same conflict, and accepting
        // it creates B7 with that epc.
        read("B7");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("E2B2", bin("B7").getEpc());
    }

    @Test
    public void aBinAddedByHandAndACommentGoToTheSelectedProperty() throws Exception {
        startAndDownload("");
        scan("P10-R240");
        main.findViewById(R.id.addBinBttn).performClick();
        Intent addBin = shadowOf(main).getNextStartedActivity();
        // The type passed to AddBinActivity is the one currently selected, R240.
        assertEquals("R240", addBin.getStringExtra("binType"));
        // Stands in for AddBinActivity returning barcode B5.
        shadowOf(main).receiveResult(addBin, android.app.Activity.RESULT_OK, new Intent().putExtra("binBarcode", "B5"));
        controller.pause().resume();
        settle();
        assertEquals(Bin.Type.R240, bin("B5").getType());
        assertEquals(10, bin("B5").getProperty().getId());

        main.findViewById(R.id.commentToPropertyBttn).performClick();
        Intent comment = shadowOf(main).getNextStartedActivity();
        // The comment activity is built from the intent MainActivity started. Its first dialog is
        // confirmed, and list item 1 then stores "Resident refused bin" and finishes the activity.
        ActivityController<AddComentToPropertyActivity> commenting = Robolectric.buildActivity(AddComentToPropertyActivity.class, comment).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Resident refused bin", db.getCommentDao().queryRaw("select description from propertycomment").getFirstResult()[0]);
        assertTrue(commenting.get().isFinishing());
        commenting.pause().stop().destroy();

        // With the table dropped the insert fails, so the comment activity shows an error and
        // stays open.
        db.getWritableDatabase().execSQL("drop table propertycomment");
        main.findViewById(R.id.commentToPropertyBttn).performClick();
        commenting = Robolectric.buildActivity(AddComentToPropertyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("Error adding comment", ((TextView) commenting.get().findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(commenting.get().isFinishing());
        commenting.pause().stop().destroy();
    }

    @Test
    public void gpsPositionIsStampedOnAssociatedBins() throws Exception {
        // GPS tracking is on before launch, and the location arrives before the scans, so the
        // association stamps that position on the bin.
        prefs().edit().putBoolean("preference_gps_tracking_enabled", true).commit();
        startAndDownload("");
        Location location = new Location("gps");
        location.setLatitude(-33.5);
        location.setLongitude(151.2);
        main.onLocationChanged(location);
        scan("P10-W240");
        scan("B1");
        // A delta of 0 requires the stored coordinates to match exactly.
        assertEquals(-33.5, bin("B1").getLatitude(), 0);
        assertEquals(151.2, bin("B1").getLongitude(), 0);
    }
}
