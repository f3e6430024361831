/*
 * Holds app-wide state in static fields that activities, services and tasks read and write
 * directly; only the database inserts and the station refresh synchronize. Load must run first: it
 * sets appCtx, which Vibrate, playSound, the notification helpers and the database paths rely on.
 * It also reads settings from Prefs, and Save writes part of them back. The app database holds the
 * stations and the runs, while the log database receives rows only when m_bLog is on and m_dbLog
 * is open. getBeaconsFromServer refreshes the stations on a pool thread and reports through flags.
 */
package com.pg.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;
import com.pg.android.DataClasses.MblBeacons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state of the app: settings (loaded from and saved to Prefs), the login, the run
 * state, the station list, the two databases and the helpers that the activities, services and
 * tasks share.
 */
public class globals {

    public enum SPORT { NONE, WALK, RUN, SNOW, SKI }

    /**
     * A channel's sound is fixed once the channel exists, so new sounds for start, check and stop
     * take effect only after dropNotificationChannels and createNotificationChannels run.
     */
    public static final String NOTIFICATION_CHANNEL_ID_APP = "com.pg.mbl.app";
    public static final String NOTIFICATION_CHANNEL_ID_START = "com.pg.mbl.start";
    public static final String NOTIFICATION_CHANNEL_ID_CHECK = "com.pg.mbl.check";
    public static final String NOTIFICATION_CHANNEL_ID_STOP = "com.pg.mbl.stop";
    /** GPSLoggerService posts its foreground notification on this id. */
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.pg.mbl.background";

    // --- app, product, user ------------------------------------------------------------------
    public static Context appCtx = null;
    /**
     * Toast and AfxMessageBox do nothing while this is null.
     */
    public static MblActivity mbl = null;
    public static Menu mainMenu = null;
    /** null until the first start of MblActivity in this process. */
    public static Integer nOngoingSvc = null;
    public static String sVersion = "";
    /** The product variant, read from R.string.product on first use. */
    public static String sProduct = null;
    /**
     * When true, credentials in server requests go through AesCodec instead of plain URL encoding,
     * and reply bodies are decoded with it as well.
     */
    public static boolean m_bAES = false;
    public static boolean m_bDIAGNOSE = false;
    public static String m_sHttpUser = "";
    public static String m_sHttpPasswd = "";
    public static String g_sUser = "";
    public static String g_sPasswd = "";
    /**
     * -1 means no known user; LoginActivity accepts a login only when this value is positive.
     */
    public static int g_nUserId = -1;
    public static String m_sClientId = "";
    /**
     * Text of a JSON array of event codes, which j_hasEvent parses again on each call.
     */
    public static String m_sEvents = "";
    public static boolean m_bAdmin = false;
    public static boolean m_bLog = false;
    public static Date g_lastServerContact = null;
    public static long m_tAppStart = 0;

    // --- settings ----------------------------------------------------------------------------
    public static double m_nNahfeldMeterStart = 1.5;
    /**
     * The defaults in this section apply only until Load replaces them with values from Prefs.
     */
    public static double m_nNahfeldMeterStop = 5.0;
    public static int m_nNahfeldRssiStart = -60;
    public static int m_nNahfeldRssiStop = -80;
    public static boolean m_bNahfeldMeterActivStart = true;
    public static boolean m_bNahfeldMeterActivStop = true;
    public static boolean m_bSonarTone = false;
    public static boolean m_bSonarToneTaskRunning = false;
    public static double m_fSonarDistance = -1;
    /**
     * These stay null until Load reads them; playSound and the sound channels then use whatever
     * Prefs returned.
     */
    public static Uri soundUriStart = null;
    public static Uri soundUriCheck = null;
    public static Uri soundUriStop = null;
    public static boolean m_bUseGps = true;
    public static boolean m_bUseGpsBkg = false;
    public static boolean m_bGpsBluetoothOnOff = false;
    public static boolean m_bGpsDetailedMsg = false;
    public static int m_nGpsRadius = 30;
    public static int m_nGpsPosUntilEnterBeacon = 2;
    public static boolean bStartWithBtleOn = false;
    public static boolean bStartWithGpsOn = false;
    public static boolean bSensor = false;
    /** Shortest time in ms from the start before a stop station may end a run. */
    public static long g_nMinRundenzeit_pulverer = 60 * 1000;

