/*
 * Holds one beacon's configuration and run-time tracking state as a mutable record of public
 * fields built around an AltBeacon Region. The identifiers come from the region: getMajor and
 * getMinor read its second and third ids, and getCodeHex joins all three as uppercase hex for
 * matching through hasCodeHex. nFunction, compared against the BEACON_FUNCTION constants, decides
 * which of canStart, canStop, canBoth and canCheck hold. reset clears per-run hit and selection
 * state, and each j_get method parses the JSON text in jData afresh to read a single key.
 */
package com.pg.android.DataClasses;

import android.location.Location;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MblBeacon {

    /**
     * Values for nFunction; 0 is also that field's initial value, so a new beacon satisfies none
     * of the can methods until a function is assigned.
     */
    public static final int BEACON_FUNCTION_UNKNOWN = 0;
    public static final int BEACON_FUNCTION_START = 1;
    public static final int BEACON_FUNCTION_END = 2;
    public static final int BEACON_FUNCTION_BOTH = 3;
    public static final int BEACON_FUNCTION_CHECK = 4;

    public long nRec = -1;
    public String sName;
    public boolean bHasBT = false;
    public boolean bHasGPS = false;
    public Beacon beacon = null;
    public Region region = null;
    public int nFunction = 0;
    public Location location = null;
    /**
     * Both RSSI thresholds start at -70; reset touches neither these nor the distance thresholds
     * on the next line.
     */
    public int lRssiStart = -70, lRssiStop = -70;
    public int lDistStart = 0, lDistStop = 0;
    public int nHitCount = 0;
    public long lHitTime = 0;
    public boolean bHitGps = false;
    public boolean bInRangeBT = false;
    public boolean bInRangeGPS = false;
    public int nRssi = 0;
    /**
     * -1 is the initial value, and reset restores it only when the beacon is out of Bluetooth
     * range.
     */
    public double fDistance = -1;
    public int nActGpsPosCnt = 0;
    public Location locationAction = null;
    /**
     * Raw JSON text read by the j_get methods; null or empty counts as no data.
     */
    public String jData;
    public boolean bIsSelStartBeacon = false;    // Beacon ist ein ausgewählter Startbeacon
    public boolean bIsSelFinishBeacon = false;   // Beacon ist ein ausgewählter Zielbeacon
    public boolean bIsCheckedCheckBeacon = false;   // Beacon ist ein ausgewählter Checkbeacon
    public boolean bHasHit = false;
    public int nLastMode = -1;
    public boolean bLastGps = false;
    public boolean bLookForFernzoneStartBeacon = false;
    public boolean bTemp = false;
    public int nGoodRanges = 0, nFailedRanges = 0;

    /**
     * Only the region is set here; every other field keeps its initializer until callers assign
     * it.
     */
    public MblBeacon(Region regionIn) {
        this.region = regionIn;
    }

    /**
     * Requires a non-null region, because the id is read without a check.
     */
    public int getMajor() {
        return this.region.getId2().toInt();
    }

    public int getMinor() {
        return this.region.getId3().toInt();
    }

    /**
     * code must be non-null, and like getCodeHex it must omit "0x" prefixes, e.g. "ab1200010002"
     * matches a stored "AB1200010002".
     */
    public boolean hasCodeHex(String code) {
// Keine Beachtung der Groß/Kleinschreibung
// result == 0 -> strings are equal
        return getCodeHex().compareToIgnoreCase(code) == 0;
    }

    public String getCodeHex() {
        String strRet = "";
        // Without a region the result stays an empty string.
        if (this.region != null) {
            strRet = this.region.getId1().toHexString() + this.region.getId2().toHexString() + this.region.getId3().toHexString();
            // Each toHexString part carries a "0x" prefix, so "0xab12" + "0x0001" + "0x0002"
            // becomes "AB1200010002". Hex digits contain no x, so only the prefixes are removed.
            strRet = strRet.replace("0x", "").toUpperCase();
        }
        return strRet;
    }

    public boolean canStart() {
        // BOTH counts as a start and as a stop beacon, so canStart and canStop are both true for
        // it, while CHECK satisfies only canCheck.
        return ( this.nFunction == BEACON_FUNCTION_START) || (this.nFunction == BEACON_FUNCTION_BOTH);
    }

    public boolean canStop() {
        return ( this.nFunction == BEACON_FUNCTION_END) || (this.nFunction == BEACON_FUNCTION_BOTH);
    }

    public boolean canBoth() {
        return this.nFunction == BEACON_FUNCTION_BOTH;
    }

    public boolean canCheck() {
        return this.nFunction == BEACON_FUNCTION_CHECK;
    }

    public void reset() {
// Alle Runtimeaktionen im Beacon zurückstellen !!!
        this.lHitTime = 0;
        this.nHitCount = 0;
        this.bHitGps = false;
        // RSSI, distance, GPS count and action location survive the reset while the beacon is
        // still in Bluetooth range, so a beacon that is currently seen keeps its last reading.
        if (!this.bInRangeBT) {
// Reichweitendaten nur zurücksetzen, wenn der Beacon nicht in Reichweite ist
            this.bInRangeBT = false;
            this.bInRangeGPS = false;
            this.nRssi = 0;
            this.fDistance = -1;
            this.nActGpsPosCnt = 0;
            this.locationAction = null;
        }
        // The selection flags, mode memory and range counters are cleared in every case.
        this.bIsSelStartBeacon = false;
        this.bIsSelFinishBeacon = false;
        this.bIsCheckedCheckBeacon = false;
        this.bHasHit = false;
        this.nLastMode = -1;
        this.bLastGps = false;
        this.bLookForFernzoneStartBeacon = false;
        this.bTemp = false;
        this.nGoodRanges = 0;
        this.nFailedRanges = 0;
    }

    public double j_getVersion() {
        // Missing data yields 0.0, while text that fails to parse or lacks a numeric "Version"
        // yields -1, so callers can tell the two cases apart.
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return 0.0;

        double fRet = -1;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            // getDouble throws JSONException for an absent or non-numeric key; the catch then
            // leaves fRet at -1.
            fRet = theData.getDouble("Version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fRet;
    }

    public String j_getTdwUrl() {
        // Returns null both when jData is null or empty and when parsing or the "TdwUrl" lookup
        // fails.
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            // The whole JSON text is parsed again on every call; no j_get method caches the
            // object.
            theData = new JSONObject(this.jData);
            strRet = theData.getString("TdwUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String j_getCourseMode() {
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            strRet = theData.getString("CourseMode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String j_getCourseMode2() {
        // Same as j_getCourseMode but reads the "CourseMode2" key.
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            strRet = theData.getString("CourseMode2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String j_getStop() {
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            strRet = theData.getString("StopBeacon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String j_getFilter() {
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            strRet = theData.getString("Filter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String j_getNotify() {
        // As with the other string getters, null covers absent jData, malformed JSON and a missing
        // "Notify" key alike.
        if ( (this.jData == null) || (this.jData.isEmpty()) )
            return null;

        String strRet = null;
        JSONObject theData;
        try {
            theData = new JSONObject(this.jData);
            strRet = theData.getString("Notify");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }

}
