/*
 * Robolectric tests of the debug log database. With the user's log flag set, logBeacon and logGPS
 * write rows to tBeaconLog and tGpsLog beside the startup entries in tExceptionLog. The e-mail
 * menu shares a timestamped copy through FileProvider, and the delete menu empties the tables.
 * Without the flag nothing is written. No server is started here.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.pg.android.Activities.MblActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogDataTest {
    private static int rows(String sTable) {
        // Opens a fresh read handle per call, which AppHost.count closes again.
        return AppHost.count(globals.getLogDb(true), "SELECT COUNT(*) FROM " + sTable);
    }

    @Test
    public void logIsWrittenSharedAndDeleted() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("admin@example.org", "admin123", "1", true, true);
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        globals.logBeacon("Start Talstation", "Enter");
        Location l = new Location("gps");
        l.setLatitude(47.0);
        l.setLongitude(11.0);
        globals.logGPS("Fix", l, 12.5);
        // Launching with logging on has already written more than ten entries.
        assertTrue(rows("tExceptionLog") > 10);
        assertEquals(1, rows("tBeaconLog WHERE sBeacon='Start Talstation' AND sMsg='Enter'"));
        assertEquals(1, rows("tGpsLog WHERE sMsg='Fix' AND fLat=47.0 AND fDist=12.5"));

        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_LOG_EMAIL));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named log- with eight and six digits and is served under the app's
        // fileprovider authority.
        assertTrue(uri.toString().matches("content://com\\.pg\\.android\\.fileprovider/files/log-\\d{8}-\\d{6}\\.db3"));
        // The copy's path is kept in arrKillFiles and must match the live log file in size.
        File copy = new File(globals.arrKillFiles.get(0));
        assertEquals(new File(globals.currentLogDbPath).length(), copy.length());

        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_LOG_DELETE));
        assertEquals(0, rows("tGpsLog") + rows("tBeaconLog"));
        assertEquals("Erfolgreich", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void nothingIsLoggedWithoutTheUsersLogFlag() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.launch();
        globals.logBeacon("Start Talstation", "Enter");
        // Both tables read zero; rows() opens the database anew for each of them.
        assertEquals(0, rows("tBeaconLog") + rows("tExceptionLog"));
    }
}
