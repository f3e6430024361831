/*
 * Static getter and setter pairs that keep app settings in the default SharedPreferences of the
 * passed Context, each value under one fixed key string. Doubles and most ints are stored as text
 * with String.valueOf and parsed back on read, while booleans, the workout sport code and the
 * workout start time use typed entries. A getter must therefore read its key with the same type
 * its setter wrote, or SharedPreferences throws ClassCastException. Every setter calls commit(),
 * which writes synchronously, so the new value is on disk before the setter returns. Each getter
 * supplies a default for a missing key, and the three sound getters fall back to
 * globals.getSoundUri.
 */
package com.pg.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

public class Prefs {

    /**
     * Stores the double as text, e.g. 1.5 becomes "1.5", which getNahfeldDistanceStart turns back
     * into a number with Double.parseDouble.
     */
    public static void setNahfeldDistanceStart(Context context, double value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("NahfeldDistanceStart", String.valueOf(value));
        editor.commit();
    }

    public static double getNahfeldDistanceStart(Context context) {
        // Reads the key as a string to match the setter; an absent key yields "1.5", and text that
        // is not a number makes parseDouble throw NumberFormatException.
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("NahfeldDistanceStart", "1.5");
        double d = Double.parseDouble(sd);
        return(d);
    }
    /**
     * Like the distance values, the int is stored as text, e.g. -60 becomes "-60", so the getter
     * must use getString and Integer.parseInt.
     */
    public static void setNahfeldRssiStart(Context context, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("NahfeldRssiStart", String.valueOf(value));
        editor.commit();
    }

    public static int getNahfeldRssiStart(Context context) {
        // An absent key yields "-60"; parseInt throws NumberFormatException if the stored text is
        // not a whole number, e.g. "-60.5".
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("NahfeldRssiStart", "-60");
        int d = Integer.parseInt(sd);
        return(d);
    }
    public static void setNahfeldDistanceActivStart(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as a typed boolean, unlike the numeric settings, so getNahfeldDistanceActivStart
        // must read it with getBoolean.
        editor.putBoolean("NahfeldDistanceActivStart", value);
        editor.commit();
    }

    public static Boolean getNahfeldDistanceActivStart(Context context) {
        // Defaults to true when the key was never written.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NahfeldDistanceActivStart", true));
    }


    public static void setNahfeldDistanceStop(Context context, double value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Same text encoding as the start distance, e.g. 5.0 is stored as "5.0".
        editor.putString("NahfeldDistanceStop", String.valueOf(value));
        editor.commit();
    }

    public static double getNahfeldDistanceStop(Context context) {
        // Default stop distance is "5.0" when the key is absent, larger than the start default of
        // "1.5".
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("NahfeldDistanceStop", "5.0");
        double d = Double.parseDouble(sd);
        return(d);
    }
    public static void setNahfeldRssiStop(Context context, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("NahfeldRssiStop", String.valueOf(value));
        editor.commit();
    }

    public static int getNahfeldRssiStop(Context context) {
        // Default stop value "-80", below the start default "-60"; parsed with Integer.parseInt
        // like the start value.
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("NahfeldRssiStop", "-80");
        int d = Integer.parseInt(sd);
        return(d);
    }
    public static void setNahfeldDistanceActivStop(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("NahfeldDistanceActivStop", value);
        editor.commit();
    }

    public static Boolean getNahfeldDistanceActivStop(Context context) {
        // Defaults to true when the key was never written, matching the start flag.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NahfeldDistanceActivStop", true));
    }
    public static void setNahfeldSonarTone(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("NahfeldSonarTone", value);
        editor.commit();
    }

    public static boolean getNahfeldSonarTone(Context context) {
        // Returns a primitive boolean, unlike the Boolean returned by the Nahfeld distance flags;
        // defaults to false.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NahfeldSonarTone", false));
    }

