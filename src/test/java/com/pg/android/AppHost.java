/*
 * Shared harness for the Robolectric tests. It resets the app's static state in globals and starts
 * StubServer on port 8765 with the stubs directory. It also stores a logged-in user in Prefs and
 * readies a phone with Bluetooth LE, the needed permissions, and bindable beacon and GPS services.
 * Tests then push GPS fixes and beacon ranging reports straight into the app and drain the main
 * looper. age() shifts the app's stored timestamps back to make time pass. The order is
 * newProcess, then startServer and storedUser if needed, then phone before launch, because fix()
 * and system() use the gps service that phone() builds.
 */
package com.pg.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pg.android.Activities.MblActivity;

import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pg.android.DataClasses.MblBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;

import java.io.File;
import java.util.Collections;

import server.StubServer;

/** The host's part for the tests: prefs, Bluetooth, the server stand-in and the main looper. */
public class AppHost {
    /**
     * Set by startServer and cleared by stopServer; tests read what it recorded, such as checks,
     * results and waypoints.
     */
    public static StubServer server;
    /**
     * Built in phone(); fix() takes its LocationManager and system() delivers its start commands,
     * so both need phone() to have run first.
     */
    public static GPSLoggerService gps;
    /**
     * Beacon UUID that range() puts into every report; stationRow writes the same literal.
     */
    public static final String UUID = "F0018B9B-7509-4C31-A905-1A27D39C003C";

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the server stand-in on the port that strings.xml names. */
    public static StubServer startServer() throws Exception {
        // The port has to match the server address the app uses; the directory is a relative path,
        // so it resolves against the working directory of the test run.
        server = new StubServer(8765, new File("stubs"));
        server.start();
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Statics outlive an activity, as in one process; each test starts a new process. */
    public static void newProcess() throws Exception {
        // FileProvider keeps a private static map named sCache, and static fields last as long as
        // the JVM, so reflection clears it to drop entries from an earlier test's application.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The timer is cancelled before its reference is dropped, so it cannot keep firing into
        // the next test.
        if (globals.hTimer != null) globals.hTimer.cancel();
        globals.hTimer = null;
        globals.nOngoingSvc = null;
        globals.appCtx = app();
        // Stops the previous test's GPS logger, if phone() built one, before the activity state is
        // reset.
        if (gps != null) gps.stopLoggerService();
        globals.resetActivity(true);
        globals.mblBeacons.clear();
        globals.actSport = globals.SPORT.NONE;
        globals.mainMenu = null;
        globals.mBeaconManager = null;
        globals.mLogger = null;
        globals.m_lastLoc = null;
        globals.m_sTdwUrl1 = globals.m_sTdwUrl2 = null;
        globals.sProduct = null;
        globals.bSensor = false;
        // Every beacon-download and upload flag goes back to false and their times to zero, so a
        // new launch starts with nothing marked as done or running.
        globals.m_bGotBeaconsFromServer = globals.m_bGetBeaconsDone = globals.m_bGetBeaconsRunning = false;
        globals.m_bResultUploadRunning = globals.m_bUploadSilent = false;
        globals.m_tUploadPending = globals.m_tLoadBeaconsFromServer = 0;
        globals.m_ResultUrl = "";
        globals.m_bLogoHB = false;
        globals.g_nUserId = -1;
    }

    /** A user who logged in before: what taskCheckUser and LoginActivity store. */
    public static void storedUser(String sUser, String sPasswd, String sId, boolean bAdmin, boolean bLog) {
        Prefs.setUser(app(), sUser);
        Prefs.setPasswd(app(), sPasswd);
        Prefs.setUserID(app(), sId);
        Prefs.setAdmin(app(), bAdmin);
        Prefs.setLog(app(), bLog);
    }

    public static void stationRow(int nMajor, int nMinor, String sName, double fLon, double fLat, int nDist, int nStatus, String jData) {
        // The database is created first, so the insert into tBeacon does not depend on the app
        // having opened it already.
        globals.createAppDb();
        SQLiteDatabase db = globals.getAppDb(false);
        ContentValues cv = new ContentValues();
        cv.put("sUUID", "F0018B9B-7509-4C31-A905-1A27D39C003C");
        cv.put("lMajor", nMajor);
        cv.put("lMinor", nMinor);
        cv.put("sName", sName);
        cv.put("fLon", fLon);
        cv.put("fLat", fLat);
        // Start and stop distance get the same nDist; stations share the one UUID and differ only
        // by major and minor.
        cv.put("lDistStart", nDist);
        cv.put("lDistStop", nDist);
        cv.put("lStatus", nStatus);
        cv.put("jData", jData);
        db.insert("tBeacon", null, cv);
        // Closes the handle from getAppDb(false), so each call opens its own.
        db.close();
    }

    /** Bluetooth LE on, location granted, AltBeacon's service bindable: a phone ready to run. */
    public static void phone() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A Messenger on the main looper supplies the binder that bindService hands back for
        // BeaconService, so the app's bind succeeds without that service running.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BeaconService.class), service.getBinder());
        // the radio's part: a distance from the RSSI, 1 m at the transmit power
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
        // Robolectric creates the service once, and it is bound under its own component name with
        // its own binder, so the app's bindService reaches the same instance that fix() and
        // system() use.
        gps = Robolectric.buildService(GPSLoggerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GPSLoggerService.class), gps.onBind(null));
    }

    /** The system's part: started services get their start command. */
    private static void system() {
        Intent i;
        // Drains every queued start request. Only those naming GPSLoggerService get onStartCommand
        // on gps; the others are removed from the queue and ignored.
        while ((i = shadowOf(app()).getNextStartedService()) != null)
            if (gps != null && GPSLoggerService.class.getName().equals(i.getComponent().getClassName()))
                gps.onStartCommand(i, 0, 1);
        // Then runs whatever the start commands and earlier code posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix, as the location provider reports it. */
    public static void fix(double fLat, double fLon, float fAcc, double fAlt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(fLat);
        l.setLongitude(fLon);
        l.setAccuracy(fAcc);
        l.setAltitude(fAlt);
        l.setTime(System.currentTimeMillis());
        // Moves the looper clock on by one second before elapsed realtime is read, so successive
        // fixes carry rising timestamps one second apart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) gps.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on at every call. simulateLocation then hands
        // the fix to the listeners on gps's LocationManager, and the final idle runs what they
        // post.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One ranging report of the station with these ids at about this distance. */
    public static void range(int nMajor, int nMinor, double fDist) {
        // The RSSI is chosen so that the calculator from phone() returns fDist. For fDist 2.0, -59
        // - 20·log10(2) ≈ -65.02, which rounds to -65; for 1.0 it is exactly -59.
        Beacon b = new Beacon.Builder().setId1(UUID).setId2(String.valueOf(nMajor)).setId3(String.valueOf(nMinor))
                .setTxPower(-59).setRssi((int) Math.round(-59 - 20 * Math.log10(fDist))).build();
        // The report goes straight to every ranging notifier on the app's beacon manager, which
        // must already exist, with the app's own region.
        for (RangeNotifier n : globals.mBeaconManager.getRangingNotifiers())
            n.didRangeBeaconsInRegion(Collections.singletonList(b), globals.mblRegion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passes for the run: its stored times move back by nMs. */
    public static void age(long nMs) {
        // Instead of moving the clock forward, the run's timestamps move back, so any code
        // comparing the current time with them sees nMs more elapsed.
        globals.lTimeStart -= nMs;
        globals.lTimeLastHit -= nMs;
        // Only the first m_nCheckB check times are shifted, as only those are counted.
        for (int i = 0; i < globals.m_nCheckB; i++) globals.m_arrCheckT[i] -= nMs;
        // Hit times that are not above zero are left as they are.
        for (MblBeacon b : globals.mblBeacons) if (b.lHitTime > 0) b.lHitTime -= nMs;
        globals.m_nLastLocMs2 -= nMs;
        globals.m_nLastLocMs3 -= nMs;
    }

    public static ActivityController<MblActivity> launch() {
        // setup() takes the activity through create, start and resume with its window visible, as
        // a normal launch does.
        return Robolectric.buildActivity(MblActivity.class).setup();
    }

    /** Lets MblActivity's 500 ms timer tick for real time and runs what it posts. */
    public static void run(long nMs) throws InterruptedException {
        // The deadline is in wall-clock milliseconds because the app's timer runs on real time;
        // each 50 ms pass drains started services and idles the looper.
        long tEnd = System.nanoTime() / 1000000 + nMs;
        while (System.nanoTime() / 1000000 < tEnd) {
            Thread.sleep(50);
            system();
        }
    }

    /** Runs the main looper until the condition holds, for at most nMs of real time. */
    public static boolean until(java.util.function.BooleanSupplier cond, long nMs) throws InterruptedException {
        // The condition is tested before each wait, so one that already holds returns true at
        // once; false comes only once the deadline has passed with it still false.
        long tEnd = System.nanoTime() / 1000000 + nMs;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() / 1000000 > tEnd) return false;
            Thread.sleep(50);
            system();
        }
        return true;
    }

    /** The first number that a query gives; the handle is closed. */
    public static int count(SQLiteDatabase db, String sSql) {
        android.database.Cursor c = db.rawQuery(sSql, null);
        // Assumes the query gives at least one row, as a COUNT query does.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        // Closes the database handle as well, so callers must pass a freshly opened one each time.
        db.close();
        return n;
    }

    /** The visible texts of a screen, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // An invisible or gone view gives nothing, which drops its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText().toString().replace("\r\n", " ").replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
