/*
 * Edits the near-field thresholds for start and stop, the sonar and admin switches, and the three
 * notification sounds. onCreate fills the widgets from the launching Intent's extras and wires up
 * the buttons. onBackPressed packs the widget state back into a result Intent as strings and
 * finishes. Sounds are stored straight into the shared globals fields: below Android 8 an in-app
 * ringtone picker returns its choice to onActivityResult, and from Android 8 on the buttons open
 * the system settings page of the matching notification channel. A further button opens
 * SettingsGpsActivity, whose result updates globals.m_bUseGps.
 */
package com.pg.android.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pg.android.R;
import com.pg.android.globals;

public class SettingsActivity extends AppCompatActivity {
    //----------------------------------------------------------------------------------------------
    //  Attribute
    //----------------------------------------------------------------------------------------------
    RadioButton rbMeterStart = null;
    /**
     * These widget fields are all assigned in onCreate and read again in onBackPressed, so they
     * stay null until the layout is set up.
     */
    RadioButton rbRSSIStart = null;
    EditText    etMeterStart = null;
    EditText    etRssiStart = null;
    RadioButton rbMeterStop = null;
    RadioButton rbRSSIStop = null;
    EditText    etMeterStop = null;
    EditText    etRssiStop = null;
    CheckBox    cbSonar = null;
    CheckBox    cbAdmin = null;
    Button      btnSoundStart = null;
    Button      btnSoundCheck = null;
    Button      btnSoundStop = null;
    Button      btnSoundDefault = null;
    Button      btnGpsSettings = null;
    //----------------------------------------------------------------------------------------------
    //  onCreate
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view id looked up below comes from this layout.
        setContentView(R.layout.activity_settings_admin);
        //-----------------------------------------------------------------------------------------
        //  Minimale Feldstärke beim Start
        //-----------------------------------------------------------------------------------------
        etMeterStart = (EditText) findViewById(R.id.etMeterStart);
        etRssiStart = (EditText) findViewById(R.id.etRSSIStart);
        rbMeterStart = (RadioButton) findViewById(R.id.rbMeterStart);
        // Clearing the partner button on each click keeps at most one of the start pair checked;
        // onCreate then checks exactly one of them from the extras.
        rbMeterStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbMeterStart.isChecked())
                    rbRSSIStart.setChecked(false);
            }
        });
        rbRSSIStart = (RadioButton) findViewById(R.id.rbRSSIStart);
        rbRSSIStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbRSSIStart.isChecked())
                    rbMeterStart.setChecked(false);
            }
        });
        //-----------------------------------------------------------------------------------------
        //  Minimale Feldstärke beim Stop
        //-----------------------------------------------------------------------------------------
        etMeterStop = (EditText) findViewById(R.id.etMeterStop);
        etRssiStop = (EditText) findViewById(R.id.etRSSIStop);
        // Same pairing as for start: checking one stop button clears the other.
        rbMeterStop = (RadioButton) findViewById(R.id.rbMeterStop);
        rbMeterStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbMeterStop.isChecked())
                    rbRSSIStop.setChecked(false);
            }
        });
        rbRSSIStop = (RadioButton) findViewById(R.id.rbRSSIStop);
        rbRSSIStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbRSSIStop.isChecked())
                    rbMeterStop.setChecked(false);
            }
        });
        //-----------------------------------------------------------------------------------------
        //  Soundauswahl Start
        //-----------------------------------------------------------------------------------------
        btnSoundStart = (Button) findViewById(R.id.btnSoundStart);
        // From Android 8 on, a notification's sound belongs to its channel, so the button opens
        // the system page for the start channel instead of a picker, and no result comes back to
        // this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            btnSoundStart.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, globals.NOTIFICATION_CHANNEL_ID_START );
                    startActivity(intent);
                }
            });
        } else {
            btnSoundStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before Oreo the sound is picked in-app. The chosen Uri comes back to
                    // onActivityResult under ACTIVITY_PICK_TONE_1.
                    Intent soundintent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    soundintent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ton beim Start");
                    // The picker lists notification sounds and also offers a silent and a default
                    // entry.
                    soundintent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    soundintent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    soundintent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    // The current start sound is preselected only when one is stored; a null Uri
                    // opens the picker with no preset choice.
                    if (globals.soundUriStart != null)
                        soundintent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriStart);
                    // The request code tells onActivityResult which of the three globals the
                    // picked Uri belongs to.
                    startActivityForResult(soundintent, MblActivity.ACTIVITY_PICK_TONE_1);
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        //  Soundauswahl Check
        //-----------------------------------------------------------------------------------------
        btnSoundCheck = (Button) findViewById(R.id.btnSoundCheck);
        // Same split by Android version as for the start sound, here for the intermediate-target
        // sound and its check channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            btnSoundCheck.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, globals.NOTIFICATION_CHANNEL_ID_CHECK );
                    startActivity(intent);
                }
            });
        } else {
            btnSoundCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent soundcheck = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    soundcheck.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ton am Zwischenziel");
                    soundcheck.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    soundcheck.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    soundcheck.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    if (globals.soundUriCheck != null)
                        soundcheck.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriCheck);
                    // ACTIVITY_PICK_TONE_2 routes the result to globals.soundUriCheck.
                    startActivityForResult(soundcheck, MblActivity.ACTIVITY_PICK_TONE_2);
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        //  Soundauswahl Stop
        //-----------------------------------------------------------------------------------------
        btnSoundStop = (Button) findViewById(R.id.btnSoundStop);
        // Same split by Android version, here for the final-target sound and its stop channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            btnSoundStop.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, globals.NOTIFICATION_CHANNEL_ID_STOP );
                    startActivity(intent);
                }
            });
        } else {
            btnSoundStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent soundstop = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    soundstop.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ton am Ziel");
                    soundstop.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    soundstop.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    soundstop.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    if (globals.soundUriStop != null)
                        soundstop.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriStop);
                    // ACTIVITY_PICK_TONE_3 routes the result to globals.soundUriStop.
                    startActivityForResult(soundstop, MblActivity.ACTIVITY_PICK_TONE_3);
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        //  Soundauswahl Default
        //-----------------------------------------------------------------------------------------
        this.btnSoundDefault=(Button)findViewById(R.id.btnSetToneDefault);
        // Resets all three sounds to the bundled wav files through globals.getSoundUri; this
        // handler changes only the three Uri fields and leaves the notification channels as they
        // are.
        this.btnSoundDefault.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                globals.soundUriStart = globals.getSoundUri(getApplicationContext(), "/soundStart.wav");
                globals.soundUriCheck = globals.getSoundUri(getApplicationContext(), "/soundCheck.wav");
                globals.soundUriStop  = globals.getSoundUri(getApplicationContext(), "/soundStop.wav");
            }
        });
        //-----------------------------------------------------------------------------------------
        //  Sonar Ton und Admin Modus
        //-----------------------------------------------------------------------------------------
        cbSonar = (CheckBox) findViewById(R.id.cbSonarTone);
        cbAdmin = (CheckBox) findViewById(R.id.cbAdmin);
        //-----------------------------------------------------------------------------------------
        //  Werte für Minimale Feldstärke beim Start setzen
        //-----------------------------------------------------------------------------------------
        int nRSSIStart      = getIntent().getIntExtra("rssiStart", 0);
        double nMeterStart  = getIntent().getDoubleExtra("meterStart", 0.0);
        String strActiv     = getIntent().getStringExtra("activStart");
        // The match ignores case, so "Meter" or "METER" selects the meter button, and any other
        // string selects RSSI.
        if (strActiv.compareToIgnoreCase("meter")==0)
        {
            rbMeterStart.setChecked(true);
            rbRSSIStart.setChecked(false);
        }
        else
        {
            rbMeterStart.setChecked(false);
            rbRSSIStart.setChecked(true);
        }
        // String.valueOf on a double always keeps the decimal part, so a distance of 5 is shown as
        // "5.0".
        etMeterStart.setText(String.valueOf(nMeterStart));
        etRssiStart.setText(String.valueOf(nRSSIStart));
        //-----------------------------------------------------------------------------------------
        //  Werte für Minimale Feldstärke beim Stop setzen
        //-----------------------------------------------------------------------------------------
        int nRSSIStop      = getIntent().getIntExtra("rssiStop", 0);
        double nMeterStop  = getIntent().getDoubleExtra("meterStop", 0.0);
        // strActiv is reused for the stop mode and follows the same rule: "meter" in any case
        // selects meters, anything else RSSI.
        strActiv     = getIntent().getStringExtra("activStop");
        if (strActiv.compareToIgnoreCase("meter")==0)
        {
            rbMeterStop.setChecked(true);
            rbRSSIStop.setChecked(false);
        }
        else
        {
            rbMeterStop.setChecked(false);
            rbRSSIStop.setChecked(true);
        }
        etMeterStop.setText(String.valueOf(nMeterStop));
        etRssiStop.setText(String.valueOf(nRSSIStop));
        //-----------------------------------------------------------------------------------------
        //  Sonar Ton an oder aus  Default true (an)
        //-----------------------------------------------------------------------------------------
        boolean bSonar = getIntent().getBooleanExtra("sonar", true);
        cbSonar.setChecked(bSonar);
        //-----------------------------------------------------------------------------------------
        //  Admin Modus an oder aus  Default true (an)
        //-----------------------------------------------------------------------------------------
        boolean bAdmin = getIntent().getBooleanExtra("admin", true);
        cbAdmin.setChecked(bAdmin);
        //-----------------------------------------------------------------------------------------
        //  GPS Einstellungen
        //-----------------------------------------------------------------------------------------
        final Context ctx = SettingsActivity.this;
        btnGpsSettings = (Button) findViewById(R.id.btnGpsSettings);
        btnGpsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gpsIntent = new Intent(ctx, SettingsGpsActivity.class);
                gpsIntent.putExtra("rssiStart", globals.m_nNahfeldRssiStart);
                gpsIntent.putExtra("meterStart", globals.m_nNahfeldMeterStart);
                gpsIntent.putExtra("sonar", globals.m_bSonarTone);
                // The result of the GPS screen comes back to onActivityResult under
                // ACTIVITY_GPS_SETTINGS.
                startActivityForResult(gpsIntent, MblActivity.ACTIVITY_GPS_SETTINGS);
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    //  onBackPressed
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        Intent intent = new  Intent();
        // All result values go back as strings, including the numbers, so the caller has to parse
        // them.
        intent.putExtra("meterStart", etMeterStart.getText().toString());
        intent.putExtra("rssiStart", etRssiStart.getText().toString());
        // The mode is written as "meter" or "rssi", which onCreate reads back through its
        // case-insensitive "meter" check.
        if (rbMeterStart.isChecked())
            intent.putExtra("activStart","meter");
        else
            intent.putExtra("activStart","rssi");
        //-----------------------------------------------------------------------------------------
        //  Stop
        //-----------------------------------------------------------------------------------------
        intent.putExtra("meterStop", etMeterStop.getText().toString());
        intent.putExtra("rssiStop", etRssiStop.getText().toString());
        if (rbMeterStop.isChecked())
            intent.putExtra("activStop","meter");
        else
            intent.putExtra("activStop","rssi");
        //-----------------------------------------------------------------------------------------
        //  Sonar Ton     0 = ausgeschaltet, 1 = angeschaltet
        //-----------------------------------------------------------------------------------------
        intent.putExtra("sonar", cbSonar.isChecked()?"1":"0");
        //-----------------------------------------------------------------------------------------
        //  Admin Modus 0 = ausgeschaltet, 1 = angeschaltet
        //-----------------------------------------------------------------------------------------
        intent.putExtra("admin", cbAdmin.isChecked()?"1":"0");
        // The result must be set before finish so that the calling activity receives it.
        setResult(RESULT_OK,intent);
        finish();
        super.onBackPressed();
    }
    //----------------------------------------------------------------------------------------------
    //  onActivityResult
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri oldUri;
        // A cancelled picker or GPS screen leaves every global unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MblActivity.ACTIVITY_PICK_TONE_1:
                    oldUri = globals.soundUriStart;
                    // The picker returns a null Uri when the silent entry is chosen, and the next
                    // picker launch then has nothing to preselect.
                    globals.soundUriStart =data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //  Ab Oreo mus Channel erzeugt werden
                      // The != compares object references, so the channels are dropped and
                      // recreated whenever the picked Uri is a different object from the stored
                      // one; the new channels pick up the current globals sound Uris.
                      if (globals.soundUriStart != oldUri) {
                        globals.dropNotificationChannels();
                        globals.createNotificationChannels();
                       }
                    }
                    break;
                case MblActivity.ACTIVITY_PICK_TONE_2:
                    oldUri = globals.soundUriCheck;
                    // Same handling as the start sound, for the sound at the intermediate target.
                    globals.soundUriCheck =data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //  Ab Oreo mus Channel erzeugt werden
                        if (globals.soundUriCheck != oldUri) {
                    globals.dropNotificationChannels();
                    globals.createNotificationChannels();
                         }
                    }
                    break;
                case MblActivity.ACTIVITY_PICK_TONE_3:
                    oldUri = globals.soundUriStop;
                    // Same handling as the start sound, for the sound at the final target.
                    globals.soundUriStop  =data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //  Ab Oreo mus Channel erzeugt werden
                        if (globals.soundUriStop != oldUri) {
                    globals.dropNotificationChannels();
                    globals.createNotificationChannels();
                         }
                    }
                    break;
                case MblActivity.ACTIVITY_GPS_SETTINGS:
                    // SettingsGpsActivity sends "1" or "0", so "1" parses to 1 and turns GPS use
                    // on, while "0" turns it off.
                    int nGpsActiv = Integer.parseInt(data.getStringExtra("gpsactiv"));
                    globals.m_bUseGps = nGpsActiv > 0;
                break;
            }
        }
        // The super call runs for every request and result code, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
