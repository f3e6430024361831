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

import java.io.File;

import server.StubServer;

/** The host's part for the tests: prefs, Bluetooth, the server stand-in and the main looper. */
public class AppHost {
    public static StubServer server;

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the server stand-in on the port that strings.xml names. */
    public static StubServer startServer() throws Exception {
        server = new StubServer(8765, new File("stubs"));
        server.start();
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Statics outlive an activity, as in one process; each test starts a new process. */
    public static void newProcess() {
        if (globals.hTimer != null) globals.hTimer.cancel();
        globals.hTimer = null;
        globals.nOngoingSvc = null;
        globals.appCtx = app();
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
        globals.createAppDb();
        SQLiteDatabase db = globals.getAppDb(false);
        ContentValues cv = new ContentValues();
        cv.put("sUUID", "F0018B9B-7509-4C31-A905-1A27D39C003C");
        cv.put("lMajor", nMajor);
        cv.put("lMinor", nMinor);
        cv.put("sName", sName);
        cv.put("fLon", fLon);
        cv.put("fLat", fLat);
        cv.put("lDistStart", nDist);
        cv.put("lDistStop", nDist);
        cv.put("lStatus", nStatus);
        cv.put("jData", jData);
        db.insert("tBeacon", null, cv);
        db.close();
    }

    /** Bluetooth LE on, location granted, AltBeacon's service bindable: a phone ready to run. */
    public static void phone() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BeaconService.class), service.getBinder());
    }

    public static ActivityController<MblActivity> launch() {
        return Robolectric.buildActivity(MblActivity.class).setup();
    }

    /** Lets MblActivity's 500 ms timer tick for real time and runs what it posts. */
    public static void run(long nMs) throws InterruptedException {
        long tEnd = System.nanoTime() / 1000000 + nMs;
        while (System.nanoTime() / 1000000 < tEnd) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, for at most nMs of real time. */
    public static boolean until(java.util.function.BooleanSupplier cond, long nMs) throws InterruptedException {
        long tEnd = System.nanoTime() / 1000000 + nMs;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() / 1000000 > tEnd) return false;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** The visible texts of a screen, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText().toString().replace("\r\n", " ").replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
