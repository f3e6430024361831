/*
 * Keeps the list of known beacons, loaded from the tBeacon table, and turns their enter, exit and
 * ranging events into race start, checkpoint, round and finish hits, all stored in shared state on
 * globals. Events from Bluetooth or GPS go through EnterRegionMbl, ExitRegionMbl,
 * UpdateBeaconsListWithRangingInfo or RangeBeaconsInRegionFromGps into updateMbl, which decides
 * what the event triggers. Each hit is appended to the globals.m_arrCheckT/B/X arrays at index
 * m_nCheckB and uploaded in the background. WriteResultsToDb later reads those arrays and the
 * start/finish flags to insert one tLog row plus one tLogZW row per checkpoint. getBestBeacons and
 * markStartBeacon choose the start beacon before a run; the list itself is the lock for the
 * synchronized methods, and database work also locks globals.m_dbApp.
 */
package com.pg.android.DataClasses;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.pg.android.globals;
import com.pg.android.taskUploadCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event entry points call updateMbl through globals.mblBeacons rather than through this, so
 * they affect the global list even when invoked on another instance.
 */
public class MblBeacons extends ArrayList<MblBeacon> {

    /**
     * The bSel references are filled by getBestBeacons from the per-beacon selection flags; the
     * bBest references hold the in-range beacon with the smallest fDistance for each role.
     */
    public MblBeacon bSelStartBeacon = null;
    public MblBeacon bSelStopBeacon = null;
    public MblBeacon bBestBeacon = null;
    public MblBeacon bBestStartBeacon = null;
    public MblBeacon bBestStopBeacon = null;
    public MblBeacon bBestCheckBeacon = null;

    /**
     * Must be true for a start to fire in updateMbl; it is cleared when a start fires, by
     * UpdateBeaconsListWithRangingInfo and by resetBeacons(true).
     */
    public boolean bLookForStartBeacon = false;
    public boolean bNeedUpdate = false;

    @Override
    public synchronized void clear() {
        // Cached references are dropped together with the elements so none keeps pointing at a
        // removed beacon; loadBeaconsFromDb relies on this before refilling.
        bSelStartBeacon = bSelStopBeacon = bBestBeacon = bBestStartBeacon = bBestStopBeacon = bBestCheckBeacon = null;
        super.clear();
    }

    /**
     * Matches only when all three identifiers of the query region are non-null and equal to the
     * stored ones, so a region with any null identifier never matches; the first match in list
     * order wins.
     */
    public synchronized MblBeacon fromRegion(Region region)
    {
        for (MblBeacon b : this)
        {
            if (region.getId1() != null && b.region.getId1().compareTo(region.getId1()) == 0)
            if (region.getId2() != null && b.region.getId2().compareTo(region.getId2()) == 0)
            if (region.getId3() != null && b.region.getId3().compareTo(region.getId3()) == 0) {
                return b;
            }
        }
        return null;
	}

    /**
     * Returns the first beacon whose hasCodeHex accepts the code, or null; WriteResultsToDb uses
     * this to map recorded checkpoint codes back to beacons.
     */
    public synchronized MblBeacon fromCode(String sCodeHex)
    {
        for (MblBeacon b : this)
		{
			if (b.hasCodeHex(sCodeHex))
			{
				return b;
			}
		}
        return null;
	}

    public synchronized boolean update(Region region, int nAction, int nRssi, double fDistance, boolean bUpdateFromGps, boolean bDebug)
    {
        // An event for a region not in the list is ignored and reported as no start.
        MblBeacon mb = fromRegion(region);
		if (mb == null)
			return false;
        return updateMbl(mb, nAction, nRssi, fDistance, bUpdateFromGps, bDebug);
    }

