// Stand-in for ML Kit's face detection result (com.google.mlkit:face-detection is not served): a face
// as a test or the example places it before FaceDetector.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

/**
 * Unlike ML Kit's Face, this stub has no getAllLandmarks, getContour, getHeadEulerAngleX or
 * getTrackingId.
 */
public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleY, headEulerAngleZ;
    private final Float smilingProbability, leftEyeOpenProbability, rightEyeOpenProbability;
    private final List<FaceLandmark> landmarks;
    private final List<FaceContour> contours;

    public Face(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ, Float smilingProbability,
                Float leftEyeOpenProbability, Float rightEyeOpenProbability, List<FaceLandmark> landmarks,
                List<FaceContour> contours) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.landmarks = landmarks;
        this.contours = contours;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    /** The landmark of that type, or null when the face has none. */
    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.type == landmarkType) {
                return landmark;
            }
        }
        return null;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }
}
