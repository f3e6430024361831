/*
 * Tests the upload of a finished run stored in the app database. setUp writes one tLog row and one
 * tLogZW row linked by ID_LOG 1, then each test launches MblActivity. With the server running, the
 * result is sent with no user action, and the row is marked reported with the score from the
 * reply. Without the server, the failure shows in a notification, the row stays unreported, and
 * the menu's points item sends it once the server is up. row() and notification() read the state
 * the tests poll.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pg.android.Activities.MblActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        // a finished run, as WriteResultsToDb stores it
        SQLiteDatabase db = globals.getAppDb(false);
        // bGemeldet starts at 0 and is expected to become 1 after a successful upload, with nScore
        // set from the reply.
        db.execSQL("INSERT INTO tLog(startBeacon,endBeacon,startDate,endDate,dauer,bGemeldet,bMelden,nSportart,fStartLon,fStartLat,fEndLon,fEndLat,jData) VALUES "
                + "('F0018B9B75094C31A9051A27D39C003C00010001','F0018B9B75094C31A9051A27D39C003C00010003','20261217100000','20261217103000',1800,0,1,2,11,47,11.01,47.01,'{\"Dist\":1234.5,\"EleAsc\":321}')");
        // ID_LOG 1 links this entry to the first tLog row; its zwBeacon and jData are expected in
        // the upload as zb1 and zj1.
        db.execSQL("INSERT INTO tLogZW (zwBeacon,zwDate,dauer,fLon,fLat,jData,ID_LOG) VALUES('F0018B9B75094C31A9051A27D39C003C00010002','20261217101500',900,11.005,47.005,'{\"Trigger\":\"BT\"}',1)");
        db.close();
        AppHost.phone();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private static String row() {
        SQLiteDatabase db = globals.getAppDb(true);
        Cursor c = db.rawQuery("SELECT bGemeldet, nScore FROM tLog", null);
        c.moveToFirst();
        // Gives bGemeldet/nScore of the first row, for example "0/0" before an upload and "1/10"
        // after it; a null score reads as 0.
        String s = c.getInt(0) + "/" + c.getInt(1);
        c.close();
        db.close();
        return s;
    }

    private static String notification(MblActivity a) {
        // An absent notification with id 60 gives an empty string, so polling can keep comparing
        // without a null check.
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(60);
        return n == null ? "" : n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void timerUploadsSilently() throws Exception {
        AppHost.startServer();
        MblActivity a = AppHost.launch().get();
        assertTrue(AppHost.until(() -> AppHost.server.results.size() == 1, 10000));
        assertEquals("F0018B9B75094C31A9051A27D39C003C00010001", AppHost.server.results.get(0).get("b1"));
        // The stored yyyyMMddHHmmss start arrives at the server as yyyy-MM-dd HH:mm:ss.
        assertEquals("2026-12-17 10:00:00", AppHost.server.results.get(0).get("ds"));
        assertEquals("F0018B9B75094C31A9051A27D39C003C00010002", AppHost.server.results.get(0).get("zb1"));
        assertEquals("{\"Trigger\":\"BT\"}", AppHost.server.results.get(0).get("zj1"));
        // 10 is the score for the user's first stored result, so "1/10" means reported and scored.
        assertTrue(AppHost.until(() -> row().equals("1/10"), 3000));
        assertTrue(AppHost.until(() -> notification(a).equals(globals.NOTIFICATION_CHANNEL_ID_APP + ": Upload erfolgreich"), 3000));
        assertEquals(0, globals.m_nPendingUploads);
    }

    @Test
    public void failedUploadStaysPendingAndMenuUploadsLater() throws Exception {
        MblActivity a = AppHost.launch().get();
        // With no server the upload fails; only the end of the title is checked.
        assertTrue(AppHost.until(() -> notification(a).endsWith("Upload fehlerhaft"), 10000));
        assertEquals("0/0", row());
        // The run is still counted as waiting.
        assertEquals(1, a.getPendingResults());

        AppHost.startServer();
        // The points item sends on demand; exactly one stored result shows the pending run went
        // out once.
        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_POINTS));
        assertTrue(AppHost.until(() -> row().equals("1/10"), 5000));
        assertEquals(1, AppHost.server.results.size());
    }
}