    /**
     * nAction is 1 for enter, 2 for exit and 3 for a ranging update. Only a ranging update can
     * trigger hits, and the result is true only when a start fires.
     */
    public synchronized boolean updateMbl(MblBeacon mb, int nAction, int nRssi, double fDistance, boolean bUpdateFromGps, boolean bDebug)
    {
        boolean bResult = false;
        try {
            // Enter and exit are handled only when the action or the source (GPS or BT) differs
            // from the previous event for this beacon, so a repeated BT enter is dropped while a
            // GPS enter after a BT enter is still handled; ranging is never filtered here.
            if (nAction == 3 || (nAction != mb.nLastMode || bUpdateFromGps != mb.bLastGps)) {
                mb.nLastMode = nAction;
                mb.bLastGps = bUpdateFromGps;
                // With a filter set, beacons whose code does not start with it (case-insensitive)
                // are ignored for every action. A code shorter than the filter makes substring
                // throw, which the outer catch logs, returning false.
                if (!globals.m_sFilter.isEmpty() && mb.getCodeHex().substring(0, globals.m_sFilter.length()).compareToIgnoreCase(globals.m_sFilter) != 0) {
                    return false;
                } else if (nAction == 1) {  // enter
                    if (bUpdateFromGps)
                        mb.bInRangeGPS = true;
                    else
                        mb.bInRangeBT = true;

                    globals.log("updateMbl: Enter " + (bUpdateFromGps ? "From GPS " : "") + mb.sName);
                    globals.logBeacon(mb.sName, "Enter" + (bUpdateFromGps ? " From GPS" : ""));
                    if (globals.m_bAdmin && bUpdateFromGps && globals.mbl != null)
                        globals.mbl.displayToastUI("GPS Enter " + mb.sName, 1500);
                    // An enter only records which source sees the beacon; triggers are evaluated
                    // on ranging updates alone.
                    return false;
                } else if (nAction == 2) { // exit
                    // A Bluetooth exit releases the near-zone lock that markStartBeacon may set,
                    // so leaving and re-entering allows a start.
                    if (mb.bLookForFernzoneStartBeacon && !bUpdateFromGps)
                        mb.bLookForFernzoneStartBeacon = false; // reset lock for fernzone start on beacon
                    if (bUpdateFromGps)
                        mb.bInRangeGPS = false;
                    else
                        mb.bInRangeBT = false;
                    // Signal and distance are cleared only when neither source sees the beacon, so
                    // a GPS exit while Bluetooth still sees it keeps the last values.
                    if (!mb.bInRangeBT && !mb.bInRangeGPS) {
                        mb.nRssi = 0;
                        mb.fDistance = -1;
                    }
                    globals.log("updateMbl: Exit " + (bUpdateFromGps ? "From GPS " : "") + mb.sName);
                    globals.logBeacon(mb.sName, "Exit" + (bUpdateFromGps ? " From GPS" : ""));
                    if (globals.m_bAdmin && bUpdateFromGps && globals.mbl != null)
                        globals.mbl.displayToastUI("GPS Exit " + mb.sName, 1500);
                    return false;
                } else if (nAction != 3) {
                    return false;
                }

                // update rssi & distance if we are in range (range data from ranging event)
                mb.nRssi = nRssi;
                mb.fDistance = fDistance;
                // A positive distance from ranging counts as an enter even if no enter event
                // arrived, for each source separately.
                if (fDistance > 0 && !bUpdateFromGps && !mb.bInRangeBT) {
                    mb.bInRangeBT = true; // force implicit enter on first ranging event
                    globals.log("updateMbl: implicit EnterRegion by BT for " + mb.sName);
                }
                if (fDistance > 0 && bUpdateFromGps && !mb.bInRangeGPS) {
                    mb.bInRangeGPS = true; // force implicit enter on first ranging event
                    globals.log("updateMbl: implicit EnterRegion by GPS for " + mb.sName);
                }

                // fByGps widens the trigger radius for GPS-only detection: 1 + ln(max(km/h,
                // 2.5)/2.5) + ln(max(accuracy m, 5)/5), clamped to 1..4. At 18 km/h and 10 m
                // accuracy this is 1 + 1.97 + 0.69 = 3.67; standing still with 5 m accuracy gives
                // 1.
                double fByGps = 1;
                double fByGpsStart = 1;
                if (!mb.bInRangeBT && bUpdateFromGps && globals.m_lastLoc != null && globals.m_lastLoc.hasAccuracy()) {
                    fByGps = Math.max(Math.min(((1 + Math.log(Math.max(globals.m_lastLoc.getSpeed() * 3.6f, 2.5) / 2.5))) +
                            Math.log(Math.max(globals.m_lastLoc.getAccuracy(), 5.0) / 5.0), 4), 1);
                    // The start radius is widened only for a blind start that is ready but not yet
                    // started; otherwise the start factor stays 1.
                    fByGpsStart = (globals.m_bReadyToStart && globals.m_bBlindStart && globals.m_bStarted == false) ? fByGps : 1;
                }
                // sLogV carries the factor into later log lines. Start and stop triggers are
                // chosen the same way: admin with meter mode on a BT beacon compares distance to
                // the global near-field meters times the factor; non-admin uses the beacon's own
                // distance limit when positive, otherwise its RSSI limit; admin without meter mode
                // uses the global RSSI limit. An RSSI of 0, as GPS updates pass, never triggers by
                // signal.
                globals.sLogV = String.format(" (%.1f)", fByGps);
                // check out if beacon is close-by-enough to trigger pending actions:
                // check for start beacon in range
                boolean bTriggerStart = (globals.m_bAdmin && globals.m_bNahfeldMeterActivStart && mb.bHasBT) ?
                    (((fDistance > 0) && (fDistance < (globals.m_nNahfeldMeterStart*fByGpsStart)))) :
                    ((!globals.m_bAdmin) ?
                    ((mb.lDistStart > 0) ? ((fDistance > 0) && (fDistance < (mb.lDistStart*fByGpsStart))) :
                    ((nRssi == 0) ? false : (nRssi > mb.lRssiStart)))
    			    : ((nRssi == 0) ? false : (nRssi > globals.m_nNahfeldRssiStart)));

                // check for stop beacon in range
                boolean bTriggerStop = (globals.m_bAdmin && globals.m_bNahfeldMeterActivStop && mb.bHasBT) ?
                    (((fDistance > 0) && (fDistance < (globals.m_nNahfeldMeterStop*fByGps)))) :
                    ((!globals.m_bAdmin) ? ((mb.lDistStop > 0) ? ((fDistance > 0) && (fDistance < (mb.lDistStop*fByGps)) ) :
			        ((nRssi == 0) ? false : (nRssi > mb.lRssiStop)))
                    : ((nRssi == 0) ? false : (nRssi > globals.m_nNahfeldRssiStop)));

                // A GPS-only beacon always uses its own distance limits, whatever the admin
                // settings, since it has no signal strength.
                if (!mb.bHasBT && bUpdateFromGps) {
                    // force enter on GPS position update since we do not have bluetooth for a gps-only beacon
                    bTriggerStart = (fDistance > 0) && (fDistance < (mb.lDistStart*fByGpsStart));
                    bTriggerStop = (fDistance > 0) && (fDistance < (mb.lDistStop*fByGps));
                }
                // trigger on stop beacon to complete the race:
                boolean bHit = false;
                // A stop hit needs: race started and not finished, 10 s since any hit, 30 s since
                // this beacon's last hit, the minimum round time since start, no m_sTdwUrl2, and
                // in round mode the check flag set by a checkpoint. Without m_sStop any stop
                // beacon but the start beacon qualifies; with it only the beacon matching that
                // code does.
                if (bTriggerStop && ((mb.canStop()) &&
                    (globals.m_bStarted && !globals.m_bDestReached)&&
                    ((globals.m_sStop.isEmpty() && !mb.bIsSelStartBeacon) || (!globals.m_sStop.isEmpty() && mb.hasCodeHex(globals.m_sStop))) &&
					    (System.currentTimeMillis() - globals.lTimeLastHit > 10000) && (System.currentTimeMillis() - mb.lHitTime > 30000) &&
						    (System.currentTimeMillis() - globals.lTimeStart > globals.g_nMinRundenzeit_pulverer) &&
							    globals.m_sTdwUrl2 == null && (globals.m_bCourseR2Go == false || globals.m_bCheckFlag == true))) {

                    // Completes an intermediate round while rounds done is below rounds-to-go
                    // minus one. With 2 rounds: first pass 0 < 1 counts round one; second pass 1 <
                    // 1 fails and finishes. Clearing bHasHit and the check flag means each round
                    // needs a new checkpoint before the next stop hit.
                    if (globals.m_bCourseR2Go && globals.m_nRounds2Go > 0 && globals.m_nRoundsDone < globals.m_nRounds2Go-1)  {  // more rounds to go, just reset times here
                        mb.nHitCount++;
                        mb.lHitTime = System.currentTimeMillis();
                        mb.bHitGps = bUpdateFromGps;
                        mb.locationAction = globals.m_lastLoc;
						for (MblBeacon mb2 : MblBeacons.this)
						    mb2.bHasHit = false;
                        globals.lTimeLastHit = System.currentTimeMillis();
                        globals.m_bCheckFlag = false;
                        globals.m_nRoundsDone++;
                        String sNotify = mb.j_getNotify();
                        if (sNotify == null || sNotify.compareToIgnoreCase("off") != 0)
                            globals.playSound(2, mb, false);
                        globals.log("passed start beacon for round #" + (mb.nHitCount+1));
                        if (globals.m_bLog)
                            globals.logGPS("Runde " + globals.m_nRoundsDone + " beendet " + (bUpdateFromGps ? (" GPS" + globals.sLogV) : ""), null, fDistance);
                        bHit = true;
                    } else {  // done with all runs, trigger finish!
                        // The finish flag is what WriteResultsToDb and getBestBeacons later read
                        // to find the end beacon.
                        mb.bIsSelFinishBeacon = true;
                        mb.nHitCount++;
                        mb.lHitTime = System.currentTimeMillis();
                        mb.bHitGps = bUpdateFromGps;
                        mb.locationAction = globals.m_lastLoc;
                        globals.lTimeLastHit = System.currentTimeMillis();
                        globals.m_nRoundsDone++;
                        globals.m_bDestReached = true;
                        String sNotify = mb.j_getNotify();
                        if (sNotify == null || sNotify.compareToIgnoreCase("off") != 0)
                            globals.playSound(3, mb, false);
                        if (globals.m_bLog)
                            globals.logGPS("Ende Lauf "+mb.sName+(bUpdateFromGps ? " GPS"+globals.sLogV : ""), null, fDistance);
                    }
                    // Every stop hit, round or finish, is appended to the check arrays;
                    // WriteResultsToDb treats the first entry as the start and the last as the
                    // finish.
                    globals.m_arrCheckT[globals.m_nCheckB] = System.currentTimeMillis();
                    globals.m_arrCheckB[globals.m_nCheckB] = mb.getCodeHex();
                    globals.m_arrCheckX[globals.m_nCheckB] = (bUpdateFromGps ? "GPS" : "BT");
                    globals.m_nCheckB++;
                }
                // check fernzone start beacon out-of-reach and reset flag
                if (mb.bLookForFernzoneStartBeacon && !mb.bHasBT && bUpdateFromGps &&
                    fDistance > (((globals.m_bAdmin && mb.bHasBT) ? globals.m_nNahfeldMeterStart : mb.lDistStart) * ((mb.bHasBT) ? 1: 1.5))) { // too far away
                        // For a GPS-only beacon the lock is released once the distance exceeds 1.5
                        // times its start distance, e.g. beyond 75 m for a 50 m limit.
                        mb.bLookForFernzoneStartBeacon = false; // reset lock for fernzone start on beacon
                }
                // trigger start beacon if we are in reach and view-look flag is enabled
                if (bTriggerStart && ((mb.canStart()) &&
                                globals.m_bReadyToStart && bLookForStartBeacon &&
                                !mb.bLookForFernzoneStartBeacon &&
                                (!bUpdateFromGps || !mb.bHasBT || globals.isBergzeithelden()))) {
                    // A start needs a start-capable beacon, readiness, an active start search and
                    // no near-zone lock; a GPS update counts only for a GPS-only beacon unless
                    // isBergzeithelden holds. Clearing the search flag here stops a second start.
                    bLookForStartBeacon = false;  // reset view-look flag
                    mb.bIsSelStartBeacon = true;
                    mb.lHitTime = System.currentTimeMillis();
                    mb.nHitCount++;
                    mb.bHitGps = bUpdateFromGps;
                    mb.locationAction = globals.m_lastLoc;
                    // lTimeStart is the baseline for the minimum round time checked at a stop.
                    globals.lTimeStart = System.currentTimeMillis();
                    globals.lTimeLastHit = System.currentTimeMillis();
                    globals.m_arrCheckT[globals.m_nCheckB] = System.currentTimeMillis();
                    globals.m_arrCheckB[globals.m_nCheckB] = mb.getCodeHex();
                    globals.m_arrCheckX[globals.m_nCheckB] = (bUpdateFromGps ? "GPS" : "BT");
                    globals.m_nCheckB++;
                    // Track distance, elevation and the recent track positions restart from the
                    // moment of the start hit.
                    globals.m_fActDist = 0;  // reset distance for track
                    globals.m_fActEle = 0;  // reset elevation for m_fActEle
                    // reset most recent track positions on first hit
                    globals.m_lastLoc2 = null;
                    globals.m_nLastLocMs2 = 0;
                    globals.m_lastLoc3 = null;
                    globals.m_nLastLocMs3 = 0;
                    globals.m_nEle = 0;
                    globals.m_fLastEle = -1;
                    String sCourse = mb.j_getCourseMode();  // just a single course indicator
                    String sCourse2 = mb.j_getCourseMode2();  // indicator for round2go count, should start with R2G=
                    // A course mode of R2G= followed by a digit enables rounds; only the single
                    // digit after the prefix is parsed, so R2G=3 gives 3 rounds, unless a count
                    // was already set. A non-digit throws, the outer catch logs it and this start
                    // returns false.
                    if (sCourse2 != null && sCourse2.length() > 4 && sCourse2.substring(0, 4).compareToIgnoreCase("R2G=") == 0) {
                        globals.m_bCourseR2Go = true;
                        if (globals.m_nRounds2Go == 0)  // only if no round2go count was entered yet
                            globals.m_nRounds2Go = (sCourse2.length() > 4) ? Integer.parseInt(sCourse2.substring(4, 5)) : 1; // one run is also default
                        globals.log("enabled course R2G mode (" + globals.m_nRounds2Go + " rounds)");
                    }
                    else if (sCourse2 != null && sCourse2.compareToIgnoreCase("HB1") == 0 ||
                        sCourse2 != null && sCourse2.compareToIgnoreCase("HB2") == 0 ||
                        sCourse2 != null && sCourse2.compareToIgnoreCase("HB3") == 0) {  // HB1..HB3 indicator, keeps the current round count
                        // HB1 to HB3 enable round mode without changing the round count.
                        globals.m_bCourseR2Go = true;
                        globals.log("enabled course " + sCourse + " mode (" + globals.m_nRounds2Go + " rounds)");
                    }
                    else if (sCourse != null && sCourse.compareToIgnoreCase("HB") == 0) {  // standard HB: two rounds
                        // A plain HB course runs two rounds; passing an HB checkpoint later sets
                        // the count to 1.
                        globals.m_bCourseR2Go = true;
                        globals.m_nRounds2Go = 2;
                        globals.log("enabled course HB mode (" + globals.m_nRounds2Go + " rounds)");
                    }
                    else if (sCourse != null && sCourse.compareToIgnoreCase("AA") == 0) {
                        globals.m_bCourseR2Go = true;
                        globals.log("enabled course AA mode (" + globals.m_nRounds2Go + " rounds)");
                    }
                    // The start beacon's stop code limits which beacon can finish, and its filter
                    // limits every later event and the best-beacon choice.
                    String sStop = mb.j_getStop();  // stop beacon filtering
                    if (sStop != null && !sStop.isEmpty()) {
                        globals.m_sStop = sStop;
                        globals.log("enabled stop beacon '" + globals.m_sStop + "'");
                    }
                    String sFilter = mb.j_getFilter();
                    if (sFilter != null && !sFilter.isEmpty()) {
                        globals.m_sFilter = sFilter;
                        globals.log("enabled beacon filter '" + globals.m_sFilter + "'");
                    }
                    String sNotify = mb.j_getNotify();
                    if (sNotify == null || sNotify.compareToIgnoreCase("off") != 0)
                        globals.playSound(1, mb, false);
                    if (globals.m_bLog)
                        globals.logGPS("Start Lauf "+mb.sName+(bUpdateFromGps ? " GPS"+globals.sLogV : ""), null, fDistance);
                    // Only this branch makes updateMbl return true, which the ranging entry point
                    // turns into a started race.
                    bHit = true;
                    bResult = true;
                }
                // trigger checkpoint if we are in range
                if (bTriggerStop && ((mb.canCheck()) || (mb.canStop() && !globals.m_sStop.isEmpty() && !mb.hasCodeHex(globals.m_sStop))) && globals.m_bReadyToStart && globals.m_bStarted && !globals.m_bDestReached &&
                    !globals.m_bDestReachedLately && !(mb.bIsCheckedCheckBeacon && !globals.m_bCourseR2Go) &&
                    mb.bIsSelStartBeacon == false && mb.bIsSelFinishBeacon == false &&
                    (System.currentTimeMillis() - globals.lTimeLastHit > 10000) && (System.currentTimeMillis() - mb.lHitTime > 30000) && mb.bHasHit == false && globals.m_sTdwUrl2 == null) {
                    // A checkpoint reuses the stop trigger and fires for a check beacon, or for a
                    // stop beacon other than the designated m_sStop, while running and not
                    // finished. Outside round mode each checkpoint counts once; the selected start
                    // and finish beacons never count; the 10 s and 30 s gaps apply.
                    mb.bIsCheckedCheckBeacon = true;
                    mb.lHitTime = System.currentTimeMillis();
                    mb.nHitCount++;
                    mb.bHitGps = bUpdateFromGps;
                    mb.locationAction = globals.m_lastLoc;
					// Only the latest checkpoint keeps bHasHit, so the same checkpoint cannot hit
					// twice in a row but can again after another one.
					for (MblBeacon mb2 : MblBeacons.this)
						mb2.bHasHit = false;
                    mb.bHasHit = true;
                    globals.lTimeLastHit = System.currentTimeMillis();
                    // The check flag allows the next round or finish at a stop beacon in round
                    // mode.
                    globals.m_bCheckFlag = true;
                    globals.m_arrCheckT[globals.m_nCheckB] = System.currentTimeMillis();
                    globals.m_arrCheckB[globals.m_nCheckB] = mb.getCodeHex();
                    globals.m_arrCheckX[globals.m_nCheckB] = (bUpdateFromGps ? "GPS" : "BT");
                    globals.m_nCheckB++;
					String sCourse = mb.j_getCourseMode();  // just a single course indicator
					if (sCourse != null && sCourse.compareToIgnoreCase("HB") == 0) {    // HB course: switch to long distance
						globals.m_nRounds2Go = 1;
						globals.log("enabled course HB long distance");
					}
					String sNotify = mb.j_getNotify();
                    if (sNotify == null || sNotify.compareToIgnoreCase("off") != 0)
                        globals.playSound(2, mb, false);
                    globals.m_sTdwUrl1 = mb.j_getTdwUrl();
                    if (globals.m_bLog)
                        globals.logGPS("Zwischenbeacon erreicht "+mb.sName+(bUpdateFromGps ? " GPS"+globals.sLogV : ""), null, fDistance);
                    bHit = true;
                }
                // Each start, round, finish or checkpoint hit uploads the beacon code on the
                // thread-pool executor; a failure to launch is only logged.
                if (bHit) {
					try {
						String s = mb.getCodeHex();
						taskUploadCheck task = new taskUploadCheck();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
					} catch (Exception ex) {
						globals.log(ex.getLocalizedMessage());
					}
				}
			}
        } catch (Exception ex) {
            // Any exception in the processing is logged and the current result, false unless a
            // start fired, is returned.
            globals.log(ex.getLocalizedMessage());
        }
        return bResult;
    }

