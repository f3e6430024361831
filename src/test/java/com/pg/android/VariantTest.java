/*
 * Checks that the main screen adapts to globals.sProduct. launch() starts a new process for each
 * variant and sets the product before anything else. It then stores a user, an event list and a
 * station, and waits until the first sport button has a label. The first test compares the labels
 * and enabled states of the sport buttons across variants. The others drive a run with position
 * fixes fed through AppHost, and a start triggered by a simulated magnetometer reading.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;

import com.pg.android.Activities.MblActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class VariantTest {
    @Before
    public void setUp() throws Exception {
        // launch() calls newProcess again itself, so one test can launch several variants in turn.
        AppHost.newProcess();
    }

    private MblActivity launch(String sProduct) throws Exception {
        return launch(sProduct, true);
    }

    /**
     * With bButtons false the wait succeeds at once. The last variant in the first test uses this
     * and is expected to be in a sport straight after launch.
     */
    private MblActivity launch(String sProduct, boolean bButtons) throws Exception {
        AppHost.newProcess();
        // The product is set before launch, so it is in place when the activity is created.
        globals.sProduct = sProduct;
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        Prefs.setEvents(AppHost.app(), "[\"mtmgsc202101\"]");
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        Button b = a.findViewById(R.id.btn_sport_1);
        assertTrue(AppHost.until(() -> !bButtons || b.getText().length() > 0, 3000));
        return a;
    }

    private static String text(MblActivity a, int nId) {
        Button b = a.findViewById(nId);
        // Hidden buttons read as "-", so a whole row of buttons compares as one string such as
        // "A|B|-".
        return b.isShown() ? b.getText().toString() : "-";
    }

    @Test
    public void eachVariantHasItsSportButtons() throws Exception {
        MblActivity a = launch("Aachen");
        assertEquals("2 RUNDEN|4 RUNDEN|-", text(a, R.id.btn_sport_1) + "|" + text(a, R.id.btn_sport_2) + "|" + text(a, R.id.btn_sport_3));
        a.findViewById(R.id.btn_sport_2).performClick();
        // The second button of this variant is expected to set four rounds to go.
        assertEquals(4, globals.m_nRounds2Go);

        a = launch("Bremen");
        assertEquals("PARKRUN|-", text(a, R.id.btn_sport_1) + "|" + text(a, R.id.btn_sport_2));
        assertEquals("Bremen l\u00e4uft", a.getSupportActionBar().getTitle().toString());

        a = launch("MyRacePartner");
        assertEquals("START SUCHEN|-", text(a, R.id.btn_sport_1) + "|" + text(a, R.id.btn_sport_2));

        a = launch("MountainMan");
        assertEquals("ZUGSPITZE|MONT BLANC|MOUNT EVEREST", text(a, R.id.btn_sport_1) + "|" + text(a, R.id.btn_sport_2) + "|" + text(a, R.id.btn_sport_3));
        // Of the three buttons, only the first is enabled here.
        assertTrue(a.findViewById(R.id.btn_sport_1).isEnabled());
        assertFalse(a.findViewById(R.id.btn_sport_2).isEnabled());

        launch("Bergzeithelden", false);
        assertEquals(globals.SPORT.RUN, globals.actSport);
    }

    @Test
    public void mountainManRunByTheButton() throws Exception {
        AppHost.stationRow(35, 0, "Bergstart", 11.3, 47.3, 3, 1, "");
        AppHost.stationRow(35, 9, "Bergziel", 11.31, 47.31, 3, 2, "");
        MblActivity a = launch("MountainMan");
        a.findViewById(R.id.btn_sport_1).performClick();
        // Fixes are fed only after the logger service runs.
        assertTrue(AppHost.until(() -> GPSLoggerService.m_bServiceRunning, 5000));
        AppHost.fix(48.0, 11.0, 5, 1000);
        Button start = a.findViewById(R.id.btnStart);
        assertTrue(AppHost.until(() -> "Startklar!".equals(a.tvHdr1.getText().toString()) && start.isShown(), 5000));
        start.performClick();
        assertTrue(globals.m_bStarted);
        // Each of eight steps ages the clock 30 s and moves the first coordinate by 0.001 degree,
        // roughly 110 m, for about 0.9 km in total. The last argument rises by 3 per step, from
        // 1003 to 1024.
        for (int k = 1; k <= 8; k++) {
            AppHost.age(30000);
            AppHost.fix(48.0 + k * 0.001, 11.0, 5, 1000 + 3 * k);
        }
        assertTrue(AppHost.until(() -> a.tvResult.getText().toString().matches("km: 0[.,]\\d\\d"), 3000));
        assertTrue(a.tvBeacon.getText().toString().matches("H\u00f6henmeter\r\n\\d+"));
        // After 70 more seconds, a long press on the start button is expected to end the run at
        // the destination and fill the summary.
        AppHost.age(70000);
        start.performLongClick();
        assertTrue(AppHost.until(() -> globals.m_bDestReachedLately, 3000));
        // The summary must show positive height meters, a total time under ten minutes and a
        // distance below 1 km.
        assertTrue(a.tvResult.getText().toString().matches("(?s)H\u00f6henmeter: [1-9]\\d*\r\nGesamtzeit: 00:0\\d:\\d\\d\r\nStrecke: 0[.,]\\d\\d km\r\n"));
    }

    @Test
    public void sensorModeStartsARun() throws Exception {
        AppHost.stationRow(39, 0, "Sensorstart", 11.4, 47.4, 3, 1, "");
        // bSensor is set before launch, so the service registers for the magnetometer added below.
        globals.bSensor = true;
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.phone();
        // AppHost.gps receives the sensor events, and the fake magnetometer is added to its
        // SensorManager before launch.
        SensorManager sm = (SensorManager) AppHost.gps.getSystemService(Context.SENSOR_SERVICE);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(mag);
        MblActivity a = AppHost.launch().get();
        assertTrue(AppHost.until(() -> shadowOf(sm).hasListener(AppHost.gps, mag), 3000));
        a.findViewById(R.id.btn_sport_1).performClick();
        // the magnetometer's part: a strong field next to the start magnet
        assertTrue(AppHost.until(() -> {
            // A reading of 200 on one axis is sent again on every poll until the run starts or 6 s
            // pass.
            AppHost.gps.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{200, 0, 0}).build());
            return globals.m_bStarted;
        }, 6000));
        // The first recorded check station is expected to be the sensor start station's code.
        assertEquals("F0018B9B75094C31A9051A27D39C003C00270000", globals.m_arrCheckB[0]);
    }
}
