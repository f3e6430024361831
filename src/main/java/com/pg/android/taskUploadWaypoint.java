/*
 * Uploads one waypoint with its longitude, latitude, altitude and accuracy on a background thread.
 * It builds the waypoint URL from user, password and the five values, either AES-encoded or with
 * only user and password URI-encoded and a raw flag, logs it with the password masked, and sends a
 * GET with optional Basic auth. The reply's "OK:" or "ERR:" prefix, six-digit code and content are
 * logged and decide the MSG_WAYPT_RECEIVED broadcast, with an "Err" extra when not OK.
 * m_bWptUploadRunning is set during the request and cleared in onPostExecute.
 */
package com.pg.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class taskUploadWaypoint extends AsyncTask<String, Integer, Boolean> {
	@Override
	protected Boolean doInBackground(String...params)
	{
        Context oContext = globals.appCtx;

		// Needs exactly five arguments in the order waypoint, longitude, latitude, altitude,
		// accuracy; any other count returns false with no request or toast.
		if( params.length == 5 )
		{
			String sWpt = params[0];
            String sLon = params[1];
            String sLat = params[2];
            String sAlt = params[3];
            String sAcc = params[4];
		
			globals.log("upload WPT for "+sWpt+", "+sLon+", "+sLat);		
			globals.m_bWptUploadRunning = true;
			HttpClient oNetwork = new DefaultHttpClient();
			try
			{
				ResponseHandler<String> responseHandler;
				responseHandler = new BasicResponseHandler();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = format.format(new Date(System.currentTimeMillis()));

                String sURL = "";
                if( globals.m_bAES )
                    sURL = oContext.getString(R.string.url_upload_wpt)
                                    + "&um=" + AesCodec.encode(globals.g_sUser)
                                    + "&up=" + AesCodec.encode(globals.g_sPasswd)
                                    + "&wp=" + AesCodec.encode(sWpt)
                                    + "&dx=" + AesCodec.encode(sLon)
                                    + "&dy=" + AesCodec.encode(sLat)
                                    + "&dz=" + AesCodec.encode(sAlt)
                                    + "&ac=" + AesCodec.encode(sAcc);
                else
                    sURL = oContext.getString(R.string.url_upload_wpt)
                                    + "&um=" + android.net.Uri.encode(globals.g_sUser)
                                    + "&up=" + android.net.Uri.encode(globals.g_sPasswd)
                                    + "&wp=" + sWpt
                                    + "&dx=" + sLon
                                    + "&dy=" + sLat
                                    + "&dz=" + sAlt
                                    + "&ac=" + sAcc
                                    + "&raw";
				// the password parameter is masked in the log
				globals.log( sURL.replace(" ", "%20").replaceAll("&up=[^&]*", "&up=***") );
				// Spaces become %20 because HttpGet throws IllegalArgumentException on a URL with
				// a raw space.
				HttpGet get = new HttpGet( sURL.replace(" ", "%20") );
                if( !globals.m_sHttpUser.isEmpty() && !globals.m_sHttpPasswd.isEmpty() ) {
                    String sAuth = globals.m_sHttpUser+":"+globals.m_sHttpPasswd;
                    String val = "Basic " + Base64.encodeToString(sAuth.getBytes(), Base64.NO_WRAP);
                    get.addHeader("Authorization", val );
                }
            	// Get the response from the server
				String sResponse = oNetwork.execute(get, responseHandler);
                // A reply with neither prefix is treated as an error with empty content.
                Boolean bOK = sResponse.startsWith("OK:");
                Boolean bError = sResponse.startsWith("ERR:");
                int nHorstCode = 0;
                String sContent = "";
                if( bOK || bError )
                {
                    // if initial command ("OK:" or "ERR:") found separate code and content
                    int nOffset = 0;
                    if( bOK )     
                        nOffset = 3; 
                    else if( bError )
                        nOffset = 4; 

                    // The code is the six decimal digits after the prefix, e.g. "OK:000010xyz"
                    // gives offset 3, code 10 and content "xyz".
                    nHorstCode = Integer.parseInt(sResponse.substring(nOffset, nOffset+6), 10);
                    if( bOK && sResponse.length() > nOffset+6 )
                        sContent = sResponse.substring(nOffset+6);
                    else if( bError && sResponse.length() > nOffset+6 )
                        sContent = sResponse.substring(nOffset+6);
            
                    // Decoded only in AES mode with a positive code and some content; other
                    // content stays as received.
                    if( globals.m_bAES && nHorstCode > 0 && !sContent.isEmpty() )
                    {
                        sContent = AesCodec.decode(sContent);
                    }

                    // Logs the code in six-digit hex, so code 10 is written as "00000A".
                    globals.log(String.format("%06X: %s",nHorstCode, sContent));
                }

                if( bOK ) {
					Intent oIntent = new Intent();
					oIntent.setAction("com.pg.android.MSG_WAYPT_RECEIVED");
					oContext.sendBroadcast(oIntent);
                }
				else {
					Intent oIntent = new Intent();
					oIntent.setAction("com.pg.android.MSG_WAYPT_RECEIVED");
                    oIntent.putExtra("Err", sContent );
					oContext.sendBroadcast(oIntent);
                }
                // Error replies return false here without the toast, which shows only after a
                // caught exception.
                return bOK;
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				oNetwork.getConnectionManager().shutdown();
			}

			// Unlike the check-in upload, this failure toast is shown to every user, not only
			// admins.
			globals.Toast("ERROR UPLOADING WAYPOINT!", 1500);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);		
		globals.m_bWptUploadRunning = false;
	}
}
