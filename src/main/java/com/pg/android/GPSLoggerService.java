/*
 * Runs a foreground location service that tracks a session either from GPS fixes or, in sensor
 * mode, from the magnetometer, and posts its status as a single ongoing notification. Start and
 * stop arrive as intent actions (or direct calls through the local binder), and startLoggerService
 * registers the location or sensor listener plus a one-second timer. Location fixes update
 * distance, elevation gain and GPS-based beacon enter and exit events in the shared globals.
 * Sensor readings feed a field-strength ratio that the timer checks for start or finish beacons.
 * Both paths report through the handler, which rebuilds the notification on the main looper, and
 * stopLoggerService undoes all registrations and resets the shared state.
 */
package com.pg.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPSLoggerService extends Service implements SensorEventListener {

    /**
     * Message codes for the handler; only NETWORK_FIX, GPS_FIX and the AVAILABLE/GONE pair produce
     * a title, while OFF leaves title and text empty, so the notification falls back to the app
     * name.
     */
    public static final int NOTIFICATION_GPS_OFF = 0;
    public static final int NOTIFICATION_GPS_AVAIBLE = 1;
    public static final int NOTIFICATION_GPS_GONE = 2;
    public static final int NOTIFICATION_GPS_FIX = 3;
    public static final int NOTIFICATION_NETWORK_FIX = 4;

    /**
     * Static, so the manager and listener outlive a single service instance within the process;
     * stopLoggerService removes updates from this same listener object.
     */
    private static LocationManager lm = null; // Location Manager
    private static LocationListener locationListener = null;
    /**
     * Passed to requestLocationUpdates: at most one fix per second, and with a zero distance,
     * fixes keep coming even while standing still.
     */
    private static int minTimeMillis = 1000;


    /**
     * Fixes at or below this accuracy, or with no accuracy at all, count as a good fix and take
     * part in the GPS beacon checks.
     */
    private static float minAccuracyMeters = 50;
    private static int minDistanceMeters = 0;
    public static Boolean m_bServiceRunning = false;

    private static Timer hTimer = null;
    /**
     * Last provider status from onStatusChanged, exposed by LastState; -1 means none received
     * since start or since the last stop.
     */
    private static int lastStatus = -1;
    private static boolean m_bHasFix = false;
    public static boolean bAppExit = false;
    public static String sMsg = "";
    private static final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######");
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    PowerManager.WakeLock wl = null;

    /**
     * Read by clients that hold the service through LocalBinder.
     */
    public int LastState() {
        return lastStatus;
    }

    public boolean HasFix() {
        return m_bHasFix;
    }

    public GPSLoggerService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.compareTo("startService") == 0) {
                globals.log("onStartCommand -> startLoggerService");
                startLoggerService();
            } else if (action.compareTo("stopService") == 0) {
                globals.log("onStartCommand -> stopLoggerService");
                stopLoggerService();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            globals.log("The GPS service has been created!");
            // Enters the foreground at once with id 50; the handler posts under the same id, so
            // its notifications replace this one instead of adding a second.
            startForeground(50, globals.createServiceNotification(false));
        } catch (Exception e) {
            globals.log("Livecycle onCreate GPS Service: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Releases the timer, listeners and wake lock before the service goes away;
            // stopLoggerService returns early if logging never started.
            stopLoggerService();
            super.onDestroy();
            globals.log("The GPS service has been destroyed!");
        } catch (Exception e) {
            globals.log("Livecycle onDestroy GPS Logger: " + e.getLocalizedMessage());
        }
    }

    /**
     * Created on the thread that builds the service, so the timer thread and the location listener
     * post here and the notification is always rebuilt on that looper.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                String sTitle = "";
                String sText = "";
                if (message.what == GPSLoggerService.NOTIFICATION_GPS_OFF) {
                } else if (message.what == GPSLoggerService.NOTIFICATION_GPS_AVAIBLE || message.what == GPSLoggerService.NOTIFICATION_GPS_GONE) {
                    sTitle = "Warte auf Standort ...";
                } else if (message.what == GPSLoggerService.NOTIFICATION_NETWORK_FIX) {
                    sTitle = "NETWORK OK";
                } else if (message.what == GPSLoggerService.NOTIFICATION_GPS_FIX) {
                    // While a run is active the title shows elapsed time, distance in km and the
                    // gain; for example m_fActDist 12340 gives "12.34 Km". The order of fields
                    // depends on isMountainMan.
                    if (globals.m_bStarted && !globals.m_bDestReached) {
                        long millis = System.currentTimeMillis() - globals.lTimeStart;
                        String elapsedTime = globals.getDurationBreakdown(millis);
                        if (globals.isMountainMan()) {
                            sTitle = String.format("%.0f Hm | %s | %.2f Km", globals.m_fActEle, elapsedTime, globals.m_fActDist / 1000.0);
                        } else {
                            sTitle = String.format("%s | %.2f Km | %.0f Hm", elapsedTime, globals.m_fActDist / 1000.0, globals.m_fActEle);
                        }
                    } else {
                        long nNow = 0;
                        if (globals.m_lastLoc != null) {
                            nNow = System.currentTimeMillis() - globals.m_nLastLocMs;
                        }
                        // Coordinates are shown only for a fix younger than 5000 ms; with no fix,
                        // or an older one, the searching title is used.
                        if (globals.m_lastLoc == null || nNow >= 5000) {
                            sTitle = "Standort wird gesucht";
                        } else {
                            sTitle = String.format("Standort - %.5f | %.5f | %.0f", globals.m_lastLoc.getLongitude(), globals.m_lastLoc.getLatitude(), globals.m_lastLoc.getAltitude());
                        }
                    }
                    if (globals.bSensor) {
                        // In sensor mode the text shows the field ratio and events per second
                        // computed by the timer; otherwise any message payload is shown, and the
                        // timer sends an empty one.
                        sText = sText + String.format("Sensor %.2f | %.1f", globals.mySensorMag, globals.mySensorPerSec);
                    } else if (message.obj != null) {
                        sText = message.obj.toString();
                    }
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    Context context = getApplicationContext();
                    String textTitle = context.getResources().getString(R.string.app_name);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MblActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    Bitmap notificationImage = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    Notification notification = new NotificationCompat.Builder(context, globals.NOTIFICATION_CHANNEL_ID_SERVICE)
                            .setSmallIcon(R.drawable.ic_launcher_bw)
                            .setLargeIcon(notificationImage)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setUsesChronometer(false)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true)
                            .setSound(null)
                            .setAutoCancel(false)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setColorized(true)
                            .setContentTitle((sTitle.isEmpty() ? !sText.isEmpty() ? sText : textTitle : sTitle))
                            .setContentText((sTitle.isEmpty() ? "" : sText))
                            .setNotificationSilent()
                            .setContentIntent(contentIntent)
                            .build();
                    // Same id as startForeground, so this updates the foreground notification in
                    // place.
                    notificationManager.notify(50, notification);
                }
            } catch (Exception e) {
                globals.log(e.getLocalizedMessage());
            }
        }
    };


    public void startLoggerService() {
        // Guard against double start; the static flag is set before setup so a second start
        // request during setup also returns here.
        if (m_bServiceRunning) {
            return;
        }
        m_bServiceRunning = true;

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Partial wake lock keeps the CPU running so fixes and timer ticks continue with the
            // screen off; it is released in stopLoggerService.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mbl:mywakelogtag");
            wl.acquire();

            if (globals.bSensor) {
                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (sensor != null) {
                        // Registers only the magnetic field sensor, with SENSOR_DELAY_UI as
                        // maximum report latency; events arrive in onSensorChanged.
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
                    }
                }
            }

            // without sensor mode, use the GPS provider
            if (!globals.bSensor) {
                // Either permission problem only posts GONE and logs; the code still goes on to
                // request updates, and requestLocationUpdates throws SecurityException without
                // location permission, which the catch below logs.
                if (globals.m_bUseGpsBkg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    globals.log("no GPS permission");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    globals.log("no GPS background permission");
                }
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (locationListener == null) {
                    locationListener = new MyLocationListener();
                }

                // GPS provider only; fixes arrive in MyLocationListener.onLocationChanged.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            }

            if (hTimer == null) {
                hTimer = new Timer();
            }

            // First tick after 3 s, then every second; each tick refreshes the notification and,
            // in sensor mode, evaluates the sensor counters.
            hTimer.schedule(new onTimer(), 3000, 1000);

        } catch (Exception e) {
            globals.log("startLoggerService " + e.getLocalizedMessage());
        }
        globals.log("startLoggerService done");
    }

    /**
     * Runs on the Timer's own thread, so it touches UI only by posting to the handler.
     */
    public class onTimer extends TimerTask {
        @Override
        public void run() {
            if (globals.bSensor) {
                // Locks on the service, the same monitor onSensorChanged uses, so the counter and
                // start time are read and reset together.
                synchronized (GPSLoggerService.this) {
                    long nSecs = System.currentTimeMillis() - globals.nSensorMagMs;
                    // Nothing is evaluated until over 500 ms have passed since the first event of
                    // the window. For 12 events in 600 ms the rate is 12 / 600 * 1000 = 20 per
                    // second. A window of 1000 ms or more, including no events at all since the
                    // start stays 0 and the difference is the whole clock value, zeroes ratio and
                    // rate.
                    if (nSecs > 500) {
                        if (nSecs < 1000) {
                            globals.mySensorPerSec = (globals.nSensorMagCnt / (double)nSecs) * 1000;
                        } else {
                            globals.mySensorMag = 0;
                            globals.mySensorPerSec = 0;
                        }
                        globals.nSensorMagCnt = 0;
                        globals.nSensorMagMs = 0;
                    }
                }

                // check for start / finish beacon
                boolean bActivitySelected = (globals.actSport != globals.SPORT.NONE);
                // The ratio is about 1 in the expected field; more than 50 percent off either way
                // counts as a beacon signal. For example 80 µT against an expected 50 µT gives
                // 1.6, which triggers, while 75 µT gives 1.5, which does not.
                if (bActivitySelected && globals.mySensorMag != 0 && Math.abs(1 - globals.mySensorMag) > 0.5) {
                    // Before a run this arms the start and injects the start beacon as a close
                    // ranging hit; during a run it injects the finish beacon instead, and after
                    // the destination is reached nothing happens.
                    if (!globals.m_bReadyToStart && !globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately) {
                        globals.m_bReadyToStart = true;
                        globals.mblBeacons.bLookForStartBeacon = true;
                        MblBeacon beacon = globals.mblBeacons.fromCode("F0018B9B75094C31A9051A27D39C003C00270000"); // start beacon
                        if (beacon != null) {
                            globals.mblBeacons.UpdateBeaconsListWithRangingInfo(beacon, 0.1, -1, false, true);
                        }
                    } else if (globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately) {
                        MblBeacon beacon = globals.mblBeacons.fromCode("F0018B9B75094C31A9051A27D39C003C00270009"); // finish beacon
                        if (beacon != null) {
                            globals.mblBeacons.UpdateBeaconsListWithRangingInfo(beacon, 0.1, -1, false, true);
                        }
                    }
                }
            }

            // Sent every tick, whatever the mode, so elapsed time in the notification advances
            // once per second.
            synchronized (sMsg) {
                Message msg_gpsOK = new Message();
                msg_gpsOK.what = NOTIFICATION_GPS_FIX;
                msg_gpsOK.obj = "";
                handler.sendMessage(msg_gpsOK);
            }
        }
    }

    public void stopLoggerService() {
        if (!m_bServiceRunning) {
            return;
        }
        try {
            if (hTimer != null) {
                // Cancel plus purge drops the scheduled task; the field is nulled so the next
                // start creates a new Timer, since a cancelled Timer cannot schedule again.
                hTimer.cancel();
                hTimer.purge();
                hTimer = null;
            }

            if (lm != null && locationListener != null) {
                lm.removeUpdates(locationListener);
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;

            }
            // Releases only a held lock, so calling stop after a failed acquire does not throw
            // from release.
            if (wl != null && wl.isHeld()) {
                if (wl.isHeld()) {
                    wl.release();
                }
                wl = null;
            }

            // bAppExit true also removes the notification; false keeps it, detached from the
            // foreground state.
            stopForeground(bAppExit);
            stopSelf();

            // Clears the shared fix and anchor state so a later start measures distance and
            // elevation from fresh points and the notification shows the searching title.
            globals.m_lastLoc = null;
            globals.m_lastLoc2 = null;
            globals.m_lastLoc3 = null;
            globals.m_nLastLocMs = 0;
            m_bHasFix = false;
            lastStatus = -1;
            m_bServiceRunning = false;
            // Posted after the flag reset; GPS_OFF leaves title and text empty, so the kept
            // notification shows only the app name.
            handler.sendEmptyMessage(NOTIFICATION_GPS_OFF);
        } catch (Exception e) {
            globals.log("Livecycle stopLoggerService " + e.getLocalizedMessage());
        }
        globals.log("stopLoggerService done");
    }


    public void restartLoggerService() {
    }

    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if (loc == null) return;
            try {
                // Stored before any filtering, so the notification shows every fix, including
                // inaccurate ones.
                globals.m_lastLoc = loc;
                globals.m_nLastLocMs = System.currentTimeMillis();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    globals.log(String.format("(ele=%.0f,acc=%.0f,hacc=%.1f,vel=%.1f)", loc.getAltitude(), loc.getAccuracy(), loc.getVerticalAccuracyMeters(), loc.getSpeed() * 3.6f));
                } else {
                    globals.log(String.format("(ele=%.0f,acc=%.0f,vel=%.1f)", loc.getAltitude(), loc.getAccuracy(), loc.getSpeed() * 3.6f));
                }

                synchronized (sMsg) {
                    // Replaces the string object, so later locks on sMsg use the new instance.
                    sMsg = String.format("(ele=%.0f,acc=%.0f,vel=%.1f)", loc.getAltitude(), loc.getAccuracy(), loc.getSpeed() * 3.6f);
                }

                double dDistance = 0.;
                // distance of the last beacon that reached the GPS enter count, used for logging
                double dLogDistance = 0.;
                // Distance and elevation accumulate only while a run is active and the destination
                // has not been reached.
                if (globals.m_bStarted && !globals.m_bDestReached && !globals.m_bDestReachedLately) {
                    // calculate the moved distance, ignore low accuracy locations, too, but distance could be lost!
                    if (loc.hasAccuracy() && loc.getAccuracy() <= 16) {
                        if (globals.m_lastLoc2 != null) {
                            double dDist = loc.distanceTo(globals.m_lastLoc2);
                            long nMillis = System.currentTimeMillis() - globals.m_nLastLocMs2;
                            double nSecs = nMillis / 1000.;
                            double dSpeed = nSecs > 0 ? dDist / (nSecs / 3600.) : 0;
                            if (dDist > 10.) { // only count moves over 10 m
                                globals.m_fActDist += dDist;
                                globals.m_lastLoc2 = loc;
                                globals.m_nLastLocMs2 = System.currentTimeMillis();
                            }
                        } else {
                            globals.m_lastLoc2 = loc;
                            globals.m_nLastLocMs2 = System.currentTimeMillis();
                        }
                    }

                    double nValidEleAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? 3 * loc.getVerticalAccuracyMeters() : 3 * loc.getAccuracy();
                    if (loc.hasAltitude()) {
                        boolean bEleValid = false;
                        if (globals.m_lastLoc3 != null) {
                            double dEleChange = loc.getAltitude() - globals.m_lastLoc3.getAltitude();
                            long nMillis = System.currentTimeMillis() - globals.m_nLastLocMs3;
                            double nSecs = nMillis / 1000.;
                            double dSpeed = nSecs > 0 ? dEleChange / (nSecs / 3600.) : 0;
                            // Rejects altitude jumps faster than 650 m/h plus 600 m per elapsed
                            // hour, measured against the last accepted point. A 2 m change within
                            // 5 s is 1440 m/h and is dropped, while 0.5 m within 5 s is 360 m/h
                            // and is kept.
                            if (Math.abs(dSpeed) < (650. + (nSecs/3600.)*600.)) { // 600 m/h steigung auf flachen sind robust genug
                                bEleValid = true;
                            }
                        } else {
                            bEleValid = true;
                        }

                        if (bEleValid) {
                            // shrink array if full
                            if (globals.m_nEle == 300) {
                                for (int i = 0; i < globals.m_nEle - 1; i++) {
                                    globals.m_arrEle[i] = globals.m_arrEle[i + 1];
                                    globals.m_arrEleD[i] = globals.m_arrEleD[i + 1];
                                }
                                globals.m_nEle--;
                            }

                            // add new
                            globals.m_arrEle[globals.m_nEle] = loc.getAltitude();
                            // Each slot keeps the horizontal distance to the previous accepted
                            // point, which the averaging loop sums going backwards.
                            globals.m_arrEleD[globals.m_nEle] = globals.m_lastLoc3 != null ? loc.distanceTo(globals.m_lastLoc3) : 0;
                            globals.m_nEle++;

                            globals.m_lastLoc3 = loc;
                            globals.m_nLastLocMs3 = System.currentTimeMillis();

                            // weighted average of the elevations within the last dM meters and dS points
                            final int dM = 100;
                            final int dS = 60;

                            double dDist = 0;
                            double dSumEle = 0;
                            double dW = 0;
                            int nPt = 0;
                            // Walks from the newest sample back, summing the spacing, and stops
                            // past 100 m or after more than 60 points. The weight falls linearly
                            // with whichever limit is closer: a point 20 m back at index 1 gets 1
                            // - max(0.2, 0.017) = 0.8.
                            for (int i = globals.m_nEle - 1; i >= 0; i--) {
                                dDist += i < globals.m_nEle - 1 ? globals.m_arrEleD[i + 1] : 0.;
                                if (dDist > dM) break;
                                if (nPt > dS) break;
                                double dWeight = 1 - Math.max((dDist / (double) dM), (nPt / (double) dS));
                                dSumEle += globals.m_arrEle[i] * dWeight;
                                dW += dWeight;
                                nPt++;
                            }
                            double dAvgEle = (dW > 0) ? dSumEle / dW : globals.m_arrEleD[globals.m_nEle - 1];
                            globals.log(String.format("e: %6.3f", dAvgEle));
                            // m_fLastEle of -1 means no reference yet, so the first average only
                            // sets it. After that, the reference moves only on changes over 2 m,
                            // and only rises add to m_fActEle; for example 100 then 103.5 adds 3.5
                            // m.
                            if (globals.m_fLastEle != -1) {
                                double dChangeEle = dAvgEle - globals.m_fLastEle;
                                if (Math.abs(dChangeEle) > 2) { // height difference >2m.
                                    final double fIncEle = 1.0;
                                    if (dChangeEle > 0) {
                                        globals.m_fActEle += fIncEle * dChangeEle;
                                        globals.log(String.format("d: %6.3f", dChangeEle));
                                    }
                                    globals.m_fLastEle = dAvgEle;
                                }
                            } else {
                                globals.m_fLastEle = dAvgEle;
                            }
                        }
                    }
                }

                // Gates the beacon checks on a good fix: accuracy up to minAccuracyMeters, or no
                // accuracy reported.
                if (loc.hasAccuracy() && loc.getAccuracy() <= minAccuracyMeters || (!loc.hasAccuracy())) {
                    // check for near beacons with GPS values
                    // only for unique positions with accuracy smaller than minAccuracyMeters
                    for (final MblBeacon beacon : globals.mblBeacons) {
                        dDistance = loc.distanceTo(beacon.location);
                        if (globals.m_bUseGps) {
                            // A beacon counts as entered only after m_nGpsPosUntilEnterBeacon
                            // consecutive fixes inside m_nGpsRadius; one fix outside resets the
                            // count and, if it was in GPS range, schedules an exit.
                            if (dDistance < globals.m_nGpsRadius) {
                                beacon.nActGpsPosCnt++;
                                if (beacon.nActGpsPosCnt >= globals.m_nGpsPosUntilEnterBeacon) {
                                    if (!beacon.bInRangeGPS) {
                                        // Enter, ranging and exit calls run on AsyncTask's shared
                                        // executor, so they finish after this callback returns and
                                        // may overlap with later fixes.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                globals.mblBeacons.EnterRegionMbl(beacon, false);
                                            }
                                        });
                                    }
                                    // GPS ranging is fed only while the beacon is not seen over
                                    // Bluetooth, so Bluetooth ranging keeps priority.
                                    if (!beacon.bInRangeBT) {
                                        final double fGpsDist = dDistance;
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (globals.mbl != null) {
                                                    globals.mblBeacons.RangeBeaconsInRegionFromGps(beacon, fGpsDist);
                                                }
                                            }
                                        });
                                    }
                                    // Keeps the distance of the last beacon in this loop that
                                    // reached the count, for the GPS log line.
                                    dLogDistance = dDistance;
                                }
                            } else {
                                beacon.nActGpsPosCnt = 0;
                                if (beacon.bInRangeGPS) {
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (globals.mbl != null) {
                                                globals.mblBeacons.ExitRegionMbl(beacon, false);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // m_bHasFix flips only on a change between good and bad fixes, so each
                    // transition is logged once.
                    if (!m_bHasFix) {
                        globals.log("onLocationChanged GPS GOOD ");
                        m_bHasFix = true;
                    }
                } else if (m_bHasFix) {
                    globals.log("onLocationChanged GPS BAD");
                    m_bHasFix = false;
                }

                if (globals.m_bLog) {
                    // Fixes are logged with a marker when the fix is bad; dLogDistance stays 0 if
                    // no beacon reached the enter count.
                    globals.logGPS(globals.g_sUser + (!m_bHasFix ? " GPS bad !" : ""), loc, dLogDistance);
                }
            } catch (Exception e) {
                globals.log("onLocationChanged " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                }
            } catch (Exception e) {
                globals.log("onProviderEnabled " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                }
            } catch (Exception e) {
                globals.log("onProviderDisabled " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onStatusChanged(String s, int status, Bundle bundle) {
            try {
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    if (lastStatus != LocationProvider.OUT_OF_SERVICE) {
                    }
                }
                if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    if (lastStatus != LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    }
                }
                if (status == LocationProvider.AVAILABLE) {
                    if (lastStatus != LocationProvider.AVAILABLE) {
                    }
                }
                lastStatus = status;
            } catch (Exception e) {
                globals.log("onStatusChanged " + e.getLocalizedMessage());
            } finally {
                globals.log("GPS: onStatusChanged " + status);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Same-process clients get the service instance through LocalBinder.getService.
        return mBinder;
    }

    public final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public GPSLoggerService getService() {
            return GPSLoggerService.this;
        }
    }


    private SensorManager sensorManager = null;
    /**
     * Filled by onSensorChanged and read by updateOrientationAngles; startLoggerService registers
     * only the magnetic sensor.
     */
    private float[] accelerometerReading = new float[3];
    private float[] magnetometerReading = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];

    /**
     * Expected field model for a fixed latitude, longitude and altitude at construction time;
     * getFieldStrength gives nanotesla, which onSensorChanged divides by 1000 to compare with the
     * microtesla readings.
     */
    public GeomagneticField geoField = new GeomagneticField(
            (float) 52.5,
            (float) 13.2,
            (float) 40.0,
            System.currentTimeMillis()
    );

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading,
                    0, accelerometerReading.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading,
                    0, magnetometerReading.length);
            // Ratio of the measured field magnitude to the expected strength, about 1 in an
            // undisturbed field and read by the timer's beacon check.
            globals.mySensorMag = ((Math.sqrt(Math.pow(magnetometerReading[0], 2) + Math.pow(magnetometerReading[1], 2) + Math.pow(magnetometerReading[2], 2))) / (geoField.getFieldStrength() / 1000.0));
            // Starts the rate window at the first event after a reset and counts events; the timer
            // evaluates and resets both under the same lock.
            synchronized (this) {
                if (globals.nSensorMagMs == 0) {
                    globals.nSensorMagMs = System.currentTimeMillis();
                }
                globals.nSensorMagCnt++;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Compute the three orientation angles based on the most recent readings from
    // the device's accelerometer and magnetometer.
    public void updateOrientationAngles() {
        // Only while sensor mode is registered. getRotationMatrix returns false and leaves the
        // matrix unchanged when the readings give no usable result, so the angles then keep
        // earlier values.
        if (sensorManager != null) {
            // Update rotation matrix, which is needed to update orientation angles.
            SensorManager.getRotationMatrix(rotationMatrix, null,
                    accelerometerReading, magnetometerReading);

            SensorManager.getOrientation(rotationMatrix, orientationAngles);
        }
    }

}
