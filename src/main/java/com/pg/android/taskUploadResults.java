/*
 * Sends each pending row of table tLog to the upload URL as one HTTP GET request and records the
 * score the server returns. doInBackground sets globals.m_bResultUploadRunning, then holds the
 * lock on globals.m_dbApp while it walks the rows in startDate order, adds each row's tLogZW rows
 * as numbered parameters, parses the reply and marks the row as reported. It then broadcasts
 * MSG_SCORE_RECEIVED with a count and score total, or with an error text. onPostExecute clears the
 * running flag on the UI thread.
 */
package com.pg.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class taskUploadResults extends AsyncTask<Context, String, String> 
{
	/**
	 * The passed Context arguments are ignored; globals.appCtx is used for string resources and
	 * the broadcast.
	 */
	protected String doInBackground(Context... params) 
	{
		Context context = globals.appCtx;
		String sMsg = "";
		String link = "";
		int count = 0;
		int sum = 0;
		globals.m_bResultUploadRunning = true;
		HttpClient client = new DefaultHttpClient();
        boolean bSuccess = false;
		// All database reads and writes, including the per-row HTTP calls, run under this lock, so
		// other code locking globals.m_dbApp waits for the whole upload.
		synchronized(globals.m_dbApp) {
        SQLiteDatabase db = globals.getAppDb( false );
        Cursor c = null;
		try
		{
			if( db == null )	// ohne DB klappt ja wohl nichts
	        {
				sMsg = "";
				bSuccess = true;
	        }
	        else
			{
	        	// Only rows with bMelden=1 and bGemeldet=0 are sent; column indexes 0 to 7 below
	        	// follow this SELECT order.
	        	c = db.rawQuery("SELECT startBeacon,endBeacon,startDate,endDate,dauer,ID,nSportart,jData FROM tLog WHERE bGemeldet=0 AND bMelden=1 ORDER BY startDate", null);
	        	boolean hasNext=false;
	        	if (c != null ) hasNext=c.moveToFirst();
	        	if (!hasNext)
	        	{
	        		sMsg = "";
	        		bSuccess = true;
	        	}
	        	else
	        	{
	        	bSuccess = true;
	        	while (hasNext)
	        	{
	        		String dauer = String.valueOf(c.getInt(4));
	        		int nSportart = c.getInt(6);
	        		String sRecovery="false";
	        		// A negative sport number is sent as its absolute value with ry=true, so -3
	        		// becomes sp=3 and ry=true.
	        		if (nSportart<0) { 									// negative Sportart setzt das ry-Flag
	        			sRecovery="true";	nSportart=-nSportart;
	        		}
	        		String spt = String.valueOf(nSportart);
	        		String jData =  c.getString(7);
	        		String sRawDate = c.getString(2);
	        		// Rows whose date has fewer than 8 characters are marked reported without any
	        		// request, so they are never retried.
	        		if (sRawDate.length() < 8)
	        		{
	        			// Datum unbrauchbar: Eintrag nur als gemeldet markieren
	        			db.execSQL("UPDATE tlog SET bGemeldet=1 WHERE ID="+c.getInt(5));
	        		}
	        		else
	        		{
	        			// Turns a compact YYYYMMDDhhmmss value into YYYY-MM-DD, and adds "
	        			// hh:mm:ss" only when at least 14 characters are present.
	        			String sDate = sRawDate.substring(0, 4) + "-" + sRawDate.substring(4, 6) + "-" + sRawDate.substring(6,8);
	        			if (sRawDate.length() >=14) sDate = sDate + " " + sRawDate.substring(8, 10)+":"+sRawDate.substring(10, 12)+":"+sRawDate.substring(12,14);
		        		
	        			String sZwischenbj = "";
	        			try {
	        				// Numbering starts at 1, so the first intermediate row becomes
	        				// &zb1=...&zt1=...&zj1=...; a failure here is only logged and the main
	        				// row is still sent.
	        				int k=1;
	        				Cursor cZW = db.rawQuery("SELECT zwBeacon,zwDate,dauer,jData FROM tLogZW WHERE ID_LOG="+c.getInt(5), null);
	        				boolean hasNextZW = false;
	        				if ( cZW != null ) hasNextZW = cZW.moveToFirst();
	        			
	        				while (hasNextZW)
	        				{
	        					if(globals.m_bAES) {
		        					sZwischenbj = sZwischenbj+"&zb"+k+"=" + AesCodec.encode(cZW.getString(0)) + "&zt"+k+"="+AesCodec.encode(String.valueOf(cZW.getInt(2))) + "&zj"+k+"="+AesCodec.encode(String.valueOf(cZW.getString(3)));
	        					}
	        					else {
		        					sZwischenbj = sZwischenbj+"&zb"+k+"=" + android.net.Uri.encode(cZW.getString(0)) + "&zt"+k+"="+(cZW.getInt(2)) + "&zj"+k+"="+android.net.Uri.encode(cZW.getString(3));
	        					}
	        					k++;
	        					hasNextZW=cZW.moveToNext();
	        				}
	        				if (cZW != null) cZW.close();
	        			}
	        			catch( Exception e1 ) {
	        				globals.logBeacon("Zwischenbeacon Upload", e1.getLocalizedMessage());
	        			}
	        			
	        			String url;
	        			// Both branches send the same parameter names; the AES branch encodes
	        			// every value, the other URI-encodes text fields and also appends "&raw".
	        			if(globals.m_bAES)
	        				url = context.getString(R.string.url_upload_results)+"&um="+AesCodec.encode(globals.g_sUser)+"&up="+AesCodec.encode(globals.g_sPasswd)+"&b1="+AesCodec.encode(c.getString(0)) + "&b2=" + AesCodec.encode(c.getString(1)) + "&ds=" + AesCodec.encode(sDate) + "&ts="+AesCodec.encode(dauer) + "&sp=" + AesCodec.encode(spt) + "&jd=" + AesCodec.encode(jData) + "&ry=" + AesCodec.encode(sRecovery) +  "&os="+AesCodec.encode("android-"+globals.sVersion) + sZwischenbj;
	        			else 
	        				url = context.getString(R.string.url_upload_results)+"&um="+android.net.Uri.encode(globals.g_sUser)+"&up="+android.net.Uri.encode(globals.g_sPasswd)+"&b1="+android.net.Uri.encode(c.getString(0)) + "&b2=" + android.net.Uri.encode(c.getString(1)) + "&ds=" + android.net.Uri.encode(sDate) + "&ts="+dauer + "&sp=" + spt + "&jd=" + android.net.Uri.encode(jData) + "&ry=" + sRecovery +  "&os=android-"+android.net.Uri.encode(globals.sVersion) + "&raw" + sZwischenbj;
	        				
	        			// Spaces left in the URL, such as one in the date, are replaced by %20
	        			// before the request is built.
	        			HttpGet request = new HttpGet(url.replace(" ", "%20"));
	    	         
	    	        	// Basic authentication is added only when both the HTTP user and password
	    	        	// are non-empty.
	    	        	if (!globals.m_sHttpUser.isEmpty() && !globals.m_sHttpPasswd.isEmpty()) {
	    	        	    String auth = globals.m_sHttpUser + ":" + globals.m_sHttpPasswd;
	    	        	    request.addHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
	    	        	}
	    	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        			String response = client.execute(request, responseHandler);
	        			if (response.startsWith("OK:"))
	        			{
	        				// A success reply is "OK:" followed by a six-digit length and the
	        				// body, so "OK:000012" is followed by 12 body characters.
	        				String sRespLen=response.substring(3, 9);
	        				String sResp;
	        				if(globals.m_bAES) {
		        				sResp = AesCodec.decode(response.substring(9));
	        				}
	        				else {
		        				sResp = new String(response.substring(9).getBytes(), StandardCharsets.UTF_8);
	        				}
	        				try
	        				{
		        				// The length check applies only without AES; a mismatch ends the
		        				// task below.
		        				if( globals.m_bAES || sResp.length() == Integer.parseInt(sRespLen) )
		        				{
			        				// A length of "000000" means no JSON follows, and the row
			        				// stays unreported and is sent again on the next run.
			        				if (!sRespLen.contentEquals("000000"))
			        				{
			        					// das ist normale JSON:
			        					JSONObject j = new JSONObject(sResp);
			        					int nScore=Integer.parseInt(j.getString("SCORE"));
			        					// Only positive scores are counted, so scores 5, 0 and 7
			        					// give count 2 and sum 12.
			        					if (nScore > 0) {
			        						count++;
			        						sum+=nScore;
			        					}
			        					globals.log(j.getString("SCORE"));
			        					String newlink = j.has("LINK") ? j.getString("LINK") : "";
			        					// The last non-empty LINK in this run is the one
			        					// broadcast.
			        					if (!newlink.isEmpty()) link = newlink;
			        					db.execSQL("UPDATE tlog SET bGemeldet=1,nScore=? WHERE ID=?", new Object[] { j.getString("SCORE"), c.getInt(5) });
			        				}
		        				}
		        				else
		        				{
		        					// Längenangabe passt nicht: Abbruch ohne Rückmeldung
		        					globals.log("Response: "+response);
		        					// Returning here still runs the finally block, but no
		        					// broadcast is sent for this run.
		        					return null;
		        				}
	        				}
	        				catch( JSONException e )
	        				{
	        					// A parse error leaves this row unreported and the loop goes on
	        					// with the next row.
	        					e.printStackTrace();
	        				}
	        				catch( Exception e )
	        				{
	        					e.printStackTrace();
	        				}
	        			}
	        			else if (response.startsWith("ERR:"))
	        			{
	        				// The error text starts after the first 10 characters; the loop stops,
	        				// and the rows after this one stay pending.
	        				if(globals.m_bAES) {
	        					sMsg = AesCodec.decode(response.substring(10));
	        				}
	        				else {
	        					sMsg = new String(response.substring(10).getBytes(), StandardCharsets.UTF_8);
	        				}
	        				bSuccess = false;
	        				break;
	        			}
	        		}
	        		// Cleared after every row, so a successful run broadcasts an empty Text.
	        		sMsg = "";
        			hasNext=c.moveToNext();
	        	}
	        	c.close();
	        	}
			}
			db.close();
        }
		catch( ClientProtocolException e )
		{
			e.printStackTrace();
			sMsg = "Protokollfehler";
			bSuccess = false;
		}
		catch( IOException e )
		{
			e.printStackTrace();
			sMsg = "Server nicht erreichbar";
			bSuccess = false;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			sMsg = "Allgemeiner Fehler";
			bSuccess = false;
		}
		finally
		{
			// Runs on every path, including the early return, so the cursor, database and HTTP
			// connections are released.
			if( c != null )
				c.close();
        	if( db != null )
				db.close();
			client.getConnectionManager().shutdown();
		}
		} // sync

        // Listeners tell the cases apart by Score: success carries Count, the total and Link,
        // while failure sends -1 with Err.
        if (bSuccess) {
	       	Intent messageIntent = new Intent();
	       	messageIntent.setAction("com.pg.android.MSG_SCORE_RECEIVED");
	       	messageIntent.putExtra("Count", count);
	       	messageIntent.putExtra("Score", sum);
	       	messageIntent.putExtra("Text", sMsg);
	       	messageIntent.putExtra("Link", link);
	       	context.sendBroadcast(messageIntent);
        }
        else {
	       	Intent messageIntent = new Intent();
	       	messageIntent.setAction("com.pg.android.MSG_SCORE_RECEIVED");
	       	messageIntent.putExtra("Score", -1);
	       	messageIntent.putExtra("Err", sMsg.isEmpty() ? "Fehler beim Hochladen der Ergebnisse!" : sMsg);
	       	context.sendBroadcast(messageIntent);
        }
		return null;
	}
	
	protected void onPostExecute(String result)
	{
		super.onPostExecute( result );
		// Cleared only here, after doInBackground has returned.
		globals.m_bResultUploadRunning = false;
	}
}
