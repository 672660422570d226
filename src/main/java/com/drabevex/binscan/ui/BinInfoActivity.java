/*
 * Shows the details of a bin found by a scanned barcode and lets the user unlink it from its
 * property. Barcodes come from an ATID scanner through the BarcodeEventListener callbacks, with
 * hardware keys starting and stopping decoding, or from an LP006 ScanThread whose messages reach
 * mHandler. Each resume picks the scanner from the "arcus_client_rfid_driver" preference. Both
 * paths end in onDecodeEvent, which queries the bin table through the ORMLite helper, fills the
 * views and stores the match in bin. The coordinates view reads that field to offer a map, and the
 * floating button looks the bin up again by the displayed barcode to unlink it.
 */
package com.drabevex.binscan.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pda.scan.ScanThread;

import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.helper.DateHelper;
import com.drabevex.binscan.service.BinService;
import com.drabevex.binscan.service.SoundManager;
import com.ellevio.lib.dev.ATScanManager;
import com.ellevio.lib.dev.ATScanner;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class BinInfoActivity extends AppCompatActivity implements BarcodeEventListener {

    private SoundManager soundManager;
    /**
     * Gives the short success buzz in beep; it is obtained once in onCreate.
     */
    private Vibrator mVibrator;

    /**
     * Registered by initLp006Devices and unregistered in onPause; it is null whenever no receiver
     * is registered, so onPause never unregisters twice.
     */
    private KeyReceiver keyReceiver;
    private ScanThread scanThread;
    /**
     * Toggle state for the LP006 function key; KeyReceiver flips it on each key-down, and
     * onDecodeEvent sets it back to false after a read so the next press starts a new scan.
     */
    private boolean mIsPressed = false;

    /**
     * Lazily acquired by getHelper and released in onDestroy; BinService is built from this field,
     * so it must already have been set through getHelper before use.
     */
    private DatabaseHelper databaseHelper = null;

    private TextView binInfoTextView;
    private TextView binInfoPropertyAddressTextView;
    private TextView binInfoBinTypeTextView;
    private TextView binInfoEpcTextView;
    private TextView binInfoDeliveredDateTextView;
    private TextView binInfoCoordinatesTextView;
    private ATScanner mScanner;

    /**
     * Last bin found by onDecodeEvent, or null after a failed lookup; the coordinates click
     * handler offers the map only while this is non-null and has both coordinates.
     */
    private Bin bin = null;

    /**
     * Wires the views and their click handlers, sets the toolbar and static icons, and creates the
     * sound and vibration helpers; no scanner is set up here, as that happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bin_info);

        binInfoTextView = (TextView) findViewById(R.id.binInfoTextView);
        binInfoPropertyAddressTextView = (TextView) findViewById(R.id.binInfoPropertyAddress);
        binInfoBinTypeTextView = (TextView) findViewById(R.id.binInfoBinType);
        binInfoEpcTextView = (TextView) findViewById(R.id.binInfoEpc);
        binInfoDeliveredDateTextView = (TextView) findViewById(R.id.binInfoDeliveredDate);
        binInfoCoordinatesTextView = (TextView) findViewById(R.id.binInfoCoordinatesInfo);
        binInfoCoordinatesTextView.setClickable(true);
        // The map is offered only for a bin that has both latitude and longitude; otherwise the
        // click does nothing.
        binInfoCoordinatesTextView.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                if (bin != null) {
                    if (bin.getLongitude() != null && bin.getLatitude() != null) {
                        new AlertDialog.Builder(BinInfoActivity.this)
                                .setTitle("Display on Map?")
                                .setMessage("Are you sure you want to display this location in the map?")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Locale.ENGLISH keeps a dot as the decimal separator
                                        // whatever the device locale; for latitude -33.5 and
                                        // longitude 151.2 the URI becomes
                                        // "geo:-33.500000,151.200000?q=-33.500000,151.200000&z=21",
                                        // with %f giving six decimals.
                                        final String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f&z=21",
                                                bin.getLatitude(), bin.getLongitude(), bin.getLatitude(), bin.getLongitude());
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                                        // The intent is started from the application context
                                        // rather than the activity, so it needs
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancelling plays the failure sound without vibration as
                                        // an audible cue.
                                        beep(false);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Unlinking takes two dialogs: a confirmation, then a list of comment categories whose
        // chosen text becomes the reason.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    final String[] reasons = getDescriptionArray(PropertyComment.Category.values());
                    new AlertDialog.Builder(BinInfoActivity.this)
                            .setTitle("Reason for disassociation?")
                            .setMessage("Are you sure you want to disassociate this bin?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new AlertDialog.Builder(BinInfoActivity.this)
                                            .setTitle("Reason for disassociation")
                                            .setItems(reasons, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int index) {
                                                    final String reason = reasons[index];
                                                    // The category is found again by its description
                                                    // text; if no category matches, the tap does
                                                    // nothing.
                                                    final PropertyComment.Category category = PropertyComment.Category.getCategoryByDescription(reason);

                                                    if (category != null)
                                                        try {
                                                            // Looks the bin up by the barcode currently shown,
                                                            // not by the bin field. This call also sets
                                                            // databaseHelper through getHelper, which the
                                                            // BinService below relies on. If no bin matches or
                                                            // it has no property, nothing is changed and no
                                                            // message is shown.
                                                            final List<Bin> bins = getBinDao().queryForEq("barcode", binInfoTextView.getText());

                                                            if (bins != null && bins.size() > 0) {
                                                                final Bin currentBin = bins.get(0);
                                                                if (currentBin.getProperty() != null) {
                                                                    Property property = currentBin.getProperty();
                                                                    // NOT_APPLICABLE unlinks the bin without writing a
                                                                    // property comment; any other reason records one on
                                                                    // the property, e.g. "bin <type>(<barcode>)
                                                                    // deassociated. Reason:<reason>".
                                                                    if (!category.equals(PropertyComment.Category.NOT_APPLICABLE)) {
                                                                        PropertyComment comment = new PropertyComment();
                                                                        comment.setStatus(PropertyComment.STATUS_BIN_DISASSOCIATED);
                                                                        comment.setProperty(property);
                                                                        comment.setDescription("bin " + currentBin.getType().name() + "(" + currentBin.getBarcode() + ") deassociated. Reason:" + reason);
                                                                        comment.setTimestamp(DateHelper.getUtcDate());

                                                                        BinService binService = new BinService(databaseHelper);
                                                                        binService.addComment(property, comment);
                                                                    }
                                                                    // Clears the property link, delivery date and
                                                                    // coordinates, and marks the bin updated with a
                                                                    // fresh UTC modification time before BinService
                                                                    // saves it.
                                                                    currentBin.setProperty(null);
                                                                    currentBin.setUpdated(true);
                                                                    currentBin.setDeliveredDate(null);
                                                                    currentBin.setLatitude(null);
                                                                    currentBin.setLongitude(null);
                                                                    currentBin.setLastModified(DateHelper.getUtcDate());

                                                                    BinService binService = new BinService(databaseHelper);
                                                                    binService.update(currentBin);
                                                                    // Only the views tied to the property are cleared;
                                                                    // the barcode, type and Epc stay on screen.
                                                                    binInfoPropertyAddressTextView.setText("");
                                                                    binInfoDeliveredDateTextView.setText("");
                                                                    binInfoCoordinatesTextView.setText("");

                                                                    Snackbar.make(view, "Bin disassociated", Snackbar.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        } catch (final Exception e) {
                                                            // An indefinite Snackbar stays until the user acts;
                                                            // its "More" action shows the exception message in a
                                                            // dialog and then dismisses the Snackbar.
                                                            final Snackbar snackbar = Snackbar.make(view, "Error deassociating bin", Snackbar.LENGTH_INDEFINITE);
                                                            snackbar.setAction("More", new View.OnClickListener() {
                                                                public void onClick(View view1) {
                                                                    new AlertDialog.Builder(BinInfoActivity.this)
                                                                            .setTitle("Error deassociating bin")
                                                                            .setMessage(e.getMessage())
                                                                            .setCancelable(false)
                                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                                }
                                                                            })
                                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                                            .show();
                                                                    snackbar.dismiss();
                                                                }
                                                            });
                                                            snackbar.show();
                                                        }
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    beep(false);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } catch (Exception e) {
                    // Errors while building the dialogs are only printed, so the tap then has no
                    // visible effect.
                    e.printStackTrace();
                }
            }
        });

        // Shows the toolbar's up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts blank until a scan fills it in.
        binInfoBinTypeTextView.setText("");

        // The barcode and home icons sit to the left of their text views and stay fixed; the bin
        // type icon is set per scan in onDecodeEvent.
        final Drawable barcodeIcon = binInfoPropertyAddressTextView.getContext().getResources().getDrawable(R.drawable.barcode);
        binInfoTextView.setCompoundDrawablesWithIntrinsicBounds(barcodeIcon, null, null, null);

        final Drawable homeIcon = binInfoPropertyAddressTextView.getContext().getResources().getDrawable(R.drawable.home);
        binInfoPropertyAddressTextView.setCompoundDrawablesWithIntrinsicBounds(homeIcon, null, null, null);

        setTitle("Bin Information");

        // Loads the success and failure sounds that beep plays.
        soundManager = new SoundManager(getBaseContext());

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Sets up the LP006 serial scanner and its function key receiver. If the ScanThread
     * constructor throws, a toast is shown and the receiver is not registered, so the key does
     * nothing. onResume calls this again each time, after onPause has closed the previous thread.
     */
    private void initLp006Devices() {
        try {
            scanThread = new ScanThread(mHandler);
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "serialport init fail", Toast.LENGTH_SHORT).show();
            return;
        }

        this.scanThread.start();
        this.keyReceiver = new KeyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Two broadcast actions are registered so either form of the function key broadcast
        // reaches KeyReceiver.
        intentFilter.addAction("android.rfid.FUN_KEY");

        intentFilter.addAction("android.intent.action.FUN_KEY");

        registerReceiver(this.keyReceiver, intentFilter);
    }

    /**
     * Receives read results from ScanThread; only messages with what 1001 are handled, taking the
     * barcode from the "data" extra and passing it to onDecodeEvent with a null type, which is not
     * NoRead and so is processed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                final String data = msg.getData().getString("data");
                Log.e("BinInfoActivity", "data = " + data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDecodeEvent(null, data);
                    }
                });
            }
        }
    };

    private void initAtidDevices() {
        // Runs on every resume and registers this activity as the listener whenever a scanner is
        // found.
        mScanner = ATScanManager.getInstance();
        // When no scanner instance is returned, the key handlers and onStop find mScanner null and
        // do nothing.
        if (mScanner != null) {
            mScanner.setEventListener(this);
        }
        ATScanManager.getRefCount();
    }

    /**
     * Builds the dialog items in the same order as the categories passed in, one description per
     * category.
     */
    private String[] getDescriptionArray(PropertyComment.Category[] categories) {
        String[] descriptions = new String[categories.length];

        for (int i = 0; i < categories.length; i++)
            descriptions[i] = categories[i].getDescription();

        return descriptions;
    }

    @Override
    protected void onStart() {
        super.onStart();

        ATLog.d("BinInfoActivity", "+- onStart");

        // mScanner is first set in onResume, which runs after onStart; on the first start the
        // ATID scanner, put to sleep when MainActivity paused, is woken too.
        if (mScanner != null || isAtidDevice()) {
            ATScanManager.wakeUp();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ATID check runs first; a preference that names neither driver, including the empty
        // default, sets up no scanner.
        if (isAtidDevice())
            initAtidDevices();
        else if (isLp006Device())
            initLp006Devices();

        ATLog.d("BinInfoActivity", "+- onResume");
    }

    private boolean isLp006Device() {
        // The driver preference is read afresh on every call and compared without regard to case.
        String driverName = PreferenceManager.getDefaultSharedPreferences(this).getString("arcus_client_rfid_driver", "");
        return "lightpioneer-lp006-std".equalsIgnoreCase(driverName);
    }

    private boolean isAtidDevice() {
        String driverName = PreferenceManager.getDefaultSharedPreferences(this).getString("arcus_client_rfid_driver", "");
        return "atid".equalsIgnoreCase(driverName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running LP006 scan and closes its port so the next resume can open a new
        // thread.
        if (this.scanThread != null) {
            this.scanThread.stopScan();
            this.scanThread.close();
        }
        if (keyReceiver != null) {
            this.unregisterReceiver(keyReceiver);
            keyReceiver = null;
        }
        ATLog.d("BinInfoActivity", "+- onPause");
    }

    /**
     * Listens for the LP006 function key broadcasts that initLp006Devices registers; key-up
     * broadcasts, with "keydown" false or absent, are ignored.
     */
    private class KeyReceiver extends BroadcastReceiver {
        private KeyReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            if (keyDown) {
                // The function key toggles scanning on and off
                if (BinInfoActivity.this.mIsPressed) {
                    BinInfoActivity.this.mIsPressed = false;
                    // scanThread is used without a null check; the receiver is only registered
                    // after the thread was created successfully.
                    BinInfoActivity.this.scanThread.stopScan();
                } else {
                    BinInfoActivity.this.mIsPressed = true;
                    BinInfoActivity.this.scanThread.scan();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Puts the ATID scanner to sleep only once onResume has obtained it; onStart wakes it
        // again.
        if (mScanner != null) {
            ATScanManager.sleep();
        }
        super.onStop();

        ATLog.d("BinInfoActivity", "+- onStop");
    }

    @Override
    protected void onDestroy(){
        ATLog.d("BinInfoActivity", "+++ onDestroy");

        // ORMLite's OpenHelperManager counts helper users, so the release is made only when
        // getHelper actually took a reference.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        super.onDestroy();
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Handles a read from either scanner. It resets the LP006 toggle, extracts the bin code, looks
     * the bin up by the "barcode" column and fills the views, playing the success beep with
     * vibration on a match and the failure beep otherwise. Only SQLException is caught here.
     */
    @Override
    public void onDecodeEvent(final BarcodeType barcodeType, final String
            barcode) {
        if (barcodeType != BarcodeType.NoRead) {
            try {
                mIsPressed = false;
                if (scanThread != null) {
                    scanThread.stopScan();
                }
                String barcodeCode = barcode.trim();
                // Barcodes of the form "prefix,code" carry an 8 character bin code after the comma
                if (barcodeCode.contains(",")) {
                    String[] tokens = barcodeCode.split(",");
                    if (tokens != null && tokens.length == 2) {
                        barcodeCode = tokens[1];
                        // For example "AB,12345678" yields "12345678" and is accepted, while
                        // "AB,123" is rejected. Barcodes without a comma are used as they are,
                        // after trimming, with no length check.
                        if (barcodeCode.length() != 8) {
                            Snackbar.make(binInfoTextView, "Invalid bin barcode: " + barcode, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            beep(false);
                            return;
                        }
                    } else {
                        Snackbar.make(binInfoTextView, "Invalid bin barcode: " + barcode, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        beep(false);
                        return;
                    }
                }
                final List<Bin> bins = getBinDao().queryForEq("barcode", barcodeCode);

                // The code is shown before the lookup and is blanked again below if no bin
                // matches.
                binInfoTextView.setText(barcodeCode);
                if (bins != null && bins.size() > 0) {
                    bin = bins.get(0);
                    if (bin.getProperty() != null)
                        binInfoPropertyAddressTextView.setText(bin.getProperty().getFullText());
                    else
                        binInfoPropertyAddressTextView.setText("");

                    Bin.Type type = bin.getType();
                    binInfoBinTypeTextView.setText(type.getDescription());

                    binInfoEpcTextView.setText("Epc: " + (bin.getEpc() != null ? bin.getEpc() : ""));

                    if (bin.getDeliveredDate() != null) {
                        final String deliveredDate = DateHelper.formatDate(bin.getDeliveredDate());
                        binInfoDeliveredDateTextView.setText("Associated on: " + deliveredDate);
                    } else
                        binInfoDeliveredDateTextView.setText("");

                    // The icon is chosen from the first letter of the type's enum name, e.g. a
                    // name starting with "G" gives green_waste and one starting with "C" gives
                    // c45l.
                    int drawIcon = -1;

                    if (type.name().startsWith("W"))
                        drawIcon = R.drawable.waste;
                    else if (type.name().startsWith("G"))
                        drawIcon = R.drawable.green_waste;
                    else if (type.name().startsWith("R"))
                        drawIcon = R.drawable.recycle;
                    else if (type.name().startsWith("I"))
                        drawIcon = R.drawable.industrial;
                    else if (type.name().startsWith("C"))
                        drawIcon = R.drawable.c45l;

                    final Drawable binTypeIcon = binInfoBinTypeTextView.getContext().getResources().getDrawable(drawIcon);
                    binInfoBinTypeTextView.setCompoundDrawablesWithIntrinsicBounds(binTypeIcon, null, null, null);

                    if (bin.getLatitude() != null && bin.getLongitude() != null)
                        binInfoCoordinatesTextView.setText(bin.getLatitude() + "," + bin.getLongitude());
                    else
                        binInfoCoordinatesTextView.setText("");

                    beep(true);
                } else {
                    // Clearing bin disables the map dialog, and blanking the barcode text also
                    // blanks the value the unlink flow looks up.
                    bin = null;

                    binInfoTextView.setText("");
                    binInfoPropertyAddressTextView.setText("");
                    binInfoBinTypeTextView.setText("");
                    binInfoBinTypeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    binInfoEpcTextView.setText("");
                    binInfoCoordinatesTextView.setText("");
                    binInfoDeliveredDateTextView.setText("");

                    final Snackbar snackbar = Snackbar.make(binInfoTextView, "No bin found for this barcode", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                    beep(false);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ATID hold-to-scan: on the first press of one of the listed keys, with no repeat and no
        // decode running, it starts decoding. The event is always passed on to super.
        if ((keyCode == 2 || keyCode == 60 || keyCode == 59 || keyCode == 137 || keyCode == 138) && event.getRepeatCount() <= 0 && mScanner != null && !mScanner.isDecoding()) {
            ATLog.d("BinInfoActivity", "DEBUG. onKeyDown(%d)", keyCode);
            mScanner.startDecode();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing one of the same keys stops a running decode, so decoding lasts while the key
        // is held.
        if ((keyCode == 2 || keyCode == 60 || keyCode == 59 || keyCode == 137 || keyCode == 138) && mScanner != null && mScanner.isDecoding()) {
            ATLog.d("BinInfoActivity", "DEBUG. onKeyUp(%d)", keyCode);
            mScanner.stopDecode();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onStateChanged(EventType eventType) {

    }

    private Dao<BinRequest, Long> getBinRequestDao() throws SQLException {
        return getHelper().getBinRequestDao();
    }

    private Dao<Bin, Long> getBinDao() throws SQLException {
        return getHelper().getBinDao();
    }

    private Dao<Property, Long> getPropertyDao() throws SQLException {
        return getHelper().getPropertyDao();
    }

    private void beep(boolean withVibration) {
        beep(withVibration, 0);
    }

    /**
     * Plays the success sound and vibrates for 100 ms when withVibration is true, otherwise plays
     * the failure sound. Exceptions are logged and not rethrown, so a sound failure never
     * interrupts a scan.
     */
    private void beep(boolean withVibration, int delay) {
        ATLog.d("BinInfoActivity", "@@@@ DEBUG. Play beep....!!!!");

        try {
            if (withVibration) {
                soundManager.playSuccess();
                mVibrator.vibrate(100);
            } else
                soundManager.playFail();
        } catch (Exception e) {
            ATLog.e("BinInfoActivity", e, "ERROR. beep(%s)", withVibration);
        }

    }
}
