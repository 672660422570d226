/*
 * Drives a handheld bin-scanning screen: a scanned address barcode is looked up through BinService
 * and the matching properties are shown in an expandable list, then a bin barcode, or a generated
 * id, is associated to the selected property and bin type, optionally after an RFID read attaches
 * an epc. Decoded barcodes reach onDecodeEvent either directly as BarcodeEventListener callbacks
 * from ATScanner or through mHandler messages posted by ScanThread. The selection state
 * (propertyListAdapter, selectedAddresses, selectedBinType) is shared by the scan, click and menu
 * handlers, and clearAddress resets all of it. onResume connects the location client and sets up
 * the scanner chosen by the driver preference, and onPause disconnects and releases them. Menu
 * actions start asynchronous upload and download tasks, and upload results come back through
 * processStatus.
 */
package com.drabevex.binscan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pda.scan.ScanThread;

import com.drabevex.android.rfid.Reader;
import com.drabevex.android.rfid.ReaderException;
import com.drabevex.android.rfid.RfidReaderFactory;
import com.drabevex.android.rfid.Tag;
import com.drabevex.android.rfid.TagListener;
import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.BinStatus;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.SystemPrefs;
import com.drabevex.binscan.entity.Tenant;
import com.drabevex.binscan.helper.DateHelper;
import com.drabevex.binscan.service.BinService;
import com.drabevex.binscan.service.SoundManager;
import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.ATScanManager;
import com.ellevio.lib.dev.ATScanner;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main activity for the binscan application. It is like the entry point into the system
 * and it allows the user to download and upload data to/from the webservice and associate bins to
 * properties.
 */

public class MainActivity extends AppCompatActivity implements BarcodeEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, UploadStatusListener {

    /**
     * Request code that onActivityResult matches to recognise results coming back from
     * AddBinActivity.
     */
    public static final int ADD_BIN_ACTIVITY_REQUEST_CODE = 15;
    public static final String DEVICE_ID = "pda10";

    /**
     * Fallback server base address; onCreate stores it in preferences when none is set, and the
     * upload, download and sync-time URLs are built by appending a path to it.
     */
    public static final String BINSERVICE_SYNC_BASE_URL = "http://binservice.example/binservice/sync";
    private static final boolean ENABLE_LOG = false;
    private static final String TAG = "MainActivity";
    private static final String LOG_PATH = "Log";

    private ExpandableListView listView;
    private TextView addressDisplayText;
    private TextView addressBarcodeText;
    private ScanThread scanThread;
    private KeyReceiver keyReceiver;
    private Reader rfidReader = null;
    private ListView binListView;
    private Vibrator mVibrator;
    private ProgressDialog locationDialog;
    private ProgressDialog uploadProgress;
    private ProgressDialog downloadProgress;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private LinearLayout binLinearLayout;
    private GoogleApiClient mGoogleApiClient;
    private DatabaseHelper databaseHelper = null;
    private PropertyExpandableListAdapter propertyListAdapter = null;
    private List<Property> selectedAddresses = null;
    private Bin.Type selectedBinType = null;
    private SoundManager soundManager;
    /**
     * Filled by loadLimitedBinTypes from the systemPrefs table; when it holds exactly one type,
     * onDecodeEvent selects that type without the user choosing one.
     */
    private List<Bin.Type> limitedBinTypes = new ArrayList<>();
    private String appVersion = "1.3";
    /**
     * Location update interval in milliseconds, so a new fix is requested every 10 seconds while
     * tracking is enabled.
     */
    private long UPDATE_INTERVAL = 10000;
    /**
     * Bin barcode returned by AddBinActivity; it is kept here until onResume feeds it to
     * onDecodeEvent and clears it.
     */
    private String pendingBinBarcode = null;
    /**
     * Cached noBinBarcode system preference; null means it has not been read yet, and
     * hasNoBinBarcode fills it on first use.
     */
    private Boolean noBinBarcode;
    private Property currentProperty;

    private ATScanner mScanner;

    protected ATRfidReader mReader;

    /**
     * Scan toggle for the broadcast key path: KeyReceiver flips it on each key-down, and
     * onDecodeEvent resets it to false after every read.
     */
    private boolean mIsPressed = false;

    /**
     * Created together with the activity, so handleMessage runs on the main thread; it also
     * carries the delayed RFID stop posted by readTagAndAssociateBin.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    String msgData = msg.getData().getString("data");
                    Log.e("MainActivity","data = "+msgData);
                    // ScanThread results arrive as message 1001 with the text under "data"; the
                    // null barcode type never equals NoRead, so these reads skip that check.
                    onDecodeEvent(null,msgData);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Add comment to property
     */
    private void addPropertyComment() {
    }

    private void addBinToProperty() {
    }

    /**
     * Remove all bins from list view
     */
    private void clearBins() {
    }



