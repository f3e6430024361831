/*
 * Background task that beeps repeatedly while globals.m_bSonarTone is true, with a pause that
 * grows with globals.m_fSonarDistance. It sets globals.m_bSonarToneTaskRunning at start and clears
 * it in finally, so other code can see whether a loop is active. It uses globals.appCtx, not the
 * Context passed to execute, and another thread stops it by clearing globals.m_bSonarTone.
 */
package com.pg.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;

public class sonarTask extends AsyncTask<Context,String,String> {
    @Override
    protected String doInBackground(Context... params) {
        try {
        Context ctx = globals.appCtx;
        // Set inside the try, so the finally block clears it even if the audio setup throws.
        globals.m_bSonarToneTaskRunning=true;
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            // The flag is reread on each pass, so a stop request takes effect only after the
            // current tone and sleep, which can be up to 3 seconds.
            while(globals.m_bSonarTone) {
                if(globals.m_fSonarDistance>0) {
                    // Each beep is 100 ms long, followed by a pause of distance × 100 ms; e.g. a
                    // distance of 2.5 gives 250 ms, so a full cycle is 350 ms.
                    toneG.startTone(ToneGenerator.TONE_DTMF_D);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    toneG.stopTone();

                    try {
                        // The distance is checked again because another thread may change it
                        // during the tone; the cast truncates, e.g. 1.234 gives 123 ms.
                        if(globals.m_fSonarDistance>0) Thread.sleep((int) (globals.m_fSonarDistance * 100));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        // With no positive distance the task stays silent and checks again every 3
                        // seconds.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

            }

            }
            toneG.release();

        }catch(Exception e){ e.printStackTrace(); globals.log("Sonartask "+e.getLocalizedMessage());}
        finally { globals.m_bSonarToneTaskRunning=false; }

        // The task returns null as its result.
        return(null);
    }
}
