package com.pg.android.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pg.android.DataClasses.MblBeacon;
import com.pg.android.GPSLoggerService;
import com.pg.android.Product_defines;
import com.pg.android.R;
import com.pg.android.databinding.ActivityMblBinding;
import com.pg.android.globals;
import com.pg.android.sonarTask;
import com.pg.android.taskCheckUser;
import com.pg.android.taskUploadResults;
import com.pg.android.taskUploadWaypoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Implements BeaconConsumer so the beacon library calls onBeaconServiceConnect after bind().
 * Implements BootstrapNotifier so the RegionBootstrap built in startBluetoothLib can deliver
 * enter, exit and state callbacks. Both routes end in EnterRegion, ExitRegion or
 * DetermineStateForRegion.
 */
public class MblActivity extends AppCompatActivity implements BeaconConsumer, BootstrapNotifier {

    private ActivityMblBinding binding;
    /**
     * View references are looked up once in onCreate and then driven almost entirely by the timer
     * runnable, which sets their text, size and visibility on every tick.
     */
    public LinearLayout lvHdr = null;
    public TextView tvHdr1 = null;
    public TextView tvHdr2 = null;
    public ImageView ivLogo = null;
    public TextView tvBeacon = null;
    public TextView tvStrecke = null;
    public TextView tvTime = null;
    public TextView tvResult = null;
    public TableLayout tlResults = null;
    public TextView tvSportLabel = null;
    /**
     * Bound to the R.id.tvDistance view; it is visible only for admins and shows the best station
     * and GPS accuracy, and a long press on it uploads a waypoint.
     */
    public TextView tvAdmin = null;
    private Button btnStart = null;
    private Button btnStart2 = null;
    private Button btnStart3 = null;
    private FloatingActionButton btnSound = null;
    private FloatingActionButton btnCode = null;
    /**
     * The same view as binding.fab, so its click shows the Snackbar whose action calls finish();
     * onBackPressed reaches that Snackbar through callOnClick when there is nothing else to step
     * back from.
     */
    private FloatingActionButton btnExit = null;
    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so runnables posted here by the timer and the toast helpers run where views may be touched.
     */
    private Handler UIhandler = new Handler();
    /**
     * Set in startBluetoothLib and disabled and nulled in stopBluetoothLib; null means no
     * bootstrap is active.
     */
    public RegionBootstrap regionBootstrap = null;

    /**
     * True while the sport chooser is on screen. The timer uses it to notice when actSport
     * switches between NONE and a sport, so the chooser is shown or hidden only on that change and
     * not on every tick.
     */
    boolean bHasSportButtons = false;

    /**
     * The timer recomputes this on every tick. It is true only while a sport is chosen, nothing is
     * armed and no finished result is on screen. The logo long press and a QR scan arm a blind
     * start only while it is true and then clear it, so one gesture arms once.
     */
    public boolean bCanBlindStart = false;
    /**
     * Counts timer ticks, one per 500 ms; the blink flags bHalf and bThird are derived from it.
     */
    public long nBlinker = 0;

    /**
     * Round counts for up to three start buttons, rewritten on each tick from the start station's
     * second course mode. btnStart's handler takes the first nonzero one, so btnStart2 and
     * btnStart3 zero the others before they delegate.
     */
    int nR2G1=0, nR2G2=0, nR2G3=0;
    /**
     * Switches the screen to QR mode: onCreate shows a generated QR bitmap in the logo and wires
     * btnCode to the scanner, and the timer shows btnCode in place of the sound button.
     */
    public boolean bQR = false;
    /**
     * Set from isMountainMan() only when sport button 1 is chosen, and cleared after the first
     * START press, so the MountainMan shortcut start in btnStart's handler fires once per
     * selection.
     */
    public boolean bCanMM = false;
    /**
     * Counts calls to requestGpsPermBk; from the second call on, the dialog also offers the app's
     * settings page.
     */
    int nCheckGps = 0;

    /**
     * Ids for menu items added in RefreshMenu and handled in onOptionsItemSelected; the same
     * numbers are passed there as the order argument, which fixes their order in the menu.
     */
    public static final int MENU_VERSION = 1;
    public static final int MENU_SETTINGS = 2;
    public static final int MENU_POINTS = 3;
    public static final int MENU_LOGOUT = 4;
    public static final int MENU_DATENSCHUTZ = 5;
    public static final int MENU_LOG_EMAIL = 6;
    public static final int MENU_LOG_DELETE = 7;
    public static final int MENU_EXIT = 8;

    /**
     * Request codes for startActivityForResult, matched against the switch in onActivityResult.
     */
    public static final int ACTIVITY_SETTINGS = 1;
    public static final int ACTIVITY_RESULT_LOGIN = 2;
    public static final int ACTIVITY_RESULTS = 4;
    public static final int ACTIVITY_CHOOSE_SPORT = 5;
    public static final int ACTIVITY_GPS_SETTINGS = 6;
    public static final int ACTIVITY_PICK_TONE_1 = 7;
    public static final int ACTIVITY_PICK_TONE_2 = 8;
    public static final int ACTIVITY_PICK_TONE_3 = 9;
    public static final int ACTIVITY_RESULT_QR = 10;
    public static final int ACTIVITY_RESULT_HTML = 11;

    /**
     * Permission codes go to onRequestPermissionsResult and REQUEST_ENABLE_BT goes to
     * onActivityResult. Sharing the value 3 with PERMISSION_REQUEST_FINE_LOCATION therefore causes
     * no mix-up. Only the fine-location code is acted on.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 3;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 4;
    private static final int REQUEST_ENABLE_BT = 3;



        /**
         * The work is split in two. Done only when bFirst is set: settings, both databases,
         * stations, pending upload count, the permission prompt, login and recovery of an
         * interrupted run. Done on every creation: views, visibilities taken from the global run
         * state, handlers, receivers and the Bluetooth check. Views must be looked up before any
         * visibility or listener call, and the timer is scheduled last, so its first tick, 500 ms
         * later, finds every field assigned.
         */
        @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        globals.log("bMbl: " + globals.isMeinberglauf());
        globals.log("bBzh: " + globals.isBergzeithelden());
        globals.log("bAal: " + globals.isAachen());

        globals.appCtx = getApplicationContext();
        // globals.mbl is the current activity, used as context by the timer runnable and other
        // code; onDestroy clears it on both of its paths.
        globals.mbl = this;

        // bFirst is true while globals.nOngoingSvc is unset. An activity created again in the same
        // process skips settings and database setup and rebuilds its screen from the global flags
        // instead.
        boolean bFirst = (globals.nOngoingSvc == null);

        globals.log("onCreate() :: " + (bFirst ? "(FIRST)" : "(RELOAD)"));