    public void EnterRegionMbl(MblBeacon mb, boolean bFromBT)
    {
        globals.logBeacon(mb.sName, "Enter" + (!bFromBT ? " From GPS" : ""));
        // Enter events carry no signal or distance; a GPS enter sets bInRangeGPS, a Bluetooth one
        // bInRangeBT.
        globals.mblBeacons.updateMbl(mb, 1, 0, 0, !bFromBT, false);
        // A GPS enter for a beacon that also has Bluetooth starts BT ranging in globals.mblRegion,
        // so ranging updates can follow.
        if (!bFromBT && mb.bHasBT)
        try {
            globals.mBeaconManager.startRangingBeaconsInRegion(globals.mblRegion);
        } catch (RemoteException r) {
            r.printStackTrace();
        }
    }

    public void ExitRegionMbl(MblBeacon mb, boolean bFromBT)
    {
        globals.logBeacon(mb.sName, "Exit" + (!bFromBT ? " From GPS" : ""));
        globals.log("ExitRegionMbl: " + (!bFromBT ? "Exit FROM GPS " : "Exit ") + mb.sName);
        // Exit is passed with action 2 and no signal or distance.
        globals.mblBeacons.updateMbl(mb, 2, 0, 0, !bFromBT, false);
    }

    public void UpdateBeaconsListWithRangingInfo(MblBeacon mb, double fDistance, int nRssi, boolean bFromGps, boolean bDebug)
    {
        // After a start the run is marked started, the start search ends and every beacon except
        // the selected start beacon is reset.
        if (globals.mblBeacons.updateMbl(mb, 3, nRssi, fDistance, bFromGps, bDebug)) {
            globals.m_bStarted = true;
            globals.mblBeacons.bLookForStartBeacon = false;
            globals.mblBeacons.resetBeacons(false);
            globals.log("Lauf gestartet in Ranging " + fDistance + (nRssi == 0 ? " From GPS" : " From Bluetooth") );
		}
	}

