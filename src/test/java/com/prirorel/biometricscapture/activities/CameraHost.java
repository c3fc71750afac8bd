package com.prirorel.biometricscapture.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceLandmark;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays what a device and a host app give the screens: a front camera, ML Kit's context and a face. */
class CameraHost {

    /** Declares a front camera, sets up ML Kit as a merged manifest would, and places no face. */
    static void prepare(boolean grantCamera) {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            MlKitContext.initialize(RuntimeEnvironment.getApplication(),
                    Arrays.asList(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        }
        FaceDetector.facesBeforeCamera = new ArrayList<>();
    }

    /** A face in a 640x480 frame: eyes eyeDistance apart across the box's centre, 133 contour points. */
    static Face face(Rect box, float eyeDistance, float smile, float leftEyeOpen, float turn, float roll) {
        float eyeY = box.top + box.height() / 3f;
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 133; i++) {
            points.add(new PointF(box.left + i * box.width() / 133f, box.centerY()));
        }
        return new Face(box, turn, roll, smile, leftEyeOpen, 0.9f,
                Arrays.asList(new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(box.centerX() - eyeDistance / 2, eyeY)),
                        new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(box.centerX() + eyeDistance / 2, eyeY))),
                Arrays.asList(new FaceContour(points)));
    }

    /** Centred, eyes 0.18 of the frame's width apart, open, not smiling, head level. */
    static Face wellFramedFace() {
        return face(new Rect(220, 120, 420, 380), 115, 0.1f, 0.9f, 0, 0);
    }

    /** Delivers grey NV21 preview frames through the open camera, as long as it stays open. */
    static void deliverFrames(FaceCapture screen, int count) {
        for (int i = 0; i < count && screen.camera != null; i++) {
            Camera.Size size = screen.camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            shadowOf(screen.camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
