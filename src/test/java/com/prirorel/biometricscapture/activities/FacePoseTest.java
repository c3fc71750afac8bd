/*
 * Checks FacePose's pass rules by feeding it 640x480 frames just as FaceCapture's score does. Most
 * checks use two identical frames, since the first frame of any pose counts as motion. Each test
 * varies one input from the well-framed face and reads the flags. Those inputs are smile, eye
 * openness, turn, roll, position, eye distance, zoom, face count or brightness.
 */
package com.prirorel.biometricscapture.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.Face;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** FacePose's rules, fed as FaceCapture feeds it one 640x480 frame at a time. */
@RunWith(RobolectricTestRunner.class)
public class FacePoseTest {
    /**
     * The box (220, 120, 420, 380) is 200x260 and sits inside the 10% guide.
     */
    private static final Rect GOOD_BOX = CameraHost.wellFramedFace().getBoundingBox();

    @BeforeClass
    public static void loadOpenCV() {
        OpenCVLoader.initLocal();
    }

    private static FacePose frame(FacePose pose, Face... faces) {
        // These are the values score passes for a 640x480 frame with a 640x480 overlay: centre
        // (320, 240), and a guide inset by 64 and 48 pixels.
        pose.updateImageInfo(new PointF(320, 240), new PointF(640, 480), new Size(640, 480), 640);
        pose.updateInnerRectangle(new RectF(64, 48, 576, 432));
        pose.update(Arrays.asList(faces), true);
        return pose;
    }

    /** Two frames of the same face, the first of which always counts as motion. */
    private static FacePose still(FacePose pose, Face face) {
        return frame(frame(pose, face), face);
    }

    private static FacePose still(Face face) {
        // The arguments follow FaceCapture's order: no guide rectangle, no brightness check,
        // threshold 0.2.
        return still(new FacePose(false, false, 0.2f), face);
    }

    @Test
    public void aStillWellFramedFacePassesOnTheSecondFrame() {
        FacePose pose = frame(new FacePose(false, false, 0.2f), CameraHost.wellFramedFace());
        assertTrue(pose.motion);
        assertFalse(pose.goodPicture);
        assertTrue(frame(pose, CameraHost.wellFramedFace()).goodPicture);
    }

    @Test
    public void smileClosedEyeTurnAndRollEachTurnItOff() {
        // Smile 0.61, left eye openness 0.74, a turn of 5 and a roll of -5 each fail on their own.
        assertFalse(still(CameraHost.face(GOOD_BOX, 115, 0.61f, 0.9f, 0, 0)).goodPicture);
        assertFalse(still(CameraHost.face(GOOD_BOX, 115, 0.1f, 0.74f, 0, 0)).goodPicture);
        assertFalse(still(CameraHost.face(GOOD_BOX, 115, 0.1f, 0.9f, 5, 0)).goodPicture);
        assertFalse(still(CameraHost.face(GOOD_BOX, 115, 0.1f, 0.9f, 0, -5)).goodPicture);
    }

    @Test
    public void eyesMovingBetweenFramesTurnItOff() {
        FacePose pose = still(CameraHost.wellFramedFace());
        Rect moved = new Rect(GOOD_BOX);
        // A 4-pixel sideways shift moves the eyes with the box, which is enough to count as motion
        // after two still frames.
        moved.offset(4, 0);
        frame(pose, CameraHost.face(moved, 115, 0.1f, 0.9f, 0, 0));
        assertTrue(pose.motion);
        assertFalse(pose.goodPicture);
    }

    @Test
    public void aFaceOutsideTheGuideOrOnTheFramesBorderIsRejected() {
        Face outsideGuide = CameraHost.face(new Rect(40, 120, 240, 380), 115, 0.1f, 0.9f, 0, 0);
        // The box's left edge at 40 lies outside the guide's 64, yet the face passes while the
        // guide is off.
        assertTrue(still(outsideGuide).goodPicture);
        assertFalse(still(new FacePose(true, false, 0.2f), outsideGuide).goodPicture);
        Face widerThanGuide = CameraHost.face(new Rect(20, 120, 620, 380), 115, 0.1f, 0.9f, 0, 0);
        assertFalse(still(new FacePose(true, false, 0.2f), widerThanGuide).goodPicture);
        // A box touching the frame's left edge fails even with the guide off.
        assertFalse(still(CameraHost.face(new Rect(0, 120, 200, 380), 115, 0.1f, 0.9f, 0, 0)).goodPicture);
    }