    /**
     * Wires the buttons and list listeners, sound and vibration, the server URL preference, the
     * limited bin types and the location client; the scanner itself is set up later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        addressBarcodeText = (TextView) findViewById(R.id.editText);
        addressDisplayText = (TextView) findViewById(R.id.addressDisplayText);
        binLinearLayout = (LinearLayout) findViewById(R.id.binLinearLayout);

        Button button = (Button) findViewById(R.id.clearButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAddress();
            }
        });
        button = (Button) findViewById(R.id.commentToPropertyBttn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayPropertyCommentActivity();
            }
        });
        button = (Button) findViewById(R.id.addBinBttn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAddBinToPropertyActivity();
            }
        });
        listView = (ExpandableListView) findViewById(R.id.propertyListView);
        // Keeps at most one address group open: expanding group 2 while group 0 is open collapses
        // 0 and records 2; -1 means nothing has been expanded yet.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if ((previousGroup != -1) && (groupPosition != previousGroup)) {
                    listView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });
        // Children of a property group are BinRequest rows, so a tap selects that request's type
        // as the current bin type and highlights it; returning true consumes the click.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final BinRequest binRequest = (BinRequest)propertyListAdapter.getChild(groupPosition,childPosition);
                if (binRequest != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedBinType = binRequest.getType();
                            propertyListAdapter.selectBinType(selectedBinType);
                            propertyListAdapter.notifyDataSetChanged();
                        }
                    });

                }

                return true;
            }
        });



        String appName = SysUtil.getAppName(this);
        ATLog.d(TAG, "+++ onCreate");
        // WakeLock the Application
        SysUtil.wakeLock(this, appName);

        // Initialize the SoundManager.
        soundManager = new SoundManager(getBaseContext());

        // Get the system vibration service.
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Register for barcode events if a scanner is available.
        if (mScanner != null) {
            mScanner.setEventListener(this);
        }

        ATLog.d(TAG, "+++ start testdata creation");
        ATLog.d(TAG, "+++ end testdata creation");
        // The device name preference is empty until it is set, in which case the title ends with
        // "Bin Scan - ".
        setTitle("Bin Scan - " + getDeviceName());

        // Defaults from pref_data_sync fill only keys with no stored value, so user settings
        // survive.
        PreferenceManager.setDefaultValues(this, R.xml.pref_data_sync, true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reading with the constant as fallback and writing the result back leaves the preference
        // holding a value from now on; commit writes it synchronously.
        String binscan_server_url = sharedPreferences.getString("binscan_server_url", BINSERVICE_SYNC_BASE_URL);
        sharedPreferences.edit().putString("binscan_server_url", binscan_server_url).commit();

        loadLimitedBinTypes();
        initGPS();
    }





    /**
     * Called on every onResume when the driver preference selects this device; ScanThread reports
     * decodes to mHandler. If construction fails, only a toast is shown and the receiver is not
     * registered, which onPause tolerates.
     */
    private void initLp006Devices(){
        try {
            scanThread = new ScanThread(mHandler);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),
                    "serialport init fail",Toast.LENGTH_SHORT).show();
            return;
        }
        scanThread.start();

        keyReceiver = new KeyReceiver();
        IntentFilter filter = new IntentFilter();
        // Either function-key broadcast action reaches KeyReceiver, which toggles scanning.
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        registerReceiver(keyReceiver, filter);
    }

    /**
     * Registering this activity with the manager's scanner makes onDecodeEvent and onStateChanged
     * receive its events, and a non-null mScanner enables the trigger keys in onKeyDown and
     * onKeyUp.
     */
    private void initAtidDevices() {
        mScanner = ATScanManager.getInstance();
        if (mScanner != null) {
            mScanner.setEventListener(this);
        }
    }




    /**
     * Both a selected property and a selected bin type are required; the property id and the
     * type's enum name travel as extras, and the scanned bin comes back through onActivityResult.
     */
    private void displayAddBinToPropertyActivity() {
        Property selectedProperty = getSelectedProperty();
        if (selectedProperty != null) {
            if (selectedBinType != null) {
                Intent addBinToPropertyActivityIntent = new Intent(this, AddBinActivity.class);
                addBinToPropertyActivityIntent.putExtra("propertyId", selectedProperty.getId());
                addBinToPropertyActivityIntent.putExtra("binType", selectedBinType.name());
                startActivityForResult(addBinToPropertyActivityIntent, ADD_BIN_ACTIVITY_REQUEST_CODE);
            } else {
                Snackbar.make(listView, "No bin type selected", Snackbar.LENGTH_SHORT).show();
                beep(false);
            }
        } else {
            Snackbar.make(listView, "No property selected", Snackbar.LENGTH_SHORT).show();
            beep(false);
        }
    }

    /**
     * Only an OK result carrying a non-null binBarcode is kept; it is handled in onResume, which
     * runs after this callback when the activity returns to the foreground.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode,
                                              Intent intent) {
        if (ADD_BIN_ACTIVITY_REQUEST_CODE == requestCode) {
            if(Activity.RESULT_OK == resultCode) {
                String barcode = intent.getStringExtra("binBarcode");
                if (barcode != null) {
                    pendingBinBarcode = barcode; //will need to be associated onResume
                }

            }
        }
    }

    /**
     * Needs a selected property; the comment screen is started without expecting a result.
     */
    private void displayPropertyCommentActivity() {
        Property selectedProperty = getSelectedProperty();
        if (selectedProperty != null) {
            Intent addCommentToPropertyActivityIntent = new Intent(this, AddComentToPropertyActivity.class);
            addCommentToPropertyActivityIntent.putExtra("propertyId", selectedProperty.getId());
            startActivity(addCommentToPropertyActivityIntent);
        } else {
            Snackbar.make(listView, "No property selected", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes value1 from the first systemPrefs row whose key1 is limitedBinTypes and splits it on
     * commas, each part being a Bin.Type enum name; a value of two names gives two entries. Parts
     * are not trimmed, so text after ", " fails valueOf. An unrecognised name is logged and
     * reported but the remaining names are still read; no row or an SQL error leaves the list
     * empty.
     */
    void loadLimitedBinTypes() {
        limitedBinTypes.clear();
        try {
            Dao<SystemPrefs, Long> systemPrefsDao = getSystemPrefsDao();
            GenericRawResults<String[]> rawResults = systemPrefsDao.queryRaw("select value1 from systemPrefs where key1=?", "limitedBinTypes");
            List<String[]> results = rawResults.getResults();
            if ((results != null) && (results.size() > 0)) {
                String binTypes = results.get(0)[0];
                String[] binTypesArray = binTypes.split(",");
                for (String t : binTypesArray) {
                    try {
                        Bin.Type type = Bin.Type.valueOf(t);
                        limitedBinTypes.add(type);
                    } catch (IllegalArgumentException e) {
                        ATLog.e(TAG, "Unrecognised bin type: " + t);
                        displayErrorMessage("Bin type error", "Unrecognised bin type: " + t);
                    }
                }
            }
        } catch (SQLException sqex) {
            ATLog.e(TAG, "SQL error getting limitedBinTypes: " + sqex.getMessage());
        }
    }

    /**
     * Builds the client only once and registers this activity for connection callbacks; connect is
     * called from onResume.
     */
    private void initGPS() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Nothing is requested unless fine or coarse location permission is granted. Updates are
     * requested only when the GPS tracking preference is on, at high accuracy every
     * UPDATE_INTERVAL, and they arrive in onLocationChanged.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            return;
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (isGPSTrackingEnabled() && mGoogleApiClient != null) {
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Each DAO getter goes through getHelper, which obtains the database helper on first use.
     */
    private Dao<BinRequest, Long> getBinRequestDao() throws SQLException {
        return getHelper().getBinRequestDao();
    }

    private Dao<Bin, Long> getBinDao() throws SQLException {
        return getHelper().getBinDao();
    }

    private Dao<Property, Long> getPropertyDao() throws SQLException {
        return getHelper().getPropertyDao();
    }

    private Dao<Tenant, Long> getTenantDao() throws SQLException {
        return getHelper().getTenantDao();
    }

    private Dao<SystemPrefs, Long> getSystemPrefsDao() throws SQLException {
        return getHelper().getSystemPrefsDao();
    }

    /**
     * Clear the all fields and reset the internal variables
     */
    private void clearAddress() {
        // After this, getSelectedProperty returns null, so a bin scan reports "No address
        // selected" until an address is scanned again.
        clearBins();
        currentProperty = null;
        addressBarcodeText.setText("");
        addressDisplayText.setText("");
        // ExpandableListView has setAdapter overloads for both ListAdapter and
        // ExpandableListAdapter, so the cast picks the expandable one for the null argument.
        listView.setAdapter((ExpandableListAdapter) null);
        propertyListAdapter = null;
        selectedAddresses = null;
        selectedBinType = null;
    }

    /**
     * Releases the scanner and RFID managers, the wake lock taken in onCreate and the log; the
     * last log call comes before ATLog.shutdown.
     */
    @Override
    protected void onDestroy() {
        ATLog.d(TAG, "+++ onDestroy");

        // Release the resouces.
        ATScanManager.finish();
        ATRfidManager.onDestroy();

        // Release the wakelock.
        SysUtil.wakeUnlock();

        ATLog.d(TAG, "--- onDestroy");
        ATLog.shutdown();
        // The helper is released only if getHelper obtained one, pairing each getHelper with a
        // releaseHelper.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Obtains the OrmLite helper on first use and reuses it until onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Wakes the scanner and reader managers only when an instance is held, reversing the sleep
     * calls in onPause.
     */
    @Override
    protected void onStart() {

        super.onStart();
        ATLog.d(TAG, "+- onStart");

        // Refresh the scanner.
        if (mScanner != null) {
            ATScanManager.wakeUp();
        }

        // Refresh the reader.
        if (mReader != null) {
            ATRfidManager.wakeUp();
        }
    }

    /**
     * Connecting triggers onConnected, which starts location updates. A barcode returned by
     * AddBinActivity is processed as a Code128 read before the scanner is set up. The driver
     * preference selects the scanner setup, and a value matching neither driver name sets up none.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        ATLog.d(TAG, "+- onResume");
        if (pendingBinBarcode != null) {
            onDecodeEvent(BarcodeType.Code128, pendingBinBarcode);
            pendingBinBarcode = null;
        }
        // Initialize the scanner for the configured device.

        if (isAtidDevice()){
            initAtidDevices();
        }else if(isLp006Device()){
            initLp006Devices();
        }


    }

    /**
     * Case-insensitive match of the driver preference; the empty default matches neither this nor
     * isAtidDevice.
     */
    private boolean isLp006Device() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currentDriver = sharedPreferences.getString("arcus_client_rfid_driver", "");
        return "lightpioneer-lp006-std".equalsIgnoreCase(currentDriver);
    }

    private boolean isAtidDevice() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currentDriver = sharedPreferences.getString("arcus_client_rfid_driver", "");
        return "atid".equalsIgnoreCase(currentDriver);
    }

    /**
     * Location updates are removed only when the tracking preference is on, because only then were
     * they requested, and the client is disconnected only if connected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (isGPSTrackingEnabled()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }

        // Release the scanner.
        if (mScanner != null) {
            ATScanManager.sleep();
        }

        // Close the resource for LP006.
        if (scanThread != null) {
            scanThread.stopScan();
            scanThread.close();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which happens when the LP006 path was not set up or failed.
        try {
            unregisterReceiver(keyReceiver);
        }catch(IllegalArgumentException e){
            ATLog.e(TAG,"unregisterReceiver(keyReceiver) error: " + e.getMessage());
        }

        // Release the reader.
        if (mReader != null) {
            ATRfidManager.sleep();
        }

        ATLog.d(TAG, "+- onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ATLog.d(TAG, "+- onStop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each handled menu item returns true; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
             case R.id.action_bin_info:
                Intent binInfoIntent = new Intent(this, BinInfoActivity.class);
                 startActivity(binInfoIntent);
                return true;
            case R.id.action_settings:
                displaySettingsActivity();
                return true;
            case R.id.action_upload:
                uploadData();
                return true;
            case R.id.action_download:
                downloadData();
                return true;
            case R.id.action_about:
                displayAboutActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displaySettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The counts are queried synchronously on the UI thread before the About screen starts, and
     * each is 0 if its query fails.
     */
    private void displayAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("deviceName", getDeviceName());
        intent.putExtra("serverName", getBaseUrl());
        intent.putExtra("appVersion", getAppVersion());
        intent.putExtra("propertyCount", getPropertyCount());
        intent.putExtra("binsCount", getBinsCount());
        intent.putExtra("pendingBinsUploadCount", getPendingBinsCount());
        startActivity(intent);
    }

    /**
     * Counts bins whose updated column is true, reported to the About screen as pending upload; an
     * SQL error is printed and 0 is returned.
     */
    private long getPendingBinsCount() {
        long count = 0;
        try {
            Dao<Bin, Long> binDao = getBinDao();
            QueryBuilder<Bin, Long> qb = binDao.queryBuilder();
            qb.where().eq("updated", true);
            count = qb.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Total property rows; 0 on SQL error.
     */
    private long getPropertyCount() {
        long count = 0;
        try {
            Dao<Property, Long> propertyDao = getPropertyDao();
            count = propertyDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Total bin rows; 0 on SQL error.
     */
    private long getBinsCount() {
        long count = 0;
        try {
            Dao<Bin, Long> binsDao = getBinDao();
            count = binsDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Download all the properties and bins from the server and store them in the local database
     */
    private void downloadData() {
        // Clearing the selection first means no adapter keeps showing properties while the
        // download replaces data.
        clearAddress();
        downloadProgress = ProgressDialog.show(this, "Download", "Downloading data from server, please wait", true);
        AsyncDataDownload download = null;
        try {
            // If any DAO or the task cannot be created, the progress dialog is dismissed and the
            // error shown, so the dialog is not left open.
            download = new AsyncDataDownload(this, this.getPropertyDao(), this.getBinDao(), getBinRequestDao(), this.getTenantDao(), getCommentDao(),
                    getBaseDownloadUrl(), getBaseSyncTimeUrl(), getDeviceName(), getSystemPrefsDao());
        } catch (Exception ex) {
            Log.e("Data download", "error creating data download task", ex);
            downloadProgress.dismiss();
            displayErrorMessage("Download Error", ex.getMessage());
            return;
        }
        download.execute();
        loadLimitedBinTypes();
    }

    /**
     * Upload all the bins to the server
     */
    private void uploadData() {
        // Same order as downloadData: clear the selection, show the progress dialog, then start
        // the task; processStatus dismisses the dialog when the result arrives.
        clearAddress();
        uploadProgress = ProgressDialog.show(this, "Upload", "Uploading data to server, please wait", true);
        uploadProgress.show();
        AsyncDataUpload asyncDataUpload = new AsyncDataUpload();
        try {
            // Any Throwable while building the parameters or starting the task dismisses the
            // dialog and shows the error.
            asyncDataUpload.execute(new UploadParams(this, getDeviceName(), getBinDao(), getCommentDao(), getBaseUploadUrl()));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            uploadProgress.dismiss();
            displayErrorMessage("Problem with upload", throwable.getMessage());
        }
    }

    /**
     * Reads databaseHelper directly rather than through getHelper, so a helper must already be
     * obtained; both callers pass it after another DAO getter in the same argument list, which
     * Java evaluates left to right.
     */
    private Dao getCommentDao() throws SQLException {
        return databaseHelper.getCommentDao();
    }

    /**
     * Not posted to the UI thread, so callers must already be on it; the indefinite snackbar's
     * Upload action dismisses it and starts uploadData.
     */
    public void displayUploadNeededMessage() {
        beep(false);
        final Snackbar snackbar = Snackbar.make(listView, "You need to upload data first", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Upload", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                uploadData();
            }
        });
        snackbar.show();
    }

    /**
     * Posts to the UI thread, so it can be called from background tasks; the snackbar shows only
     * the title, and More opens an alert dialog with the full message.
     */
    public void displayErrorMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beep(false);
                final Snackbar snackbar = Snackbar.make(listView, title, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("More", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                        displayAlertMessageDialog(title, message);
                    }
                });
                snackbar.show();
            }
        });

    }

    /**
     * Same flow as displayErrorMessage but the More action opens an information dialog instead of
     * an alert.
     */
    public void displayNotificationMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beep(false);
                final Snackbar snackbar = Snackbar.make(listView, title, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("More", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                        displayInformationMessageDialog(title, message);
                    }
                });
                snackbar.show();
            }
        });

    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Starts updates and seeds mLastLocation with the last known fix, which can be null until the
     * first update arrives.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mGoogleApiClient != null) {
            startLocationUpdates();
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Failure is shown as a notification and no retry is made here; onResume calls connect again
     * next time.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        displayNotificationMessage("Location connection failed", "Location connection failed: " + result.getErrorMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        // The latest fix is what associateBin stamps onto a bin's latitude and longitude.
        mLastLocation = location;
    }

    /**
     * A successful status containing "No upload needed" uses its message as both title and detail;
     * otherwise the detail lists counts, e.g. "Uploaded 3 bins\nUploaded 1 comments". The upload
     * dialog is dismissed in every case.
     */
    @Override
    public void processStatus(UploadStatus status) {
        if (status.isOk()) {
            if (status.getMessage().contains("No upload needed")) {
                displayNotificationMessage(status.getMessage(), status.getMessage());
            } else {
                displayNotificationMessage(status.getMessage(), "Uploaded " + status.getUploadedBins() + " bins\nUploaded " +
                        status.getUploadedComments() + " comments");
            }
        } else {
            displayErrorMessage("Problem with upload", status.getMessage());
        }
        uploadProgress.dismiss();
    }

    /**
     * Every sync URL derives from this; with base B, uploads go to B + "/upload/", downloads to B
     * + "/download/" and sync-time updates to B + "/updatesynctime/".
     */
    private String getBaseUrl() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString("binscan_server_url", BINSERVICE_SYNC_BASE_URL);
    }

    private String getBaseUploadUrl() {
        return getBaseUrl() + "/upload/";
    }

    public String getBaseDownloadUrl() {
        return getBaseUrl() + "/download/";
    }

    public String getBaseSyncTimeUrl() {
        return getBaseUrl() + "/updatesynctime/";
    }


    // Inherited functions of BarcodeEventListener.

    @Override
    public void onStateChanged(EventType eventType) {
        ATLog.d(TAG, "EventType : %s", eventType);
    }

    /**
     * Central scan handler: a read is either an address with a bin type, an address alone, or a
     * bin barcode for the currently selected property and type, and only the last can lead to an
     * association.
     */
    @Override
    public void onDecodeEvent(BarcodeType barcodeType, String data) {
        ATLog.d(TAG, "onDecodeEvent(%s, [%s])", barcodeType, data);

        if (barcodeType == BarcodeType.NoRead) {
            beep(false);
            return;
        }

        if (data == null) {
            return;
        }

        try {
            // Clearing the toggle and stopping the LP006 scan makes one trigger press yield one
            // read.
            mIsPressed = false;
            if (scanThread != null) {
                scanThread.stopScan();
            }
            data=data.trim();

            Bin.Type binType = null;
            // A hyphen marks "address-typecode"; this branch always returns without associating
            // anything. Only exactly two parts are handled, so "A-B-C" is ignored and so is "A-",
            // since split drops the trailing empty part.
            if (data.contains("-")) {
                // address barcode followed by a bin type
                String[] tokens = data.split("-");
                if (tokens.length == 2) {
                    String type = tokens[1];
                    String barcode = tokens[0];
                    binType = Bin.getTypeFromBarcode(type);
                    // An unknown type code clears the selected type and its highlight in the list,
                    // so a later bin scan cannot reuse a stale type.
                    if (binType == null) {
                        selectedBinType = null;
                        soundManager.playFail(1);
                        mVibrator.vibrate(150);
                        displayAlertMessageDialog("Unknown bin type", "The bin type " + type + " is not valid");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (propertyListAdapter != null) {
                                    propertyListAdapter.selectBinType(null);
                                    propertyListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        return;
                    }
                    selectedBinType = binType;
                    ATLog.d(TAG, "onDecodeEvent: querying for barcode ="+data);
                    List<Property> propertyList = new BinService(getHelper()).findByBarcode(barcode);
                    ATLog.d(TAG, "onDecodeEvent: querying for barcode done");
                    // When no property matches the address part, the scan ends silently with the
                    // type still selected.
                    if (propertyList.size() > 0) {
                        selectedAddresses = propertyList;
                        addressBarcodeText.setText(barcode);
                        beep(true);
                        displayAddresses(selectedAddresses, selectedBinType);
                    }
                }
                return;
            }

            // A plain read is first tried as an address; a match replaces the list with no type
            // selected and ends the scan, unless noBinBarcode mode is on, in which case the same
            // read goes on to create a bin.
            List<Property> propertyList = new BinService(getHelper()).findByBarcode(data); //This returns all properties matching the barcode
            ATLog.d(TAG, "onDecodeEvent: querying for barcode done");
            if (propertyList.size() > 0) {
                selectedBinType = null;
                selectedAddresses = propertyList;
                addressBarcodeText.setText(null);
                displayAddresses(selectedAddresses, selectedBinType);
                beep(true);
                if (!hasNoBinBarcode()) {
                    return;
                }
            }

            Property selectedProperty = getSelectedProperty();

            // With exactly one limited bin type, that type is chosen automatically; otherwise the
            // user must pick one from the list or scan an address with a type code.
            if (selectedProperty != null) {
                if (limitedBinTypes != null && limitedBinTypes.size() == 1) {
                    selectedBinType = limitedBinTypes.get(0);
                }
            } else {
                soundManager.playFail(2);
                mVibrator.vibrate(150);
                displayAlertMessageDialog("No address selected", "You need to select an address to continue");
                return;
            }
            if (selectedBinType == null) {
                soundManager.playFail(2);
                mVibrator.vibrate(150);
                displayAlertMessageDialog("No bin type selected", "You need to select a bin type to continue");
                return;
            }

            String barcode = data;
            // In barcode mode, a read with a comma must have exactly two parts and the second, the
            // bin barcode, must be 8 characters: "X,12345678" gives 12345678, while "X,1234567" or
            // "a,b,c" is rejected. A read without a comma is used whole, with no length check.
            if (!hasNoBinBarcode()) {
                if (data.contains(",")) {
                    String[] tokens = data.split(",");
                    if (tokens != null && tokens.length == 2) {
                        barcode = tokens[1];
                        if (barcode.length() != 8) {
                            Snackbar.make(listView, "Invalid bin barcode: " + data, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            beep(false);
                            return;
                        }
                    } else {
                        Snackbar.make(listView, "Invalid bin barcode: " + data, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        beep(false);
                        return;
                    }
                }
            }

            // Existing bins are looked up by barcode within the selected property's tenant; in
            // noBinBarcode mode there is no lookup and a new bin is always created.
            BinService binService = new BinService(getHelper());
            Bin binRequested = null;
            if (!hasNoBinBarcode()) {
                binRequested = binService.findBinByBarcodeAndTenant(barcode, getSelectedProperty().getTenant());
            }

            Bin bin = null;
            if (binRequested != null) {
                bin = binRequested;
            }

            if (bin != null) {
                Log.d("bin before associating", bin.toString());
                // A bin already attached to a property is refused instead of being moved.
                if (bin.getProperty() != null) {
                    //it is associated to a property
                    Snackbar.make(listView, bin.getBarcode() + " already associated to " + bin.getProperty().getFullText(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    beep(false);
                    return;
                }

            } else {
                bin = new Bin();
                // In noBinBarcode mode the current time in milliseconds, as text, becomes the new
                // bin's barcode.
                bin.setBarcode(hasNoBinBarcode() ? String.valueOf(System.currentTimeMillis()) : barcode);
                bin.setType(selectedBinType);
            }

            // The scanned selection wins, so an existing bin takes the currently selected type.
            if (!bin.getType().equals(selectedBinType)) {
                bin.setType(selectedBinType);
            }

            Bin.Type requestedBinType = selectedBinType != null ? selectedBinType : bin.getType();
            BinStatus binStatus = selectedProperty.getBinStatus(requestedBinType);

            // The property's status for this type decides: total 0 means the type is not
            // requested, and with total 2 the bin is associated while processed is 0 or 1 but
            // refused once processed reaches 2. The RFID preference decides whether a tag read
            // comes first.
            if (binStatus.getTotal() > 0) {
                if (binStatus.getProcessed() < binStatus.getTotal()) {
                    if (isRfidEnabled()) {
                        readTagAndAssociateBin(bin, selectedProperty);
                    } else {
                        associateBin(bin, selectedProperty);
                    }

                } else {
                    Snackbar.make(listView, "The maximum number of bins  " + bin.getType().getDescription() + " has been associated", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    beep(false);
                }
            } else {
                Snackbar.make(listView, "The property doesn't require bins of type " + bin.getType().getDescription(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                beep(false);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads value1 of the noBinBarcode row once; Boolean.valueOf gives true only for "true" in any
     * letter case, and a missing row or an SQL error gives false. The cached value is kept for the
     * activity's lifetime.
     */
    private boolean hasNoBinBarcode() {
        if (noBinBarcode == null) {
            List<String[]> results = null;
            try {
                Dao<SystemPrefs, Long> systemPrefsDao = getSystemPrefsDao();
                GenericRawResults<String[]> rawResults = systemPrefsDao.queryRaw("select value1 from systemPrefs where key1=?", "noBinBarcode");
                results = rawResults.getResults();

            } catch (SQLException sqex) {
                ATLog.e(TAG, "SQL error getting noBinBarcode: " + sqex.getMessage());
                noBinBarcode = false;
            }
            if ((results != null) && (results.size() > 0)) {
                String prop = results.get(0)[0];
                noBinBarcode = Boolean.valueOf(prop);
            } else {
                noBinBarcode = false;
            }
        }
        return noBinBarcode;
    }

    /**
     * RFID reads before association are off unless the preference has been enabled.
     */
    private boolean isRfidEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_rfid_enabled), false);
    }

    private boolean isValidBarcodeBinType(String barcode) {
        Bin.Type type = Bin.getTypeFromBarcode(barcode);
        return type != null;
    }

    /**
     * Reads a tag for up to two seconds and associates the given bin to the property using the epc read.
     * If the epc conflicts with the bin or with other bins, the user is asked whether to associate anyway.
     */
    private void readTagAndAssociateBin(final Bin binToAssociate, final Property property) {
        // compareAndSet lets only the first tag event do any work, so several tags read in the
        // same window produce one association at most.
        final AtomicBoolean keepReading = new AtomicBoolean(true);

        // Replaces any reader from an earlier scan, so a new scan starts with a fresh reader.
        initRfid();

        rfidReader.startReadingTags(new TagListener() {
            @Override
            public void onTagReadEvent(Tag tag) {
                if (keepReading.compareAndSet(true, false)) {
                    try {
                        final String epc = tag.getEpc();

                        final List<Bin> bins = getBinDao().queryForEq("epc", epc);// do search for bins matching epc
                        // The number of bins already holding this epc decides the case: none
                        // associates at once if the bin has no epc yet, one whose barcode matches
                        // this bin associates at once, and every other case asks the user before
                        // assigning the epc.
                        if (bins.size() == 0) {
                            //no bin has this epc; assign it if the bin has no epc yet
                            if (binToAssociate.getEpc() == null) {
                                associateBin(binToAssociate, property, epc);
                                Log.d("bin after associating", binToAssociate.toString());
                                beep(true);
                            } else {
                                beep(false);
                                final String message = "the bin " + binToAssociate.getBarcode() + " has a different epc " +
                                        binToAssociate.getEpc() + ". The epc read is " + epc + " .Do you want to override it?";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is built inside runOnUiThread because the tag
                                        // callback cannot be assumed to run on the UI thread; Yes
                                        // overrides the bin's epc, Cancel only beeps.
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Association Error")
                                                .setMessage(message)
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        try {
                                                            associateBin(binToAssociate, property, epc);
                                                            Log.d("bin after associating", binToAssociate.toString());
                                                            beep(true);
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        beep(false);
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }
                                });
                            }
                        } else if (bins.size() == 1) {
                            //bin with same epc already exists
                            if (bins.get(0).getBarcode() != null && bins.get(0).getBarcode().equals(binToAssociate.getBarcode())) {
                                //its same as the bin from barcode, add epc to bin and assign to property
                                associateBin(binToAssociate, property, epc);
                                Log.d("bin after associating", binToAssociate.toString());
                                beep(true);
                            } else {
                                //its different to one from barcode, ask whether to associate anyway
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        beep(false);
                                        String message = "the epc = " + epc + " is associated to a different bin = " + bins.get(0).getBarcode() +
                                                ". Do you wish to associate it to bin " + binToAssociate.getBarcode() + "?";
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Association Error")
                                                .setMessage(message)
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        try {
                                                            associateBin(binToAssociate, property, epc);
                                                            Log.d("bin after associating", binToAssociate.toString());
                                                            beep(true);
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        beep(false);
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }
                                });
                            }
                        } else {
                            //more then 1 bin with same epc, ask whether to associate anyway
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    beep(false);
                                    String message = "the epc " + epc + " is associated to more than one bin. Do you wish to associate it to bin " + binToAssociate.getBarcode() + " as well?";
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Association Error")
                                            .setMessage(message)
                                            .setCancelable(true)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    try {
                                                        associateBin(binToAssociate, property, epc);
                                                        Log.d("bin after associating", binToAssociate.toString());
                                                        beep(true);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    beep(false);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            });
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        // Reading stops after the first tag whatever the outcome, including an SQL
                        // failure.
                        rfidReader.stopReadingTags();
                    }
                }
            }

            @Override
            public void onReaderError(Exception e) {
                Log.e("bin-scan", "Error reading tags", e);
                // After a reader error, any tag event still delivered is ignored.
                keepReading.set(false);
            }
        });

        // Capturing this reader lets the delayed stop tell whether a later scan has since replaced
        // it.
        final Reader reader = rfidReader;
        // The read window is 2000 ms; if no tag arrives in that time reading simply stops, with no
        // association and no sound.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a reader replaced by a later scan was stopped and destroyed by initRfid
                if (reader == rfidReader) {
                    reader.stopReadingTags();
                }
            }
        }, 2000);
    }

    /**
     * The old reader is stopped, disconnected and destroyed before a new one is created, so at
     * most one reader is in use.
     */
    private void initRfid() {
        if(rfidReader != null) {
            rfidReader.stopReadingTags();
            rfidReader.disconnect();
            rfidReader.destroy();
        }
        rfidReader = getInstance();
    }

    private Reader getInstance(){
        // The driver preference picks the reader implementation; if the factory returns none, null
        // is returned, and an initialise failure is printed while the instance is still returned.
        String driverName = PreferenceManager.getDefaultSharedPreferences(this).getString("arcus_client_rfid_driver", "lightpioneer-lp006-std");
        Reader instance = RfidReaderFactory.getInstance(driverName);
        if (instance != null){
            try{
                instance.initialize(this);
            }catch (ReaderException e){
                e.printStackTrace();
            }
        }
        return instance;
    }


    /**
     * Sets the epc and runs the association on the UI thread, because it updates the list and
     * shows snackbars; callers in this class ignore the returned property.
     */
    private Property associateBin(final Bin binToAssociate, final Property property, final String epc) throws SQLException {
        final Property[] prop = new Property[1];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binToAssociate.setEpc(epc);
                try {
                    prop[0] = associateBin(binToAssociate, property);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        return prop[0];
    }

    private Property associateBin(Bin bin, Property property) throws SQLException {
        BinService binService;
        // Coordinates are stamped only when tracking is on and a fix exists; otherwise the bin
        // keeps whatever location it had.
        if (isGPSTrackingEnabled() && mLastLocation != null) {
            synchronized (mLastLocation) {
                bin.setLatitude(mLastLocation.getLatitude());
                bin.setLongitude(mLastLocation.getLongitude());
            }
        }
        binService = new BinService(getHelper());
        binService.associateBin(bin, property);
        // The property is reloaded by id so its bin status reflects the association just saved
        // before the list row and the completion check use it.
        Property updatedProperty = getPropertyDao().queryForId(property.getId());
        updateView(updatedProperty, bin);
        Snackbar.make(listView, bin.getBarcode() + " associated to " + bin.getProperty().getBarcode(), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

        // A completed property plays a distinct sound with a 100 ms vibration instead of the
        // normal success beep.
        if (updatedProperty.isCompleted()) {
            soundManager.playPropertyCompleted();
            mVibrator.vibrate(100);
        } else {
            beep(true);
        }
        return updatedProperty;
    }

    private boolean isGPSTrackingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_gps_tracking_enabled), false);
    }

    private Date getUtcDate() {
        return DateHelper.getUtcDate();
    }

    private String extractEpc(String readerEpc) {
        String epc = readerEpc;
        if (readerEpc.length() > 4) {
            // the leading PC word encodes the epc length; skip it and keep only the epc
            String epcLen = readerEpc.substring(0, 1);
            char epcBit = readerEpc.charAt(1);
            int epcLenInBytes = Integer.valueOf(epcLen) * 2 + (epcBit == '0' ? 0 : 1);
            int epcLenInChars = epcLenInBytes * 4;
            int epcEndIndex = 4 + epcLenInChars;
            if (epcEndIndex <= epc.length()) {
                epc = readerEpc.substring(4, epcEndIndex);
            }
        }
        return epc;
    }

    boolean rfidReaderReportsPCInEpc() {
        return true;
    }

    /**
     * Not cancelable, so it closes only through its single button.
     */
    private void displayInformationMessageDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
    }

    /**
     * Same as displayInformationMessageDialog but with the alert icon; used for scan errors that
     * need acknowledgement.
     */
    private void displayAlertMessageDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Null whenever no address list is shown, e.g. right after clearAddress.
     */
    private Property getSelectedProperty() {
        return propertyListAdapter != null ? propertyListAdapter.getSelectedProperty() : null;
    }

    /**
     * Only the row shown for the property is refreshed; with no adapter the association is still
     * saved, just not displayed.
     */
    private void updateView(Property property, Bin bin) {
        // an RFID association lands after the read, when the list may have been cleared
        if (propertyListAdapter != null) {
            propertyListAdapter.updateBin(property, bin);
        }
    }

    /**
     * Display the list of addresses retrieved, optionally preselecting a bin type
     */
    private void displayAddresses(final List<Property> properties, final Bin.Type binType) {
        // The loops run on the calling thread, so both the requested bins and the bins are loaded
        // before the adapter reads them on the UI thread.
        for (Property property : properties) {
            property.getRequestedBins().size();//make sure this is initialised
            property.getBins().size();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter replaces any previous list and selection. With several properties
                // none is expanded and an alert asks the user to pick one; with exactly one it is
                // expanded and selected.
                propertyListAdapter = new PropertyExpandableListAdapter(MainActivity.this, properties);
                listView.setAdapter(propertyListAdapter);
                if (binType != null) {
                    propertyListAdapter.selectBinType(binType);
                }
                if (properties.size() > 1) {
                    soundManager.playFail(2);
                    mVibrator.vibrate(150);
                    displayAlertMessageDialog("Multiple addresses", "There are multiple properties associated to this barcode. You need to select one to continue");
                } else if (properties.size() == 1) {
                    listView.expandGroup(0);
                    listView.setSelectedGroup(0);
                    beep(true);
                }
            }
        });
    }


    /**
     * Success plays the success sound with an 80 ms vibration; failure plays only the fail sound.
     */
    void beep(boolean success) {
        beep(success, 0);
    }

    private void beep(boolean success, int perAudioId) {
        ATLog.d(TAG, "@@@@ DEBUG. Play beep....!!!!");
        // Sound or vibration errors are logged so feedback never breaks scan handling.
        try {
            if (success) {
                soundManager.playSuccess();
                mVibrator.vibrate(80);
            } else {
                soundManager.playFail();
            }
        } catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. beep(%s)", success);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For this group of trigger key codes decoding starts only on the first, non-repeated
        // press and only if the scanner is not already decoding; key code 3 starts a ScanThread
        // scan. The event always goes on to the superclass.
        if ((keyCode == 2) || (keyCode == 60) || (keyCode == 59)
                || (keyCode == 137) || (keyCode == 138)) {
            if ((event.getRepeatCount() == 0) && mScanner != null && !mScanner.isDecoding()) {
                ATLog.d(TAG, "DEBUG. onKeyDown(%d)", keyCode);

                mScanner.startDecode();
            }
        }else if(keyCode == 3){
            scanThread.scan();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Releasing a trigger key stops an active decode, so scanning lasts as long as the key is
        // held.
        if ((keyCode == 2) || (keyCode == 60) || (keyCode == 59)
                || (keyCode == 137) || (keyCode == 138)) {
            if (mScanner != null && mScanner.isDecoding()) {
                ATLog.d(TAG, "DEBUG. onKeyUp(%d)", keyCode);

                mScanner.stopDecode();
            }
        }else if(keyCode == 3){
            scanThread.stopScan();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Return the ID of the device to use for identifying which data to upload or download
     */
    private String getDeviceName() {
        // An empty string when the preference is unset; that value then reaches the title, the
        // About screen and the sync tasks.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("binscan_device_name", "");
    }

    /**
     * Holds the dialog from the most recent uploadData call, null before the first upload.
     */
    public ProgressDialog getUploadProgress() {
        return uploadProgress;
    }

    public ProgressDialog getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Each key-down broadcast toggles scanning: the first starts a scan, the next stops it, and a
     * completed read resets the toggle so the following press starts again. Key-up broadcasts are
     * ignored.
     */
    private class KeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Senders use either "keyCode" or "keycode" as the extra name, so the second is read
            // when the first gives 0.
            int keyCode = intent.getIntExtra("keyCode", 0);

            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }

            boolean keyDown = intent.getBooleanExtra("keydown", false);

            if (keyDown) {
                if (mIsPressed) {
                    mIsPressed = false;
                    scanThread.stopScan();
                } else {
                    mIsPressed = true;
                    scanThread.scan();
                }
            }
        }
    }

}