    // --- stations, bluetooth, gps ------------------------------------------------------------
    public static MblBeacons mblBeacons = new MblBeacons();
    /**
     * A region whose identifiers are all null matches every beacon the AltBeacon library sees.
     */
    public static Region mblRegion = new Region("mblRegion", null, null, null);
    public static BeaconManager mBeaconManager = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static boolean m_bAltBeaconServiceReady = false;
    public static GPSLoggerService mLogger = null;
    public static boolean mBoundToGPSService = false;
    public static long tStartBtle = 0, tStartGps = 0;
    public static Location m_lastLoc = null, m_lastLoc2 = null, m_lastLoc3 = null;
    public static long m_nLastLocMs = 0, m_nLastLocMs2 = 0, m_nLastLocMs3 = 0;
    public static double[] m_arrEle = new double[300];
    public static double[] m_arrEleD = new double[300];
    public static int m_nEle = 0;
    public static double m_fLastEle = -1;
    public static double mySensorMag = 0, mySensorPerSec = 0;
    public static int nSensorMagCnt = 0;
    public static long nSensorMagMs = 0;

    // --- run state ---------------------------------------------------------------------------
    public static SPORT actSport = SPORT.NONE;
    /**
     * resetActivity clears all of these run flags except m_bLogoHB; m_bDestReachedLately is
     * cleared only when resetActivity is called with bAll.
     */
    public static boolean m_bReadyToStart = false, m_bStarted = false, m_bDestReached = false, m_bDestReachedLately = false;
    public static boolean m_bBlindStart = false, m_bRecovery = false, m_bWorkoutActive = false, m_bLogoHB = false;
    public static boolean m_bCourseR2Go = false, m_bCheckFlag = false;
    public static int m_nRounds2Go = 0, m_nRoundsDone = 0;
    public static long lTimeStart = 0, lTimeLastHit = 0;
    /**
     * These arrays have room for 1000 entries. resetActivity sets m_nCheckB to 0 but leaves the
     * contents of the arrays in place.
     */
    public static long[] m_arrCheckT = new long[1000];
    public static String[] m_arrCheckB = new String[1000];
    public static String[] m_arrCheckX = new String[1000];
    public static int m_nCheckB = 0;
    public static String m_sStop = "", m_sFilter = "";
    /**
     * m_sTdwUrl2 is the page that HtmlActivity loads; when it is null, that screen stays blank.
     */
    public static String m_sTdwUrl1 = null, m_sTdwUrl2 = null;
    public static double m_fActDist = 0, m_fActEle = 0;
    public static String sLogV = "";
    public static Timer hTimer = null;

    // --- server, uploads ---------------------------------------------------------------------
    public static boolean m_bGetBeaconsRunning = false, m_bGetBeaconsDone = false, m_bGotBeaconsFromServer = false;
    public static boolean m_bResultUploadRunning = false, m_bCheckUploadRunning = false, m_bWptUploadRunning = false;
    public static boolean m_bUploadSilent = false;
    public static int m_nPendingUploads = 0;
    public static long m_tLoadBeaconsFromServer = 0, m_tUploadPending = 0;
    public static String m_ResultUrl = "";