    @Test
    public void eyeDistanceOutsideTheToleranceIsTooFarOrTooClose() {
        // At zoom 1 in a 640-wide frame, eyes 103 px apart are too far, 104 is accepted and 162 is
        // too close.
        FacePose far = still(CameraHost.face(GOOD_BOX, 103, 0.1f, 0.9f, 0, 0));
        assertTrue(far.faceTooFar);
        assertFalse(far.faceTooClose);
        FacePose close = still(CameraHost.face(GOOD_BOX, 162, 0.1f, 0.9f, 0, 0));
        assertTrue(close.faceTooClose);
        assertFalse(close.faceTooFar);
        FacePose good = still(CameraHost.face(GOOD_BOX, 104, 0.1f, 0.9f, 0, 0));
        assertFalse(good.faceTooFar || good.faceTooClose);
    }

    @Test
    public void aDistanceScoreBetween340And360KeepsAGoodPictureGoodButMakesNone() {
        // Eyes 100 px apart score about 393 at zoom 1 and about 350 at zoom 7.5.
        Face face = CameraHost.face(GOOD_BOX, 100, 0.1f, 0.9f, 0, 0);
        FacePose wasGood = still(face);
        assertTrue(wasGood.goodPicture);
        wasGood.updateZoomlevel(7.5f);
        // At zoom 7.5 the score falls inside 340 to 360. A pose that was already good stays good,
        // while a pose that starts at that zoom never passes.
        frame(wasGood, face);
        assertTrue(wasGood.progressBarControllerForDistance > 340 && wasGood.progressBarControllerForDistance < 360);
        assertTrue(wasGood.goodPicture);

        FacePose neverGood = new FacePose(false, false, 0.2f);
        neverGood.updateZoomlevel(7.5f);
        assertFalse(still(neverGood, face).interPupillaryDistanceGood);
        assertFalse(neverGood.goodPicture);
    }

    @Test
    public void theFaceWithTheLargestBoxIsScored() {
        // The smiling faces are 100x100 against the good face's 200x260, so only the good face is
        // scored and their smiles do not count.
        Face smallSmiling = CameraHost.face(new Rect(10, 10, 110, 110), 115, 0.9f, 0.9f, 0, 0);
        Face otherSmallSmiling = CameraHost.face(new Rect(500, 10, 600, 110), 115, 0.9f, 0.9f, 0, 0);
        FacePose pose = new FacePose(false, false, 0.2f);
        frame(pose, smallSmiling, CameraHost.wellFramedFace(), otherSmallSmiling);
        frame(pose, smallSmiling, CameraHost.wellFramedFace(), otherSmallSmiling);
        assertTrue(pose.goodPicture);
    }

    @Test
    public void noFaceClearsThePassFlags() {
        FacePose pose = still(CameraHost.wellFramedFace());
        // An empty face list clears every pass flag and sets motion, as a first frame would.
        pose.update(Collections.emptyList(), true);
        assertFalse(pose.faceDetected || pose.goodPicture || pose.goodTilt || pose.interPupillaryDistanceGood);
        assertTrue(pose.motion);
    }

    /** A white frame with the box dark grey. The box is centred, so mirroring leaves it in place. */
    private static Bitmap darkFaceOnWhite(Rect box) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[] dark = new int[box.width() * box.height()];
        Arrays.fill(dark, Color.DKGRAY);
        // The stride is the box's width because the dark array holds exactly one box-sized block.
        bitmap.setPixels(dark, 0, box.width(), box.left, box.top, box.width(), box.height());
        return bitmap;
    }

    @Test
    public void aFaceDarkerThanTheRestBeyondTheThresholdIsRejected() {
        Bitmap even = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        even.eraseColor(Color.WHITE);
        FacePose pose = still(CameraHost.wellFramedFace());
        // A plain white frame shows no brightness difference, so the pass stands.
        pose.isImageBrightnessDisparityOverTheThreshold(even);
        assertTrue(pose.goodPicture);
        assertFalse(pose.intensityDiffTooMuch);

        // The dark-grey face on white differs by more than 0.2, which flags the light and clears a
        // pass that had already been earned.
        pose.isImageBrightnessDisparityOverTheThreshold(darkFaceOnWhite(GOOD_BOX));
        assertTrue(pose.intensityDiffTooMuch);
        assertFalse(pose.goodPicture);

        // A face filling most of the frame is compared with the rest alone.
        Rect large = new Rect(20, 20, 620, 460);
        // A single frame is enough, since the brightness check does not need the pose to pass.
        FacePose close = frame(new FacePose(false, false, 0.2f), CameraHost.face(large, 115, 0.1f, 0.9f, 0, 0));
        close.isImageBrightnessDisparityOverTheThreshold(darkFaceOnWhite(large));
        assertTrue(close.intensityDiffTooMuch);
    }
}
