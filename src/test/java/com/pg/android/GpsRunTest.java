/*
 * Robolectric tests of runs and admin waypoints driven only by GPS fixes. start() resets the app,
 * stores a user, launches MblActivity, waits for the station list and picks the first sport. The
 * tests then feed fixes through AppHost.fix and let time pass with AppHost.age. One test runs a
 * whole course from START to FERTIG; the other two post or refuse an admin waypoint depending on
 * fix accuracy.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.pg.android.Activities.MblActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsRunTest {
    MblActivity a;

    private void start(String sUser, String sPasswd, String sId, boolean bAdmin) throws Exception {
        AppHost.newProcess();
        AppHost.startServer();
        AppHost.storedUser(sUser, sPasswd, sId, bAdmin, false);
        AppHost.phone();
        a = AppHost.launch().get();
        assertTrue(AppHost.until(() -> globals.mblBeacons.size() == 12, 10000));
        a.findViewById(R.id.btn_sport_1).performClick();
        // Unlike the beacon tests, this waits for the GPS logger and not for the beacon service.
        assertTrue(AppHost.until(() -> GPSLoggerService.m_bServiceRunning && globals.mLogger != null, 5000));
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void gpsOnlyRunByLocations() throws Exception {
        start("tester@example.org", "geheim", "17", false);
        Button btn = a.findViewById(R.id.btnStart);
        // 0.000225 degrees of latitude is about 25 m, close enough to show START but not to start
        // the clock.
        for (int i = 0; i < 3; i++) AppHost.fix(47.100225, 11.1, 5, 500);   // 25 m from the GPS start
        assertTrue(AppHost.until(() -> btn.isShown() && "START".contentEquals(btn.getText()), 5000));
        btn.performClick();
        AppHost.fix(47.10009, 11.1, 5, 500);                                 // 10 m: the clock starts
        assertTrue(AppHost.until(() -> globals.m_bStarted, 5000));
        // Each step moves 0.001 degrees east, about 76 m at latitude 47.1 (111.3 km × cos 47.1°),
        // so nine steps cover about 680 m. Altitude rises 5 m a step, 45 m in all, and 30 s pass
        // before each fix.
        for (int k = 1; k <= 9; k++) {
            AppHost.age(30000);
            AppHost.fix(47.1, 11.1 + k * 0.001, 5, 500 + 5 * k);
        }
        assertTrue(globals.m_fActDist > 600);
        assertTrue(globals.m_fActEle > 20);
        NotificationManager nm = (NotificationManager) AppHost.gps.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.until(() -> {
            // The ongoing notification with id 50 shows time, distance in km with two decimals,
            // and metres climbed in its title.
            Notification n = shadowOf(nm).getNotification(50);
            return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).matches("\\d\\d:\\d\\d:\\d\\d \\| \\d+[.,]\\d\\d Km \\| \\d+ Hm");
        }, 5000));
        AppHost.age(30000);
        // The finish lies 0.001 degrees east of the last fix, and 0.00009 degrees north of it is
        // about 10 m.
        for (int i = 0; i < 3; i++) AppHost.fix(47.10009, 11.11, 5, 560); // 10 m from the GPS finish
        assertTrue(AppHost.until(() -> globals.m_bDestReachedLately, 5000));
        assertEquals("FERTIG", btn.getText().toString());
    }

    @Test
    public void adminWaypointReachesServer() throws Exception {
        start("admin@example.org", "admin123", "1", true);
        // A fix with 8 m accuracy is accepted; the waypoint goes out with dx as longitude and dy
        // as latitude.
        AppHost.fix(47.5, 11.5, 8, 700);
        a.tvAdmin.performLongClick();
        assertTrue(AppHost.until(() -> AppHost.server.waypoints.size() == 1, 5000));
        assertEquals("11.5", AppHost.server.waypoints.get(0).get("dx"));
        assertEquals("47.5", AppHost.server.waypoints.get(0).get("dy"));
        assertTrue(AppHost.until(() -> "WAYPOINT\r\nUPLOAD\r\nDONE !".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void waypointNeedsAGoodFix() throws Exception {
        start("admin@example.org", "admin123", "1", true);
        // The same position with 40 m accuracy gets a toast and no post; run() gives any posted
        // work time to happen first.
        AppHost.fix(47.5, 11.5, 40, 700);
        a.tvAdmin.performLongClick();
        AppHost.run(300);
        assertEquals("Invalid or bad GPS position!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppHost.server.waypoints.size());
    }
}
