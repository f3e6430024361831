/*
 * Launches MblActivity with a stored user and one station row, then checks the idle screen. It
 * expects one beacon in globals, the user in the header and two visible sport buttons with their
 * labels. The screen texts are printed for inspection.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pg.android.Activities.MblActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
    }

    @Test
    public void storedUserAndStationShowIdleScreen() throws Exception {
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        assertEquals(1, globals.mblBeacons.size());
        // The header is polled for up to 3 s instead of being asserted once.
        assertTrue(AppHost.until(() -> "tester@example.org".contentEquals(a.tvHdr1.getText()), 3000));
        View b1 = a.findViewById(R.id.btn_sport_1), b2 = a.findViewById(R.id.btn_sport_2);
        assertTrue(b1.isShown() && b2.isShown());
        assertEquals("TRAILRUN", ((android.widget.Button) b1).getText().toString());
        assertEquals("SKITOUR", ((android.widget.Button) b2).getText().toString());
        System.out.println(AppHost.texts(a.getWindow().getDecorView()));
    }
}