    public void RangeBeaconsInRegionFromGps(MblBeacon mb, double fDistance)
    {
        globals.logBeacon(mb.sName, "Ranging FROM GPS Distanz:" + fDistance + " Eingestellter Radius:" + globals.m_nGpsRadius + " Cnt:" + globals.m_nGpsPosUntilEnterBeacon + " Beacon:" + mb.region.getUniqueId());
        // GPS ranging passes RSSI 0, so only distance limits can trigger for this source.
        UpdateBeaconsListWithRangingInfo(mb, fDistance, 0, true, false);
    }

	/**
	 * With bResetAll false the selected start beacon keeps its state; cached references are
	 * cleared in both cases.
	 */
	public synchronized void resetBeacons(boolean bResetAll)
	{
		for (MblBeacon mbl : this) {
			if (mbl.bIsSelStartBeacon && !bResetAll)
				continue;  // keep the marked start beacon
			mbl.reset();
		}
        if (bResetAll)
            bLookForStartBeacon = false;  // stop looking for a start beacon
        bSelStartBeacon = bSelStopBeacon = bBestBeacon = bBestStartBeacon = bBestStopBeacon = bBestCheckBeacon = null;
    }

    public synchronized boolean markStartBeacon()
    {
        // Recomputes the best beacons; bSelStartBeacon then holds the previously selected start
        // beacon, which is unmarked first.
        getBestBeacons();
        if (bSelStartBeacon != null)
            bSelStartBeacon.bIsSelStartBeacon = false;
        if (bBestStartBeacon == null)  // nothing found, leave now
            return false;
        bBestStartBeacon.bIsSelStartBeacon = true;
        // If the user is already inside the start zone (BT in range, or within the start radius,
        // 1.5 times for GPS-only), a near-zone lock is set unless blind start or isBergzeithelden,
        // so the start only fires after leaving and approaching again.
        if ((bBestStartBeacon.bHasBT && bBestStartBeacon.bInRangeBT) || (bBestStartBeacon.fDistance < (((globals.m_bAdmin && bBestStartBeacon.bHasBT) ? globals.m_nNahfeldMeterStart : bBestStartBeacon.lDistStart) * ((bBestStartBeacon.bHasBT) ? 1 : 1.5))))
            bBestStartBeacon.bLookForFernzoneStartBeacon = (!globals.m_bBlindStart && !globals.isBergzeithelden());
        return true;
    }