    public static Uri getSoundStart(Context context) {
        // A null default tells "never set" apart from a stored value: only null falls through to
        // the bundled file path, while any stored string, even an empty one, is parsed as a Uri.
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("soundStart", null );
        if(uri != null)return Uri.parse(uri);
        // The path passed here must match the one the Settings default button passes to
        // globals.getSoundUri, so both produce the same sound.
        return(globals.getSoundUri(context,"/soundStart.wav" ));
    }
    public static void setSoundStart(Context context, Uri value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // String.valueOf turns a null Uri into the text "null", which getSoundStart then parses
        // instead of using the fallback.
        editor.putString("soundStart", String.valueOf(value));
        editor.commit();
    }
    public static Uri getSoundCheck(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("soundCheck", null );
        // Same scheme as getSoundStart: a stored string is parsed, and only an absent key uses
        // "/soundCheck.wav".
        if(uri != null)return Uri.parse(uri);
        return(globals.getSoundUri(context,"/soundCheck.wav" ));
    }
    public static void setSoundCheck(Context context, Uri value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // As with soundStart, a null Uri is stored as the text "null", not as a missing key.
        editor.putString("soundCheck", String.valueOf(value));
        editor.commit();
    }
    public static Uri getSoundStop(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("soundStop", null );
        // Same scheme as getSoundStart: a stored string is parsed, and only an absent key uses
        // "/soundStop.wav".
        if(uri != null)return Uri.parse(uri);
        return(globals.getSoundUri(context,"/soundStop.wav" ));
    }
    public static void setSoundStop(Context context, Uri value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("soundStop", String.valueOf(value));
        editor.commit();
    }
    public static String getUser(Context context) {
        // Returns "" when no user was stored, so callers test for emptiness rather than null.
        return (PreferenceManager.getDefaultSharedPreferences(context).getString("User", ""));
    }
    public static void setUser(Context context, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("User",value);
        editor.commit();
    }
    public static String getPasswd(Context context) {
        // Returns "" when the key is absent; the value is stored and returned exactly as given to
        // setPasswd.
        return (PreferenceManager.getDefaultSharedPreferences(context).getString("Passwd", ""));
    }
    public static void setPasswd(Context context, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Passwd",value);
        editor.commit();
    }
    public static void setClientId(Context context, String clientId){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ClientID", clientId);
        editor.commit();
    }

    public static String getClientId(Context context) {
        // Returns "" when no client id was stored.
        return(PreferenceManager.getDefaultSharedPreferences(context).getString("ClientID", ""));
    }
    public static void setEvents(Context context, String ev){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Events", ev);
        editor.commit();
    }

    public static String getEvents(Context context) {
        // Returns the stored string unchanged, or "" when absent; the setter writes whatever text
        // it is given.
        return(PreferenceManager.getDefaultSharedPreferences(context).getString("Events", ""));
    }

    public static String getUserID(Context context) {
        // Returns "" when the key is absent.
        return(PreferenceManager.getDefaultSharedPreferences(context).getString("UserID", ""));
    }
    public static void setUserID(Context context, String id){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserID", id);
        editor.commit();
    }
    public static Date getValidUntil(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String today = sharedPref.getString("ValidUntil", "");
        // A missing or empty value maps to a fixed fallback number passed through
        // globals.convertHorstDate, so a Date is returned even before setValidUntil has been
        // called.
        if(today == null || today.isEmpty()) return(globals.convertHorstDate(20001010121212l));

        Long date = Long.parseLong(sharedPref.getString("ValidUntil", ""));
        // Any non-empty stored text must be a decimal long, or Long.parseLong throws
        // NumberFormatException before the conversion runs.
        return(globals.convertHorstDate(Long.parseLong(sharedPref.getString("ValidUntil", ""))));
    }
    public static void setValidUntil(Context context, String today ){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as given without checks; getValidUntil later needs it to parse as a long.
        editor.putString("ValidUntil", today);
        editor.commit();
    }

    public static void setAdmin(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Admin", value);
        editor.commit();
    }
    public static boolean getAdmin(Context context) {
        // Defaults to false when never set.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Admin", false));
    }

    public static void setLog(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Log", value);
        editor.commit();
    }
    public static boolean getLog(Context context) {
        // Defaults to false when never set.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Log", false));
    }
    public static int getUpdateModus(Context context){
        // Stored as text like the other ints; "0" is the default when the key is absent.
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("UpdateModus", "0");
        int d = Integer.parseInt(sd);
        return (d);
    }
    public static void setUpdateModus(Context context, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UpdateModus", String.valueOf(value));
        editor.commit();
    }
    public static void setGpsActiv(Context context, Boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GPSActiv", value);
        editor.commit();
    }

    public static boolean getGpsActiv(Context context) {
        // Unlike the other GPS flags, this one defaults to true when the key was never written.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GPSActiv", true));
    }

