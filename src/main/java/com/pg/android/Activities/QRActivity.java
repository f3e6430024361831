/*
 * Opens the first back-facing camera through android.hardware.Camera once the preview surface
 * exists, feeds every preview frame to the ZXing QR reader, and finishes with the decoded text on
 * the first success. The camera is opened from surfaceCreated or, when permission is granted
 * later, from onRequestPermissionsResult; it is released in surfaceDestroyed or onDestroy. The
 * bDone flag stops frames that are still queued from finishing the activity a second time.
 */
package com.pg.android.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pg.android.databinding.ActivityQrBinding;
import com.pg.android.globals;

/**
 * Shows the camera preview in camera_view and reads QR codes from its frames. The first code is
 * returned as extra "result" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class QRActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private ActivityQrBinding binding;
    private Camera camera = null;
    private boolean bDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityQrBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The result defaults to cancel, so leaving with back, or after the camera fails to open,
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // Asks for the camera permission at run time; until it is granted, surfaceCreated returns
        // without opening the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        binding.cameraView.getHolder().addCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the surface already exists when the grant arrives, its callback has already passed,
        // so it is called by hand. The camera == null check keeps the camera from being opened
        // twice.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && camera == null)
            surfaceCreated(binding.cameraView.getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview by 90 degrees for portrait; the bytes passed to
            // onPreviewFrame stay in sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // A failed open is only logged, and the activity stays open without a preview until
            // the user goes back.
            globals.log("QR camera " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera as soon as the surface goes away, for example when the activity leaves
        // the screen.
        releaseCamera();
    }

    /** Preview frames come in the camera's default NV21 format, whose first plane is luminance. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (bDone || data == null) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The crop spans the whole frame with no mirroring. For example, a 640×480 frame gives
            // a 640×480 luminance image read from the first 307200 bytes of data.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            // decode throws when the frame holds no readable code (for example NotFoundException,
            // ChecksumException or FormatException). The catch below swallows this, so the next
            // frame is tried.
            Result r = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)));
            // Set before finish, because frames can keep arriving until releaseCamera runs.
            bDone = true;
            setResult(RESULT_OK, new Intent().putExtra("result", r.getText()));
            finish();
        } catch (Exception e) {
            // no code in this frame
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback first keeps onPreviewFrame from running during stopPreview and
            // release. Setting camera to null makes a second call, from surfaceDestroyed and then
            // onDestroy, do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Also covers the case where the activity is destroyed without surfaceDestroyed having
        // released the camera.
        releaseCamera();
        super.onDestroy();
    }
}