	/**
	 * Beacons out of range of both sources or with negative distance are skipped. The filter skips
	 * non-matching beacons only if they cannot start or the race has started, so before the start,
	 * start beacons outside the filter stay eligible. Strict comparisons keep the earlier beacon
	 * on equal distance.
	 */
	public synchronized void getBestBeacons()
	{
        double fBestDist, fBestStart, fBestStop, fBestCheck;
        // The fBest values are read only after the matching reference is set, so their initial 0
        // is never compared.
        fBestDist = fBestStart = fBestStop = fBestCheck = 0;
        bSelStartBeacon = bSelStopBeacon = bBestBeacon = bBestStartBeacon = bBestStopBeacon = bBestCheckBeacon = null;
        for (MblBeacon mbl : this) {
            if (mbl.bIsSelStartBeacon)
                bSelStartBeacon = mbl;
            if (mbl.bIsSelFinishBeacon)
                bSelStopBeacon = mbl;
            if (!mbl.bInRangeBT && !mbl.bInRangeGPS || mbl.fDistance < 0 ||  // do not consider out-of-range beacons
                (!globals.m_sFilter.isEmpty() && (!mbl.canStart() || globals.m_bStarted) && mbl.getCodeHex().substring(0, globals.m_sFilter.length()).compareToIgnoreCase(globals.m_sFilter) != 0)) // skip invalid beacons due to current sFilter active
                continue;
            if (bBestBeacon == null || mbl.fDistance < fBestDist) {
                fBestDist = mbl.fDistance;
                bBestBeacon = mbl;
            }
            if (mbl.canStart() && (bBestStartBeacon == null || mbl.fDistance < fBestStart)) {
                fBestStart = mbl.fDistance;
                bBestStartBeacon = mbl;
            }
            if (mbl.canStop() && (bBestStopBeacon == null || mbl.fDistance < fBestStop)) {
                fBestStop = mbl.fDistance;
                bBestStopBeacon = mbl;
            }
            if (mbl.canCheck() && (bBestCheckBeacon == null || mbl.fDistance < fBestCheck)) {
                fBestCheck = mbl.fDistance;
                bBestCheckBeacon = mbl;
            }
        }
    }

