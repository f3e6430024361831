/*
 * Shows the GPS options held in globals and, when the user goes back, writes the edited values
 * into globals, saves them through Prefs and returns them to the caller as strings. onCreate only
 * reads globals into the widgets, while onBackPressed sets the checkbox values, parses the two
 * number fields with fallbacks of 5 and 30, and then persists the results. Because globals are
 * written before the Prefs calls, the saved values are the parsed or fallback numbers, not the raw
 * text.
 */
package com.pg.android.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pg.android.Prefs;
import com.pg.android.R;
import com.pg.android.globals;

public class SettingsGpsActivity extends AppCompatActivity {
    //----------------------------------------------------------------------------------------------
    //  Attribute
    //----------------------------------------------------------------------------------------------
    CheckBox    cbGpsActiv = null;
    EditText    etGpsRadius = null;
    EditText    etGpsPosCnt = null;
    CheckBox    cbGpsBluetoothOnOff = null;
    CheckBox    cbGpsDetailedMsg = null;
    //----------------------------------------------------------------------------------------------
    //  onBackPressed
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result extras are set before any parsing, so "gpsposcnt" and "gpsradius" carry the
        // raw text, even text that fails to parse below.
        intent.putExtra("gpsactiv", cbGpsActiv.isChecked()?"1":"0");
        intent.putExtra("gpsposcnt", etGpsPosCnt.getText().toString());
        intent.putExtra("gpsradius", etGpsRadius.getText().toString());
        intent.putExtra("cbGpsBluetoothOnOff", cbGpsBluetoothOnOff.isChecked()?"1":"0");
        intent.putExtra("cbGpsDetailedMsg", cbGpsDetailedMsg.isChecked()?"1":"0");
        // The three checkbox states go straight into globals, so they take effect even if the
        // caller ignores the result.
        globals.m_bUseGps = cbGpsActiv.isChecked();
        globals.m_bGpsBluetoothOnOff = cbGpsBluetoothOnOff.isChecked();
        globals.m_bGpsDetailedMsg = cbGpsDetailedMsg.isChecked();

        try {
            // Non-numeric or empty text makes parseInt throw; the error is logged and the count
            // falls back to 5. For example, "abc" stores 5, while "12" stores 12.
            globals.m_nGpsPosUntilEnterBeacon = Integer.parseInt(etGpsPosCnt.getText().toString());
        }
        catch (java.lang.NumberFormatException e)
        {
            globals.log("GPS Setting ungültiger PosCnt Wert " + e.getLocalizedMessage());
            globals.m_nGpsPosUntilEnterBeacon=5;
        }
        try {
            // Same handling for the radius, with 30 as the fallback.
            globals.m_nGpsRadius = Integer.parseInt(etGpsRadius.getText().toString());
        }
        catch (java.lang.NumberFormatException e)
        {
            globals.log("GPS Setting ungültiger Radius Wert " + e.getLocalizedMessage());
            globals.m_nGpsRadius=30;
        }
        // Saved after the parsing above, so Prefs always receives a valid int for both number
        // fields.
        Prefs.setGpsActiv(this,globals.m_bUseGps);
        Prefs.setGpsRadius(this,globals.m_nGpsRadius);
        Prefs.setGpsPosCnt(this,globals.m_nGpsPosUntilEnterBeacon);
        Prefs.setGpsBluetoothOnOff(this,globals.m_bGpsBluetoothOnOff);
        Prefs.setGpsDetailedMsg(this,globals.m_bGpsDetailedMsg);
        setResult(RESULT_OK,intent);
        finish();
        super.onBackPressed();
    }
    //----------------------------------------------------------------------------------------------
    //  onCreate
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_gps);
        //-----------------------------------------------------------------------------------------
        //  GPS einschalten
        //-----------------------------------------------------------------------------------------
        cbGpsActiv = (CheckBox) findViewById(R.id.cbGpsActiv);
        // The widgets start from the current globals, so the screen shows what onBackPressed last
        // stored.
        cbGpsActiv.setChecked(globals.m_bUseGps);
        //-----------------------------------------------------------------------------------------
        //  Bluetooth ein/ausschalten bei Eintritt in Beacon Reichweite
        //-----------------------------------------------------------------------------------------
        cbGpsBluetoothOnOff = (CheckBox) findViewById(R.id.cbGpsBluetoothOnOff);
        cbGpsBluetoothOnOff.setChecked(globals.m_bGpsBluetoothOnOff);
        //-----------------------------------------------------------------------------------------
        //  Detailnachrichten über GPS Signalübertragung
        //-----------------------------------------------------------------------------------------
        cbGpsDetailedMsg = (CheckBox) findViewById(R.id.cbGpsDetailedMsg);
        cbGpsDetailedMsg.setChecked(globals.m_bGpsDetailedMsg);
        //-----------------------------------------------------------------------------------------
        //  GPS Radius
        //-----------------------------------------------------------------------------------------
        etGpsRadius = (EditText) findViewById(R.id.etGpsRadius);
        etGpsRadius.setText(String.valueOf(globals.m_nGpsRadius));
        //-----------------------------------------------------------------------------------------
        //  Anzahl GPS Positionen bis zum Eintritt in Beacon Reichweite
        //-----------------------------------------------------------------------------------------
        etGpsPosCnt = (EditText) findViewById(R.id.etGpsPosCnt);
        etGpsPosCnt.setText(String.valueOf(globals.m_nGpsPosUntilEnterBeacon));
    }
}
