/*
 * Checks the stored login against the server on a background thread and updates the session state
 * kept in globals and Prefs. It sends a GET to the check-user URL with user and password, either
 * AES-encoded or URI-encoded with a trailing raw flag, and adds HTTP Basic auth when both HTTP
 * credentials are set. The reply is read as "OK:" or "ERR:", then a six-character length field,
 * then the body. On OK the JSON body fills user ID, client ID, events, admin and log flags,
 * extends validity by 30 days and broadcasts MSG_LOGIN_RECEIVED. On ERR with a negative ID the
 * credentials are cleared, and the finally block sends its own error broadcast once the stored
 * validity has expired.
 */
package com.pg.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context arguments are ignored; globals.appCtx is used instead, and the result is always
 * null, so callers get their outcome only from the MSG_LOGIN_RECEIVED broadcasts.
 */
public class taskCheckUser extends AsyncTask<Context, String, String> {
	@Override
	protected String doInBackground(Context...params)
	{
		HttpClient oNetwork = new DefaultHttpClient();
		Context oContext = globals.appCtx;
		// Stays empty unless an exception is caught; the finally block puts it into the error
		// broadcast.
		String sMsg = "";
		try
		{
			HttpGet get = null;
            if( globals.m_bAES )
                get = new HttpGet(oContext.getString(R.string.url_check_user)
								+ "&um=" + AesCodec.encode(globals.g_sUser)
								+ "&up=" + AesCodec.encode(globals.g_sPasswd));
            else
                get = new HttpGet(oContext.getString(R.string.url_check_user)
                        + "&um=" + android.net.Uri.encode(globals.g_sUser)
                        + "&up=" + android.net.Uri.encode(globals.g_sPasswd)+"&raw");
            if( !globals.m_sHttpUser.isEmpty() && !globals.m_sHttpPasswd.isEmpty() ) {
                String sAuth = globals.m_sHttpUser+":"+globals.m_sHttpPasswd;
                String val = "Basic " + Base64.encodeToString(sAuth.getBytes(), Base64.NO_WRAP);
                get.addHeader("Authorization", val );
			}
			// Create a response handler
			ResponseHandler<String> responseHandler;
			responseHandler = new BasicResponseHandler();
            String sBody = null;

            // BasicResponseHandler returns the body as a string and throws for HTTP status 300 or
            // higher, so those replies end in the catch blocks below with sMsg set.
            String sResponse = oNetwork.execute(get, responseHandler);
            if( sResponse.startsWith("OK:") )
            {
                // "OK:" reply layout: the six characters at index 3 to 8 are the length field and
                // the body starts at index 9, e.g. "OK:000012{\"ID\":\"42\"}" gives sLength
                // "000012".
                String sLength = sResponse.substring(3,9);
                String sOkData = sResponse.substring(9);

                if( globals.m_bAES )
                    sBody = AesCodec.decode(sOkData);
                else
                    sBody = new String(sOkData.getBytes(), StandardCharsets.UTF_8);

                try
                {
                    // The length field is checked only in raw mode, where it must equal the body's
                    // character count, e.g. "000012" needs a 12-character body; a mismatch logs
                    // the reply and quits without broadcasting.
                    if( !globals.m_bAES ) {
                        int nSize = Integer.parseInt(sLength);
                        if( sBody.length() != nSize ) {
                            globals.log("Response: " + sResponse);
                            return null;
                        }
                    }

                    // A zero length means an empty body, so nothing is parsed, stored or
                    // broadcast.
                    if( sLength.contentEquals("000000") )
                    {
                        return null;
                    }

                    JSONObject jsonResponse = new JSONObject(sBody);
                    // Only a positive ID is stored; a missing or non-positive ID clears the user
                    // name but leaves g_nUserId unchanged.
                    if( jsonResponse.has("ID") && Integer.parseInt(jsonResponse.getString("ID")) > 0 ) {
                        globals.g_nUserId = Integer.parseInt(jsonResponse.getString("ID"));
						Prefs.setUserID( oContext, jsonResponse.getString("ID") );
                    } else {
                      	globals.g_sUser = "";
                    }

                    if( jsonResponse.has("CID") )
                        globals.m_sClientId = jsonResponse.getString("CID");
					// Runs even without a CID key, so the current global value is saved again; the
					// events value below works the same way.
					Prefs.setClientId( oContext, globals.m_sClientId );
                    if( jsonResponse.has("EVT") )
                        globals.m_sEvents = jsonResponse.getString("EVT");
					Prefs.setEvents( oContext, globals.m_sEvents );
                    if( jsonResponse.has("ADMIN") ) {
                        globals.m_bAdmin = Integer.parseInt(jsonResponse.getString("ADMIN")) > 0;
						Prefs.setAdmin( oContext, globals.m_bAdmin );
                    }
                    if( jsonResponse.has("LOG")) {
                        globals.m_bLog = Integer.parseInt(jsonResponse.getString("LOG")) > 0;
                        // Diagnose mode forces logging on whatever the server sent.
                        if( globals.m_bDIAGNOSE )
                            globals.m_bLog = true;
						Prefs.setLog( oContext, globals.m_bLog );                        
                    }

                    // The finally block reads this contact time.
                    globals.g_lastServerContact = new Date();

                    Calendar c = Calendar.getInstance(); 
                    // The stored validity date is set 30 days from now; the finally block compares
                    // it with the current time.
                    c.add(Calendar.DATE, 30);

                    Prefs.setValidUntil( oContext, String.valueOf(globals.convertToHorstDate(c)) );

					// Update mode 1 after a successful check; a rejected login sets it to 0.
					Prefs.setUpdateModus( oContext, 1 );
					
					Intent oIntent = new Intent();
					oIntent.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
					oContext.sendBroadcast(oIntent);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    sMsg = e.getLocalizedMessage();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    sMsg = e.getLocalizedMessage();
                }
            } // if 'OK:'
            else if( sResponse.startsWith("ERR:") )
            {
                // "ERR:" reply layout: length field at index 4 to 9, body from index 10; the
                // length is not checked on this path.
                String sLength = sResponse.substring(4,10);
                String sErrData = sResponse.substring(10);

                if( globals.m_bAES )
                    sBody = AesCodec.decode(sErrData);
                else
                    sBody = new String(sErrData.getBytes(), StandardCharsets.UTF_8);

                // Stays 0 when the body is not valid JSON or has no ID, so no credentials are
                // cleared; a non-numeric ID throws NumberFormatException to the outer catch, which
                // skips the broadcast below.
                int nUID = 0;
                try
                {
                    JSONObject jsonResponse = new JSONObject(sBody);
                    nUID = Integer.parseInt(jsonResponse.getString("ID"));
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
                // A negative ID from the server clears credentials and flags in memory and saves
                // them through globals.Save.
                if( nUID < 0 )
                {
                    globals.g_nUserId = -1;
                    globals.g_sUser = "";
                    globals.g_sPasswd = "";
                    globals.m_bAdmin = false;
                    globals.m_bLog = false;
                    globals.Save(oContext);          

                    Prefs.setUpdateModus( oContext, 0 );
                }                

                // Every ERR reply is broadcast with the parsed UID and the decoded body as "Err".
                Intent oIntent = new Intent();
                oIntent.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
                oIntent.putExtra("UID", nUID);
                oIntent.putExtra("Err", sBody);
                oContext.sendBroadcast(oIntent);
            }
		}
		catch( ClientProtocolException e )
		{
			e.printStackTrace();
			sMsg = e.getLocalizedMessage();
		}
		catch( IOException e )
		{
			e.printStackTrace();
			sMsg = e.getLocalizedMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sMsg = e.getLocalizedMessage();
		}
		finally
		{
			oNetwork.getConnectionManager().shutdown();

            // count days since last server contact
            if( globals.g_lastServerContact != null )
            {
                long l = Math.abs(new Date().getTime() - globals.g_lastServerContact.getTime());
                long diffDays = l / (24 * 60 * 60 * 1000);
            }

            // Sent when no valid user ID is set and the stored validity date is past. After an ERR
            // reply with a negative ID this is a second MSG_LOGIN_RECEIVED broadcast, this time
            // with UID 0.
            if( globals.g_nUserId == -1 && Prefs.getValidUntil(oContext).getTime() < new Date().getTime() )
            {
				if( !sMsg.isEmpty() )
	            {
					// A host-resolution failure is replaced with a fixed message asking the user
					// to connect to the internet and log in.
					if( sMsg.startsWith("Unable to resolve host") )
						sMsg = "Keine Internetverbindung, Server ist nicht erreichbar! Bitte stellen Sie eine "+
							   "Internetverbindung her und melden sich an.";
				} 

                Intent oIntent = new Intent();
            	oIntent.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
				oIntent.putExtra("Err", sMsg);
				oIntent.putExtra("UID", 0);
            	oContext.sendBroadcast(oIntent);
            }
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
	}
}