	public synchronized void sortResults(long lTimeStart)
	{
		// Sorts the list ascending by each beacon's last hit time.
		Collections.sort(this, new Comparator<MblBeacon>() {
			@Override
			public int compare(MblBeacon u1, MblBeacon u2) {
				return Long.compare(u1.lHitTime, u2.lHitTime);
			}
		});
	}

	/**
	 * Builds the run record: start and finish come from the selection flags, each using the
	 * location at the hit when recorded, else the beacon's stored location. Returns the ID of the
	 * new tLog row, or -1 without a database or on failure before the ID is read.
	 */
	public synchronized int WriteResultsToDb()
	{
        List<String> listSqlDates = new ArrayList<String>();
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
		s.setTimeZone(TimeZone.getDefault());
        double fStartLon = 0, fStartLat = 0, fEndLon = 0, fEndLat = 0;
		long lStartTime = 0, lEndTime = 0;
        String sStartBeacon = "", sEndBeacon = "";
        String sStartDate = "", sEndDate = "";
        for (MblBeacon mb : MblBeacons.this) {
            Location l = (mb.locationAction == null) ? mb.location : mb.locationAction;
            if (mb.bIsSelStartBeacon) {
                sStartDate = s.format(new Date(mb.lHitTime));
                lStartTime = mb.lHitTime;
                sStartBeacon = mb.getCodeHex();
                if (l != null) {
                    fStartLon = l.getLongitude();
                    fStartLat = l.getLatitude();
                }
            }
            if (mb.bIsSelFinishBeacon) {
                sEndDate = s.format(new Date(mb.lHitTime));
                lEndTime = mb.lHitTime;
                sEndBeacon = mb.getCodeHex();
                if (l != null) {
                    fEndLon = l.getLongitude();
                    fEndLat = l.getLatitude();
                }
            }
		}

		// Index 0 holds the start and index m_nCheckB-1 the finish, so only the entries between
		// are checkpoints; with m_nCheckB = 4, i runs over 1 and 2.
		for (int i=1; i<globals.m_nCheckB-1; i++)
		{
			// Seconds since start rounded half up, e.g. 12500 ms gives 13 and 12400 ms gives 12.
			long dauer = (long)(((globals.m_arrCheckT[i]-lStartTime)/1000.0f)+0.5f);
            String sBeacon = globals.m_arrCheckB[i];
            JSONObject jCheck = new JSONObject();
            try {
                jCheck.put("Trigger", globals.m_arrCheckX[i]);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // Checkpoint rows use the beacon's stored location; codes no longer in the list are
            // skipped. Each statement is left open after jData so the tLog ID can be appended
            // later.
            MblBeacon mb = globals.mblBeacons.fromCode(sBeacon);
			if (mb != null)
                listSqlDates.add("INSERT INTO tLogZW (zwBeacon,zwDate,dauer,fLon,fLat,jData,ID_LOG) VALUES('" + sBeacon + "','" + s.format(new Date(globals.m_arrCheckT[i])) + "'," + dauer + "," + globals.sevenSigDigits.format(mb.location.getLongitude()) + "," + globals.sevenSigDigits.format(mb.location.getLatitude()) + ",'" + jCheck.toString() + "',");
        }
        JSONObject jLog = new JSONObject();
        try {
            jLog.put("Dist", globals.m_fActDist);
            jLog.put("EleAsc", globals.m_fActEle);
            jLog.put("TriggerStart", globals.m_arrCheckX[0]);
            jLog.put("TriggerStop", globals.m_arrCheckX[globals.m_nCheckB-1]);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
		// Locks the same object as loadBeaconsFromDb so database writes and loads do not
		// interleave.
		synchronized (globals.m_dbApp) {
            SQLiteDatabase MyDB = globals.getAppDb(false);
            int nResult = -1;
            if (MyDB != null) {
                Cursor C;
                try {
                    long dauer = (long) ((lEndTime - lStartTime) / 1000.0f + 0.5f);
                    int nSportart = 0;
                    switch (globals.actSport) {
                        case WALK:
                            nSportart = 1;
                            break;
                        case RUN:
                            nSportart = 2;
                            break;
                        case SNOW:
                            nSportart = 3;
                            break;
                        case SKI:
                            nSportart = 4;
                            break;
                    }
                    // Sport is stored as 1 to 4 (0 for others) and negated when in recovery mode;
                    // bGemeldet 0 and bMelden 1 mark the row as not yet reported.
                    String sSql = "INSERT INTO tLog(startBeacon,endBeacon,startDate,endDate,dauer,bGemeldet,bMelden,nSportart,fStartLon,fStartLat,fEndLon,fEndLat,jData) VALUES ('" + sStartBeacon + "','" + sEndBeacon + "','" + sStartDate + "','" + sEndDate + "'," + dauer + ",0,1," + ((globals.m_bRecovery) ? (-nSportart) : nSportart) + "," + globals.sevenSigDigits.format(fStartLon) + "," + globals.sevenSigDigits.format(fStartLat) + "," + globals.sevenSigDigits.format(fEndLon) + "," + globals.sevenSigDigits.format(fEndLat) + ",'" + jLog.toString() + "');";
                    if (sStartBeacon.isEmpty())
                        globals.log("Ungueltige Laufdaten " + sStartBeacon + sEndBeacon);
                    MyDB.execSQL(sSql);

                    // The highest ID right after the insert is taken as the new row's ID and links
                    // the checkpoint rows to it.
                    C = MyDB.rawQuery("SELECT MAX(ID) FROM tLog", null);
                    if (C != null && C.moveToFirst())
                        nResult = C.getInt(0);
                    if (C != null) C.close();

                    if (!listSqlDates.isEmpty()) {  // post beacon check results to db
                        for (String s2 : listSqlDates) {
                            // Closes each pending checkpoint statement with the tLog ID.
                            String sSql2 = s2 + nResult + ")";
                            MyDB.execSQL(sSql2);
                        }
                    }

                    MyDB.close();
                } catch (Exception ex) {
                    // On any failure the database is closed and the ID obtained so far, or -1, is
                    // returned.
                    if (MyDB != null) {
                        MyDB.close();
                    }
                }
            }
            return nResult;
        }
	}

    /**
     * Replaces the list with the tBeacon rows, ordered by UUID, major and minor. The list is
     * cleared only when the query returns at least one row, so an empty table keeps the current
     * beacons. Returns false only when reading fails.
     */
    public synchronized boolean loadBeaconsFromDb()
    {
        synchronized (globals.m_dbApp) {
            SQLiteDatabase MyDB = globals.getAppDb(true);
            if (MyDB != null) {
                Cursor C = null;
                try {
                    C = MyDB.rawQuery("SELECT r,sUUID,lMajor,lMinor,sName,fLon,fLat,lRssiStart,lRssiStop,lDistStart,lDistStop,lStatus,jData FROM tBeacon ORDER BY sUUID,lMajor,lMinor", null);
                    if (C != null && C.moveToFirst()) {
                        clear();
                        do {
                            Region r = new Region(C.getString(4), Identifier.parse(C.getString(1)), Identifier.parse(String.valueOf(C.getInt(2))), Identifier.parse(String.valueOf(C.getInt(3))));
                            MblBeacon mb = new MblBeacon(r);
                            mb.nRec = C.getLong(0);
                            mb.sName = C.getString(4);
                            mb.location = new Location("PG");
                            mb.location.setLongitude(C.getDouble(5));
                            mb.location.setLatitude(C.getDouble(6));
                            int rssiStart = C.getInt(7);
                            int rssiStop = C.getInt(8);
                            int distStart = C.getInt(9);
                            int distStop = C.getInt(10);
                            // A zero column keeps the MblBeacon default for that limit.
                            if (rssiStart != 0)
                                mb.lRssiStart = rssiStart;
                            if (rssiStop != 0)
                                mb.lRssiStop = rssiStop;
                            if (distStart != 0)
                                mb.lDistStart = distStart;
                            if (distStop != 0)
                                mb.lDistStop = distStop;
                            // RSSI limits must be negative to compare against measured signal, so
                            // a stored 70 becomes -70.
                            if (mb.lRssiStart > 0)
                                mb.lRssiStart *= -1;    // bad positive rssi must be translated directly to negative value!
                            if (mb.lRssiStop > 0)
                                mb.lRssiStop *= -1;
                            mb.nFunction = C.getInt(11);
                            mb.jData = C.getString(12);
                            // The sign of lStatus says whether the beacon has Bluetooth: -3 means
                            // GPS-only with function 3, 3 means Bluetooth with function 3.
                            mb.bHasBT = (mb.nFunction > 0);
                            // A beacon has a GPS position only when both stored coordinates are
                            // nonzero.
                            mb.bHasGPS = mb.location.getLatitude() != 0 && mb.location.getLongitude() != 0;
                            mb.nFunction = Math.abs(mb.nFunction);
                            // Rows usable by neither source are logged and not added.
                            if (!mb.bHasBT && !mb.bHasGPS)
                                globals.log("invalid beacon " + mb.sName + " neither BT nor GPS");
                            else {
                                add(mb);
                            }
                        } while (C.moveToNext());
                    }
                    C.close();
                    MyDB.close();
                } catch (Exception e) {
                    globals.log("loadBeaconsFromDb failed!");
                    if (C != null) C.close();
                    MyDB.close();
                    return false;
                }
            }
            globals.log("loadBeaconsFromDb: loaded " + size() + " records");
            return true;
        }
    }
}
