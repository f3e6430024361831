/*
 * Exercises the settings screens opened from MblActivity's menu, with an admin user stored in
 * setUp. settings() opens SettingsActivity through the menu and builds it from the exact intent
 * the main activity started. The main-settings test hands the result intent back to MblActivity
 * before checking Prefs, while the GPS test checks Prefs right after back. The last test puts a
 * beacon into globals by hand and toggles the tone test from the menu.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pg.android.Activities.MblActivity;
import com.pg.android.Activities.SettingsActivity;
import com.pg.android.Activities.SettingsGpsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MblActivity a;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("admin@example.org", "admin123", "1", true, false);
        AppHost.phone();
        a = AppHost.launch().get();
    }

    private SettingsActivity settings() {
        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_SETTINGS));
        // getNextStartedActivityForResult takes the recorded start off Robolectric's list, so each
        // settings() call needs its own menu click.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        // Building from the captured intent keeps whatever extras the main activity sent.
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    @Test
    public void settingsComeBackAndAreSaved() {
        SettingsActivity s = settings();
        // 1.5 is the start distance shown in a new process; the test changes it to 2.5.
        assertEquals("1.5", ((EditText) s.findViewById(R.id.etMeterStart)).getText().toString());
        ((EditText) s.findViewById(R.id.etMeterStart)).setText("2.5");
        // Choosing the RSSI radio for the stop is expected to turn the distance-based stop off, as
        // checked by getNahfeldDistanceActivStop below.
        s.findViewById(R.id.rbRSSIStop).performClick();
        ((EditText) s.findViewById(R.id.etRSSIStop)).setText("-75");
        ((CheckBox) s.findViewById(R.id.cbSonarTone)).setChecked(true);
        s.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The result goes to MblActivity with the settings intent, as Android would deliver it
        // after the settings screen finishes.
        shadowOf(a).receiveResult(s.getIntent(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals(2.5, Prefs.getNahfeldDistanceStart(a), 0);
        assertFalse(Prefs.getNahfeldDistanceActivStop(a));
        assertEquals(-75, Prefs.getNahfeldRssiStop(a));
        assertTrue(Prefs.getNahfeldSonarTone(a));
    }

    @Test
    public void gpsSettingsFallBackOnBadNumbers() {
        SettingsActivity s = settings();
        // The GPS screen is opened from the settings screen, and its intent is taken from what
        // that screen started.
        s.findViewById(R.id.btnGpsSettings).performClick();
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        SettingsGpsActivity g = Robolectric.buildActivity(SettingsGpsActivity.class, i).setup().get();
        ((CheckBox) g.findViewById(R.id.cbGpsActiv)).setChecked(false);
        ((EditText) g.findViewById(R.id.etGpsRadius)).setText("30m");
        ((EditText) g.findViewById(R.id.etGpsPosCnt)).setText("x");
        ((CheckBox) g.findViewById(R.id.cbGpsDetailedMsg)).setChecked(true);
        // Back stores the fields. The test expects "30m" to be stored as 30 and the unreadable "x"
        // to fall back to 5.
        g.onBackPressed();
        assertFalse(Prefs.getGpsActiv(a));
        assertEquals(30, Prefs.getGpsRadius(a));
        assertEquals(5, Prefs.getGpsPosCnt(a));
        assertTrue(Prefs.getGpsDetailedMsg(a));
    }

    @Test
    public void soundButtonsOpenTheChannelsAndDefaultResets() {
        SettingsActivity s = settings();
        s.findViewById(R.id.btnSoundCheck).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        // The check-sound button opens the system page of its own notification channel.
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(globals.NOTIFICATION_CHANNEL_ID_CHECK, i.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
        // A system sound URI is set first, so the default button has something to replace.
        globals.soundUriStop = android.net.Uri.parse("content://settings/system/notification_sound");
        s.findViewById(R.id.btnSetToneDefault).performClick();
        // Default must point soundUriStop at the app's own file, and that file must have been
        // written with some content.
        assertEquals(globals.getSoundUri(a, "/soundStop.wav"), globals.soundUriStop);
        assertTrue(new java.io.File(a.getFilesDir(), "soundStop.wav").length() > 0);
    }

    @Test
    public void toneTestRunsTheSonarByTheNearestStation() throws Exception {
        // A beacon is added straight to globals.mblBeacons with in-range set and distance 2.5,
        // then the test waits until the app copies that distance into m_fSonarDistance.
        globals.mblBeacons.add(new com.pg.android.DataClasses.MblBeacon(null));
        globals.mblBeacons.get(0).sName = "Nah";
        globals.mblBeacons.get(0).bInRangeBT = true;
        globals.mblBeacons.get(0).fDistance = 2.5;
        assertTrue(AppHost.until(() -> globals.m_fSonarDistance == 2.5, 3000));
        // The item toggles: the first selection turns the sonar tone on and its task starts, and
        // the second turns it off and the task ends.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tone_test));
        assertTrue(globals.m_bSonarTone);
        assertTrue(AppHost.until(() -> globals.m_bSonarToneTaskRunning, 3000));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tone_test));
        assertFalse(globals.m_bSonarTone);
        assertTrue(AppHost.until(() -> !globals.m_bSonarToneTaskRunning, 3000));
    }
}
