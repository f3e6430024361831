/*
 * Activity that edits the start and stop thresholds, the sonar flag and the admin flag, and picks
 * the start, check and stop sounds. It receives its initial values as Intent extras from the
 * caller and, when back is pressed, returns all edited values as string extras through setResult.
 * The three sound buttons open the system ringtone picker, and onActivityResult writes the chosen
 * Uri straight into globals.soundUriStart, soundUriCheck or soundUriStop. The launching Intent
 * must carry the "activStart" and "activStop" extras, because onCreate calls compareToIgnoreCase
 * on them and a missing extra throws NullPointerException.
 */
package com.pg.android;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {
    /**
     * The two start radio buttons choose whether the start trigger uses the meter value or the
     * RSSI value; the stop pair on the next lines works the same way.
     */
    RadioButton rbMeterStart = null, rbRSSIStart = null;
    EditText    etMeterStart = null;
    EditText    etRssiStart = null;

    RadioButton rbMeterStop = null, rbRSSIStop = null;
    EditText etMeterStop = null;
    EditText etRssiStop = null;
    CheckBox cbSonar = null;
    CheckBox cbAdmin = null;

    Button btnSoundStart = null;
    Button btnSoundCheck = null;
    Button btnSoundStop = null;
    Button btnSoundDefault = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_admin);

        etMeterStart   = (EditText) findViewById(R.id.etMeterStart);
        etRssiStart     = (EditText) findViewById(R.id.etRSSIStart);

        rbMeterStart = (RadioButton)findViewById(R.id.rbMeterStart);
        // Each listener clears the partner button, which keeps the meter and RSSI choice exclusive
        // when the user taps.
        rbMeterStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(rbMeterStart.isChecked())
                    rbRSSIStart.setChecked(false);
            }
        });
        // Assigned after rbMeterStart's listener is set, which works because that listener reads
        // the field only when clicked, after onCreate has finished.
        rbRSSIStart  = (RadioButton)findViewById(R.id.rbRSSIStart);
        rbRSSIStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(rbRSSIStart.isChecked())
                    rbMeterStart.setChecked(false);
            }
        });

        etMeterStop   = (EditText) findViewById(R.id.etMeterStop);
        etRssiStop     = (EditText) findViewById(R.id.etRSSIStop);

        rbMeterStop = (RadioButton)findViewById(R.id.rbMeterStop);
        rbMeterStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(rbMeterStop.isChecked())
                    rbRSSIStop.setChecked(false);
            }
        });
        rbRSSIStop  = (RadioButton)findViewById(R.id.rbRSSIStop);
        rbRSSIStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(rbRSSIStop.isChecked())
                    rbMeterStop.setChecked(false);
            }
        });



        btnSoundStart = (Button) findViewById(R.id.btnSoundStart);
        btnSoundStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Opens the system ringtone picker for notification sounds, with the silent and
                // default entries offered.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "soundStart");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // Preselects the current sound only when one is set, so a null Uri shows the
                // picker with nothing selected.
                if (globals.soundUriStart != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriStart);
                }
                // Request code 1 marks the start sound; codes 2 and 3 below mark check and stop,
                // and all three must match the case labels in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        btnSoundCheck = (Button) findViewById(R.id.btnSoundCheck);
        btnSoundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "soundCheck");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                if (globals.soundUriCheck != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriCheck);
                }
                startActivityForResult(intent, 2);
            }
        });

        btnSoundStop = (Button) findViewById(R.id.btnSoundStop);
        btnSoundStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "soundStop");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                if (globals.soundUriStop != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, globals.soundUriStop);
                }
                startActivityForResult(intent, 3);
            }
        });

        btnSoundDefault = (Button) findViewById(R.id.btnSetToneDefault);
        btnSoundDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Resets the three sounds to the bundled files, using the same paths as the Prefs
                // sound getters; this changes only the globals fields, not the stored preferences.
                globals.soundUriStart = globals.getSoundUri(getApplicationContext(), "/soundStart.wav");
                globals.soundUriCheck = globals.getSoundUri(getApplicationContext(), "/soundCheck.wav");
                globals.soundUriStop  = globals.getSoundUri(getApplicationContext(), "/soundStop.wav");
            }
        });
        cbSonar = (CheckBox)findViewById(R.id.cbSonarTone);
        cbAdmin = (CheckBox)findViewById(R.id.cbAdmin);
        /*********************************************************************************************
         * Start Werte besetzen
         ********************************************************************************************/
        int iRssiStart = getIntent().getIntExtra("rssiStart", 0);
        // A missing extra leaves 0 and 0.0 in the fields.
        double dMeterStart  = getIntent().getDoubleExtra("meterStart", 0.0);
        // Any value equal to "meter" ignoring case, e.g. "Meter", selects the meter button; every
        // other value selects RSSI.
        if(getIntent().getStringExtra("activStart").compareToIgnoreCase("meter")==0){
            rbMeterStart.setChecked(true);
            rbRSSIStart.setChecked(false);
        }else{
            rbMeterStart.setChecked(false);
            rbRSSIStart.setChecked(true);
        }

        // String.valueOf shows the double with a decimal part, e.g. 1.5 as "1.5" and a missing
        // value as "0.0".
        etMeterStart.setText(String.valueOf(dMeterStart));
        etRssiStart.setText(String.valueOf(iRssiStart));

        /*********************************************************************************************
         * Stop Werte besetzen
         ********************************************************************************************/
        int     iRssiStop   = getIntent().getIntExtra("rssiStop", 0);
        double  dMeterStop  = getIntent().getDoubleExtra("meterStop", 0.0);
        // Same rule as the start choice: only "meter", ignoring case, selects the meter button,
        // and a missing extra throws NullPointerException.
        if(getIntent().getStringExtra("activStop").compareToIgnoreCase("meter")==0){
            rbMeterStop.setChecked(true);
            rbRSSIStop.setChecked(false);
        }else{
            rbMeterStop.setChecked(false);
            rbRSSIStop.setChecked(true);
        }

        etMeterStop.setText(String.valueOf(dMeterStop));
        etRssiStop.setText(String.valueOf(iRssiStop));


        /*********************************************************************************************
         * sonar Ton ja/nein
         ********************************************************************************************/
        boolean bSonar = getIntent().getBooleanExtra("sonar", true);
        // The box is checked when the caller sends no "sonar" extra.
        cbSonar.setChecked(bSonar);

        /*********************************************************************************************
         * Admin ja/nein
         ********************************************************************************************/
        boolean bAdmin = getIntent().getBooleanExtra("admin", true);
        // The admin box is also checked when the caller sends no "admin" extra.
        cbAdmin.setChecked(bAdmin);


    }

    @Override
    public void onBackPressed() {
        // Every value is returned as a string, even those that came in as int, double or boolean,
        // so the caller has to parse them, e.g. "1.5" or "-60".
        Intent result = new Intent();
        /*********************************************************************************************
         * Daten Start
         ********************************************************************************************/
        result.putExtra("meterStart", etMeterStart.getText().toString());
        // The raw field text is returned without checks, so a field left empty or holding letters
        // reaches the caller as is.
        result.putExtra("rssiStart", etRssiStart.getText().toString());
        if(rbMeterStart.isChecked())
            result.putExtra("activStart", "meter");
        else
            result.putExtra("activStart", "rssi");

        /*********************************************************************************************
         * Daten Stop
         ********************************************************************************************/
        result.putExtra("meterStop", etMeterStop.getText().toString());
        result.putExtra("rssiStop", etRssiStop.getText().toString());
        // Mirrors the incoming format: the result is "meter" or "rssi", which onCreate reads back
        // with its case-insensitive "meter" test.
        if(rbMeterStop.isChecked())
            result.putExtra("activStop", "meter");
        else
            result.putExtra("activStop", "rssi");

        /*********************************************************************************************
         * Daten sonar Ton ja/nein
         ********************************************************************************************/
        result.putExtra("sonar", (cbSonar.isChecked() == true) ? "1" : "0");
        /*********************************************************************************************
         * Daten admin
         ********************************************************************************************/
        result.putExtra("admin", (cbAdmin.isChecked() == false) ? "0" : "1");

        // The result must be set before finish() so the caller receives RESULT_OK with these
        // extras.
        setResult(Activity.RESULT_OK, result);
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current Uri untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    // Stored only in globals; nothing here writes the choice to Prefs. The picker
                    // returns a null Uri when silent is chosen.
                    globals.soundUriStart = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    break;
                }
                case 2: {
                    globals.soundUriCheck = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    break;
                }
                case 3: {
                    globals.soundUriStop = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    break;
                }
            }
        }
        // Runs for every result, including codes this activity does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
