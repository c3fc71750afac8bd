/*
 * Drives FaceCapture through CameraHost's front camera and placed faces to check three outcomes. A
 * good face must end the screen with the saved frame's path. No face, or a failing face, must keep
 * it open with a matching hint. A refused permission must cancel.
 */
package com.prirorel.biometricscapture.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.google.mlkit.vision.face.FaceDetector;
import com.prirorel.biometricscapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {

    private static FaceCapture launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceCapture.class).putExtra("mode", "referenceCapture");
        return Robolectric.buildActivity(FaceCapture.class, intent).setup().get();
    }

    @Test
    public void aGoodFaceReturnsTheSavedFramesPath() {
        // Prepared before launch so that the camera and the permission exist when onCreate and
        // onResume run.
        CameraHost.prepare(true);
        FaceDetector.facesBeforeCamera.add(CameraHost.wellFramedFace());
        FaceCapture screen = launch();
        // Three frames are enough: the first counts as motion and the second passes.
        CameraHost.deliverFrames(screen, 3);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("path");
        assertEquals(new File(screen.getFilesDir(), "temp/face.jpg").getAbsolutePath(), path);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // CameraHost's front camera keeps the default orientation of 0, so the frame is not
        // rotated and the saved JPEG has the preview's 640x480 size.
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
    }

    @Test
    public void noFaceOrAFaceThatFailsARuleKeepsTheScreenOpenWithAHint() {
        CameraHost.prepare(true);
        FaceCapture screen = launch();
        CameraHost.deliverFrames(screen, 3);
        assertEquals(screen.getString(R.string.hint_no_face), ((TextView) screen.findViewById(R.id.hint)).getText().toString());

        // Same box and eye distance as the good face but with smile 0.9, so every check ahead of
        // smiling passes and the hint names the smile.
        FaceDetector.facesBeforeCamera.add(CameraHost.face(CameraHost.wellFramedFace().getBoundingBox(), 115, 0.9f, 0.9f, 0, 0));
        CameraHost.deliverFrames(screen, 3);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.hint_smile), ((TextView) screen.findViewById(R.id.hint)).getText().toString());
    }

    @Test
    public void aRefusedCameraPermissionCancels() {
        CameraHost.prepare(false);
        FaceCapture screen = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // A denial reaches the launcher's callback as false, which cancels and finishes the
        // screen.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