        if(bFirst)
        {

            com.pg.android.Prefs.setCreateCalled(this, true);



            if (android.os.Build.VERSION.SDK_INT > 9)
            {
                // Replaces the VM policy with one built with no checks enabled, for the rest of
                // the process.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }

            globals.log("onCreate() pre load globals");
            globals.Load(this);
            globals.log("onCreate() post load globals");

            globals.log("onCreate() pre db");
            // A failed create is only logged and startup goes on; the handles kept in globals are
            // closed in onDestroy under a lock on each handle object.
            if(!globals.createLogDb()) globals.log("FAILED TO CREATE logDb!");
            globals.m_dbLog = globals.getLogDb(false);

            if(!globals.createAppDb()) globals.log("FAILED TO CREATE appDb!");
            globals.m_dbApp = globals.getAppDb(true);
            globals.log("onCreate() post db");

            globals.log("Device:" + Build.PRODUCT + " Manufactor:" + Build.MANUFACTURER + " Brand:" + Build.BRAND + " Model:" + Build.MODEL + " Hardware:" + Build.HARDWARE);
            globals.log(" -> OS version:" + Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL + " " + Build.VERSION.BASE_OS + " " + Build.VERSION.CODENAME);
            globals.log(" -> App version:" + globals.sVersion);

            globals.log("onCreate() check pref workout");
            // Pairs with setDestroyCalled(true) at the end of a full onDestroy, so the stored flag
            // reflects whether the last run of the app passed through that shutdown.
            com.pg.android.Prefs.setDestroyCalled(this, false);



            globals.log("onCreate() pre load db");
            // Stations first come from the local app database. bNeedUpdate makes the next tick
            // show the loading header for one tick. The pending count feeds the menu, the chooser
            // label and the automatic silent upload in the timer.
            if(!globals.mblBeacons.loadBeaconsFromDb()) globals.log("FAILED TO ACCESS READ appDb!");
            globals.mblBeacons.bNeedUpdate = true;
            globals.m_nPendingUploads = getPendingResults();
            globals.log("onCreate() post load db");

        }

        globals.log("onCreate() post notification init");

        globals.log("Livecycle onCreate");

        binding = ActivityMblBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.toolbar.setTitle(R.string.title_actionbar);
        setSupportActionBar(binding.toolbar);
        // The floating exit button does not finish directly: it shows a Snackbar, and only its
        // action calls finish(), which leads to onDestroy.
        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Zum Beenden rechts antippen", Snackbar.LENGTH_LONG)
                        .setAction("Beenden", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).show();
            }
        });
        globals.log("onCreate() post binding");

        lvHdr = (LinearLayout) findViewById(R.id.header);
        tvHdr1 = (TextView) findViewById(R.id.tvHdr1);
        tvHdr2 = (TextView) findViewById(R.id.tvHdr2);
        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        tvBeacon = (TextView) findViewById(R.id.tvBeacon);
        tvStrecke = (TextView) findViewById(R.id.tvStrecke);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvResult = (TextView) findViewById(R.id.tvResult);
        tlResults = (TableLayout) findViewById(R.id.tlResults);
        tvSportLabel = (TextView) findViewById(R.id.tvSportLabel);
        tvAdmin = (TextView) findViewById(R.id.tvDistance);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart2 = (Button) findViewById(R.id.btnStart2);
        btnStart3 = (Button) findViewById(R.id.btnStart3);
        btnSound = (FloatingActionButton) findViewById(R.id.btnSoundCheck);
        btnCode = (FloatingActionButton) findViewById(R.id.btnCodeScanner);
        btnExit = (FloatingActionButton) findViewById(R.id.fab);
        globals.log("onCreate() post UI elements assignments");

        // On first start only the header, the exit button and, for admins, the distance line are
        // visible; the timer brings up the sport chooser on a later tick. On a re-created activity
        // the views follow the run state: with a result just reached, the results table replaces
        // the beacon line, the clock and START.
        if(bFirst)
        {
            lvHdr.setVisibility(View.VISIBLE);
            tvBeacon.setVisibility(View.GONE);
            tvStrecke.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            tvResult.setVisibility(View.GONE);
            tlResults.setVisibility(View.GONE);
            tvSportLabel.setVisibility(View.GONE);
            tvAdmin.setVisibility(globals.m_bAdmin ? View.VISIBLE : View.GONE);
            btnStart.setVisibility(View.GONE);
            btnStart2.setVisibility(View.GONE);
            btnStart3.setVisibility(View.GONE);
            btnSound.setVisibility(View.GONE);
            btnCode.setVisibility(View.GONE);
            btnExit.setVisibility(View.VISIBLE);
            bHasSportButtons = false;
        }
        else
        {
            lvHdr.setVisibility(View.VISIBLE);
            tvBeacon.setVisibility((globals.m_bDestReached || globals.m_bDestReachedLately) ? View.GONE : View.VISIBLE);
            tvStrecke.setVisibility(View.GONE);
            tvTime.setVisibility((globals.m_bDestReached || globals.m_bDestReachedLately) ? View.GONE : View.VISIBLE);
            tvResult.setVisibility(View.VISIBLE);
            tlResults.setVisibility((globals.m_bDestReached || globals.m_bDestReachedLately) ? View.VISIBLE : View.GONE);
            tvSportLabel.setVisibility(View.GONE);
            tvAdmin.setVisibility(globals.m_bAdmin ? View.VISIBLE : View.GONE);
            btnStart.setVisibility((globals.m_bDestReached || globals.m_bDestReachedLately) ? View.GONE : View.VISIBLE);
            btnStart2.setVisibility(View.GONE);
            btnStart3.setVisibility(View.GONE);
            // The sound check and the scanner button exclude each other through bQR: the sound
            // button shows while armed and not started in beacon mode, and the scanner while armed
            // and not finished in QR mode.
            btnSound.setVisibility((globals.m_bReadyToStart && !globals.m_bStarted && !bQR) ? View.VISIBLE : View.GONE);
            btnCode.setVisibility((globals.m_bReadyToStart && !globals.m_bDestReached && bQR) ? View.VISIBLE : View.GONE);
            btnExit.setVisibility(View.GONE);
            bHasSportButtons = false;
        }





        // All three floating buttons share one background tint and one icon tint taken from color
        // resources.
        int color = getResources().getColor(R.color.colorBtnTint);
        btnSound.setBackgroundTintList(ColorStateList.valueOf(color));
        btnCode.setBackgroundTintList(ColorStateList.valueOf(color));
        btnExit.setBackgroundTintList(ColorStateList.valueOf(color));
        color = getResources().getColor(R.color.colorFontBtn);
        btnSound.setImageTintList(ColorStateList.valueOf(color));
        btnCode.setImageTintList(ColorStateList.valueOf(color));
        btnExit.setImageTintList(ColorStateList.valueOf(color));


        // In QR mode the logo becomes a 500 x 500 QR bitmap of a fixed text. A WriterException
        // leaves the logo unchanged, while a null result from an invalid argument clears the
        // image.
        if(bQR)
        {
            try
            {
                Bitmap bitmap = TextToImageEncode("https://www.app.example");
                ivLogo.setImageBitmap(bitmap);
            } catch (WriterException e)
            {
                e.printStackTrace();
            }
        }

        globals.log("onCreate() post UI elements visibilities");

        // Each sport button first requires location permission; without it, the permission dialog
        // appears. It then requires at least one loaded station. Choosing a sport sets actSport
        // and the round target: Aachen gives 2 rounds for button 1 and 4 for buttons 2 and 3,
        // other variants 0. The timer sees actSport change on its next tick and swaps the chooser
        // for the run screen.
        binding.relLayoutMainView.btnSport1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkGpsPerm()) {
                    requestGpsPermBk();
                } else if (globals.mblBeacons.size() > 0) {
                    // Only sport 1 enables the MountainMan shortcut start handled in btnStart's
                    // click handler; buttons 2 and 3 leave bCanMM unchanged.
                    bCanMM = globals.isMountainMan();
                    globals.actSport = globals.SPORT.RUN;
                    globals.m_nRounds2Go = globals.isAachen() ? 2 : 0;
                    RefreshMenu(null);
                } else {
                    displayToastUI("Keine Stationen geladen!", 2500);
                }

            }
        });
        binding.relLayoutMainView.btnSport2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkGpsPerm()) {
                    requestGpsPermBk();
                } else if (globals.mblBeacons.size() > 0) {
                    globals.actSport = globals.SPORT.SKI;
                    globals.m_nRounds2Go = globals.isAachen() ? 4 : 0;
                    RefreshMenu(null);
                } else {
                    displayToastUI("Keine Stationen geladen!", 2500);
                }

            }
        });
        binding.relLayoutMainView.btnSport3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkGpsPerm()) {
                    requestGpsPermBk();
                } else if (globals.mblBeacons.size() > 0) {
                    globals.actSport = globals.SPORT.SNOW;
                    globals.m_nRounds2Go = globals.isAachen() ? 4 : 0;
                    RefreshMenu(null);
                } else {
                    displayToastUI("Keine Stationen geladen!", 2500);
                }

            }
        });

        // START, STOP and FERTIG share this button, and the handler checks the global state in a
        // fixed order. First a finished result, then an armed run, where a short press only hints
        // that a long press is needed. Then the one-time MountainMan shortcut, and otherwise a
        // normal arm.
        btnStart.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // After a finished run the button reads FERTIG. Clearing m_bDestReachedLately and
                // actSport sends the timer back to the sport chooser. A result link stored by
                // scoreReceiver is opened once in a browser and then cleared.
                if(globals.m_bDestReachedLately)
                {
                    globals.m_bDestReachedLately = false;
                    globals.actSport = globals.SPORT.NONE;
                    RefreshMenu(null);

                    if(!globals.m_ResultUrl.isEmpty())
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globals.m_ResultUrl));
                        startActivity(browserIntent);
                        globals.m_ResultUrl = "";
                    }
                }
                else if (globals.m_bReadyToStart)
                {
                    if(globals.isMountainMan())
                    {
                        displayToastAboveButton(btnStart,"Zum Beenden bitte l\u00e4nger dr\u00fccken",1500);
                    }
                    else
                    {
                        displayToastAboveButton(btnStart,"Zum Abbrechen bitte l\u00e4nger dr\u00fccken",1500);
                    }
                }
                else if(globals.isMountainMan() && bCanMM)
                {
                    // A MountainMan run needs no start beacon. The station with this fixed code is
                    // fed in as a ranging hit at 0.1 m with RSSI -1, the same input a QR scan
                    // gives. If the code is not in the station list nothing is fed, but the run
                    // stays armed.
                    globals.m_bReadyToStart = true;
                    globals.mblBeacons.bLookForStartBeacon = true;
                    MblBeacon b = globals.mblBeacons.fromCode("F0018B9B75094C31A9051A27D39C003C00230000");
                    if(b != null) globals.mblBeacons.UpdateBeaconsListWithRangingInfo(b, 0.1, -1, false, true);
                    bCanMM = false;
                }
                else
                {
                    // Takes the first nonzero round count. Example: course mode R2G=24 sets
                    // nR2G1=2 and nR2G2=4, so START gives 2 rounds. btnStart2 first zeroes nR2G1
                    // and nR2G3 and then clicks here, giving 4.
                    globals.m_nRounds2Go = nR2G1 > 0 ? nR2G1 : nR2G2 > 0 ? nR2G2 : nR2G3 > 0 ? nR2G3 : 0;
                    globals.m_bReadyToStart = true;

                    if(globals.isBergzeithelden())
                        globals.mblBeacons.resetBeacons(true);
                    else {
                        globals.mblBeacons.markStartBeacon();
                        globals.mblBeacons.resetBeacons(false);
                    }
                    // bLookForStartBeacon puts the station list into start search. While it is set
                    // and the run is armed but not started, the timer shows the start-automation
                    // screen, unless the selected start station still waits for its far-zone
                    // start.
                    globals.mblBeacons.bLookForStartBeacon = true;
                    if(globals.m_bLog)globals.logGPS("Startknopf gedr\u00fcckt", null, -1);
                }
            }
        });

        // Captured for the dialog builder inside the anonymous listener, where this would refer to
        // the listener itself.
        final MblActivity ctx = this;

        // The long press is the real stop. During a MountainMan run it feeds the fixed finish
        // station as a 0.1 m hit, so the run ends through the normal destination path. Otherwise,
        // when a run is armed or running and no result is shown, it asks before cancelling.
        // Returning true consumes the press, so no click follows.
        btnStart.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(globals.isMountainMan() && globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately)
                {
                    MblBeacon b = globals.mblBeacons.fromCode("F0018B9B75094C31A9051A27D39C003C00230009");
                    if(b != null) globals.mblBeacons.UpdateBeaconsListWithRangingInfo(b, 0.1, -1, false, true);
                }
                else
                {

                    if(!globals.m_bDestReachedLately && globals.m_bReadyToStart)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("Warnung");
                        builder.setMessage("M\u00f6chten Sie den Lauf wirklich abbrechen?");
                        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Confirming resets the activity state and every station, logs the
                                // stop when logging is on, and sets actSport to NONE, so the next
                                // tick shows the sport chooser and the menu regains logout.
                                globals.resetActivity(true);
                                globals.mblBeacons.resetBeacons(true);
                                if (globals.m_bLog)
                                    globals.logGPS("Ende Lauf per Stop", null, -1);
                                dialog.cancel();

                                globals.resetActivity(true);
                                globals.actSport = globals.SPORT.NONE;
                                RefreshMenu(null);
                            }
                        });
                        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
                return true;
            }
        });

        // btnStart2 and btnStart3 only choose which round count survives and then reuse btnStart's
        // click path. They are visible only on the start-station-found screen, where that path
        // reaches the branch that sets m_nRounds2Go.
        btnStart2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                nR2G1 = 0;
                nR2G3 = 0;
                btnStart.performClick();
            }
        });

        btnStart3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                nR2G1 = 0;
                nR2G2 = 0;
                btnStart.performClick();
            }
        });

        // A long press on the logo arms a blind start: no start station has to be near, every
        // station is reset before the start search begins, and m_bBlindStart changes the waiting
        // text to passing the station. Clearing bCanBlindStart makes further presses do nothing
        // until the timer allows it again.
        ivLogo.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(bCanBlindStart)
                {
                    globals.m_bReadyToStart = true;
                    globals.m_bBlindStart = true;
                    globals.mblBeacons.resetBeacons(true);
                    globals.mblBeacons.bLookForStartBeacon = true;
                    bCanBlindStart = false;
                }
                return true;
            }
        });

        // Plays sound 1 on demand; the timer shows this button only before the run starts and only
        // outside QR mode.
        btnSound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                globals.playSound(1, null, true);
            }
        });

        // Wired only in QR mode; the scanned code comes back through onActivityResult under
        // ACTIVITY_RESULT_QR.
        if(bQR) btnCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent resultIntent = new Intent(globals.appCtx, QRActivity.class);
                startActivityForResult(resultIntent, ACTIVITY_RESULT_QR);
            }
        });

        // Admin-only waypoint capture. The current position is uploaded only with a GPS fix, a
        // reported accuracy of at most 16 m and a location less than 5 s old. A location without
        // accuracy counts as 1 m, so only the fix and the age decide then. Example: 12 m and 3 s
        // old uploads; 20 m shows the bad-position toast.
        tvAdmin.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(globals.m_bAdmin)
                {
                    double accuracy = 1;
                    if (globals.m_lastLoc != null && globals.m_lastLoc.hasAccuracy())
                        accuracy = globals.m_lastLoc.getAccuracy();

                    boolean gpsOK = (globals.mLogger != null && globals.mLogger.HasFix() && accuracy <= 16.0 && System.currentTimeMillis() - globals.m_nLastLocMs < 5000);

                    if (gpsOK)
                    {
                        UploadWaypoint();
                    }
                    else
                    {
                        displayToastAboveButton(ivLogo,"Invalid or bad GPS position!",1500);
                    }

                }
                return true;
            }
        });

        globals.log("onCreate() post button handlers");

        // On first start the permission dialog comes up at once. Bergzeithelden skips the chooser
        // by preselecting RUN and shows the route line.
        if(bFirst)
        {
            if(!checkGpsPerm())
            {
                requestGpsPermBk();
            }
            if(globals.isBergzeithelden())
            {
                globals.actSport = globals.SPORT.RUN;
                tvStrecke.setVisibility(View.VISIBLE);
            }
        }


        globals.log("onCreate() pre login");
        // Receivers for replies from background tasks, registered as not exported, so only
        // broadcasts from this app reach them; mReceiver below is registered separately for
        // Bluetooth state.
        ContextCompat.registerReceiver(this, loginReceiver, new IntentFilter("com.pg.android.MSG_LOGIN_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, scoreReceiver, new IntentFilter("com.pg.android.MSG_SCORE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, checkReceiver, new IntentFilter("com.pg.android.MSG_CHECK_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, wptReceiver, new IntentFilter("com.pg.android.MSG_WAYPT_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Without a stored user the login screen opens and returns under ACTIVITY_RESULT_LOGIN.
        // With a stored user, taskCheckUser runs on the thread pool with this activity as its
        // argument.
        if(bFirst)
        {
            if(globals.g_sUser.isEmpty())
            {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
            }
            else new taskCheckUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        globals.log("onCreate() post login");

        // Register for broadcasts when bluetooth is turned on/off.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mReceiver follows Bluetooth being switched on and off; only the full onDestroy path
        // unregisters it.
        this.registerReceiver(mReceiver, filter);


        // A device without an adapter gets null and skips the prompt. A switched-off adapter
        // prompts the user to turn it on, and a refusal shows a hint through onActivityResult
        // under REQUEST_ENABLE_BT. Any exception here becomes a toast.
        try
        {
            globals.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (globals.mBluetoothAdapter != null && !globals.mBluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            displayToastUI("Allgemeiner Bluetoothfehler " + e.getLocalizedMessage(), 1500);
        }

        globals.log("onCreate() post bluetooth adapter");

        tvHdr1.setTextColor(ContextCompat.getColor(this,R.color.colorFontHeader));
        tvBeacon.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));

        // The beacon library starts here only if Bluetooth is on and no manager exists yet.
        // verifyBluetooth may show a dialog that finishes the activity when dismissed, but
        // startBluetoothLib still runs right after it.
        if (globals.mBluetoothAdapter != null && globals.mBluetoothAdapter.isEnabled())
        {
            if(globals.mBeaconManager == null)
            {
                tvHdr1.setText("Starte Bluetooth ...");
                globals.log("starting Bluetooth ...");
                try
                {
                    verifyBluetooth();
                    startBluetoothLib();
                } catch (Exception e)
                {
                    globals.log("failed to start Bluetooth: " + e.getLocalizedMessage());
                }
            }

        }

        globals.log("onCreate() post beacon manager");

        // bStartWithBtleOn starts scanning before a sport is chosen. The timer's stop rule leaves
        // the library bound while this flag is set, and switching to a sport clears it.
        if(globals.bStartWithBtleOn && !globals.g_sUser.isEmpty())
        {
            globals.log("starting BTLe ...");

            try { startBluetoothLib(); }
            catch (Exception e) {
                globals.log("failed to start BTLe: " + e.getLocalizedMessage());
            }

            globals.tStartBtle = System.currentTimeMillis();
        }

        // In sensor mode the GPS service is always started at launch, and checkGpsPerm then skips
        // the background-location check.
        if(globals.bSensor) globals.bStartWithGpsOn = true;

        // GPS starts here only on first start, with a user, with bStartWithGpsOn and with
        // permission; otherwise the timer starts it once a sport is active and m_bUseGps is set.
        if(bFirst && !globals.g_sUser.isEmpty() && globals.bStartWithGpsOn && checkGpsPerm())
        {
            globals.log("starting GPS ...");

            try { startGpsService(); }
            catch (Exception e)
            {
                globals.log("failed to start GPS: " + e.getLocalizedMessage());
            }

            globals.tStartGps = System.currentTimeMillis();
        }

        globals.log("onCreate() post gps init");

        // Recovers a run that was in progress when the process ended. The saved run is accepted
        // only if it is marked active, its station code has exactly 40 characters and it started
        // less than 6 hours ago (21,600,000 ms). The code is split 32/4/4 into the three region
        // identifiers. The station gets its start hit at the saved time, and the run resumes as
        // started with m_bRecovery set, which skips the GPS wait in the timer.
        if(bFirst)
        {
            boolean bActiv = com.pg.android.Prefs.getWorkoutActiv(this);
            String sBeacon = com.pg.android.Prefs.getWorkoutBeacon(this);
            long lStart = com.pg.android.Prefs.getWorkoutStart(this);
            if(bActiv && sBeacon.length() == 40 && System.currentTimeMillis() - lStart < 6 * 60 * 60 * 1000)
            {
                Region region = new Region("", Identifier.parse(sBeacon.substring(0, 32)), Identifier.parse(sBeacon.substring(32, 36)), Identifier.parse(sBeacon.substring(36, 40)));
                MblBeacon b = globals.mblBeacons.fromRegion(region);
                b.bIsSelStartBeacon = true;
                b.lHitTime = lStart;
                globals.actSport = com.pg.android.Prefs.getWorkoutSport(this);
                globals.lTimeStart = lStart;
                globals.m_bReadyToStart = true;
                globals.m_bStarted = true;
                showSportsButtons(false, true);
                globals.m_bRecovery = true;
                displayToastUI("Aktivit\u00e4t wiederhergestellt", 1500);
            }
            // The saved marker is cleared every time and m_bWorkoutActive reset, so the timer
            // saves the run again on its next running tick, provided a start station is selected.
            com.pg.android.Prefs.setWorkoutActiv(this, false);
            globals.m_bWorkoutActive = false;
        }

        // One timer per activity: the first tick runs after 500 ms, then one every 500 ms. Both
        // onDestroy paths cancel it. The in-progress path also nulls the field, so the next
        // onCreate schedules a fresh timer bound to the new activity's views.
        if(globals.hTimer == null)
        {
            globals.hTimer = new Timer();
            globals.hTimer.schedule(new onTimer(), 500, 500);
        }

    }


    /**
     * There are two paths. While a run is armed, running or just finished, only the timer is
     * stopped and globals.mbl cleared, so the GPS service, beacon library, receivers and databases
     * stay alive for the next activity. Otherwise the GPS service, beacon library, Bluetooth
     * receiver, notifications, databases, temporary files and settings are shut down in that
     * order. Each step has its own try, so one failure does not skip the rest, and System.exit(0)
     * ends the process.
     */
    @Override
    protected void onDestroy()
    {

        globals.log("Livecycle onDestroy");

        super.onDestroy();

        if(globals.m_bReadyToStart || globals.m_bStarted || globals.m_bDestReached || globals.m_bDestReachedLately)
        {
            if (globals.hTimer != null)
            {
                globals.hTimer.cancel();
                globals.hTimer.purge();
                globals.hTimer = null;
            }

            globals.mbl = null;

            return;
        }

        if (globals.hTimer != null)
        {
            globals.hTimer.cancel();
            globals.hTimer.purge();
        }

        try
        {
            // The stop request is sent only when a logger is bound and the service reports itself
            // running; bAppExit is set before it so the service sees the flag when the request
            // arrives.
            if (globals.mLogger != null && GPSLoggerService.m_bServiceRunning)
            {
                GPSLoggerService.bAppExit = true;
                stopGpsService();
            }

        } catch (Exception e)
        {
            globals.log(e.getLocalizedMessage());
        }

        try
        {
            stopBluetoothLib();
            unregisterReceiver(mReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from Android 8.0 (API 26), so they are dropped only
            // there; cancelAll then removes any notification this app still shows, including the
            // upload result notification.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                globals.dropNotificationChannels();
            }

            mNotificationManager.cancelAll();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Each database is closed while holding the lock on its handle object, the same object
            // the menu and getPendingResults lock before they use a database.
            synchronized (globals.m_dbApp)
            {

                if (globals.m_dbApp != null && globals.m_dbApp.isOpen()) globals.m_dbApp.close();

            }

            synchronized (globals.m_dbLog)
            {

                if (globals.m_dbLog != null && globals.m_dbLog.isOpen()) globals.m_dbLog.close();

            }


        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Files queued in arrKillFiles, such as the log copies attached to mails, are deleted
            // one by one. A failure is logged and the loop moves on to the next file.
            for (int i = 0; i < globals.arrKillFiles.size(); i++)
            {
                globals.log("killing temp file " + globals.arrKillFiles.get(i));
                File fDel = new File(globals.arrKillFiles.get(i));
                try
                {
                    fDel.delete();
                } catch (Exception e)
                {
                    globals.log(e.getLocalizedMessage());
                }
            }

        } catch (Exception e)
        {
            globals.log(e.getLocalizedMessage());
        }

        try
        {
            // The tone test flag is turned off before saving, so the next launch starts with it
            // off; the destroy marker is written only after the save.
            globals.m_bSonarTone = false;
            globals.Save(this);
            com.pg.android.Prefs.setDestroyCalled(this, true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        globals.mbl = null;

        globals.log("onDestroy() done!");
        // Ends the whole process, so static state in globals starts fresh on the next launch.
        System.exit(0);

    }


    @Override
    protected void onPause()
    {
        globals.log("Livecycle onPause");
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        globals.log("Livecycle onResume");
    }


    /**
     * Only the fine-location request is acted on, and only if the first permission in it was
     * granted. A running GPS service is stopped and, with m_bUseGps set, started again, so it runs
     * under the new permission. bStartWithGpsOn is cleared, so afterwards the timer's rule of
     * running GPS only for an active sport applies.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_FINE_LOCATION:
            {
                try
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (globals.mLogger != null && GPSLoggerService.m_bServiceRunning)
                        {
                            globals.log("stopping  GPS ...");

                            try
                            {
                                stopGpsService();
                            } catch (Exception e)
                            {
                                globals.log("failed to stop GPS: " + e.getLocalizedMessage());
                            }

                            globals.tStartGps = 0;
                        }

                        if (globals.m_bUseGps)
                        {

                            globals.log("starting GPS ...");
                            globals.bStartWithGpsOn = false;

                            try
                            {
                                startGpsService();
                            } catch (Exception e)
                            {
                                globals.log("failed to start GPS: " + e.getLocalizedMessage());
                            }

                            globals.tStartGps = System.currentTimeMillis();

                        }

                    }
                } catch (Exception e)
                {
                    globals.log("onRequestPermissionsResult Start Gps " + e.getLocalizedMessage());
                }
                break;
            }

        }

    }


    /**
     * Switches between the sport chooser and the run screen. With bShow true it shows the action
     * bar and a tall header and puts variant-specific labels on up to three sport buttons. With
     * bShow false the action bar is hidden, the header shrinks to 30 dp and the sport buttons are
     * gone. The logo and background depend on the variant checks and on m_bLogoHB, which the timer
     * sets when a start station has an HB course mode; showing the chooser clears it first.
     */
    public void showSportsButtons(boolean bShow, boolean bAnimated)
    {
        ActionBar ab = getSupportActionBar();
        int nLayoutHeight = 0;

        if (bShow) globals.m_bLogoHB = false;

        if (!globals.isBremen() && !globals.m_bLogoHB)
        {
            if (globals.isMountainMan())
            {
                Drawable dr = getResources().getDrawable(bShow ? R.drawable.logo : R.drawable.logo_invert);
                ivLogo.setImageDrawable(dr);
            }
            else
            {
                Drawable dr = getResources().getDrawable(R.drawable.logo);
                ivLogo.setImageDrawable(dr);
                binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorAccentDark));
            }
        }
        else
        {
            Drawable dr = getResources().getDrawable(R.drawable.bremen_blw_3);
            ivLogo.setImageDrawable(dr);
            binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorBremenBkMain));
        }

        if (bShow)
        {
            if (ab != null)
            {
                if(globals.isBremen())
                {
                    ab.setTitle("Bremen l\u00e4uft");
                    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBremenBkBar)));
                }
                else
                {
                    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccentDark)));
                }

                if (!globals.isMyRacePartner())
                    ab.setIcon(R.drawable.ic_launcher_bw);

                ab.show();

                ViewGroup.LayoutParams params = lvHdr.getLayoutParams();
                float scale = getResources().getDisplayMetrics().density;
                // The header height is the action bar height plus 30 dp in pixels. Example:
                // density 3.0 gives 90 px, so a 168 px action bar makes the header 258 px.
                int padding_30dp = (int) (scale * 30.0);
                nLayoutHeight = ab.getHeight() + padding_30dp;
                params.height = nLayoutHeight;
                lvHdr.setLayoutParams(params);
                lvHdr.setVisibility(View.VISIBLE);
            }

            try
            {
                if(globals.isBremen())
                {
                    binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorBremenBkMain));
                }
                else if(globals.isMyRacePartner())
                {
                    binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorMblViewBkg));
                }
                else
                {
                    Drawable img = getResources().getDrawable(R.drawable.background);
                    if (img != null) binding.relLayoutMainView.relLayoutMainView.setBackground(img);
                    else binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorMblViewBkg));
                }
            } catch (Exception e)
            {
                globals.log(e.getLocalizedMessage());
            }

            tvSportLabel.setVisibility(View.VISIBLE);
            binding.relLayoutMainView.layoutSportButtons.setVisibility(View.VISIBLE);
            binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);

            // Labels and visibility differ by variant: MyRacePartner and Bremen show one button,
            // Aachen and the default two, MountainMan three. The labels are only text; the click
            // handlers always map buttons 1, 2 and 3 to RUN, SKI and SNOW.
            if(globals.isMyRacePartner())
            {
                binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport2.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport3.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport1.setText("START SUCHEN");
                binding.relLayoutMainView.btnSport2.setText("");
                binding.relLayoutMainView.btnSport3.setText("");
                binding.relLayoutMainView.btnSport1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher_bw), null, null, null);
            }
            else if(globals.isAachen())
            {
                binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport2.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport3.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport1.setText("2 RUNDEN");
                binding.relLayoutMainView.btnSport2.setText("4 RUNDEN");
                binding.relLayoutMainView.btnSport3.setText("");
                binding.relLayoutMainView.btnSport1.setCompoundDrawables(null, null, null, null);
                binding.relLayoutMainView.btnSport2.setCompoundDrawables(null, null, null, null);
                binding.relLayoutMainView.btnSport3.setCompoundDrawables(null, null, null, null);
            }
            else if(globals.isBremen())
            {
                binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport2.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport3.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport1.setText("PARKRUN");
                binding.relLayoutMainView.btnSport2.setText("");
                binding.relLayoutMainView.btnSport3.setText("");
            }
            else if(globals.isMountainMan())
            {
                binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport2.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport3.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport1.setText("ZUGSPITZE");
                binding.relLayoutMainView.btnSport2.setText("MONT BLANC");
                binding.relLayoutMainView.btnSport3.setText("MOUNT EVEREST");
                binding.relLayoutMainView.btnSport1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                binding.relLayoutMainView.btnSport2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                binding.relLayoutMainView.btnSport3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // Each MountainMan button is colored and enabled only when j_hasEvent reports the
                // user has the matching event; otherwise it is gray and disabled.
                if(globals.j_hasEvent("mtmgsc202101")){ binding.relLayoutMainView.btnSport1.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnTintSport1))); binding.relLayoutMainView.btnSport1.setEnabled(true);}
                else { binding.relLayoutMainView.btnSport1.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY)); binding.relLayoutMainView.btnSport1.setEnabled(false); }

                if(globals.j_hasEvent("mtmgsc202102")){ binding.relLayoutMainView.btnSport2.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnTintSport2))); binding.relLayoutMainView.btnSport2.setEnabled(true);}
                else { binding.relLayoutMainView.btnSport2.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY)); binding.relLayoutMainView.btnSport2.setEnabled(false); }

                if(globals.j_hasEvent("mtmgsc202103")){ binding.relLayoutMainView.btnSport3.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnTintSport3))); binding.relLayoutMainView.btnSport3.setEnabled(true);}
                else { binding.relLayoutMainView.btnSport3.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY)); binding.relLayoutMainView.btnSport3.setEnabled(false); }

            }
            else
            {
                binding.relLayoutMainView.btnSport1.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport2.setVisibility(View.VISIBLE);
                binding.relLayoutMainView.btnSport3.setVisibility(View.GONE);
                binding.relLayoutMainView.btnSport1.setText("TRAILRUN");
                binding.relLayoutMainView.btnSport2.setText("SKITOUR");
                binding.relLayoutMainView.btnSport3.setText("");
            }

            binding.relLayoutMainView.mainView.requestLayout();



        }
        else
        {
            if (ab != null)
            {
                if (!globals.isMyRacePartner())
                    ab.setIcon(R.drawable.ic_launcher_bw);

                ab.hide();

                // The run screen keeps a 30 dp header where the hidden action bar was.
                ViewGroup.LayoutParams params = lvHdr.getLayoutParams();
                float scale = getResources().getDisplayMetrics().density;
                int padding_30dp = (int) (scale * 30.0);
                params.height = padding_30dp;
                lvHdr.setLayoutParams(params);
                lvHdr.setVisibility(View.VISIBLE);
            }

            try
            {
                if(globals.isBremen())
                {
                    binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorBremenBkMain));
                }
                else if(globals.isMyRacePartner())
                {
                    binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorMblViewBkg));
                }
                else
                {
                    binding.relLayoutMainView.relLayoutMainView.setBackgroundColor(getResources().getColor(R.color.colorMblViewBkg));
                }
            } catch (Exception e)
            {
                globals.log(e.getLocalizedMessage());
            }

            tvSportLabel.setVisibility(View.GONE);
            binding.relLayoutMainView.layoutSportButtons.setVisibility(View.GONE);
            binding.relLayoutMainView.btnSport1.setVisibility(View.GONE);
            binding.relLayoutMainView.btnSport2.setVisibility(View.GONE);
            binding.relLayoutMainView.btnSport3.setVisibility(View.GONE);

            binding.relLayoutMainView.mainView.requestLayout();


        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        RefreshMenu(menu);
        return true;
    }


    /**
     * Rebuilds the whole options menu from the current state. A non-null menu is stored in
     * globals.mainMenu, so later calls with null, after choosing a sport, finishing or an upload
     * reply, rebuild that same menu; before the first onCreateOptionsMenu the method returns at
     * once. The version item is always added. Exit, upload and privacy appear only with no run
     * started, the log items only with logging on and no run, logout only with no sport chosen,
     * and settings only for admins.
     */
    public void RefreshMenu(Menu menu)
    {

        if(menu != null)
        {
            globals.mainMenu = menu;
        }

        if(globals.mainMenu == null)
            return;

        globals.mainMenu.clear();

        getMenuInflater().inflate(R.menu.menu_mbl, globals.mainMenu);
        globals.mainMenu.add(0, MENU_VERSION, 1, globals.sVersion);
        if(!globals.m_bStarted) globals.mainMenu.add(0, MENU_EXIT, 8, "Beenden");
        if (globals.m_bAdmin) globals.mainMenu.add(0, MENU_SETTINGS, 2, "Einstellungen").setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(globals.m_bLog && !globals.m_bStarted)
        {
            globals.mainMenu.add(0, MENU_LOG_EMAIL, 6, "Logdaten versenden").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            globals.mainMenu.add(0, MENU_LOG_DELETE, 7, "Logdaten l\u00f6schen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if(!globals.m_bStarted)
            globals.mainMenu.add(0, MENU_POINTS, 3, "Ergebnisse hochladen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if(globals.actSport == globals.SPORT.NONE)
            globals.mainMenu.add(0, MENU_LOGOUT, 4, "Abmelden").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if(!globals.m_bStarted)
            globals.mainMenu.add(0, MENU_DATENSCHUTZ, 5, "Datenschutz").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The inflated tone test item is removed for non-admins; for admins its icon shows whether
        // the tone is on.
        MenuItem tone_test_item = globals.mainMenu.findItem(R.id.action_tone_test);
        if(tone_test_item != null)
            if(!globals.m_bAdmin) globals.mainMenu.removeItem(R.id.action_tone_test);
            else if(globals.m_bSonarTone) tone_test_item.setIcon(R.mipmap.ic_speaker_phone_white_48dp);
            else tone_test_item.setIcon(R.mipmap.ic_speaker_phone_white_48dp_disabled);

        // Called directly so the upload item's enabled state and icon alpha are set at once, not
        // only the next time the menu opens.
        onPrepareOptionsMenu(globals.mainMenu);
    }


    /**
     * The upload item is enabled only with at least one pending result and internet access. When
     * disabled, its icon is drawn at alpha 130 of 255, roughly half opacity. Each call runs a
     * count query through getPendingResults.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem i = menu.findItem(MENU_POINTS);
        if(i != null)
        {
            if(getPendingResults() > 0 && globals.hasInternet(globals.appCtx))
            {
                i.setEnabled(true);
                if (i.getIcon() != null)
                {
                    i.getIcon().setAlpha(255);
                }
            }
            else
            {
                i.setEnabled(false);
                if (i.getIcon() != null)
                {
                    i.getIcon().setAlpha(130); // 0-255
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection is first handed to Product_defines and then handled below; the tone test
        // returns early, and all other items fall through to the superclass.
        Product_defines.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_tone_test)
        {
            // Toggles the tone. Turning it on starts sonarTask unless one is already running, and
            // the icon follows the new state.
            globals.m_bSonarTone = !globals.m_bSonarTone;
            item.setChecked(globals.m_bSonarTone);
            if(globals.m_bSonarTone && !globals.m_bSonarToneTaskRunning)
            {
                new sonarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                item.setIcon(R.mipmap.ic_speaker_phone_white_48dp);
            } else
                item.setIcon(R.mipmap.ic_speaker_phone_white_48dp_disabled);
            return true;
        }

        switch (item.getItemId())
        {

            case MENU_DATENSCHUTZ:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_datenschutz)));
                startActivity(privacyIntent);
                break;

            case MENU_SETTINGS:
                // Settings receive the near-field thresholds for start and stop, each as an RSSI
                // value, a distance in meters and which of the two is active, written as "meter"
                // or "rssi"; the edited values come back as strings in onActivityResult.
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("rssiStart", globals.m_nNahfeldRssiStart);
                intent.putExtra("meterStart", globals.m_nNahfeldMeterStart);
                if(globals.m_bNahfeldMeterActivStart)
                    intent.putExtra("activStart", "meter");
                else
                    intent.putExtra("activStart", "rssi");

                intent.putExtra("rssiStop", globals.m_nNahfeldRssiStop);
                intent.putExtra("meterStop", globals.m_nNahfeldMeterStop);
                if(globals.m_bNahfeldMeterActivStop)
                    intent.putExtra("activStop", "meter");
                else
                    intent.putExtra("activStop", "rssi");

                intent.putExtra("sonar", globals.m_bSonarTone);

                startActivityForResult(intent, ACTIVITY_SETTINGS);
                break;

            case MENU_VERSION:
                break;

            case MENU_POINTS:
                // Manual upload. Setting m_tUploadPending also holds back the timer's automatic
                // silent upload for the next 60 s.
                tvResult.setText("");
                UploadResults();
                globals.m_tUploadPending = System.currentTimeMillis();
                break;

            case MENU_LOGOUT:
                // Logout clears the user, password and admin and log rights, saves them, and opens
                // the login screen; cancelling that screen finishes the activity through the
                // ACTIVITY_RESULT_LOGIN case.
                globals.g_nUserId = -1;
                globals.g_sUser = "";
                globals.g_sPasswd = "";
                globals.m_bAdmin = false;
                globals.m_bLog = false;
                globals.Save(this);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivityForResult(loginIntent, ACTIVITY_RESULT_LOGIN);
                break;

            case MENU_LOG_DELETE:
                // Deletes all rows of the three log tables and runs VACUUM to shrink the file,
                // then closes and reopens the handle, all while holding the lock on the old handle
                // object. Only SQLException is caught.
                if ((globals.m_dbLog != null) && globals.m_dbLog.isOpen())
                {
                    try
                    {
                        synchronized (globals.m_dbLog)
                        {
                            globals.m_dbLog.execSQL("DELETE FROM tGpsLog;");
                            globals.m_dbLog.execSQL("DELETE FROM tBeaconLog;");
                            globals.m_dbLog.execSQL("DELETE FROM tExceptionLog;");
                            globals.m_dbLog.execSQL("VACUUM;");
                            globals.m_dbLog.close();
                            globals.m_dbLog = globals.getLogDb(false);
                        }
                        globals.AfxMessageBox("Erfolgreich", "LOG Daten l\u00f6schen");
                    } catch (SQLException e)
                    {
                        globals.log(e.getLocalizedMessage());
                        globals.AfxMessageBox("Fehler:" + e.getLocalizedMessage(), "LOG Daten l\u00f6schen");
                    }
                }
                break;

            case MENU_LOG_EMAIL:
                if((globals.m_dbLog != null) && globals.m_dbLog.isOpen())
                {
                    try
                    {
                        // The log database is copied to a file named log-yyyyMMdd-HHmmss.db3 in
                        // the same folder. The handle is closed during the copy and reopened
                        // afterwards, so the copy is taken from a closed database.
                        String sIsoTimeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
                        String sDest = "log-" + sIsoTimeStamp + ".db3";
                        String filePath = globals.currentLogDbPath.replace("log.db3", sDest);
                        globals.log("dup log from " + globals.currentLogDbPath + " to " + filePath);
                        synchronized (globals.m_dbLog)
                        {
                            globals.m_dbLog.close();

                            try
                            {
                                FileInputStream inStream = new FileInputStream(globals.currentLogDbPath);
                                FileOutputStream outStream = new FileOutputStream(filePath);
                                FileChannel inChannel = inStream.getChannel();
                                FileChannel outChannel = outStream.getChannel();
                                try
                                {
                                    inChannel.transferTo(0, inChannel.size(), outChannel);
                                } catch (Exception e)
                                {
                                    globals.log(e.getLocalizedMessage());
                                }
                                inStream.close();
                                outStream.close();
                            } catch (Exception e)
                            {
                                System.out.println(e.getLocalizedMessage());
                            }

                            globals.m_dbLog = globals.getLogDb(false);
                        }

                        // The copy goes out through the Uri that getSoundUri builds for "/" plus
                        // the file name, and is queued in arrKillFiles so the full onDestroy
                        // deletes it.
                        Uri uri = globals.getSoundUri(this, "/" + sDest);

                        SendFilePerMail(uri, "LOG " + globals.g_sUser + " " + globals.Today(), "LOG " + globals.g_sUser + " ProgVersion:" + globals.sVersion);
                        globals.arrKillFiles.add(filePath);
                    } catch (Exception e)
                    {
                        globals.log(e.getLocalizedMessage());
                        globals.AfxMessageBox("Fehler:" + e.getLocalizedMessage(), "LOG Daten senden");
                    }
                }
                break;
            case MENU_EXIT:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {

            // Every settings extra is read as a string and parsed, so each one must be present and
            // numeric where a number is expected. Sonar and admin come back as numbers, and any
            // value above 0 means on.
            case ACTIVITY_SETTINGS:

                if (resultCode == RESULT_OK)
                {
                    globals.m_bNahfeldMeterActivStart = data.getStringExtra("activStart").compareToIgnoreCase("meter") == 0;
                    globals.m_nNahfeldMeterStart = Double.parseDouble(data.getStringExtra("meterStart"));
                    globals.m_nNahfeldRssiStart = Integer.parseInt(data.getStringExtra("rssiStart"));
                    globals.m_bNahfeldMeterActivStop = data.getStringExtra("activStop").compareToIgnoreCase("meter") == 0;
                    globals.m_nNahfeldMeterStop = Double.parseDouble(data.getStringExtra("meterStop"));
                    globals.m_nNahfeldRssiStop = Integer.parseInt(data.getStringExtra("rssiStop"));
                    globals.m_bSonarTone = Integer.parseInt(data.getStringExtra("sonar")) > 0;
                    globals.m_bAdmin = Integer.parseInt(data.getStringExtra("admin")) > 0;

                    globals.Save(this);
                    invalidateOptionsMenu();
                }
                break;

            // A scanned code is looked up as a station. If that station can start and a blind
            // start is allowed, the run is armed as with the logo long press. In every case a
            // found station gets a ranging hit at 0.1 m with RSSI -1, the same input the
            // MountainMan shortcut uses.
            case ACTIVITY_RESULT_QR:
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    String code = "";
                    if (bundle != null)
                    {
                        code = bundle.getString("result");
                    }

                    if(!code.isEmpty())
                    {
                        globals.log("QR: " + code);

                        MblBeacon b = globals.mblBeacons.fromCode(code);
                        if (b != null)
                        {
                            if (b.canStart() && bCanBlindStart)
                            {
                                globals.m_bReadyToStart = true;
                                globals.m_bBlindStart = true;
                                globals.mblBeacons.resetBeacons(true);
                                globals.mblBeacons.bLookForStartBeacon = true;
                                bCanBlindStart = false;
                            }
                            globals.logBeacon(b.sName, "Ranging FROM QR Distanz: 0.1");
                            globals.mblBeacons.UpdateBeaconsListWithRangingInfo(b, 0.1, -1, false, true);
                        }
                    }
                }
                break;

            case ACTIVITY_RESULT_HTML:
                // Clearing m_sTdwUrl2 marks the page opened by the timer as closed.
                globals.m_sTdwUrl2 = null;
                break;

            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_CANCELED)
                {
                    tvBeacon.setText("Bitte Bluetooth anschalten");
                    tvTime.setText("");
                    tvResult.setText("");
                    tvAdmin.setText("");
                }
                break;


            // A cancelled login shows an error dialog and finishes the activity when it is
            // dismissed. A successful login refreshes the menu and, for Bremen and MountainMan,
            // shows the sport chooser at once.
            case ACTIVITY_RESULT_LOGIN:
                if (resultCode == RESULT_CANCELED)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Anmeldung fehlgeschlagen");
                    builder.setMessage(R.string.error_invalid_login);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            globals.g_sUser = "";
                            finish();
                        }
                    });
                    builder.show();
                } else
                {
                    invalidateOptionsMenu();
                    if (globals.isBremen() || globals.isMountainMan()) showSportsButtons(true, true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Back steps down one state at a time. During a run the app moves to the background and keeps
     * timing. An armed run is cancelled, and a chosen sport returns to the chooser. Otherwise the
     * exit button's Snackbar is shown.
     */
    @Override
    public void onBackPressed()
    {
        if (globals.m_bStarted)
            moveTaskToBack(true);
        else if (globals.m_bReadyToStart)
        {
            globals.resetActivity(true);
            globals.mblBeacons.resetBeacons(true);
        }
        else if(globals.actSport != globals.SPORT.NONE && !globals.m_bStarted)
        {
            globals.resetActivity(true);
            globals.actSport = globals.SPORT.NONE;
            RefreshMenu(null);
        }
        else
            btnExit.callOnClick();

    }


    /**
     * Sets up and binds the beacon library. bind() leads to onBeaconServiceConnect, which installs
     * the notifiers and starts monitoring and ranging. Any exception is only logged.
     */
    public void startBluetoothLib()
    {
        try
        {
            org.altbeacon.beacon.logging.LogManager.setVerboseLoggingEnabled(false);
            globals.mBeaconManager = BeaconManager.getInstanceForApplication(this);
            BeaconManager.setDebug(false);

            // Returns before any setup when this activity is already bound, so a repeated call
            // while bound adds no second parser or bootstrap.
            if (globals.mBeaconManager.isBound(this))
            {
                globals.log("startbluetoothLib already bound");
                return;
            }

            // Registers a layout with three identifier fields, which is what the three-part Region
            // built in RangeBeaconsInRegion matches against.
            globals.mBeaconManager.getBeaconParsers().add(
                    new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

            // Scan settings are applied only while the library's background mode is uninitialized.
            // Scanning runs through a foreground service with notification id 50, in 1100 ms scan
            // cycles with no pause in both foreground and background. The RSSI is a running
            // average over samples from the last 3000 ms.
            if (globals.mBeaconManager.isBackgroundModeUninitialized())
            {
                globals.log("startBluetoothLib isBackgroundModeUninitialized ");
                Notification svcNotification = globals.createServiceNotification(false);
                globals.mBeaconManager.enableForegroundServiceScanning(svcNotification, 50);

                globals.mBeaconManager.setEnableScheduledScanJobs(false);
                globals.mBeaconManager.setForegroundScanPeriod(1100L);
                globals.mBeaconManager.setForegroundBetweenScanPeriod(0L);
                globals.mBeaconManager.setBackgroundScanPeriod(1100L);
                globals.mBeaconManager.setBackgroundBetweenScanPeriod(0L);
                globals.mBeaconManager.updateScanPeriods();

                BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
                RunningAverageRssiFilter.setSampleExpirationMilliseconds(3000L);
            }

            // The bootstrap region has every identifier null, so it matches any beacon of the
            // registered layouts; its callbacks arrive through the BootstrapNotifier methods of
            // this class.
            Region region = new Region("backgroundRegion", null, null, null);
            regionBootstrap = new RegionBootstrap(this, region);

            globals.mBeaconManager.bind(this);
        } catch (Exception e)
        {
            globals.log("startBluetoth setForeground " + e.getLocalizedMessage());
        }
    }


    /**
     * Undoes startBluetoothLib step by step: stop monitoring and ranging of globals.mblRegion,
     * drop all notifiers, disable the bootstrap, unbind, then turn off foreground-service
     * scanning. Each step has its own try, so one failure does not skip the rest; the bound checks
     * only log. Clearing m_bAltBeaconServiceReady makes the timer show the waiting header until
     * onBeaconServiceConnect runs again.
     */
    public void stopBluetoothLib()
    {
        globals.log("stopBluetoothLib");

        try
        {
            globals.mBeaconManager.stopMonitoringBeaconsInRegion(globals.mblRegion);
            globals.mBeaconManager.stopRangingBeaconsInRegion(globals.mblRegion);
        } catch (RemoteException e)
        {
            globals.log(e.getLocalizedMessage());
        }

        try
        {
            globals.mBeaconManager.removeAllRangeNotifiers();
            globals.mBeaconManager.removeAllMonitorNotifiers();

        } catch (Exception e)
        {
            globals.log("stopBluetoothLib removeAll*Notifiers " + e.getLocalizedMessage());
        }

        try
        {
            if (regionBootstrap != null)
            {
                regionBootstrap.disable();
                regionBootstrap = null;
                globals.log("disable region bootstrap");
            }

        } catch (Exception e)
        {
            globals.log("stopBluetoothLib sregionbootstrap " + e.getLocalizedMessage());
        }

        try
        {
            globals.mBeaconManager.unbind(this);
            globals.log("unbind mBeaconManager");
        } catch (Exception e)
        {
            globals.log("stopBluetoothLib unbind service" + e.getLocalizedMessage());
        }

        try
        {
            if (globals.mBeaconManager.isAnyConsumerBound())
            {
                globals.log("isAnyConsumerBound");
            }

            if (globals.mBeaconManager.isBound(this))
            {
                globals.log("isBound");
            }

            globals.mBeaconManager.disableForegroundServiceScanning();
            globals.log("disableForegroundServiceScanning");
        } catch (Exception e)
        {
            globals.log("stopBluetoothLib disable Foregroundservice" + e.getLocalizedMessage());
        }

        globals.m_bAltBeaconServiceReady = false;

    }


    /**
     * checkAvailability returning false is treated as Bluetooth being off. A RuntimeException from
     * it is treated as no Bluetooth LE support. Either way a dialog explains the problem, and the
     * activity finishes when the dialog is dismissed.
     */
    private void verifyBluetooth()
    {
        try
        {
            BeaconManager mgr = BeaconManager.getInstanceForApplication(this);
            if (!mgr.checkAvailability())
            {
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("Bluetooth ist nicht eingeschaltet");
                builder.setMessage("Bitte Bluetooth einschalten und App neu starten.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
                builder.show();

            }

        } catch (RuntimeException e)
        {

            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE ist nicht verf\u00fcgbar");
            builder.setMessage("Dieses Ger\u00e4t oder die Androidversion erf\u00fcllt die Vorausetzungen f\u00fcr die App nicht.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();
                }
            });
            builder.show();
        }
    }


    /**
     * Called by the library once bind() completes. All monitor and range notifiers are replaced
     * with ones that forward to this activity, so repeated connects do not pile up notifiers. The
     * service is then marked ready, and monitoring and ranging of globals.mblRegion start.
     */
    @Override
    public void onBeaconServiceConnect()
    {
        globals.mBeaconManager.removeAllMonitorNotifiers();
        globals.mBeaconManager.addMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                EnterRegion(region, true);
            }

            @Override
            public void didExitRegion(Region region)
            {
                ExitRegion(region, true);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                DetermineStateForRegion(state, region);
            }

        });

        globals.mBeaconManager.removeAllRangeNotifiers();
        globals.mBeaconManager.addRangeNotifier(new RangeNotifier()
        {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                RangeBeaconsInRegion(beacons, region);
            }
        });

        globals.log("Beaconservice Ready");
        globals.m_bAltBeaconServiceReady = true;

        try
        {
            globals.mBeaconManager.startMonitoringBeaconsInRegion(globals.mblRegion);
            globals.mBeaconManager.startRangingBeaconsInRegion(globals.mblRegion);
        } catch (RemoteException e)
        {
            globals.log(e.getLocalizedMessage());
        }
    }


    /**
     * The BootstrapNotifier callbacks from the RegionBootstrap take the same paths as the monitor
     * notifier installed in onBeaconServiceConnect.
     */
    @Override
    public void didEnterRegion(Region region)
    {
        EnterRegion(region, true);
    }

    @Override
    public void didExitRegion(Region region)
    {
        ExitRegion(region, true);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region)
    {
        DetermineStateForRegion(state, region);
    }

    /**
     * Maps the library's region state to enter or exit; any other state value is ignored.
     */
    public void DetermineStateForRegion(int state, Region region)
    {
        if (state == MonitorNotifier.OUTSIDE)
        {
            ExitRegion(region, true);
        } else if (state == MonitorNotifier.INSIDE)
        {
            EnterRegion(region, true);
        }
    }


    /**
     * Entering only logs and starts ranging again. The per-station logic runs on the range results
     * in RangeBeaconsInRegion. bFromBeacon false labels the event as GPS-caused in both logs.
     */
    public void EnterRegion(Region region, boolean bFromBeacon)
    {
        final boolean bFromGps = !bFromBeacon;
        globals.logBeacon(region.getUniqueId(), bFromGps ? "Enter From GPS" : "Enter");
        globals.log("EnterRegion: " + (bFromGps ? "Enter FROM GPS " : "Enter ") + region.getUniqueId());

        try
        {
            globals.mBeaconManager.startRangingBeaconsInRegion(globals.mblRegion);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Exiting only logs; a station counts as left only through the missed-reading count in
     * RangeBeaconsInRegion.
     */
    public void ExitRegion(Region region, boolean bFromBeacon)
    {
        final boolean bFromGps = !bFromBeacon;
        globals.logBeacon(region.getUniqueId(), bFromGps ? "Exit From GPS" : "Exit");
        globals.log("ExitRegion: " + (bFromGps ? "Exit FROM GPS " : "Exit ") + region.getUniqueId());
    }


    /**
     * Runs once per ranging cycle. bTemp is cleared on every station and set again on each one
     * seen in this cycle, so the loop at the end can count misses for stations that were not seen.
     */
    void RangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
    {

        for (MblBeacon b : globals.mblBeacons)
        {
            b.bTemp = false;
        }

        for (Beacon beacon : beacons)
        {

            // Readings with RSSI 0 or a negative distance are skipped, and so are beacons that
            // match no station.
            if(beacon.getRssi() == 0 || beacon.getDistance() < 0) continue;

            Region beaconRegion = new Region("", beacon.getId1(), beacon.getId2(), beacon.getId3());
            MblBeacon b = globals.mblBeacons.fromRegion(beaconRegion);
            if(b == null) continue;

            // A station not yet in Bluetooth range needs two good readings before EnterRegionMbl
            // runs. The first reading sets nGoodRanges to 1, and the second sets it to 2, which
            // passes the > 1 test and resets it to 0.
            if (!b.bInRangeBT)
            {
                b.nGoodRanges++;
                if (b.nGoodRanges > 1)
                {
                    globals.log("RangeBeaconsInRegion: implicit EnterRegion by BT for '" + b.sName + "'");
                    globals.logBeacon(b.sName, "implicit EnterRegion by BT for " + b.sName);
                    globals.mblBeacons.EnterRegionMbl(b, true);
                    b.nGoodRanges = 0;
                }
            }

            double dist = beacon.getDistance();
            // For Bergzeithelden the measured distance is replaced by one meter less than the stop
            // near-field distance. Example: with m_nNahfeldMeterStop 3.0, every reading is passed
            // on as 2.0 m.
            if(globals.isBergzeithelden())
                dist = globals.m_nNahfeldMeterStop - 1;

            globals.logBeacon(b.sName, "Ranging FROM BT Distanz:" + dist);
            globals.mblBeacons.UpdateBeaconsListWithRangingInfo(b, dist, beacon.getRssi(), false, false);
            b.bTemp = true;
            // Any reading resets the miss count, so only misses in a row lead to an exit.
            b.nFailedRanges = 0;

        }

        // A station in range that was not seen this cycle adds one miss. At the sixth miss in a
        // row (> 5) ExitRegionMbl runs, which is roughly 6.6 s without a reading at the 1100 ms
        // scan period set in startBluetoothLib.
        for (MblBeacon b : globals.mblBeacons)
        {
            if (b.bInRangeBT && !b.bTemp)
            {
                b.nFailedRanges++;
                if (b.nFailedRanges > 5)
                {
                    globals.log("RangeBeaconsInRegion: implicit ExitRegion by BT for '" + b.sName + "'");
                    globals.logBeacon(b.sName, "implicit ExitRegion by BT for " + b.sName);
                    globals.mblBeacons.ExitRegionMbl(b, true);
                }
            }
        }
    }


    // --- timer ---------------------------------------------------------------

    public class onTimer extends TimerTask
    {
        /**
         * Runs on the Timer thread every 500 ms and posts the screen update to UIhandler, because
         * views may only be changed on the main thread; the page check at the end of this method
         * runs on the timer thread itself.
         */
        public void run()
        {
            final long tNow = System.currentTimeMillis();

            if(globals.m_bDIAGNOSE && tNow - globals.m_tAppStart < 5000) globals.log("onTimer() pre");

            // The posted runnable returns early after loading stations, starting a server fetch,
            // the one-tick loading header, and each start or stop of Bluetooth or GPS. Each tick
            // therefore does at most one of these, and the screen below is drawn on a later tick.
            UIhandler.post(new Runnable()
            {
                public void run()
                {
                    // mbl is the current activity from globals and serves only as context; the
                    // views changed below belong to the activity that created this timer.
                    final MblActivity mbl = globals.mbl;
                    final long tNow = System.currentTimeMillis();

                    if (globals.m_bDIAGNOSE && tNow - globals.m_tAppStart < 5000)
                        globals.log("UIhandler() pre");

                    boolean bUser = !globals.g_sUser.isEmpty();

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int h = Math.min(dm.widthPixels,dm.heightPixels);
                    int w = Math.max(dm.widthPixels,dm.heightPixels);
                    double nDensity = Math.max(dm.scaledDensity, 1);
                    // Blink phases: nBlinker/2 changes once per second. bHalf is true on odd
                    // seconds, so text tied to it shows 1 s and hides 1 s. bThird is false only
                    // when the second is a multiple of 3, so text tied to it shows 2 s and hides 1
                    // s. Example: ticks 6 and 7 give second 3, with bHalf true and bThird false.
                    boolean bHalf = nBlinker/2 % 2 != 0;
                    boolean bThird = nBlinker/2 % 3 != 0;

                    nBlinker++;

                    tvHdr1.setTextColor(ContextCompat.getColor(mbl,R.color.colorFontHeader));
                    tvBeacon.setTextColor(ContextCompat.getColor(mbl,R.color.colorPrimary));

                    long lNow = System.currentTimeMillis();

                    // Stations are loaded only when no run is armed, running or finished. When a
                    // server fetch has finished (m_bGetBeaconsDone), stations are reloaded from
                    // the database, and m_bGotBeaconsFromServer stops further fetches.
                    if (!globals.m_bReadyToStart && !globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately && globals.mblBeacons != null)
                    {

                        if(globals.m_bGetBeaconsDone)
                        {
                            tvHdr1.setText("Lade Daten ...");
                            globals.mblBeacons.loadBeaconsFromDb();
                            globals.m_bGetBeaconsDone = false;
                            globals.mblBeacons.bNeedUpdate = true;
                            globals.m_bGotBeaconsFromServer = true;
                            displayToastUI("Stationen erfolgreich geladen", 1500);
                            return;
                        }

                        // A server fetch is tried at most every 5 s, not sooner than 2 s after app
                        // start, only with a user, and only until one fetch has finished. The
                        // timestamp advances even without internet, so retries keep the 5 s
                        // spacing.
                        if(bUser && lNow - globals.m_tAppStart > 2000 && lNow - globals.m_tLoadBeaconsFromServer > 5000 && !globals.m_bGotBeaconsFromServer)
                        {
                            if(globals.hasInternet(mbl)  && !globals.m_bGetBeaconsRunning)
                            {
                                globals.m_bGetBeaconsDone = false;
                                globals.getBeaconsFromServer(mbl);
                            }
                            globals.m_tLoadBeaconsFromServer = lNow;
                            return;
                        }

                    }


                    // Silent automatic upload of pending results. It needs a user, internet, 3 s
                    // since app start, 60 s since the last upload attempt, no upload or station
                    // fetch running, and no run in any phase. m_bUploadSilent stops scoreReceiver
                    // from storing the result link.
                    if(bUser && globals.hasInternet(mbl) && lNow - globals.m_tAppStart > 3000 && lNow - globals.m_tUploadPending > 60000 && globals.m_nPendingUploads > 0 &&
                        !globals.m_bResultUploadRunning && !globals.m_bGetBeaconsRunning && !globals.m_bReadyToStart && !globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately)
                    {
                        globals.m_bUploadSilent = true;
                        UploadResults();
                        globals.m_tUploadPending = lNow;
                    }

                    // bNeedUpdate costs exactly one tick: the header shows the loading text, and
                    // the rest of the screen waits for the next tick.
                    if(globals.mblBeacons.bNeedUpdate)
                    {
                        tvHdr1.setText("Lade Stationen ...");
                        globals.mblBeacons.bNeedUpdate = false;
                        return;
                    }

                    boolean bSportActiv = globals.actSport != globals.SPORT.NONE;

                    // With a sport chosen, the beacon library is bound if it is not, unless a
                    // finished result is on screen. Without a sport it is unbound again, except
                    // while bStartWithBtleOn keeps it on from startup.
                    if(bUser && bSportActiv && globals.mBeaconManager != null && !globals.mBeaconManager.isBound(mbl) && !globals.m_bDestReachedLately)
                    {

                        globals.log("starting BTLe ...");

                        try
                        {
                            startBluetoothLib();
                        } catch (Exception e)
                        {
                            globals.log("failed to start BTLe: " + e.getLocalizedMessage());
                        }

                        globals.tStartBtle = System.currentTimeMillis();
                        return;
                    }

                    if(!bSportActiv && globals.mBeaconManager != null && globals.mBeaconManager.isBound(mbl) && !globals.bStartWithBtleOn)
                    {
                        globals.log("stopping  BTLe ...");

                        try
                        {
                            stopBluetoothLib();
                        } catch (Exception e)
                        {
                            globals.log("failed to stop BTLe: " + e.getLocalizedMessage());
                        }

                        globals.tStartBtle = 0;
                        return;
                    }

                    // The GPS service follows the same rule, using m_bUseGps. It is started for an
                    // active sport if it is not running, and stopped when GPS is off or no sport
                    // is chosen, except while bStartWithGpsOn keeps it on.
                    if (bUser && globals.m_bUseGps && bSportActiv && (globals.mLogger == null || !GPSLoggerService.m_bServiceRunning) && !globals.m_bDestReachedLately)
                    {

                        globals.log("starting GPS ...");

                        try
                        {
                            startGpsService();
                        } catch (Exception e)
                        {
                            globals.log("failed to start GPS: " + e.getLocalizedMessage());
                        }

                        globals.tStartGps = System.currentTimeMillis();

                        return;
                    }

                    if ((!globals.m_bUseGps || !bSportActiv) && globals.mLogger != null && GPSLoggerService.m_bServiceRunning && !globals.bStartWithGpsOn)
                    {
                        globals.log("stopping GPS ...");

                        try
                        {
                            stopGpsService();
                        } catch (Exception e)
                        {
                            globals.log("failed to stop GPS: " + e.getLocalizedMessage());
                        }

                        globals.tStartGps = 0;
                        return;
                    }

                    // ------------------------------------------------------------------------------

                    MblBeacon bBestBeacon = null;

                    // getBestBeacons runs before the selection fields are read, and the locals
                    // keep this tick's values for every branch below.
                    globals.mblBeacons.getBestBeacons();

                    MblBeacon bSelStartBeacon = globals.mblBeacons.bSelStartBeacon;
                    MblBeacon bSelStopBeacon = globals.mblBeacons.bSelStopBeacon;
                    bBestBeacon = globals.mblBeacons.bBestBeacon;
                    MblBeacon bStartBeacon = globals.mblBeacons.bBestStartBeacon;
                    MblBeacon bStopBeacon = globals.mblBeacons.bBestStopBeacon;
                    MblBeacon bCheckBeacon = globals.mblBeacons.bBestCheckBeacon;


                    // Elapsed run time in whole seconds, 0 until the run has started; station
                    // hints below wait until it passes 5 s.
                    long lTime = 0;
                    if (globals.m_bStarted && globals.lTimeStart > 0)
                        lTime = (System.currentTimeMillis() - globals.lTimeStart) / 1000;

                    // Header warnings in order of priority: no Bluetooth, then waiting for the
                    // beacon service with a sport chosen, then no stations. Later branches of this
                    // tick may overwrite the header.
                    if (globals.mBluetoothAdapter == null || !globals.mBluetoothAdapter.isEnabled())
                    {
                        tvHdr1.setText("Kein Bluetooth!");
                    } else if (bSportActiv && !globals.m_bAltBeaconServiceReady)
                    {
                        tvHdr1.setText("Warte auf Bluetooth ...");
                    } else if (globals.mblBeacons.size() == 0)
                    {
                        tvHdr1.setText("Keine Stationen");
                    }

                    // On the chooser screen the header shows the user, with " | A" for admin and "
                    // | L" for logging. The label below asks for a sport, reports missing location
                    // access, or shows the pending upload count in a smaller size.
                    if(!bSportActiv)
                    {
                        tvHdr1.setText(globals.g_sUser + (globals.m_bAdmin ? " | A" : "") + (globals.m_bLog ? " | L" : ""));
                        if(globals.isMountainMan())
                        {
                            tvSportLabel.setText("");
                            tvSportLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                        }
                        else if (!checkGpsPerm())
                        {
                            tvSportLabel.setText("Kein Standortzugriff");
                            tvSportLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                        }
                        else if (globals.m_nPendingUploads > 0)
                        {
                            tvSportLabel.setText(String.format("Ergebnisse zum Hochladen: %d", globals.m_nPendingUploads));
                            tvSportLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                        } else
                        {
                            tvSportLabel.setText(R.string.msg_choose_sports);
                            tvSportLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                        }
                    }

                    // Switching to the chooser hides every run view and shows the exit button.
                    // showSportsButtons runs only when the label is not already visible. Switching
                    // to a sport does the reverse and clears both start flags, so from then on
                    // Bluetooth and GPS follow the active sport alone.
                    if (!bSportActiv && !bHasSportButtons)
                    {
                            tvBeacon.setVisibility(View.GONE);
                            tvBeacon.setText("");
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            tvStrecke.setVisibility(View.GONE);
                            tvTime.setVisibility(View.GONE);

                            tlResults.setVisibility(View.GONE);
                            tvResult.setVisibility(View.GONE);
                            btnStart.setVisibility(View.GONE);
                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);
                            btnSound.setVisibility(View.GONE);
                            btnCode.setVisibility(View.GONE);
                            btnExit.setVisibility(View.VISIBLE);

                            if(tvSportLabel.getVisibility() != View.VISIBLE) showSportsButtons(true, true);
                            bHasSportButtons = true;
                    }
                    else if (bSportActiv && bHasSportButtons)
                    {
                            showSportsButtons(false, true);
                            tvBeacon.setVisibility(View.VISIBLE);
                            btnExit.setVisibility(View.GONE);
                            globals.bStartWithBtleOn = false;
                            globals.bStartWithGpsOn = false;
                            bHasSportButtons = false;

                            btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);
                    }



                    // The logo long press can arm a blind start only with a sport chosen, nothing
                    // armed and no result on screen.
                    if (bSportActiv && !globals.m_bReadyToStart && !globals.m_bDestReachedLately) {
                        ivLogo.setEnabled(true);
                        bCanBlindStart = true;
                    } else {
                        ivLogo.setEnabled(false);
                        bCanBlindStart = false;
                    }

                    // Without location permission a chosen sport cannot go on: START is hidden and
                    // disabled, and the tick ends with a blinking hint.
                    if(bSportActiv && !checkGpsPerm())
                    {
                            tvHdr1.setText("GPS deaktiviert");
                            tvBeacon.setText((bHalf) ? "Kein Standortzugriff" : "");
                            btnStart.setVisibility(View.GONE);
                            btnStart.setText("---");
                            btnStart.setEnabled(false);
                            return;
                    }

                    // After GPS starts, the screen waits up to 20 s for a position with accuracy
                    // of at most 16 m. For MountainMan users other than "tester" (any case), it
                    // waits with no time limit. Recovery and sensor mode skip the wait. Once it
                    // passes, tStartGps is cleared so later ticks skip this check. Example:
                    // started 8 s ago at 25 m shows the search text; at 21 s the screen goes on.
                    if (bSportActiv && globals.tStartGps != 0)
                    {
                        if ((globals.m_lastLoc == null || globals.m_lastLoc.getAccuracy() > 16.0) && (System.currentTimeMillis() - globals.tStartGps < 20000 ||
                            (globals.isMountainMan() && globals.g_sUser.compareToIgnoreCase("tester") != 0)) && !globals.m_bRecovery && !globals.bSensor)
                        {
                            tvHdr1.setText("Suche Standort ...");
                            tvHdr2.setText((bThird) ? "GPS ..." : "");
                            tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                            tvBeacon.setText((bHalf) ? "Warte auf Standort" : "");
                            return;
                        }
                        globals.tStartGps = 0;
                    }

                    // The main screen states follow, and the first match wins. First a result just
                    // shown, then MountainMan ready, then the beacon states: step away, start
                    // station found, armed, running, destination reached. Last comes the search
                    // text, when a sport is active, nothing is armed, and either no start station
                    // or no location is known.
                    if (bSportActiv && globals.m_bDestReachedLately)
                    {
                            tvHdr1.setText("!!! Super !!!");
                    }
                    else if (globals.isMountainMan() && bSportActiv && !globals.m_bStarted)
                    {
                            // MountainMan needs no station, so START is offered as soon as a sport
                            // is chosen.
                            tvHdr1.setText("Startklar!");

                            tvBeacon.setVisibility(View.VISIBLE);
                            tvBeacon.setText((bThird) ? "- Startklar -" : "");
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setText("START");
                            btnStart.setEnabled(true);
                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);

                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText("Dr\u00fccke auf START\r\num deine Aktivit\u00e4t\r\naufzuzeichnen");
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                            tvResult.setVisibility(View.GONE);
                            tvResult.setText("");
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            btnSound.setVisibility(View.GONE);
                            btnCode.setVisibility(View.GONE);
                    }
                    else if (!bSportActiv || globals.m_bReadyToStart || (bStartBeacon != null && globals.m_lastLoc != null))
                    {
                        // user has to step away from the start station (too close, or still waiting for the far zone start beacon)
                        boolean bStepAway = bSportActiv && globals.m_bReadyToStart && !globals.m_bStarted && globals.mblBeacons.bLookForStartBeacon
                                && bSelStartBeacon != null && bSelStartBeacon.bLookForFernzoneStartBeacon && !globals.m_bBlindStart;

                        // Before arming, the user is also told to step away when the nearest start
                        // station is in Bluetooth range, or closer than its start distance.
                        // Stations without Bluetooth get 1.5 times that distance. Admins with a
                        // Bluetooth station use the near-field start meters instead. Example:
                        // lDistStart 10 m without Bluetooth means stepping away at 12 m, while
                        // START is offered at 16 m.
                        if (bSportActiv && !globals.m_bReadyToStart && !globals.m_bStarted && bStartBeacon != null)
                        {
                            if (bStartBeacon.bHasBT && bStartBeacon.bInRangeBT)
                            {
                                bStepAway = true;
                            }
                            else
                            {
                                double dLimit1 = globals.m_bAdmin && bStartBeacon.bHasBT ? globals.m_nNahfeldMeterStart : bStartBeacon.lDistStart;
                                if (bStartBeacon.fDistance < dLimit1 * (bStartBeacon.bHasBT ? 1 : 1.5))
                                    bStepAway = true;
                            }
                        }

                        if (bStepAway)
                        {
                            tvHdr1.setText("Startstation gefunden");

                            tvBeacon.setVisibility(View.VISIBLE);
                            tvBeacon.setText(((bThird) ? (bSelStartBeacon != null ? bSelStartBeacon.sName : bStartBeacon != null ? bStartBeacon.sName : "Startstation") : ""));
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            // While armed the button stays STOP, so the run can still be
                            // cancelled; before arming, START stays hidden until the user is far
                            // enough away.
                            if (globals.m_bReadyToStart)
                            {
                                btnStart.setVisibility(View.VISIBLE);
                                btnStart.setText(getString(R.string.btn_stop));
                                btnStart.setEnabled(true);
                            } else
                            {
                                btnStart.setVisibility(View.GONE);
                                btnStart.setText("START");
                                btnStart.setEnabled(false);
                            }

                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);

                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText("Entferne Dich einige Meter\r\nvon der Startstation");
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                            tvResult.setVisibility(View.GONE);
                            tvResult.setText("");
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            btnSound.setVisibility(View.GONE);
                            btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);

                            String sCourseMode = bSelStartBeacon != null ? bSelStartBeacon.j_getCourseMode() : bStartBeacon != null ? bStartBeacon.j_getCourseMode() : "";
                            String sCourseMode2 = bSelStartBeacon != null ? bSelStartBeacon.j_getCourseMode2() : bStartBeacon != null ? bStartBeacon.j_getCourseMode2() : "";

                            // HB course modes switch the logo to the Bremen image: plain HB with
                            // no second mode, or HB1 to HB3 as second mode. m_bLogoHB keeps the
                            // image from being set again on every tick.
                            if (((sCourseMode != null && sCourseMode.compareToIgnoreCase("HB") == 0) && (sCourseMode2 == null || sCourseMode2.isEmpty())) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB1") == 0) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB2") == 0) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB3") == 0))
                            {
                                if (!globals.m_bLogoHB)
                                {
                                    globals.m_bLogoHB = true;
                                    Drawable dr = getResources().getDrawable(R.drawable.bremen_blw_3);
                                    ivLogo.setImageDrawable(dr);
                                }
                            }
                        }
                        else if (bSportActiv && !globals.m_bReadyToStart && !globals.m_bStarted && bStartBeacon != null && !bStartBeacon.bInRangeBT)
                        {
                            // Start station found and far enough away. START is offered, and the
                            // station's second course mode may add buttons with round choices.
                            tvHdr1.setText("Startstation gefunden");

                            tvBeacon.setVisibility(View.VISIBLE);
                            tvBeacon.setText((bThird) ? bStartBeacon.sName : "");
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setText("START");
                            btnStart.setEnabled(true);

                            String sCourseMode = bStartBeacon.j_getCourseMode();
                            String sCourseMode2 = bStartBeacon.j_getCourseMode2();

                            // "R2G=" followed by up to three digits gives the round counts for up
                            // to three buttons, and a missing digit gives 0. Example: "R2G=24"
                            // gives 2, 4 and 0, so START reads "2 Runden" and btnStart2 "4
                            // Runden". With "R2G=3" alone, START keeps its text.
                            if (sCourseMode2 != null && sCourseMode2.length() > 4 && sCourseMode2.substring(0, 4).compareToIgnoreCase("R2G=") == 0)
                            {
                                nR2G1 = sCourseMode2.length() > 4 ? Integer.parseInt(sCourseMode2.substring(4, 5)) : 0;
                                nR2G2 = sCourseMode2.length() > 5 ? Integer.parseInt(sCourseMode2.substring(5, 6)) : 0;
                                nR2G3 = sCourseMode2.length() > 6 ? Integer.parseInt(sCourseMode2.substring(6, 7)) : 0;

                                if (nR2G2 > 0 || nR2G3 > 0)
                                {
                                    btnStart.setText(nR2G1 + (nR2G1 > 1 ? " Runden" : " Runde"));
                                    btnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                }

                                if (nR2G2 > 0)
                                {
                                    btnStart2.setText(nR2G2 + (nR2G2 > 1 ? " Runden" : " Runde"));
                                    btnStart2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    btnStart2.setEnabled(true);
                                    btnStart2.setVisibility(View.VISIBLE);
                                }
                                if (nR2G3 > 0)
                                {
                                    btnStart3.setText(nR2G3 + (nR2G3 > 1 ? " Runden" : " Runde"));
                                    btnStart3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    btnStart3.setEnabled(true);
                                    btnStart3.setVisibility(View.VISIBLE);
                                }
                            } else if (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB1") == 0)
                            {
                                // HB1 offers 1 or 2 rounds. HB2 and HB3 add a third button that
                                // also sets 2 rounds and differs from button 2 only in its label.
                                btnStart.setText("1 Runde\r\n5 KM");
                                btnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                btnStart2.setVisibility(View.VISIBLE);
                                btnStart2.setText("2 Runden\r\n10 KM");
                                btnStart2.setEnabled(true);
                                btnStart2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                nR2G1 = 1;
                                nR2G2 = 2;
                                nR2G3 = 0;
                            } else if (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB2") == 0)
                            {
                                btnStart.setText("1 Runde\r\n5 KM");
                                btnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                btnStart2.setVisibility(View.VISIBLE);
                                btnStart2.setText("2 Runden\r\n10 KM");
                                btnStart2.setEnabled(true);
                                btnStart2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                btnStart3.setVisibility(View.VISIBLE);
                                btnStart3.setText("10 Meilen\r\n16 KM");
                                btnStart3.setEnabled(true);
                                btnStart3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                nR2G1 = 1;
                                nR2G2 = 2;
                                nR2G3 = 2;
                            } else if (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB3") == 0)
                            {
                                btnStart.setText("1 Runde\r\n5 KM");
                                btnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                btnStart2.setVisibility(View.VISIBLE);
                                btnStart2.setText("2 Runden\r\n10 KM");
                                btnStart2.setEnabled(true);
                                btnStart2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                btnStart3.setVisibility(View.VISIBLE);
                                btnStart3.setText("Halb-Marathon\r\n5 + 16 KM");
                                btnStart3.setEnabled(true);
                                btnStart3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                nR2G1 = 1;
                                nR2G2 = 2;
                                nR2G3 = 2;
                            } else
                            {
                                // Any other mode clears the round counts, so START sets
                                // m_nRounds2Go to 0.
                                nR2G1 = nR2G2 = nR2G3 = 0;
                                btnStart2.setVisibility(View.GONE);
                                btnStart3.setVisibility(View.GONE);
                            }

                            if (((sCourseMode != null && sCourseMode.compareToIgnoreCase("HB") == 0) && (sCourseMode2 == null || sCourseMode2.isEmpty())) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB1") == 0) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB2") == 0) || (sCourseMode2 != null && sCourseMode2.compareToIgnoreCase("HB3") == 0))
                            {
                                if (!globals.m_bLogoHB)
                                {
                                    globals.m_bLogoHB = true;
                                    Drawable dr = getResources().getDrawable(R.drawable.bremen_blw_3);
                                    ivLogo.setImageDrawable(dr);
                                }
                            }

                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText("Bereit zum Start?\r\nKontrolliere deine Ausr\u00fcstung.\r\n\r\nDr\u00fccke dann auf START");
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                            tvResult.setVisibility(View.GONE);
                            tvResult.setText("");
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            // On bThird ticks the sound button tint is the color plus 0x30000000,
                            // which changes only the top (alpha) byte of the packed ARGB int, so
                            // the button pulses.
                            int color = getResources().getColor(R.color.colorBtnTint);
                            btnSound.setVisibility(!bQR ? View.VISIBLE : View.GONE);
                            btnSound.setBackgroundTintList( (bThird) ? ColorStateList.valueOf(color + 0x30000000) : ColorStateList.valueOf(color));
                            btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);

                        } else if (bSportActiv && globals.m_bReadyToStart && !globals.m_bStarted && globals.mblBeacons.bLookForStartBeacon && (bSelStartBeacon == null || !bSelStartBeacon.bLookForFernzoneStartBeacon) ) // start initiated, wait for hit
                        {
                            // Armed and waiting for the start hit: the clock shows zero, STOP
                            // stays available, and the text tells the user to approach the start
                            // station, or to pass it for a blind start.
                            tvHdr1.setText("Startautomatik aktiv");

                            tvBeacon.setVisibility(View.VISIBLE);
                            tvBeacon.setText(bSelStartBeacon != null ? bSelStartBeacon.sName : bStartBeacon != null ? bStartBeacon.sName : (bThird) ? "AUTOSTART" : "");
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setText(getString(R.string.btn_stop));
                            btnStart.setEnabled(true);
                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);

                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText("00:00:00");
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 49);

                            String sMsg = "STARTAUTOMATIK AKTIV\r\n\r\nVerstaue dein Smartphone und\r\ngehe dicht an die Startstation.\r\nWenn Du das Startsignal h\u00f6rst,\r\nlauf los!";
                            if(globals.m_bBlindStart) sMsg = "STARTAUTOMATIK AKTIV\r\n\r\nVerstaue dein Smartphone und\r\npassiere die Startstation.\r\nWenn Du das Startsignal h\u00f6rst,\r\nbeginnt die Zeitmessung!";

                            tvResult.setVisibility(View.VISIBLE);
                            tvResult.setText(sMsg);
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            int color = getResources().getColor(R.color.colorBtnTint);
                            btnSound.setVisibility(!bQR ? View.VISIBLE : View.GONE);
                            btnSound.setBackgroundTintList( (bThird) ? ColorStateList.valueOf(color + 0x30000000) : ColorStateList.valueOf(color));
                            btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);
                        }
                        else if (bSportActiv && globals.m_bStarted && globals.lTimeStart > 0 && !globals.m_bDestReached && !globals.m_bDestReachedLately)
                        {
                            // Running: the clock is computed from lTimeStart on every tick. The
                            // hint names the stop station when it is the next target, otherwise an
                            // unhit check station, and otherwise shows round progress or
                            // encouragement. MountainMan shows elevation and distance instead.
                            tvHdr1.setText("Zeitmessung l\u00e4uft");
                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setText(getString(R.string.btn_stop));
                            btnStart.setEnabled(true);
                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);
                            String sTime = globals.isMountainMan() ? "Zeit: " + globals.getDurationBreakdown(System.currentTimeMillis() - globals.lTimeStart) : globals.getDurationBreakdown(System.currentTimeMillis() - globals.lTimeStart);
                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText(sTime);
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globals.isMountainMan() ? 28 : 49);

                            tvBeacon.setVisibility(View.VISIBLE);
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            tvResult.setVisibility(View.VISIBLE);
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                            if (globals.isMountainMan())
                            {
                                tvBeacon.setLines(2);
                                tvBeacon.setText(String.format("H\u00f6henmeter\r\n%.0f", globals.m_fActEle));
                                tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 39);
                                tvBeacon.setTextColor(ContextCompat.getColor(mbl,R.color.colorFont));

                                tvResult.setText(String.format("km: %.2f", globals.m_fActDist / 1000.0));
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                            } else if (bStopBeacon != null && (!globals.m_bCourseR2Go || (globals.m_nRounds2Go - globals.m_nRoundsDone <= 1 && globals.m_bCheckFlag)) && lTime > 5)
                            {
                                // The stop station is shown when rounds are not counted, or when
                                // at most one round is left and m_bCheckFlag is set. Example: 4
                                // rounds to go with 3 done leaves 1.
                                tvBeacon.setText(bStopBeacon.sName);

                                tvResult.setText("N\u00e4here Dich der Zielstation \r\nbis Du den Jubel h\u00f6rst!");
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            } else if (bCheckBeacon != null && (!bCheckBeacon.bIsCheckedCheckBeacon || globals.m_bCourseR2Go) && !bCheckBeacon.bHasHit && lTime > 5)
                            {
                                tvBeacon.setText(bCheckBeacon.sName);

                                tvResult.setText("N\u00e4here Dich der Station\r\nbis Du das Signal h\u00f6rst!");
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            } else if (globals.m_bCourseR2Go)
                            {
                                // The round shown counts from 1: with 0 rounds done out of 2, it
                                // reads "Runde 1 von 2".
                                tvBeacon.setText("Runde " + (globals.m_nRoundsDone + 1) + " von " + globals.m_nRounds2Go);

                                tvResult.setText("Hop Hop Hop!");
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                            } else
                            {
                                tvBeacon.setText((lTime > 60) ? "Weiter geht's !" : "Auf geht's !");

                                tvResult.setText("Hop Hop Hop!");
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                            }

                            btnSound.setVisibility(View.GONE);
                            btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);

                            // The first running tick after a start or recovery saves the run
                            // (sport, start time, start station code) so onCreate can resume it if
                            // the process ends. m_bWorkoutActive stops it from being saved again
                            // on every tick. Without a selected start station nothing is saved,
                            // but the flag is still set.
                            if (!globals.m_bWorkoutActive)
                            {
                                if (bSelStartBeacon != null)
                                {
                                    com.pg.android.Prefs.setWorkoutActiv(mbl, true);
                                    com.pg.android.Prefs.setWorkoutSport(mbl, globals.actSport);
                                    com.pg.android.Prefs.setWorkoutStart(mbl, globals.lTimeStart);
                                    com.pg.android.Prefs.setWorkoutBeacon(mbl, bSelStartBeacon.getCodeHex());
                                }
                                globals.m_bWorkoutActive = true;
                            }
                        } else if (bSportActiv && globals.m_bDestReached)
                        {
                            // Destination reached. This branch runs once, because at its end
                            // m_bDestReached is cleared and m_bDestReachedLately set; later ticks
                            // only show the header until FERTIG is pressed.
                            tvHdr1.setText("Zielstation erreicht");

                            tvBeacon.setVisibility(View.GONE);
                            tvBeacon.setText((bSelStopBeacon != null ? bSelStopBeacon.sName : "Zielstation"));
                            tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setText("FERTIG");
                            btnStart.setEnabled(true);
                            btnStart2.setVisibility(View.GONE);
                            btnStart3.setVisibility(View.GONE);

                            // The final time is the stop station's hit time minus the start time,
                            // or dashes when no stop station is selected.
                            String sTime = bSelStopBeacon != null ? globals.getDurationBreakdown(bSelStopBeacon.lHitTime - globals.lTimeStart) : "--:--:--";
                            tvTime.setVisibility(View.GONE);
                            tvTime.setText(sTime);
                            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globals.isMountainMan() ? 28 : 49);

                            String sTimeAct = "n/a";

                            // The table needs at least two checkpoint records. Times are cut to
                            // whole seconds before subtracting, so all rows agree. Example: a
                            // start at 10,800 ms and a hit at 73,300 ms become 10,000 and 73,000,
                            // a total of 63 s.
                            if (tlResults != null && globals.m_nCheckB >= 2)
                            {
                                tlResults.removeAllViews();
                                globals.mblBeacons.sortResults(globals.lTimeStart);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                TableRow tHeader = (TableRow) inflater.inflate(R.layout.layout_result_row, null);
                                tHeader.setId(0);
                                tHeader.setBackgroundColor(ContextCompat.getColor(mbl,R.color.colorBtnBkg));
                                TextView tLabelStation = (TextView) tHeader.getVirtualChildAt(1);
                                tLabelStation.setText("Station");
                                tLabelStation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                tLabelStation.setTextColor(ContextCompat.getColor(mbl,R.color.colorFontBtn));
                                TextView tLabelFrom = (TextView) tHeader.getVirtualChildAt(2);
                                tLabelFrom.setText("Intervall");
                                tLabelFrom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                tLabelFrom.setTextColor(ContextCompat.getColor(mbl,R.color.colorFontBtn));
                                TextView tLabelTime = (TextView) tHeader.getVirtualChildAt(3);
                                tLabelTime.setText("Gesamt");
                                tLabelTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                tLabelTime.setTextColor(ContextCompat.getColor(mbl,R.color.colorFontBtn));
                                tlResults.addView(tHeader);

                                long nHitTimeStart = globals.lTimeStart / 1000 * 1000;
                                long lLastStopTime = nHitTimeStart;
                                long lTime2 = 0;
                                int nRows = 0;
                                int nTableRows = 1;
                                int nRound = 0;
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                String sLastStopId = globals.m_arrCheckB[globals.m_nCheckB - 1];
                                for (int i = 0; i < globals.m_nCheckB; i++)
                                {
                                    String sId = globals.m_arrCheckB[i];
                                    lTime2 = (globals.m_arrCheckT[i] / 1000) * 1000;
                                    MblBeacon b2 = globals.mblBeacons.fromCode(sId);
                                    // With more than one round, only the first record and records
                                    // at the last record's station are listed, so each row is one
                                    // round; records whose station has no hit time are skipped.
                                    // Example: records S, F, F over 2 rounds give rows Start,
                                    // Runde 1, Gesamtzeit.
                                    if (b2.lHitTime <= 0 || (globals.m_bCourseR2Go && globals.m_nRounds2Go > 1 && i > 0 && sId.compareTo(sLastStopId) != 0))
                                        continue;
                                    String sLabel = globals.m_bCourseR2Go && i == 0 ? "Start" : globals.m_bCourseR2Go && i < globals.m_nCheckB - 1 ? "Runde " + ++nRound : globals.m_bCourseR2Go ? "Gesamtzeit" : b2.sName;
                                    // The interval column is empty for the first listed row and
                                    // otherwise holds the time since the previous listed row; the
                                    // total counts from the truncated start.
                                    String sFrom = (nRows > 0) ? globals.getDurationBreakdown(lTime2 - lLastStopTime) : "";
                                    String sTotal = globals.getDurationBreakdown(lTime2 - nHitTimeStart);
                                    TableRow ly = (TableRow) inflater.inflate(R.layout.layout_result_row, null);
                                    ly.setId(nTableRows++);
                                    TextView tCol = (TextView) ly.getVirtualChildAt(1);
                                    // With logging on, each row also says whether its hit came
                                    // from GPS or Bluetooth.
                                    tCol.setText(sLabel + "\r\n" + sdf.format(lTime2) + (globals.m_bLog ? (b2.bHitGps ? " (GPS)" : " (BT)") : ""));
                                    tCol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    tCol = (TextView) ly.getVirtualChildAt(2);
                                    tCol.setText(sFrom);
                                    tCol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    tCol = (TextView) ly.getVirtualChildAt(3);
                                    tCol.setText("\n" + sTotal);
                                    tCol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    tlResults.addView(ly);
                                    lLastStopTime = lTime2;
                                    nRows++;
                                }

                                // MountainMan builds the table and then empties it, so only the
                                // text summary below is shown.
                                if(globals.isMountainMan())
                                {
                                    tlResults.removeAllViews();
                                    tlResults.setMinimumHeight(100);
                                }
                                tlResults.setVisibility(View.VISIBLE);
                                // sTimeAct is the total at the last listed row; it stays "n/a"
                                // when there are fewer than two records.
                                sTimeAct = globals.getDurationBreakdown(lLastStopTime - nHitTimeStart);
                            }

                            tvResult.setVisibility(View.VISIBLE);
                            tvResult.setText("Gesamtzeit: " + sTimeAct);

                            if (globals.isMountainMan())
                            {
                                tvResult.setText(String.format("H\u00f6henmeter: %.0f\r\nGesamtzeit: %s\r\nStrecke: %.2f km\r\n", globals.m_fActEle, sTimeAct, (globals.m_fActDist / 1000.0)));
                            }
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            btnSound.setVisibility(View.GONE);
                            btnCode.setVisibility(View.GONE);

                            // The result is written unless this is a MountainMan run with no
                            // elevation. A non-negative row id adds one pending upload. The dialog
                            // then offers an immediate upload, or sets bMelden=0 on that row, so
                            // getPendingResults no longer counts it.
                            if(!globals.isMountainMan() || globals.m_fActEle > 0)
                            {
                                final int nId = globals.mblBeacons.WriteResultsToDb();

                                if(nId >= 0)
                                    globals.m_nPendingUploads++;

                                AlertDialog.Builder builder = new AlertDialog.Builder(mbl);
                                builder.setTitle(R.string.results_upload_title);
                                builder.setMessage(R.string.results_upload_text);
                                builder.setPositiveButton(R.string.results_upload_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        UploadResults();
                                        globals.m_tUploadPending = System.currentTimeMillis();
                                        dialog.cancel();
                                    }
                                });
                                builder.setNegativeButton(R.string.results_upload_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        synchronized (globals.m_dbApp)
                                        {
                                            SQLiteDatabase db = globals.getAppDb(false);
                                            if (db != null)
                                            {
                                                try
                                                {
                                                    db.execSQL("UPDATE tLog SET bMelden=0 WHERE ID=" + nId);
                                                    db.close();
                                                } catch (Exception e)
                                                {
                                                    globals.log(e.getLocalizedMessage());
                                                    if (db != null) db.close();
                                                }
                                            }
                                        }
                                        dialog.cancel();
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                // The dialog sits at the top, centered horizontally, and touching
                                // outside it does not close it, so one of its two buttons has to
                                // be chosen.
                                alert.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            }

                            // The run state is reset and the finished flag moves to
                            // m_bDestReachedLately. GPS and Bluetooth are stopped right away, and
                            // the timer's start rules leave both off while that flag is set.
                            globals.resetActivity(false);
                            globals.mblBeacons.resetBeacons(true);
                            globals.m_bDestReached = false;
                            globals.m_bDestReachedLately = true;

                            if (globals.mLogger != null && GPSLoggerService.m_bServiceRunning)
                            {
                                globals.log("stopping  GPS ...");

                                try
                                {
                                    stopGpsService();
                                } catch (Exception e)
                                {
                                    globals.log("failed to stop GPS: " + e.getLocalizedMessage());
                                }

                                globals.tStartGps = 0;
                            }

                            if (globals.mBeaconManager != null && globals.mBeaconManager.isBound(mbl))
                            {
                                globals.log("stopping  BTLe ...");

                                try
                                {
                                    stopBluetoothLib();
                                } catch (Exception e)
                                {
                                    globals.log("failed to stop BTLe: " + e.getLocalizedMessage());
                                }

                                globals.tStartBtle = 0;
                            }

                        }
                        else if (bSportActiv) // active sport, logged in
                        {
                            tvHdr1.setText(globals.g_sUser + (globals.m_bAdmin ? " | A" : "") + (globals.m_bLog ? " | L" : ""));
                        }
                    }
                    else
                    {
                        // No start station is available. The message depends on whether any
                        // location exists yet, and START stays hidden.
                        tvHdr1.setText("Suche Startstation ...");

                        tvBeacon.setVisibility(View.VISIBLE);
                        tvBeacon.setText("Keine Station gefunden");
                        tvBeacon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

                        btnStart.setVisibility(View.GONE);
                        btnStart.setText("START");
                        btnStart.setEnabled(false);
                        btnStart2.setVisibility(View.GONE);
                        btnStart3.setVisibility(View.GONE);

                        String sMsg = globals.m_lastLoc != null ? "Keine Startstation in der N\u00e4he\r\n\r\nFinde die Startstation und\r\nstelle Dich ca. 10 Meter\r\nentfernt davon auf." :
                                "Bitte GPS-Signal oder\r\nBerechtigung der App f\u00fcr den\r\nStandortzugriff \u00fcberpr\u00fcfen.";
                        tvTime.setVisibility(View.VISIBLE);
                        tvTime.setText(sMsg);
                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                        tvResult.setVisibility(View.GONE);
                        tvResult.setText("");
                        tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        btnSound.setVisibility(View.GONE);
                        btnCode.setVisibility(bQR ? View.VISIBLE : View.GONE);
                    }

                    // Admin overlay: the best station's name, distance and RSSI, plus GPS accuracy
                    // when the location is less than 5 s old, and globals.sLogV. m_fSonarDistance
                    // receives the best distance, or -1 without a best station.
                    if (globals.m_bAdmin)
                    {
                        String s, a = "n/a";

                        if (globals.m_lastLoc != null && globals.m_lastLoc.hasAccuracy() && System.currentTimeMillis() - globals.m_nLastLocMs < 5000) a = Double.toString(globals.m_lastLoc.getAccuracy()) + " m";


                        if (bBestBeacon != null)
                        {
                                s = String.format("\r\n   %s   \r\n   %.2f m | %d dbm   \r\n%s %s\r\n", bBestBeacon.sName, bBestBeacon.fDistance, bBestBeacon.nRssi, a, globals.sLogV);
                                tvAdmin.setVisibility(View.VISIBLE);
                                tvAdmin.setText(s);
                                tvAdmin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                        }
                        else
                        {
                                s = String.format("\r\n   searching...   \r\n   %s   \r\n", a);
                                tvAdmin.setVisibility(View.VISIBLE);
                                tvAdmin.setText(s);
                                tvAdmin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                        }

                        globals.m_fSonarDistance = globals.m_bAdmin && bBestBeacon != null ? bBestBeacon.fDistance : -1;
                    }
                    else
                    {
                        tvAdmin.setVisibility(View.GONE);
                        tvAdmin.setText("");
                    }

                    // GPS / sensor status

                    if(globals.bSensor)
                    {
                            // Sensor mode
                            if(globals.mLogger != null && GPSLoggerService.m_bServiceRunning)
                            {
                                // In sensor mode the second header line shows two sensor values,
                                // with 2 and 1 decimals, while the service runs, and "M/OFF"
                                // otherwise.
                                tvHdr2.setText(String.format("%.2f | %.1f", globals.mySensorMag, globals.mySensorPerSec));
                            }

                            else
                            {
                                tvHdr2.setText("M/OFF");
                            }
                    }
                    else
                    {
                            // GPS mode
                            if(globals.mLogger != null && GPSLoggerService.m_bServiceRunning)
                            {
                                // GPS status in order of priority: service off, logger state 0 or
                                // 1, no fix, last location older than 5 s, then accuracy bars.
                                // Without an accuracy value a blinking "GPS ..." is shown.
                                if(globals.mLogger.LastState() == 1 || globals.mLogger.LastState() == 0)
                                {
                                    tvHdr2.setText((bThird) ? "GPS n/a" : "");
                                    tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                                }
                                else
                                {
                                    if(!globals.mLogger.HasFix())
                                    {
                                        tvHdr2.setText((bThird) ? "GPS no fix" : "");
                                        tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsRed));
                                    }
                                    else
                                    {
                                        if (globals.m_lastLoc != null && System.currentTimeMillis() - globals.m_nLastLocMs > 5000)
                                        {
                                            tvHdr2.setText((bThird) ? "GPS timeout" : "");
                                            tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsRed));
                                        }
                                        else if (globals.m_lastLoc != null && globals.m_lastLoc.hasAccuracy())
                                        {
                                            double dcurrent = globals.m_lastLoc.hasAccuracy() ? globals.m_lastLoc.getAccuracy() : 1;
                                            // Accuracy bars: worse than m_nGpsRadius or 32 m gives
                                            // one bar, over 24 m two, over 16 m three, all yellow;
                                            // over 8 m gives four, else five, green. Example: 12
                                            // m, with m_nGpsRadius above 12, gives four green
                                            // bars.
                                            if (dcurrent > globals.m_nGpsRadius)
                                            {
                                                tvHdr2.setText("| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                                            } else if (dcurrent > 32.0)
                                            {
                                                tvHdr2.setText("| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                                            } else if (dcurrent > 24.0)
                                            {
                                                tvHdr2.setText("|| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                                            } else if (dcurrent > 16.0)
                                            {
                                                tvHdr2.setText("||| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsYellow));
                                            } else if (dcurrent > 8.0)
                                            {
                                                tvHdr2.setText("|||| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsGreen));
                                            } else
                                            {
                                                tvHdr2.setText("||||| GPS");
                                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsGreen));
                                            }
                                        }
                                        else
                                        {
                                            tvHdr2.setText((bThird) ? "GPS ..." : "");
                                            tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsRed));
                                        }
                                    }
                                }
                            }
                            else
                            {
                                tvHdr2.setText("GPS AUS");
                                tvHdr2.setTextColor(ContextCompat.getColor(mbl,R.color.colorGpsRed));
                            }

                    }

                    if(globals.m_bDIAGNOSE && tNow - globals.m_tAppStart < 5000) globals.log("UIhandler() post");

                }
            });

            // Runs on the timer thread. A pending address in m_sTdwUrl1 is moved to m_sTdwUrl2 and
            // cleared, so the page opens once, and HtmlActivity starts; onActivityResult clears
            // m_sTdwUrl2 when that activity returns.
            if(globals.m_sTdwUrl1 != null && !globals.m_sTdwUrl1.isEmpty())
            {
                globals.m_sTdwUrl2 = globals.m_sTdwUrl1;
                globals.m_sTdwUrl1 = null;
                Intent resultIntent = new Intent(globals.appCtx, HtmlActivity.class);
                startActivityForResult(resultIntent, ACTIVITY_RESULT_HTML);
            }

            if(globals.m_bDIAGNOSE && tNow - globals.m_tAppStart < 5000) globals.log("onTimer() post");

        }
    }

    // --- broadcast receiver --------------------------------------------------

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Bluetooth turning off only shows a message. Turning on stops any bound library first,
        // then starts it again and records the restart time in tStartBtle. Other states are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            try
            {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_OFF:
                            tvBeacon.setText("Bluetooth nicht aktiviert");
                            break;

                        case BluetoothAdapter.STATE_ON:

                            if (globals.mBeaconManager != null && globals.mBeaconManager.isAnyConsumerBound())
                            {
                                stopBluetoothLib();
                            }

                            startBluetoothLib();
                            globals.tStartBtle = System.currentTimeMillis();
                            break;
                    }
                }

            } catch (Exception e)
            {
                globals.log("BroadcastReceiver Bluetoothadapter " + e.getLocalizedMessage());
            }

        }
    };


    private final BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        // The login reply carries a user id. A positive id updates the header, a negative one
        // opens the login screen, and 0 changes only the menu. The chooser is then shown for
        // Bremen, and for MountainMan only if it is already visible, so the event-based button
        // states are applied again.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();

                invalidateOptionsMenu();

                if (extras != null)
                {
                    int nId = extras.getInt("UID");

                    if (nId > 0)
                    {
                        tvHdr1.setText(globals.g_sUser + (globals.m_bAdmin ? " | A" : "") + (globals.m_bLog ? " | L" : ""));
                    }
                    else if(nId < 0)
                    {
                        Intent intent2 = new Intent(globals.appCtx, LoginActivity.class);
                        startActivityForResult(intent2, ACTIVITY_RESULT_LOGIN);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if (globals.isBremen() || (globals.isMountainMan() && bHasSportButtons)) showSportsButtons(true, true);

        }
    };


    private final BroadcastReceiver checkReceiver = new BroadcastReceiver()
    {
        // An "Err" extra that is present and not empty means the checkpoint upload failed. Only
        // admins see the toast, and every case is logged.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();

                   String sErr = (extras != null) ? extras.getString("Err"):"";

                    if (sErr != null && !sErr.isEmpty())
                    {
                        if(globals.m_bAdmin) displayToastAboveButton(ivLogo, "CHECKPOINT UPLOAD FAILED:\r\n" + sErr, 2500);
                        globals.log("checkReceiver: uploadCheck failed -> " + sErr);
                    }
                    else
                    {
                        globals.log("checkReceiver: uploadCheck done!");
                    }


            } catch (Exception e)
            {
                globals.log(e.getLocalizedMessage());
            }

        }
    };


    private final BroadcastReceiver wptReceiver = new BroadcastReceiver()
    {
        // Same "Err" rule for waypoint uploads; a success also plays sound 1 as feedback.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();

                   String sErr = (extras != null) ? extras.getString("Err"):"";

                    if (sErr != null && !sErr.isEmpty())
                    {
                        displayToastAboveButton(ivLogo,"WAYPOINT\r\nUPLOAD\r\nFAILED:\r\n" + sErr, 2500);
                        globals.log("wptReceiver: wptUpload failed -> " + sErr);
                    }
                    else
                    {
                        displayToastAboveButton(ivLogo,"WAYPOINT\r\nUPLOAD\r\nDONE !", 2500);
                        globals.playSound(1, null,true);

                        globals.log("wptReceiver: wptUpload done!");
                    }


            } catch (Exception e)
            {
                globals.log(e.getLocalizedMessage());
            }

        }
    };


    private final BroadcastReceiver scoreReceiver = new BroadcastReceiver()
    {
        // The upload reply carries "Score": negative means failure, 0 or more success, and above 0
        // shows points for Meinberglauf. With a result on screen, the message is appended to
        // tvResult; otherwise a notification that opens this activity is posted. Missing extras
        // end in the catch and are logged.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();

                    int nScore = extras.getInt("Score");

                    if(globals.m_bDestReachedLately)
                        {
                            if (nScore >= 0)
                            {
                                if (globals.isMeinberglauf() && nScore > 0)
                                {

                                    String sText = tvResult.getText() + " \r\nDas sind " + nScore + " Punkte.\r\nGro\u00dfartig!";
                                    tvResult.setText(sText);
                                }
                                else
                                {

                                    String sText = tvResult.getText() + " \r\nDas Ergebnis wurde\r\nerfolgreich hochgeladen!";
                                    tvResult.setText(sText);
                                }
                            }
                            else
                            {
                                String sText = tvResult.getText() + " \r\nFehler beim Hochladen.\r\nBitte sp\u00e4ter wiederholen!";
                                tvResult.setText(sText);
                            }

                        }
                    else
                        {
                            String sMsgTitle, sMsgText;

                            if (nScore >= 0)
                            {
                                sMsgTitle = "Upload erfolgreich";
                                if (globals.isMeinberglauf() && nScore > 0)
                                {
                                    sMsgText = nScore + " Punkte eingetragen!";
                                }
                                else
                                {
                                    sMsgText = "Dein Ergebnis wurde erfolgreich \u00fcbertragen!";
                                }
                            }
                            else
                            {
                                String sText = tvResult.getText() + " \r\nFehler beim Hochladen.\r\nBitte sp\u00e4ter wiederholen!";
                                tvResult.setText(sText);

                                sMsgTitle = "Upload fehlerhaft";
                                sMsgText = "Fehler beim Hochladen, bitte sp\u00e4ter wiederholen!";
                            }

                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            Intent resultIntent = new Intent(globals.appCtx, MblActivity.class);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(globals.appCtx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            int nSmallIconId = R.drawable.ic_launcher_bw;
                            int nLargeIconId = R.mipmap.ic_launcher;
                            Bitmap largeIconBitmap = BitmapFactory.decodeResource(globals.appCtx.getResources(), nLargeIconId);
                            // A fixed notification id means each new upload notification replaces
                            // the previous one.
                            int nNotificationId = 60;

                            Notification notification = new androidx.core.app.NotificationCompat.Builder(globals.appCtx, globals.NOTIFICATION_CHANNEL_ID_APP)
                                    .setSmallIcon(nSmallIconId)
                                    .setLargeIcon(largeIconBitmap)
                                    .setWhen(System.currentTimeMillis())
                                    .setShowWhen(true)
                                    .setUsesChronometer(false)
                                    .setOngoing(false)
                                    .setOnlyAlertOnce(true)
                                    .setAutoCancel(true)
                                    .setColor(ContextCompat.getColor(globals.appCtx, R.color.colorPrimary))
                                    .setContentIntent(resultPendingIntent)
                                    .setContentTitle(sMsgTitle)
                                    .setContentText(sMsgText)
                                    .build();

                            notificationManager.notify(nNotificationId, notification);
                    }


                    // The result link is kept only for successful uploads the user started; FERTIG
                    // opens it.
                    if(nScore >= 0 && !globals.m_bUploadSilent)
                    {
                        String sUrl = extras.getString("Link");
                        if(sUrl != null && !sUrl.isEmpty())
                            globals.m_ResultUrl = sUrl;
                    }

                    // The silent flag is reset for the next upload, and the pending count and menu
                    // are read fresh from the database.
                    globals.m_bUploadSilent = false;
                    globals.m_nPendingUploads = getPendingResults();
                    RefreshMenu(null);


            } catch (Exception e)
            {
                globals.log("scoreReceiver " + e.getLocalizedMessage());
            }

        }
    };


    /**
     * Hands the bound GPS service to globals.mLogger; the timer and other methods treat a null
     * mLogger as no GPS. An exception in onServiceConnected is ignored and leaves mLogger
     * unchanged.
     */
    public ServiceConnection mServiceConn = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            try
            {
                globals.mLogger = ((GPSLoggerService.LocalBinder) binder).getService();
                globals.mBoundToGPSService = true;

                globals.log("GPS service was bound");
            } catch (Exception e)
            {
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            globals.mLogger = null;
            globals.mBoundToGPSService = false;

            globals.log("GPS service was unbound");
        }
    };



    // --- misc ----------------------------------------------------------------


    public int getPendingResults()
    {
        // Counts results still to upload: not yet reported (bGemeldet=0) and wanted (bMelden=1).
        // It opens and closes its own handle while holding the lock on globals.m_dbApp, and
        // returns 0 when no handle is available or the query fails.
        SQLiteDatabase db;
        int nResult = 0;
        synchronized (globals.m_dbApp)
        {
            db = globals.getAppDb(true);
            if (db != null)
            {
                try
                {
                    String sql = "SELECT COUNT(*) AS cnt FROM tLog WHERE bGemeldet=0 AND bMelden=1";
                    Cursor cr = db.rawQuery(sql, null);
                    if ((cr != null) && cr.moveToFirst())
                    {
                        nResult = cr.getInt(0);
                        cr.close();
                    }
                    db.close();
                }
                catch (Exception e)
                {
                    globals.log(e.getLocalizedMessage());
                    if(db != null) db.close();
                }
            }
        }
        return nResult;
    }


    /**
     * Only one upload task at a time: m_bResultUploadRunning is set before the task starts, and a
     * call while it is set does nothing. This class never clears it.
     */
    public void UploadResults()
    {
        if(!globals.m_bResultUploadRunning)
        {
            globals.m_bResultUploadRunning = true;
            new taskUploadResults().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, globals.appCtx);
        }
    }

    /**
     * Needs a GPS logger and a location. The id is "WPT_" plus local time as yyyyMMdd_HHmmss, and
     * altitude and accuracy are -1 when the location lacks them. The task's reply arrives in
     * wptReceiver, and the phone vibrates for 2 s.
     */
    public boolean UploadWaypoint()
    {
        if(globals.mLogger != null && globals.m_lastLoc != null)
        {
            double accuracy = globals.m_lastLoc.hasAccuracy() ? globals.m_lastLoc.getAccuracy() : -1;
            double elevation = globals.m_lastLoc.hasAltitude() ? globals.m_lastLoc.getAltitude() : -1;
            String id = "WPT_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            String sLon = Double.toString(globals.m_lastLoc.getLongitude());
            String sLat = Double.toString(globals.m_lastLoc.getLatitude());
            String sAlt = Double.toString(elevation);
            String sAcc = Double.toString(accuracy);

            new taskUploadWaypoint().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id, sLon, sLat, sAlt, sAcc);
            globals.Vibrate(2000);

            globals.logBeacon(id, "Wegpunkt gespeichert");
        }
        return false;
    }


    /**
     * May be called from any thread, because the toast is built in a posted runnable. The default
     * offsets are halved around the center, and nMs above 2000 picks the long duration, otherwise
     * the short one.
     */
    public void showToast(final String sMsg, final int nMs)
    {
        final Context mbl = this;

        UIhandler.post(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(mbl, sMsg, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, t.getXOffset() / 2, t.getYOffset() / 2);
                t.setDuration(nMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                t.show();
            }
        });
    }

    /**
     * Uses top gravity, so the offset is the anchor's vertical center minus 30 dp. Example: an
     * anchor centered at 1200 px on a density-3 screen gives 1110 px. If the main view or the
     * anchor has no visible area, a centered toast is shown instead.
     */
    private void displayToastAboveButton(View anchorView, String message, int duration) {
        Rect anchorRect = new Rect();
        Rect activityRect = new Rect();

        // Get the visible rectangle of the anchor view
        if (binding.relLayoutMainView.mainView.getGlobalVisibleRect(activityRect) && anchorView.getGlobalVisibleRect(anchorRect)) {
            int yOffset = anchorRect.centerY() - (int) (30 * getResources().getDisplayMetrics().density);

            // Create and show the toast
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, yOffset);
            toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Fallback to centered toast if unable to get anchor view's visible rectangle
            showToast(message, duration);
        }
    }


    /**
     * Posts to the UI handler, so timer and background callbacks may call it; ivLogo is null only
     * before onCreate assigns it.
     */
    public void displayToastUI(final String sMsg, final int nMs)
    {
        UIhandler.post(new Runnable() {
            @Override
            public void run() {
                if(ivLogo != null) {
                    displayToastAboveButton(ivLogo, sMsg, nMs);
                }
                else
                {
                    showToast(sMsg, nMs);
                }

            }
        });
    }


    /**
     * Builds a send intent with one recipient, subject, body and the file as attachment stream.
     * The type is set to message/rfc822 last, replacing text/plain, and a chooser lets the user
     * pick the app. Failures are only logged.
     */
    public void SendFilePerMail(Uri FileUri, String subject, String body)
    {

        try
        {
            String lst[] = {"info@app.example"};

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, lst);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileUri);
            sendIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(sendIntent, "Send mail..."));



        } catch (Exception e)
        {
            globals.log(e.getLocalizedMessage());
        }
    }


    /**
     * Encodes Value as a 500 x 500 QR matrix and copies it row by row into 250,000 pixels, black
     * for set modules and white otherwise, for an ARGB_8888 bitmap. An IllegalArgumentException
     * returns null, while a WriterException goes to the caller.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException
    {
        BitMatrix bitMatrix;
        try
        {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    500, 500, null
            );

        } catch (IllegalArgumentException e)
        {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++)
        {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++)
            {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }


    /**
     * Returns true below Android 6.0 (API 23). Otherwise fine location is required. Background
     * location is also required from Android 10 (API 29) when m_bUseGpsBkg is set, except in
     * sensor mode.
     */
    public boolean checkGpsPerm()
    {
        boolean bBkg = globals.m_bUseGpsBkg;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;
        if(globals.bSensor) return true;
        if(bBkg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED )
            return false;

        return true;
    }

    /**
     * Explains the location use, and on OK requests fine location, plus background location when
     * m_bUseGpsBkg is set. It uses PERMISSION_REQUEST_FINE_LOCATION, so the answer reaches
     * onRequestPermissionsResult, which restarts GPS.
     */
    public void requestGpsPermBk()
    {
        boolean bBkg = globals.m_bUseGpsBkg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Standort-Zugriff");
        String sMsg = (bBkg) ? getString(R.string.app_name) + " ben\u00f6tigt w\u00e4hrend der Zeitmessung dauerhaften Zugriff auf deinen Standort (immer, im Hintergrund), damit die Erfassung auch bei augeschaltetem Display und gleichzeitig mit anderen Apps weiter funktioniert. Nach Ende der Zeitmessung wird der Standort NICHT mehr verwendet und die Standortdaten werden nicht gespeichert oder \u00fcbertragen. Bitte erlaube deswegen im folgenden Dialog den Zugriff auf deinen Standort" + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bBkg) ? " mit der Bezeichnung \"Immer zulassen\"." : "." ) :
                getString(R.string.app_name) + " ben\u00f6tigt w\u00e4hrend der Zeitmessung Zugriff auf deinen Standort. Nach Ende der Zeitmessung wird der Standort nicht mehr verwendet und die Standortdaten werden auch nicht gespeichert oder \u00fcbertragen. Bitte erlaube deswegen im folgenden Dialog den Zugriff auf deinen Standort.";
        builder.setMessage(sMsg);
        String[] perms = (bBkg) ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION} : new String[]{Manifest.permission.ACCESS_FINE_LOCATION} ;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The answer reaches onRequestPermissionsResult, which restarts GPS.
                requestPermissions(perms, PERMISSION_REQUEST_FINE_LOCATION);
            }
        });

        // From the second call on, a second button opens this app's details page in the system
        // settings; request code 101 has no case in onActivityResult and goes straight to the
        // superclass.
        if(++nCheckGps > 1)
        {
            builder.setNegativeButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 101);
                }
            });
            builder.setCancelable(true);
        }

        builder.show();
    }

    /**
     * Starts the GPS service with the "startService" action, as a foreground service from Android
     * 8.0 (API 26), then binds with flags 0; mServiceConn fills globals.mLogger once the
     * connection is made.
     */
    public void startGpsService()
    {

            Intent intent = new Intent(this, GPSLoggerService.class);
            intent.setAction("startService");
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
            bindService(intent, mServiceConn, 0);

    }

    /**
     * Sends the "stopService" action to the service through the start path from Android 8.0, or
     * stops the service directly below that, then unbinds from mServiceConn.
     */
    public void stopGpsService()
    {
        Intent intent = new Intent(this, GPSLoggerService.class);
            intent.setAction("stopService");
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(intent);
            else stopService(intent);
        unbindService(mServiceConn);
    }


}