    // --- databases ---------------------------------------------------------------------------
    public static SQLiteDatabase m_dbApp = null, m_dbLog = null;
    /**
     * Set by createLogDb and read by getLogDb.
     */
    public static String currentLogDbPath = "";
    public static ArrayList<String> arrKillFiles = new ArrayList<>();
    /**
     * Writes up to seven decimals, always with a dot as the separator whatever the device locale.
     * For example, 7.123456789 becomes "7.1234568".
     */
    public static final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Reads the settings and the stored user from Prefs, puts the bundled sounds into the files
     * folder and creates the notification channels. Marks the process as started.
     */
    public static void Load(Context ctx) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold an activity in memory.
        appCtx = ctx.getApplicationContext();
        m_tAppStart = System.currentTimeMillis();
        try {
            sVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Goes only to Logcat here, because m_bLog has not been read yet.
            log("version " + e.getLocalizedMessage());
        }
        g_sUser = Prefs.getUser(ctx);
        g_sPasswd = Prefs.getPasswd(ctx);
        try {
            // A stored id that is not a number gives -1, the logged-out value.
            g_nUserId = Integer.parseInt(Prefs.getUserID(ctx));
        } catch (NumberFormatException e) {
            g_nUserId = -1;
        }
        m_sClientId = Prefs.getClientId(ctx);
        m_sEvents = Prefs.getEvents(ctx);
        m_bAdmin = Prefs.getAdmin(ctx);
        m_bLog = Prefs.getLog(ctx);
        m_nNahfeldMeterStart = Prefs.getNahfeldDistanceStart(ctx);
        m_nNahfeldRssiStart = Prefs.getNahfeldRssiStart(ctx);
        m_bNahfeldMeterActivStart = Prefs.getNahfeldDistanceActivStart(ctx);
        m_nNahfeldMeterStop = Prefs.getNahfeldDistanceStop(ctx);
        m_nNahfeldRssiStop = Prefs.getNahfeldRssiStop(ctx);
        m_bNahfeldMeterActivStop = Prefs.getNahfeldDistanceActivStop(ctx);
        m_bSonarTone = Prefs.getNahfeldSonarTone(ctx);
        m_bUseGps = Prefs.getGpsActiv(ctx);
        m_nGpsRadius = Prefs.getGpsRadius(ctx);
        m_nGpsPosUntilEnterBeacon = Prefs.getGpsPosCnt(ctx);
        m_bGpsBluetoothOnOff = Prefs.getGpsBluetoothOnOff(ctx);
        m_bGpsDetailedMsg = Prefs.getGpsDetailedMsg(ctx);
        // The sound files are put in place before the sound URIs are read and before the channels
        // are created with those URIs.
        copyRaw(ctx, R.raw.soundstart, "soundStart.wav");
        copyRaw(ctx, R.raw.soundcheck, "soundCheck.wav");
        copyRaw(ctx, R.raw.soundstop, "soundStop.wav");
        soundUriStart = Prefs.getSoundStart(ctx);
        soundUriCheck = Prefs.getSoundCheck(ctx);
        soundUriStop = Prefs.getSoundStop(ctx);
        // Runs after the sound URIs are set, because a channel keeps the sound it had when it was
        // first created.
        createNotificationChannels();
        nOngoingSvc = 0;
    }

    /**
     * Writes back the login and the near-field, sonar and sound settings. The GPS settings, client
     * id and events that Load reads are not written here.
     */
    public static void Save(Context ctx) {
        Prefs.setUser(ctx, g_sUser);
        Prefs.setPasswd(ctx, g_sPasswd);
        Prefs.setUserID(ctx, String.valueOf(g_nUserId));
        Prefs.setAdmin(ctx, m_bAdmin);
        Prefs.setLog(ctx, m_bLog);
        Prefs.setNahfeldDistanceStart(ctx, m_nNahfeldMeterStart);
        Prefs.setNahfeldRssiStart(ctx, m_nNahfeldRssiStart);
        Prefs.setNahfeldDistanceActivStart(ctx, m_bNahfeldMeterActivStart);
        Prefs.setNahfeldDistanceStop(ctx, m_nNahfeldMeterStop);
        Prefs.setNahfeldRssiStop(ctx, m_nNahfeldRssiStop);
        Prefs.setNahfeldDistanceActivStop(ctx, m_bNahfeldMeterActivStop);
        Prefs.setNahfeldSonarTone(ctx, m_bSonarTone);
        Prefs.setSoundStart(ctx, soundUriStart);
        Prefs.setSoundCheck(ctx, soundUriCheck);
        Prefs.setSoundStop(ctx, soundUriStop);
    }

    /**
     * Copies a raw resource into the files folder once; a file that already exists is never
     * overwritten.
     */
    private static void copyRaw(Context ctx, int nRes, String sName) {
        File f = new File(ctx.getFilesDir(), sName);
        if (f.exists()) return;
        try (InputStream in = ctx.getResources().openRawResource(nRes); OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[4096];
            // Copies in 4 KB blocks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            log("copy " + sName + " " + e.getLocalizedMessage());
        }
    }

    /** A content URI, through the app's FileProvider, for a file in the app's files folder. */
    public static Uri getSoundUri(Context ctx, String sPath) {
        // The path is resolved against getFilesDir, so sPath names a file there, such as
        // "soundStart.wav" written by copyRaw.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", new File(ctx.getFilesDir(), sPath));
    }

    // --- product -----------------------------------------------------------------------------
    private static boolean isProduct(String s) {
        // Caches the product name on first use. Before Load, appCtx is null, so nothing is cached
        // and the name counts as "Meinberglauf"; isMeinberglauf is then true. The comparison
        // ignores case.
        if (sProduct == null && appCtx != null) sProduct = appCtx.getString(R.string.product);
        return s.equalsIgnoreCase(sProduct == null ? "Meinberglauf" : sProduct);
    }
    public static boolean isMeinberglauf() { return isProduct("Meinberglauf"); }
    public static boolean isMountainMan() { return isProduct("MountainMan"); }
    public static boolean isBergzeithelden() { return isProduct("Bergzeithelden"); }
    public static boolean isAachen() { return isProduct("Aachen"); }
    public static boolean isBremen() { return isProduct("Bremen"); }
    public static boolean isMyRacePartner() { return isProduct("MyRacePartner"); }

    /** The user's events come from the server as a JSON array of event codes. */
    public static boolean j_hasEvent(String sCode) {
        try {
            // An empty or malformed m_sEvents throws, is logged and gives false. Matching ignores
            // case, so "abc" matches ["ABC"].
            JSONArray a = new JSONArray(m_sEvents);
            for (int i = 0; i < a.length(); i++)
                if (sCode.equalsIgnoreCase(a.getString(i))) return true;
        } catch (Exception e) {
            log("events " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Ends the run: clears the run flags, the hit list, the rounds and the saved workout.
     * bAll also leaves the finish screen.
     */
    public static void resetActivity(boolean bAll) {
        m_bReadyToStart = m_bStarted = m_bDestReached = false;
        if (bAll) m_bDestReachedLately = false;
        m_bBlindStart = m_bRecovery = m_bCourseR2Go = m_bCheckFlag = false;
        m_nRounds2Go = m_nRoundsDone = 0;
        m_nCheckB = 0;
        lTimeStart = lTimeLastHit = 0;
        m_sStop = m_sFilter = "";
        m_bWorkoutActive = false;
        // Also clears the saved workout flag in Prefs; this step is skipped while appCtx is not
        // yet set.
        if (appCtx != null) Prefs.setWorkoutActiv(appCtx, false);
    }

    /** Formats a duration in ms as HH:MM:SS. */
    public static String getDurationBreakdown(long millis) {
        // Truncates to whole seconds, and hours do not wrap at 24. For example, 90061000 ms gives
        // "25:01:01".
        long s = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static String Today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Dates are kept as numbers of the form yyyyMMddHHmmss. */
    public static Date convertHorstDate(long lDate) {
        try {
            // A number that does not parse gives the epoch. SimpleDateFormat is lenient by
            // default, so out-of-range fields roll over instead of failing.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(String.valueOf(lDate));
        } catch (Exception e) {
            return new Date(0);
        }
    }

    public static long convertToHorstDate(Calendar c) {
        // The inverse of convertHorstDate; both use the device's default time zone.
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(c.getTime()));
    }

    public static boolean hasInternet(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network reports that it is connected; a missing
        // ConnectivityManager counts as offline.
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // --- user feedback -----------------------------------------------------------------------
    public static void Toast(String sMsg, int nMs) {
        if (mbl != null) mbl.displayToastUI(sMsg, nMs);
    }

    public static void AfxMessageBox(String sMsg, String sTitle) {
        // Needs MblActivity to be showing, since the dialog is built on it.
        if (mbl != null)
            new AlertDialog.Builder(mbl).setTitle(sTitle).setMessage(sMsg).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void Vibrate(int nMs) {
        // appCtx must already be set by Load.
        Vibrator v = (Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(nMs);
    }

    /**
     * Sounds 1 (start), 2 (check) and 3 (finish) through their notification channels, titled with
     * the station's name.
     */
    public static void playSound(int nSound, MblBeacon b, boolean bTest) {
        // Any nSound other than 1 or 2 is treated as the finish sound.
        String sChannel = nSound == 1 ? NOTIFICATION_CHANNEL_ID_START : nSound == 2 ? NOTIFICATION_CHANNEL_ID_CHECK : NOTIFICATION_CHANNEL_ID_STOP;
        Uri uri = nSound == 1 ? soundUriStart : nSound == 2 ? soundUriCheck : soundUriStop;
        String sText = nSound == 1 ? "Start" : nSound == 2 ? "Kontrollpunkt" : "Ziel";
        NotificationCompat.Builder nb = new NotificationCompat.Builder(appCtx, sChannel)
                .setSmallIcon(R.drawable.ic_launcher_bw)
                .setContentTitle(b != null ? b.sName : appCtx.getString(R.string.app_name))
                .setContentText(bTest ? sText + " (Test)" : sText)
                .setAutoCancel(true)
                .setSound(uri);
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each kind uses its own id (101, 102 or 103), so a new sound of the same kind replaces
        // the previous notification, while different kinds stay side by side. From Android 8 the
        // sound comes from the channel, and the builder's setSound applies only on older versions.
        nm.notify(100 + nSound, nb.build());
    }

    // --- notifications -----------------------------------------------------------------------
    public static void createNotificationChannels() {
        // Notification channels exist only from Android 8 (O) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID_APP, "Meldungen", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel svc = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, "Zeitmessung", NotificationManager.IMPORTANCE_LOW);
        // The service channel makes no sound, so the ongoing notification never plays one.
        svc.setSound(null, null);
        nm.createNotificationChannel(svc);
        AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        String[] ids = {NOTIFICATION_CHANNEL_ID_START, NOTIFICATION_CHANNEL_ID_CHECK, NOTIFICATION_CHANNEL_ID_STOP};
        String[] names = {"Start", "Kontrollpunkt", "Ziel"};
        Uri[] sounds = {soundUriStart, soundUriCheck, soundUriStop};
        for (int i = 0; i < 3; i++) {
            // High importance lets the channel play its sound. Creating a channel that already
            // exists does not change its sound, so new URIs need dropNotificationChannels first.
            NotificationChannel ch = new NotificationChannel(ids[i], names[i], NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(sounds[i], aa);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Deletes only the three sound channels, so the next call to createNotificationChannels
     * recreates them with the current URIs.
     */
    public static void dropNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_START);
        nm.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_CHECK);
        nm.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_STOP);
    }

    /** The ongoing notification of the scanning and GPS services. */
    public static Notification createServiceNotification(boolean bSound) {
        // Ongoing, so the user cannot swipe it away.
        return new NotificationCompat.Builder(appCtx, NOTIFICATION_CHANNEL_ID_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher_bw)
                .setContentTitle(appCtx.getString(R.string.app_name))
                .setOngoing(true)
                .setSilent(!bSound)
                .build();
    }

    // --- databases ---------------------------------------------------------------------------
    private static String appDbPath() {
        // The file lives in the app's standard databases folder.
        return appCtx.getDatabasePath("mbl.db3").getPath();
    }

    /** Opens or creates the database file and creates the tables that it lacks. */
    private static boolean createDb(String sPath, String... tables) {
        try {
            // Creates the parent folder first, because it may not exist yet on a fresh install.
            new File(sPath).getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sPath, null);
            // Each entry is a table name followed by its column list. IF NOT EXISTS leaves
            // existing tables and their columns unchanged.
            for (String sTable : tables) db.execSQL("CREATE TABLE IF NOT EXISTS " + sTable);
            // This handle is only for creation; callers open their own handles through openDb.
            db.close();
            return true;
        } catch (Exception e) {
            log("createDb " + sPath + " " + e.getLocalizedMessage());
            return false;
        }
    }

    /** A new handle on a database, which the caller closes; null when it cannot be opened. */
    private static SQLiteDatabase openDb(String sPath, boolean bReadOnly) {
        try {
            // Without a create flag this fails and returns null if the file is missing, so
            // createAppDb or createLogDb must run first.
            return SQLiteDatabase.openDatabase(sPath, null, bReadOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            log("openDb " + sPath + " " + e.getLocalizedMessage());
            return null;
        }
    }

    public static boolean createAppDb() {
        // tBeacon holds the stations from the server, tLog holds one row per run, and tLogZW holds
        // intermediate hits linked to a run by ID_LOG.
        return createDb(appDbPath(),
                "tBeacon (r INTEGER, sUUID TEXT, lMajor INTEGER, lMinor INTEGER, sName TEXT, fLon REAL, fLat REAL, lRssiStart INTEGER, lRssiStop INTEGER, lDistStart INTEGER, lDistStop INTEGER, lStatus INTEGER, jData TEXT)",
                "tLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, startBeacon TEXT, endBeacon TEXT, startDate TEXT, endDate TEXT, dauer INTEGER, bGemeldet INTEGER DEFAULT 0, bMelden INTEGER DEFAULT 1, nSportart INTEGER, fStartLon REAL, fStartLat REAL, fEndLon REAL, fEndLat REAL, jData TEXT, nScore INTEGER DEFAULT 0)",
                "tLogZW (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LOG INTEGER, zwBeacon TEXT, zwDate TEXT, dauer INTEGER, fLon REAL, fLat REAL, jData TEXT)");
    }

    public static SQLiteDatabase getAppDb(boolean bReadOnly) {
        return openDb(appDbPath(), bReadOnly);
    }

    public static boolean createLogDb() {
        // getLogDb depends on this path, so this must run before it.
        currentLogDbPath = new File(appCtx.getFilesDir(), "log.db3").getPath();
        return createDb(currentLogDbPath,
                "tExceptionLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, tDate TEXT, sMsg TEXT)",
                "tBeaconLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, tDate TEXT, sBeacon TEXT, sMsg TEXT)",
                "tGpsLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, tDate TEXT, sMsg TEXT, fLon REAL, fLat REAL, fAlt REAL, fAcc REAL, fSpeed REAL, fDist REAL)");
    }

    public static SQLiteDatabase getLogDb(boolean bReadOnly) {
        return openDb(currentLogDbPath, bReadOnly);
    }

    // --- logging -----------------------------------------------------------------------------
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** Writes a row to the log database when logging is on for the user. */
    private static void logRow(String sTable, ContentValues cv) {
        // Reads m_dbLog once, so the null check and the insert use the same handle even if the
        // field is reassigned meanwhile.
        SQLiteDatabase db = m_dbLog;
        if (!m_bLog || db == null) return;
        cv.put("tDate", now());
        try {
            // Synchronizing on the handle serializes inserts coming from different threads, and
            // isOpen skips a handle that was closed in the meantime.
            synchronized (db) {
                if (db.isOpen()) db.insert(sTable, null, cv);
            }
        } catch (Exception e) {
            // Errors go only to Logcat; calling log here would recurse.
            Log.e("MBL", "log " + e.getLocalizedMessage());
        }
    }

    public static void log(String sMsg) {
        // String.valueOf turns a null message into "null" for Logcat, while the row stores the
        // message as it was passed.
        Log.d("MBL", String.valueOf(sMsg));
        ContentValues cv = new ContentValues();
        cv.put("sMsg", sMsg);
        logRow("tExceptionLog", cv);
    }

    public static void logBeacon(String sBeacon, String sMsg) {
        Log.d("MBL", sBeacon + ": " + sMsg);
        ContentValues cv = new ContentValues();
        cv.put("sBeacon", sBeacon);
        cv.put("sMsg", sMsg);
        logRow("tBeaconLog", cv);
    }

    public static void logGPS(String sMsg, Location loc, double fDist) {
        Log.d("MBL", "GPS " + sMsg);
        ContentValues cv = new ContentValues();
        cv.put("sMsg", sMsg);
        // Without a location only the message and distance are stored, and the position columns
        // stay NULL.
        if (loc != null) {
            cv.put("fLon", loc.getLongitude());
            cv.put("fLat", loc.getLatitude());
            cv.put("fAlt", loc.getAltitude());
            cv.put("fAcc", loc.getAccuracy());
            cv.put("fSpeed", loc.getSpeed());
        }
        cv.put("fDist", fDist);
        logRow("tGpsLog", cv);
    }

    // --- stations from the server ------------------------------------------------------------
    /**
     * Fetches the user's stations in the background and replaces the rows of tBeacon with them;
     * m_bGetBeaconsDone then tells MblActivity's timer to load them.
     */
    public static void getBeaconsFromServer(Context ctx) {
        // Uses the application context, so the worker does not keep an activity in memory.
        final Context c = ctx.getApplicationContext();
        // Set on the calling thread before the worker starts, so a caller that checks right
        // afterwards already sees it.
        m_bGetBeaconsRunning = true;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    // The AES branch encodes each credential separately, each with its own random
                    // IV; the plain branch URL-encodes them and appends &raw.
                    String sUrl = c.getString(R.string.url_get_beacons) + (m_bAES
                            ? "&um=" + AesCodec.encode(g_sUser) + "&up=" + AesCodec.encode(g_sPasswd)
                            : "&um=" + Uri.encode(g_sUser) + "&up=" + Uri.encode(g_sPasswd) + "&raw");
                    // BasicResponseHandler throws for status codes of 300 and above, which ends in
                    // the catch below.
                    String sResponse = client.execute(new HttpGet(sUrl), new BasicResponseHandler());
                    if (!sResponse.startsWith("OK:")) {
                        log("getBeaconsFromServer: " + sResponse);
                        return;
                    }
                    String sBody = m_bAES ? AesCodec.decode(sResponse.substring(9)) : new String(sResponse.substring(9).getBytes(), StandardCharsets.UTF_8);
                    // Each element's 13 keys map one to one onto the tBeacon columns of the same
                    // names.
                    JSONArray a = new JSONObject(sBody).getJSONArray("BEACONS");
                    String[] cols = {"r", "sUUID", "lMajor", "lMinor", "sName", "fLon", "fLat", "lRssiStart", "lRssiStop", "lDistStart", "lDistStop", "lStatus", "jData"};
                    // m_dbApp serves only as the lock here; the writes go through a separate
                    // handle from getAppDb. If m_dbApp is null, synchronized throws and the catch
                    // logs it.
                    synchronized (m_dbApp) {
                        SQLiteDatabase db = getAppDb(false);
                        // The delete and all inserts share one transaction, so a failure part way
                        // through rolls back and keeps the old station list.
                        db.beginTransaction();
                        try {
                            db.delete("tBeacon", null, null);
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                // optString stores "" for a missing key; numeric strings in
                                // INTEGER and REAL columns are converted by SQLite's type
                                // affinity.
                                for (String col : cols) cv.put(col, o.optString(col));
                                db.insert("tBeacon", null, cv);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                            db.close();
                        }
                    }
                    log("getBeaconsFromServer: " + a.length() + " stations");
                    // Set only after the commit; on any failure it stays unchanged, so no reload
                    // is signalled.
                    m_bGetBeaconsDone = true;
                } catch (Exception e) {
                    log("getBeaconsFromServer " + e.getLocalizedMessage());
                } finally {
                    // Runs on every path, including the early return for a non-OK reply, so the
                    // running flag is always cleared.
                    client.getConnectionManager().shutdown();
                    m_bGetBeaconsRunning = false;
                }
            }
        });
    }
}
