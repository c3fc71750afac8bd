/*
 * Runs a front-camera screen that scores each preview frame and returns the first frame judged
 * good. Camera permission is asked for in onCreate and checked again in onResume. openCamera
 * attaches the front camera to the TextureView and makes this activity the preview callback, and
 * onPause releases the camera. Each frame is converted from NV21, turned upright and sent to the
 * ML Kit detector. The detector's result goes to score, which feeds one long-lived FacePose and
 * then either saves the frame and finishes with its path, or updates the distance bar, the contour
 * overlay and the hint.
 */
package com.prirorel.biometricscapture.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.prirorel.biometricscapture.R;
import com.prirorel.biometricscapture.utils.UtilsIPRD;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Camera screen. Scores each front-camera preview frame with FacePose, shows its guidance, and
 * returns the first good frame's saved file under "path".
 */
public class FaceCapture extends AppCompatActivity implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    private static final Logger LOG = Logger.getLogger( "global" );
    /**
     * With false, score shows the out-of-frame hint instead of the guide-rectangle one. It is also
     * FacePose's first constructor argument, and FacePoseTest shows that a face outside the guide
     * still passes when it is false.
     */
    static final boolean USE_INNER_RECT = false;
    static final boolean USE_INTENSITY_THRESH = true;
    /** Largest allowed difference of mean luminance, on FacePose's 0..1 scale. */
    static final float INTENSITY_THRESH = 0.25f;
    /** The guide rectangle is the frame inset by this fraction on each side. */
    static final float GUIDE_MARGIN = 0.1f;
    static final String FILE_NAME = "face.jpg";

    TextureView previewView;
    ImageView contoursView;
    ProgressBar distanceBar;
    TextView hintView;
    Camera camera;
    /**
     * Sensor rotation in degrees from CameraInfo. It drives both the display orientation and the
     * rotation of each frame.
     */
    int cameraOrientation;
    FaceDetector faceDetector;
    /**
     * Lives as long as the screen, because its motion check compares each frame with the one
     * before.
     */
    FacePose facePose = new FacePose(USE_INNER_RECT, USE_INTENSITY_THRESH, INTENSITY_THRESH);
    /**
     * True from a frame's start until the detector's listener runs, so frames arriving in between
     * are dropped and at most one detection runs at a time.
     */
    boolean frameInFlight = false;
    /**
     * Set once a frame passes, so frames delivered before finish takes effect are neither scored
     * nor saved again.
     */
    boolean captured = false;

    /**
     * Set up in a field initializer because registerForActivityResult must be called before the
     * activity starts. A refusal ends the screen with RESULT_CANCELED and no data.
     */
    ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    openCamera();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
    );

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_capture);
        OpenCVLoader.initLocal();
        previewView = findViewById(R.id.preview);
        previewView.setSurfaceTextureListener(this);
        contoursView = findViewById(R.id.contours);
        distanceBar = findViewById(R.id.distance);
        distanceBar.setMax((int) facePose.interPupillaryDistanceUpperConstant);
        hintView = findViewById(R.id.hint);
        faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build());
        // Only asks here. On a grant, the launcher's callback opens the camera; when permission is
        // already held, onResume does.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both this check and the grant callback may call openCamera; the null check there turns
        // the second call into a no-op.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches a released camera.
            // Nulling the field lets the next onResume open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void openCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first front-facing camera wins. With none, camera stays null, no frames come and the
        // screen just waits.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For example, orientation 270 gives a display rotation of 90, and % 360 turns 0
                // into 0 rather than 360.
                cameraOrientation = info.orientation;
                camera = Camera.open(id);
                // The front preview is mirrored, so it turns the other way round.
                camera.setDisplayOrientation((360 - cameraOrientation) % 360);
                camera.setPreviewCallback(this);
                // If the surface already existed, as on a resume, its callback has already fired,
                // so the preview is started here; otherwise onSurfaceTextureAvailable starts it.
                if (previewView.isAvailable()) {
                    onSurfaceTextureAvailable(previewView.getSurfaceTexture(), previewView.getWidth(), previewView.getHeight());
                }
                return;
            }
        }
        LOG.info("No front camera");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (IOException e) {
                LOG.info(android.util.Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (frameInFlight || captured) {
            return;
        }
        frameInFlight = true;
        Camera.Parameters parameters = cam.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        if (parameters.isZoomSupported()) {
            // Zoom ratios are given in hundredths, so 150 becomes 1.5, which FacePose uses in its
            // distance score.
            facePose.updateZoomlevel(parameters.getZoomRatios().get(parameters.getZoom()) / 100f);
        }

        // NV21 to RGBA, then turned by the sensor's orientation so the face is upright.
        Mat yuv = new Mat(size.height * 3 / 2, size.width, CvType.CV_8UC1);
        // NV21 is a full Y plane followed by half as many chroma bytes. A 640x480 frame is
        // therefore 460800 bytes in a Mat of 720 rows by 640 columns.
        yuv.put(0, 0, data);
        Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
        // Orientation 0 is skipped because 0 / 90 - 1 gives -1, which is not a rotation code.
        if (cameraOrientation != 0) {
            // 90, 180 and 270 degrees clockwise are Core.ROTATE_90_CLOCKWISE, ROTATE_180 and
            // ROTATE_90_COUNTERCLOCKWISE: 0, 1 and 2.
            Mat rotated = new Mat();
            Core.rotate(rgba, rotated, cameraOrientation / 90 - 1);
            // Each Mat is released as soon as it has been copied out, since its pixels are held in
            // native memory.
            rgba.release();
            rgba = rotated;
        }
        // The upright, unmirrored image, which is both what the detector sees and what gets saved;
        // shownFrame goes only to the brightness check.
        Bitmap frame = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, frame);
        // The front preview shows the frame mirrored.
        Mat mirrored = new Mat();
        Core.flip(rgba, mirrored, 1);
        Bitmap shownFrame = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mirrored, shownFrame);
        yuv.release();
        rgba.release();
        mirrored.release();

        // Rotation is 0 because the bitmap is already upright. The listener runs on the main
        // thread, so score can update views, and clearing frameInFlight first lets the next frame
        // in even after a failed detection.
        faceDetector.process(InputImage.fromBitmap(frame, 0)).addOnCompleteListener(task -> {
            frameInFlight = false;
            if (task.isSuccessful()) {
                score(task.getResult(), frame, shownFrame);
            } else {
                LOG.info(android.util.Log.getStackTraceString(task.getException()));
            }
        });
    }

    void score(List<Face> faces, Bitmap frame, Bitmap shownFrame) {
        float width = frame.getWidth(), height = frame.getHeight();
        facePose.updateImageInfo(new PointF(width / 2, height / 2), new PointF(width, height),
                new Size(contoursView.getWidth(), contoursView.getHeight()), previewView.getWidth());
        // Worked example: for a 640x480 frame the guide rectangle is (64, 48, 576, 432).
        facePose.updateInnerRectangle(new RectF(width * GUIDE_MARGIN, height * GUIDE_MARGIN,
                width * (1 - GUIDE_MARGIN), height * (1 - GUIDE_MARGIN)));
        facePose.update(faces, true);
        if (USE_INTENSITY_THRESH) {
            // Runs after update and before goodPicture is read, because it can clear goodPicture
            // when the light is uneven.
            facePose.isImageBrightnessDisparityOverTheThreshold(shownFrame);
        }

        if (facePose.goodPicture) {
            captured = true;
            String path = UtilsIPRD.saveFileInTempFolder(this, FILE_NAME, frame);
            // A failed save still finishes the screen, with RESULT_CANCELED and a null path extra.
            setResult(path != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("path", path));
            finish();
            return;
        }
        distanceBar.setProgress((int) facePose.progressBarControllerForDistance);
        if (facePose.faceDetected) {
            // PathShape's standard size is the overlay's own size, so the path maps one to one
            // when the drawable fills the view.
            ShapeDrawable contours = new ShapeDrawable(new PathShape(facePose.pathToDrawOfContours,
                    contoursView.getWidth(), contoursView.getHeight()));
            contours.getPaint().setStyle(Paint.Style.STROKE);
            contours.getPaint().setColor(Color.GREEN);
            contoursView.setImageDrawable(contours);
        } else {
            contoursView.setImageDrawable(null);
        }
        // The first failing check in this order picks the hint; for example, a face that is both
        // too far and smiling shows the too-far hint.
        hintView.setText(!facePose.faceDetected ? R.string.hint_no_face
                : facePose.faceTooFar ? R.string.hint_too_far
                : facePose.faceTooClose ? R.string.hint_too_close
                : !facePose.centered ? R.string.hint_not_centred
                : (USE_INNER_RECT ? !facePose.insideRect : facePose.outOfFrame) ? R.string.hint_outside
                : !facePose.goodTilt ? R.string.hint_tilt
                : facePose.motion ? R.string.hint_motion
                : facePose.smiling ? R.string.hint_smile
                : !facePose.eyesOpen ? R.string.hint_eyes_closed
                : facePose.intensityDiffTooMuch ? R.string.hint_uneven_light
                : R.string.hint_motion);
    }
}
