/*
 * Tests the QR path from both ends. The first test feeds QRActivity a camera preview frame holding
 * a code generated with ZXing, and expects the decoded text back as the activity result. The
 * second test hands that same text to MblActivity as a scanner result and expects a blind start.
 * START is shared, so the text the scanner yields is the one the station lookup is tested with.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pg.android.Activities.MblActivity;
import com.pg.android.Activities.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    /**
     * knownStationCodeIsAHit expects the app to resolve this text to the station it stores, or the
     * blind start would not happen.
     */
    static final String START = "F0018B9B75094C31A9051A27D39C003C00010001";

    @Test
    public void qrActivityReturnsTheCodeOfAFrame() throws Exception {
        AppHost.newProcess();
        AppHost.phone();
        QRActivity q = Robolectric.buildActivity(QRActivity.class).setup().get();
        SurfaceView sv = q.findViewById(R.id.camera_view);
        // The fake surface holder never reports a surface by itself, so each callback QRActivity
        // registered is told directly that the surface exists, as a real SurfaceView would.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        Camera cam = Camera.open();
        Camera.Size size = cam.getParameters().getPreviewSize();
        // the camera's part: an NV21 preview frame showing the code
        BitMatrix m = new QRCodeWriter().encode(START, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 size is a full Y plane plus a half-size interleaved VU plane. For example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the VU plane carries no colour; the Y plane is overwritten
        // next.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        // An all-zero frame holds no code; the activity must keep running after a failed decode.
        q.onPreviewFrame(new byte[size.width * size.height * 3 / 2], cam);
        assertTrue(!q.isFinishing());
        q.onPreviewFrame(frame, cam);
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals(START, shadowOf(q).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void knownStationCodeIsAHit() throws Exception {
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        Prefs.setGpsActiv(AppHost.app(), false);
        AppHost.stationRow(1, 1, "Start Talstation", 11.0, 47.0, 3, 1, "");
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        a.findViewById(R.id.btn_sport_1).performClick();
        // Polls up to 5 s for the flag set after the sport button, so the QR result arrives in the
        // state where a blind start is possible.
        assertTrue(AppHost.until(() -> a.bCanBlindStart, 5000));
        Intent qr = new Intent(a, QRActivity.class);
        a.startActivityForResult(qr, MblActivity.ACTIVITY_RESULT_QR);
        // receiveResult delivers START to the activity's onActivityResult without running
        // QRActivity.
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("result", START));
        assertTrue(globals.m_bBlindStart && globals.m_bStarted);
    }
}
