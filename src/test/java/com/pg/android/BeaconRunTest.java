/*
 * Robolectric tests of runs timed by beacon stations. Each test starts from fresh app state with
 * the local server, a stored non-admin user and a ready phone. It launches MblActivity, waits for
 * 12 stations, picks the first sport and waits for the beacon and GPS services. A test arms the
 * run with GPS fixes near a start station and drives it with ranging reports, while AppHost.age
 * stands in for the time between hits. Assertions look at headers, notifications, Prefs, rows in
 * tLog and tLogZW, and what the server received.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.pg.android.Activities.HtmlActivity;
import com.pg.android.Activities.MblActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconRunTest {
    MblActivity a;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.startServer();
        AppHost.storedUser("runner@example.org", "Berg&Tal #1 +100%", "23", false, false);
        AppHost.phone();
        a = AppHost.launch().get();
        // Waits up to 10 s of real time for the station list; the tests below use stations 1/1 to
        // 1/4 and 3/1, 3/2 (major/minor) from it.
        assertTrue(AppHost.until(() -> globals.mblBeacons.size() == 12, 10000));
        a.findViewById(R.id.btn_sport_1).performClick();
        assertTrue(AppHost.until(() -> globals.m_bAltBeaconServiceReady && GPSLoggerService.m_bServiceRunning, 5000));
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Standing about 20 m from a station (by GPS), pressing START when it shows. */
    private Button armAt(double fLat, double fLon) throws Exception {
        Button start = a.findViewById(R.id.btnStart);
        // 0.00018 degrees of latitude is about 20 m (one degree is about 111 km), so three fixes
        // with 5 m accuracy place the phone about 20 m north of fLat, fLon.
        for (int i = 0; i < 3; i++) AppHost.fix(fLat + 0.00018, fLon, 5, 500);
        assertTrue(AppHost.until(() -> start.isShown() && start.isEnabled(), 5000));
        assertEquals("Startstation gefunden", a.tvHdr1.getText().toString());
        start.performClick();
        // START only arms the run; the clock waits for a ranging hit of the start station.
        assertTrue(globals.m_bReadyToStart);
        return start;
    }

    /** The sound notification of a hit: its channel and title. */
    private String sound(int nSound) {
        // Hit notifications use id 100 plus the sound number; the tests read 1 for start, 2 for
        // check and 3 for finish.
        android.app.Notification n = shadowOf((android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(100 + nSound);
        return n.getChannelId() + " " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
    }

    private static int count(String sSql) {
        // Opens a fresh handle per call, since AppHost.count closes it.
        return AppHost.count(globals.getAppDb(true), sSql);
    }

    @Test
    public void startCheckFinishByRanging() throws Exception {
        armAt(47.0, 11.0);
        // A report at 1 m starts the clock within the call, with no looper run before the assert.
        AppHost.range(1, 1, 1.0);
        assertTrue(globals.m_bStarted);
        assertTrue(AppHost.until(() -> "Zeitmessung l\u00e4uft".equals(a.tvHdr1.getText().toString()), 3000));
        assertEquals(globals.NOTIFICATION_CHANNEL_ID_START + " Start Talstation", sound(1));
        assertTrue(Prefs.getWorkoutActiv(a));
        // The stored key is the UUID without hyphens followed by major and minor as four digits
        // each, so major 1, minor 1 ends in 00010001.
        assertEquals("F0018B9B75094C31A9051A27D39C003C00010001", Prefs.getWorkoutBeacon(a));

        // Makes 15 s pass between the start hit and the check hit.
        AppHost.age(15000);
        AppHost.range(1, 2, 2.0);
        assertEquals(globals.NOTIFICATION_CHANNEL_ID_CHECK + " Kontrolle Alm", sound(2));
        assertEquals(2, globals.m_nCheckB);
        // The server ends up with two check reports; the second names station 1/2 in b1.
        assertTrue(AppHost.until(() -> AppHost.server.checks.size() == 2, 5000));
        assertEquals("F0018B9B75094C31A9051A27D39C003C00010002", AppHost.server.checks.get(1).get("b1"));

        // 70 s more gives 15 + 70 = 85 s in all, which shows as 00:01:25 give or take, matching
        // the prefix 00:01: asserted below.
        AppHost.age(70000);
        AppHost.range(1, 3, 2.0);
        assertTrue(globals.m_bDestReached);
        assertTrue(AppHost.until(() -> globals.m_bDestReachedLately, 3000));
        assertEquals("FERTIG", ((Button) a.findViewById(R.id.btnStart)).getText().toString());
        assertEquals(globals.NOTIFICATION_CHANNEL_ID_STOP + " Ziel Gipfel", sound(3));
        assertEquals(4, a.tlResults.getChildCount());
        assertTrue(a.tvResult.getText().toString().startsWith("Gesamtzeit: 00:01:"));
        // At the finish the run is stored with bMelden=1 and bGemeldet=0 until the Ergebnis dialog
        // is answered; the check station's time is in tLogZW.
        assertEquals(1, count("SELECT COUNT(*) FROM tLog WHERE startBeacon='F0018B9B75094C31A9051A27D39C003C00010001' AND endBeacon='F0018B9B75094C31A9051A27D39C003C00010003' AND bGemeldet=0 AND bMelden=1"));
        assertEquals(1, count("SELECT COUNT(*) FROM tLogZW WHERE zwBeacon='F0018B9B75094C31A9051A27D39C003C00010002'"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ergebnis", shadowOf(d).getTitle().toString());
        // Yes uploads the result; the server's answer adds the score line, and the row is marked
        // reported with nScore 10.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> a.tvResult.getText().toString().contains("Das sind 10 Punkte."), 5000));
        assertEquals(1, AppHost.server.results.size());
        assertEquals(1, count("SELECT COUNT(*) FROM tLog WHERE bGemeldet=1 AND nScore=10"));
        a.findViewById(R.id.btnStart).performClick();   // FERTIG opens the result link
        assertEquals("http://127.0.0.1:8765/ergebnis/1", shadowOf(a).getNextStartedActivity().getDataString());
        // Following the result link also ends the sport.
        assertEquals(globals.SPORT.NONE, globals.actSport);
    }

    @Test
    public void noAtTheFinishKeepsTheResultFromUpload() throws Exception {
        armAt(47.0, 11.0);
        AppHost.range(1, 1, 1.0);
        AppHost.age(70000);
        AppHost.range(1, 3, 2.0);
        assertTrue(AppHost.until(() -> globals.m_bDestReachedLately, 3000));
        // No stores the run with bMelden=0, so it is not counted among the pending results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        assertEquals(1, count("SELECT COUNT(*) FROM tLog WHERE bMelden=0 AND bGemeldet=0"));
        assertEquals(0, a.getPendingResults());
    }

    @Test
    public void longPressOnStopAbortsAfterYes() throws Exception {
        Button start = armAt(47.0, 11.0);
        AppHost.range(1, 1, 1.0);
        assertTrue(globals.m_bStarted);
        // A long press during the run asks first; yes clears both the started and armed flags and
        // the sport.
        start.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warnung", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertFalse(globals.m_bStarted || globals.m_bReadyToStart);
        assertEquals(globals.SPORT.NONE, globals.actSport);
    }

    @Test
    public void roundCourseNeedsTwoPasses() throws Exception {
        // The station near 47.2, 11.2 starts a two-round course on which 3/1 is both start and
        // finish.
        armAt(47.2, 11.2);
        assertEquals(2, globals.m_nRounds2Go);
        AppHost.range(3, 1, 1.0);
        assertTrue(globals.m_bStarted && globals.m_bCourseR2Go);
        AppHost.age(15000);
        AppHost.range(3, 2, 2.0);
        AppHost.age(70000);
        // Coming back to 3/1 after the first round counts the round instead of finishing.
        AppHost.range(3, 1, 1.0);
        assertEquals(1, globals.m_nRoundsDone);
        assertFalse(globals.m_bDestReached);
        AppHost.age(15000);
        AppHost.range(3, 2, 2.0);
        AppHost.age(40000);
        AppHost.range(3, 1, 1.0);
        assertTrue(globals.m_bDestReached);
        assertTrue(AppHost.until(() -> globals.m_bDestReachedLately, 3000));
        // Two distinct times at check station 3/2, one for each round.
        assertEquals(2, count("SELECT COUNT(DISTINCT zwDate) FROM tLogZW WHERE zwBeacon='F0018B9B75094C31A9051A27D39C003C00030002'"));
    }

    @Test
    public void blindStartAndBackSteps() throws Exception {
        // A blind start by long press on the logo needs no GPS fix, only bCanBlindStart.
        assertTrue(AppHost.until(() -> a.bCanBlindStart, 3000));
        a.ivLogo.performLongClick();
        assertTrue(globals.m_bReadyToStart && globals.m_bBlindStart);
        // Back before the start hit only disarms the run; the chosen sport stays.
        a.onBackPressed();
        assertFalse(globals.m_bReadyToStart);
        assertEquals(globals.SPORT.RUN, globals.actSport);
        assertTrue(AppHost.until(() -> a.bCanBlindStart, 3000));
        a.ivLogo.performLongClick();
        AppHost.range(1, 1, 1.0);
        assertTrue(globals.m_bStarted);
        // Back while the clock runs leaves the run going.
        a.onBackPressed();
        assertTrue(globals.m_bStarted);
    }

    @Test
    public void checkStationWithPageOpensIt() throws Exception {
        armAt(47.0, 11.0);
        AppHost.range(1, 1, 1.0);
        AppHost.age(15000);
        AppHost.range(1, 4, 2.0);
        // Station 1/4 carries a page, so the activity starts HtmlActivity for a result.
        assertTrue(AppHost.until(() -> globals.m_sTdwUrl2 != null, 3000));
        android.content.Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HtmlActivity.class.getName(), i.getComponent().getClassName());
        // Builds HtmlActivity from that intent, as the system would start it.
        HtmlActivity h = org.robolectric.Robolectric.buildActivity(HtmlActivity.class, i).setup().get();
        assertEquals("http://127.0.0.1:8765/station/aussicht", shadowOf((android.webkit.WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
        h.findViewById(R.id.webdone).performClick();
        assertTrue(h.isFinishing());
        // Handing RESULT_OK back clears the stored page URL.
        shadowOf(a).receiveResult(i, android.app.Activity.RESULT_OK, null);
        assertEquals(null, globals.m_sTdwUrl2);
    }
}
