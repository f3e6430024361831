/*
 * Checks how MblActivity handles a workout saved in Prefs when it launches. setUp stores a user, a
 * station and an active ski workout with its beacon. Each test sets only the saved start time
 * before launch. A start one hour back is restored into globals with its original time and sport,
 * while one seven hours back is dropped and the saved flag cleared.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        AppHost.phone();
        Prefs.setWorkoutActiv(AppHost.app(), true);
        Prefs.setWorkoutSport(AppHost.app(), globals.SPORT.SKI);
        Prefs.setWorkoutBeacon(AppHost.app(), "F0018B9B75094C31A9051A27D39C003C00010001");
    }

    @Test
    public void runStartedAnHourAgoIsRestored() throws Exception {
        // One hour back, so the time view should read 01:00:0x within a few seconds of launch.
        long lStart = System.currentTimeMillis() - 3600 * 1000;
        Prefs.setWorkoutStart(AppHost.app(), lStart);
        com.pg.android.Activities.MblActivity a = AppHost.launch().get();
        assertTrue(globals.m_bStarted && globals.m_bRecovery);
        assertEquals(lStart, globals.lTimeStart);
        assertEquals(globals.SPORT.SKI, globals.actSport);
        AppHost.run(300);
        assertEquals("Aktivit\u00e4t wiederhergestellt", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.until(() -> a.tvTime.getText().toString().startsWith("01:00:0"), 3000));
    }

    @Test
    public void runOlderThanSixHoursIsDropped() throws Exception {
        // Seven hours back, beyond the six-hour limit the test expects.
        Prefs.setWorkoutStart(AppHost.app(), System.currentTimeMillis() - 7 * 3600 * 1000);
        AppHost.launch();
        assertFalse(globals.m_bStarted);
        assertFalse(Prefs.getWorkoutActiv(AppHost.app()));
    }
}
