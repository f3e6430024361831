/*
 * Covers loading stations and choosing a sport on the main screen. The first test starts the
 * server through AppHost, waits for twelve stations, picks a sport and leaves it again with back.
 * The other two tests run without the server and check two refusals: no stations loaded, and no
 * location permission. tearDown stops the server after every test, including those that never
 * started it.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.pg.android.Activities.MblActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void stationsLoadFromServerAndASportIsChosen() throws Exception {
        AppHost.startServer();
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        // Twelve is the station count the server is expected to deliver; the long wait covers the
        // download.
        assertTrue(AppHost.until(() -> globals.mblBeacons.size() == 12, 10000));
        assertTrue(AppHost.until(() -> "Stationen erfolgreich geladen".equals(ShadowToast.getTextOfLatestToast()), 2000));
        // A lookup by full code confirms that names from the server reached the station list.
        assertEquals("Kontrolle Alm", globals.mblBeacons.fromCode("F0018B9B75094C31A9051A27D39C003C00010002").sName);

        a.findViewById(R.id.btn_sport_1).performClick();
        assertEquals(globals.SPORT.RUN, globals.actSport);
        View buttons = a.findViewById(R.id.layoutSportButtons);
        // Choosing a sport hides the sport buttons and shows the beacon view, and back reverses
        // both while setting actSport to NONE.
        assertTrue(AppHost.until(() -> buttons.getVisibility() == View.GONE && a.tvBeacon.isShown(), 3000));

        a.onBackPressed();
        assertEquals(globals.SPORT.NONE, globals.actSport);
        assertTrue(AppHost.until(() -> buttons.getVisibility() == View.VISIBLE, 3000));
    }

    @Test
    public void sportNeedsStations() throws Exception {
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        a.findViewById(R.id.btn_sport_2).performClick();
        // With no station rows stored, the click only posts a toast; 200 ms of looper time lets it
        // appear.
        AppHost.run(200);
        assertEquals("Keine Stationen geladen!", ShadowToast.getTextOfLatestToast());
        assertEquals(globals.SPORT.NONE, globals.actSport);
    }

    @Test
    public void sportNeedsLocationPermission() throws Exception {
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        // Unlike the other tests, AppHost.phone() is not called here, and the click is expected to
        // raise the location-access dialog instead of starting a sport.
        MblActivity a = AppHost.launch().get();
        // Clearing earlier dialogs makes getLatestAlertDialog return the one raised by this click.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btn_sport_1).performClick();
        assertEquals("Standort-Zugriff", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(globals.SPORT.NONE, globals.actSport);
    }
}
