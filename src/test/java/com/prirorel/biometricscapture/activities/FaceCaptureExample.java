/*
 * Plays the full host flow: an entry screen in reference mode starts FaceCapture, a simulated
 * camera and a placed face make FaceCapture pass, and its result is handed back. The returned
 * code, path and JPEG size are printed rather than asserted.
 */
package com.prirorel.biometricscapture.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.mlkit.vision.face.FaceDetector;
import com.prirorel.biometricscapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's example: plays a host app that takes a face photo, with Robolectric as the Android
 * host. Not part of `mvn test`; run it with `mvn -B -q test -Dtest=FaceCaptureExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCaptureExample {

    @Test
    public void takeAFacePhoto() {
        Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), FacePreCaptureActivity.class)
                .putExtra("mode", "referenceCapture");
        FacePreCaptureActivity entry = Robolectric.buildActivity(FacePreCaptureActivity.class, hostIntent).setup().get();
        entry.findViewById(R.id.capture_biometeric).performClick();
        ShadowActivity.IntentForResult started = shadowOf(entry).getNextStartedActivityForResult();

        // Runs before FaceCapture is built so that the front camera and the camera permission
        // exist when its onCreate and onResume run.
        CameraHost.prepare(true);
        FaceDetector.facesBeforeCamera.add(CameraHost.wellFramedFace());
        FaceCapture camera = Robolectric.buildActivity(FaceCapture.class, started.intent).setup().get();
        // The first frame counts as motion and the second passes; later frames are dropped by the
        // captured flag.
        CameraHost.deliverFrames(camera, 5);
        // Hands FaceCapture's result to the entry screen as the system would.
        shadowOf(entry).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        int resultCode = shadowOf(entry).getResultCode();
        String path = shadowOf(entry).getResultIntent().getStringExtra("path");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the JPEG's dimensions, not its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        System.out.println("result: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode));
        System.out.println("path: " + path);
        System.out.println("JPEG: " + size.outWidth + "x" + size.outHeight);
    }
}