    public static void setGpsBluetoothOnOff(Context context, Boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GpsBluetoothOnOff", value);
        editor.commit();
    }

    public static boolean getGpsBluetoothOnOff(Context context) {
        // Defaults to false when the key is absent.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GpsBluetoothOnOff", false));
    }

    public static void setGpsDetailedMsg(Context context, Boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GpsDetailedMsg", value);
        editor.commit();
    }

    public static boolean getGpsDetailedMsg(Context context) {
        // Defaults to false when the key is absent.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GpsDetailedMsg", false));
    }

    public static int getGpsRadius(Context context){
        // Stored as text; an absent key yields 30, and a non-numeric stored value makes parseInt
        // throw.
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("GpsRadius", "30");
        int d = Integer.parseInt(sd);
        return (d);
    }
    public static void setGpsRadius(Context context, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("GpsRadius", String.valueOf(value));
        editor.commit();
    }
    public static int getGpsPosCnt(Context context){
        // Stored as text; an absent key yields 2.
        String sd = PreferenceManager.getDefaultSharedPreferences(context).getString("GpsPosCnt", "2");
        int d = Integer.parseInt(sd);
        return (d);
    }
    public static void setGpsPosCnt(Context context, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("GpsPosCnt", String.valueOf(value));
        editor.commit();
    }

    public static String getKmlMail(Context context){
         // Returns "" when no address was stored.
         return(PreferenceManager.getDefaultSharedPreferences(context).getString("KMLMail", ""));
    }

    public static void setKmlMail(Context context, String value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("KMLMail", value);
        editor.commit();
    }

    public static boolean getCreateCalled(Context context){
        // Plain stored flag, false until setCreateCalled writes it; these methods only store the
        // value.
        return(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CreateCalled", false));
    }

    public static void setCreateCalled(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("CreateCalled", value);
        editor.commit();
    }

    public static boolean getDestroyCalled(Context context){
        // Plain stored flag, false until setDestroyCalled writes it.
        return(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DestroyCalled", false));
    }

    public static void setDestroyCalled(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("DestroyCalled", value);
        editor.commit();
    }

    public static boolean getWorkoutActiv(Context context){
        // Defaults to false, so a fresh install reports no active workout.
        return(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WorkoutActiv", false));
    }
    public static void setWorkoutActiv(Context context, Boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("WorkoutActiv", value);
        editor.commit();
    }
    public static globals.SPORT getWorkoutSport(Context context){
        // The sport is kept as an int code read with getInt: 1 WALK, 2 RUN, 3 SNOW, 4 SKI; the
        // default -1 and any other code, e.g. 7, map to NONE.
        int id = PreferenceManager.getDefaultSharedPreferences(context).getInt("WorkoutSport", -1);
        return((id == 1) ? globals.SPORT.WALK :
               (id == 2) ? globals.SPORT.RUN  :
               (id == 3) ? globals.SPORT.SNOW :
               (id == 4) ? globals.SPORT.SKI  : globals.SPORT.NONE);
    }
    public static void setWorkoutSport(Context context, globals.SPORT sport){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Inverse of the mapping in getWorkoutSport; NONE, and any sport without its own branch,
        // is written as -1, which reads back as NONE. Both tables must change together.
        editor.putInt("WorkoutSport", (sport == globals.SPORT.WALK) ? 1 :
                                                 (sport == globals.SPORT.RUN)  ? 2 :
                                                 (sport == globals.SPORT.SNOW) ? 3 :
                                                 (sport == globals.SPORT.SKI)  ? 4 : -1);
        editor.commit();
    }

    public static long getWorkoutStart(Context context){
        // Stored with putLong and read with getLong; 0 when no start was recorded.
        return(PreferenceManager.getDefaultSharedPreferences(context).getLong("WorkoutStart", 0));
    }
    public static void setWorkoutStart(Context context, long value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("WorkoutStart", value);
        editor.commit();
    }
    public static String getWorkoutBeacon(Context context){
    // Returns "" when no beacon was stored.
    return(PreferenceManager.getDefaultSharedPreferences(context).getString("WorkoutBeacon", ""));
}
    public static void setWorkoutBeacon(Context context, String value){
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("WorkoutBeacon", value);
        editor.commit();
}


}
