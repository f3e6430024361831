/*
 * Uploads one check-in for a beacon ID on a background thread. It builds the check URL from user,
 * password, beacon, an empty second beacon, the current local timestamp, a fixed "-1" ts value and
 * the OS version, encoded either with AES or as URI text with a raw flag. It logs the URL with the
 * password masked and sends it as a GET with optional Basic auth. The reply's "OK:" or "ERR:"
 * prefix, six-digit code and content decide the MSG_CHECK_RECEIVED broadcast.
 * m_bCheckUploadRunning is set while the request runs and cleared in onPostExecute.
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

public class taskUploadCheck extends AsyncTask<String, Integer, Boolean> {
	@Override
	protected Boolean doInBackground(String...params)
	{
        Context oContext = globals.appCtx;

		// Exactly one argument, the beacon ID, is needed; any other count returns false without a
		// request, broadcast or toast.
		if( params.length == 1 )
		{
			String sBeacon = params[0];
		
			globals.log("upload checkIn for "+sBeacon);		
			globals.m_bCheckUploadRunning = true;
			HttpClient oNetwork = new DefaultHttpClient();
			try
			{
				ResponseHandler<String> responseHandler;
				responseHandler = new BasicResponseHandler();

                // Local device time, formatted like "2000-01-31 13:05:00".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = format.format(new Date(System.currentTimeMillis()));
				
				String sURL =   "";
                if( globals.m_bAES )
                    sURL = oContext.getString(R.string.url_upload_check)
                             + "&um=" + AesCodec.encode(globals.g_sUser)
                             + "&up=" + AesCodec.encode(globals.g_sPasswd)
                             + "&b1=" + AesCodec.encode(sBeacon)
                             + "&b2=" + AesCodec.encode("")
                             + "&ds=" + AesCodec.encode(timestamp)
                             + "&ts=" + AesCodec.encode("-1")
                             + "&os=" + AesCodec.encode("android-"+globals.sVersion);
                else
                    sURL = oContext.getString(R.string.url_upload_check)
                             + "&um=" + android.net.Uri.encode(globals.g_sUser)
                             + "&up=" + android.net.Uri.encode(globals.g_sPasswd)
                             + "&b1=" + android.net.Uri.encode(sBeacon)
                             + "&b2=" + ""
                             + "&ds=" + android.net.Uri.encode(timestamp)
                             + "&ts=" + "-1"
                             + "&os=" + "android-"+android.net.Uri.encode(globals.sVersion)
                             + "&raw";
				// the password parameter is masked in the log
				globals.log( sURL.replace(" ", "%20").replaceAll("&up=[^&]*", "&up=***") );
				// Spaces are replaced because HttpGet rejects a URL containing a raw space with an
				// IllegalArgumentException.
				HttpGet get = new HttpGet( sURL.replace(" ", "%20") );
                if( !globals.m_sHttpUser.isEmpty() && !globals.m_sHttpPasswd.isEmpty() ) {
                    String sAuth = globals.m_sHttpUser+":"+globals.m_sHttpPasswd;
                    String val = "Basic " + Base64.encodeToString(sAuth.getBytes(), Base64.NO_WRAP);
                    get.addHeader("Authorization", val );
                }
                // Get the response from the server
				String sResponse = oNetwork.execute(get, responseHandler);
                // A reply with neither prefix leaves both false and sContent empty, so it is
                // broadcast as an error with an empty "Err".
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

                    // The six characters after the prefix are parsed as a decimal code, e.g.
                    // "ERR:000005abc" gives offset 4, code 5 and content "abc"; a non-numeric code
                    // throws to the catch blocks.
                    nHorstCode = Integer.parseInt(sResponse.substring(nOffset, nOffset+6), 10);
                    if( bOK && sResponse.length() > nOffset+6 )
                        sContent = sResponse.substring(nOffset+6);
                    else if( bError && sResponse.length() > nOffset+6 )
                        sContent = sResponse.substring(nOffset+6);
            
                    // Content is decoded only in AES mode with a positive code; with code 0 it is
                    // passed on as received.
                    if( globals.m_bAES && nHorstCode > 0 && !sContent.isEmpty() )
                    {
                        sContent = AesCodec.decode(sContent);
                    }
                }

                if( bOK ) {
					Intent oIntent = new Intent();
					oIntent.setAction("com.pg.android.MSG_CHECK_RECEIVED");
					oContext.sendBroadcast(oIntent);
                }
                else {
					Intent oIntent = new Intent();
					oIntent.setAction("com.pg.android.MSG_CHECK_RECEIVED");
                    oIntent.putExtra("Err", sContent );
					oContext.sendBroadcast(oIntent);
                }
                // Returning here, even after an error reply, skips the admin toast, which shows
                // only after an exception.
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

            if( globals.m_bAdmin )
				globals.Toast("ERROR UPLOADING CHECKPOINT!", 1500);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);		
		globals.m_bCheckUploadRunning = false;
	}
}
