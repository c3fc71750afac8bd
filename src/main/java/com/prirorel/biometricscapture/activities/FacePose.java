/*
 * Judges, frame by frame, whether a detected face is fit for capture, and builds an outline path
 * of that face for drawing. The caller first supplies the preview geometry through updateImageInfo
 * and updateInnerRectangle, and may set a zoom level. update then takes the ML Kit faces of a
 * frame, picks the largest, and sets flags for distance, framing, tilt, eye state, smile and
 * motion, which it combines into goodPicture. Eye positions and the face centre are carried from
 * one update to the next to measure motion. isImageBrightnessDisparityOverTheThreshold can then
 * clear goodPicture when the face is much darker than its surroundings.
 */
package com.prirorel.biometricscapture.activities;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FacePose {
    private static final Logger LOG = Logger.getLogger( "global" );

    /**
     * interPupillaryConstraint is the target eye spacing in pixels, which updateImageInfo sets to
     * interPupillaryThresh times the reference width; the low and up tolerances scale it into the
     * too-far and too-close limits.
     */
    float interPupillaryThresh, interPupillaryConstraint, interPupillaryToleranceUp ,  progressBarControllerForDistance,
            interPupillaryToleranceLow, interPupillaryDistanceUpperConstant, interPupillaryDistanceMultiplyerConstant
            , interPupillaryDistance ;


    boolean interPupillaryDistanceGood=false;

    /**
     * Fraction of interPupillaryDistanceUpperConstant that the distance score must exceed to stay
     * good while a good picture is held; reaching it from a bad state needs 0.05 more, so 0.9 of
     * 400 = 360.
     */
    public final float upperThreshForProgressBar = 0.85f;

    float smileProbThresh , leftEyeOpenProbThresh , rightEyeOpenProbThresh,  eulerYThreshold  ,eulerZThreshold ,
            distanceFromCenterThresh, borderThreshold, motionZThresh, motionXThresh, motionYThresh ;

    boolean  goodPicture ,useIntensityThresh , outOfFrame,  faceTooFar , intensityDiffTooMuch ,  insideRect, useInnerRect, faceTooClose;

    boolean  faceDetected , smiling, eyesOpen ,fastMode, done , motion, centered, goodTilt,  goodScale;

    float sizeToleranceMin, sizeToleranceMax,intensityThresh;

    /**
     * Set to the reference size by updateImageInfo; a box edge beyond it marks the face out of
     * frame.
     */
    PointF borderConstraint;

    /**
     * The face counts as centered when its box centre lies within distanceFromCenterThresh of this
     * point.
     */
    PointF refCenter;

    PointF refSize;

    /**
     * The last_* values hold the previous update's results and are compared with the current_*
     * values to detect motion.
     */
    PointF last_centre;
    PointF previousFaceSize;

    PointF current_centre;

    PointF last_left_eye;
    PointF current_left_eye;
    PointF last_right_eye;
    PointF current_right_eye;

    float zoomlevel;
    private RectF innerRect;

    /**
     * Drawing target size from the preview. update divides it by the face box width, so
     * updateImageInfo must set it before the first update that sees a face, or that update throws
     * NullPointerException.
     */
    Size forDrawingFace;
    /**
     * Half the preview width; the drawn outline is centred on this x.
     */
    int offset;


    /**
     * Bounding box of the face chosen by the last update; the brightness check also reads it.
     */
    Rect BBox;

    /**
     * Flat list of index pairs into pointsFaceContours; each pair becomes one extra line segment
     * of the outline.
     */
    Integer pointsToJoin[] = {0 , 35 , 35 , 40 , 35 , 38 , 38 , 33 , 33 , 36 , 1 , 50 , 1 ,48 , 48 , 3, 3 , 46 , 126 , 130 , 126 , 128, 129 , 130 ,
            129 , 128, 127, 130, 127, 128, 128 , 131 , 129 , 132 , 129 , 88 , 129 , 98, 121 , 18 , 121 , 20 ,121 , 16 , 20 ,88
            , 16, 98, 29, 56 ,28 , 56, 56, 131 , 7, 80 , 8 , 80, 80, 132, 27 , 131 ,26 ,131 ,28 , 131, 8 , 132 , 9 , 132 , 10 , 132,
            24 , 88 ,23 , 88, 22 , 88 , 88 ,25 , 88 , 64, 25 , 131, 88,  131, 98 , 132 ,12 , 98 ,13 ,98  , 14 , 98, 98 , 11 , 98 , 72, 11 , 132 } ;

    /**
     * Rebuilt from scratch by each update that sees a face; a frame without a face leaves the
     * previous outline in place.
     */
    Path pathToDrawOfContours ;

    /**
     * Contour points in drawing coordinates, indexed by a running count across all contours of the
     * face.
     */
    PointF pointsFaceContours[] = new PointF[133];


    /**
     * Starts in a not-ready state: no face, motion assumed, face too far and out of frame, so
     * goodPicture stays false until update shows otherwise. innerRect and forDrawingFace are left
     * unset here.
     */
    FacePose(boolean useInnerRect , boolean useIntensityThresh, float intensityThresh){
        LOG.info("FacePose constructor entered");
        interPupillaryDistance =0;
        borderThreshold = 0;
        sizeToleranceMin = 0.15f;

        sizeToleranceMax = 0.55f;

        this.useInnerRect = useInnerRect;


        interPupillaryThresh = 0.18f;
        interPupillaryConstraint = 1;
        interPupillaryToleranceLow = 0.10f;

        // Together with the upper constant of 400, these map the distance score onto 0..400: a
        // reciprocal error of 0.08 between actual and target spacing gives 0.08*5000 = 400, which
        // drives the score to 0.
        interPupillaryDistanceMultiplyerConstant = 5000;
        interPupillaryDistanceUpperConstant = 400;
        this.useIntensityThresh = useIntensityThresh;
        this.intensityThresh = intensityThresh;
        interPupillaryToleranceUp = 0.4f;
        interPupillaryDistanceGood = false;
        smileProbThresh = 0.6f;
        leftEyeOpenProbThresh = 0.75f;
        rightEyeOpenProbThresh = 0.75f;
        eulerYThreshold = 5;
        outOfFrame = true;
        eulerZThreshold = 5;
        zoomlevel = 1f;

        distanceFromCenterThresh = 1;
        goodTilt = false ;
        goodPicture = false;
        faceTooClose = false;
        faceTooFar = true;
        insideRect = false;
        faceDetected = false;
        smiling = false;
        eyesOpen = false;
        fastMode  = true;
        done = false;
        motion = true;
        centered = false;
        goodScale = false;
        borderConstraint = new PointF( 0.1f , 0.1f );
        refCenter = new PointF( 0 , 0 );
        refSize = new PointF( 0 , 0 );
        last_centre = new PointF( 0 , 0 );
        current_centre = new PointF( 0 , 0 );

        last_left_eye = new PointF( 0 , 0 );
        current_left_eye = new PointF( 0 , 0 );

        last_right_eye = new PointF( 0 , 0 );
        current_right_eye = new PointF( 0 , 0 );
        progressBarControllerForDistance = 0.010f;

        previousFaceSize = new PointF(0,0);

        BBox = new Rect( 0 , 0 , 0 , 0 );

        offset = 0;

    }

    /**
     * Straight-line distance in pixels, used for eye spacing, eye motion and offset from the
     * centre.
     */
    public float euclidianDistance( PointF p1 , PointF p2 )
    {
        return (float )( Math.sqrt( Math.pow( p2.y - p1.y , 2 ) + Math.pow( p2.x - p1.x , 2 ) ) );
    }

    /**
     * Every flag set here refers to the largest face of the frame. When no face is found, only the
     * readiness flags are reset; the outline, the distance score and the framing flags keep their
     * last values.
     */
    public void update( @NotNull List< Face > faces , boolean frontCamera )
    {
        if( faces.size() > 0 )
        {
            faceDetected = true;

            Face currentFace = null;

            //choose largest face
            for (int i = 0; i < faces.size(); i++) {
                Rect tmpFaceBBox = faces.get(i).getBoundingBox();

                if( currentFace == null ){
                    currentFace = faces.get(i);
                }
                else {
                    if( (tmpFaceBBox.width() * tmpFaceBBox.height()) > (currentFace.getBoundingBox().height() * currentFace.getBoundingBox().width()) )
                    {
                        currentFace = faces.get(i);
                    }
                }
            }

            // k counts points across all contours, so each point gets a fixed slot in
            // pointsFaceContours.
            int k = 0;
            pathToDrawOfContours = new Path();
            float scaleFactorWidth = 1,scaleFactorHeight=1;

            // Scales the face box width to forDrawingFace.width, and the height factor is then
            // multiplied by that size's width-to-height ratio. For a 200 px wide face and a
            // 400x500 target, the width factor is 2 and the height factor is 2*0.8 = 1.6.
            scaleFactorWidth =  (float)(forDrawingFace.width / currentFace.getBoundingBox().width());
            scaleFactorHeight = scaleFactorWidth *  (float)(forDrawingFace.width / forDrawingFace.height);

            // Frame rectangle for the outline: centred horizontally on offset with the scaled face
            // width, running from y 0 to the scaled face height plus 40.
            RectF tmpBbox = new RectF( this.offset-(scaleFactorWidth*currentFace.getBoundingBox().width()/2), 0, this.offset + ((scaleFactorWidth*currentFace.getBoundingBox().width())/2) , 40+(currentFace.getBoundingBox().height()*scaleFactorHeight));

            pathToDrawOfContours.addRect(tmpBbox, Path.Direction.CW );

            float x1,y1;

            for (FaceContour contour : currentFace.getAllContours()) {
                Path tmp = new Path();
                int cnt = 0;
                for(PointF point : contour.getPoints()) {
                    // Points are placed relative to the face box centre and top so the outline
                    // fits inside tmpBbox; for the front camera x is mirrored.
                    if(!frontCamera) {
                        x1 = (((point.x - currentFace.getBoundingBox().centerX()) * (scaleFactorWidth))) + tmpBbox.centerX();
                        y1 = (point.y * scaleFactorHeight) - (currentFace.getBoundingBox().top * scaleFactorHeight);
                    }
                    else {
                        x1 = (((currentFace.getBoundingBox().centerX() - point.x) * (scaleFactorWidth))) + tmpBbox.centerX();
                        y1 = (point.y * scaleFactorHeight) - (currentFace.getBoundingBox().top * scaleFactorHeight);
                    }

                    // The first point of each contour starts a new subpath, so separate contours
                    // are not joined by a line.
                    if(cnt == 0) {
                        tmp.moveTo(x1, y1);
                        pointsFaceContours[k] = new PointF(x1, y1);
                        cnt++;
                        k+=1;
                        continue;
                    }

                    tmp.lineTo(x1, y1);
                    pointsFaceContours[k] = new PointF(x1,y1);
                    cnt++;
                    k+=1;
                }
                // Contours with no points add nothing to the outline.
                if( !tmp.isEmpty() ) {
                    pathToDrawOfContours.addPath(tmp);
                }
            }

            // Each iteration consumes one pair: the i+=1 in the body plus the loop step advance i
            // by two.
            for (int i = 0; i < pointsToJoin.length; i++) {
                try{
                    Path tmp = new Path();
                    tmp.moveTo(pointsFaceContours[pointsToJoin[i]].x, pointsFaceContours[pointsToJoin[i]].y);
                    tmp.lineTo(pointsFaceContours[pointsToJoin[i+1]].x, pointsFaceContours[pointsToJoin[i+1]].y);
                    pathToDrawOfContours.addPath(tmp);
                    i+=1;
                }
                catch (IndexOutOfBoundsException e){
                    // pairs running past the end of the arrays are skipped
                }
            }

            pathToDrawOfContours.close();

            // When an eye landmark is missing, the previous position is kept, so that eye adds no
            // motion.
            if(currentFace.getLandmark(FaceLandmark.LEFT_EYE) != null){
                current_left_eye = currentFace.getLandmark(FaceLandmark.LEFT_EYE).getPosition();
            }
            if(currentFace.getLandmark(FaceLandmark.RIGHT_EYE) != null){
                current_right_eye  = currentFace.getLandmark(FaceLandmark.RIGHT_EYE).getPosition();
            }
            // Eye spacing in pixels. It drives both the distance score and the too-close and
            // too-far checks.
            interPupillaryDistance = euclidianDistance( current_right_eye , current_left_eye );
            try {
                // Score from 0 to 400 for how close the eye spacing is to the target, compared as
                // zoom-scaled reciprocals. With a target of 86.4, a spacing of 100 and zoom 1,
                // |0.0100-0.01157|*5000 is about 7.9, giving about 392. A spacing of 0 gives
                // Infinity in float division, which min clamps to 400, so the score becomes 0.
                progressBarControllerForDistance = interPupillaryDistanceUpperConstant - Math.min(Math.abs(((zoomlevel / interPupillaryDistance) - (zoomlevel / interPupillaryConstraint))) * interPupillaryDistanceMultiplyerConstant, interPupillaryDistanceUpperConstant);
            }
            catch (ArithmeticException e){
                this.progressBarControllerForDistance = 0;
            }
            // Any score below 5, including 0 from the catch, is raised to 5.
            this.progressBarControllerForDistance = Math.max(progressBarControllerForDistance,5);

            // Motion thresholds grow with the square root of the box size: a 200 px wide face at
            // zoom 1 gives sqrt(0.05*200), about 3.2 px.
            float percentageOfWH = 0.05f*zoomlevel;
            motionXThresh = (float) Math.sqrt(percentageOfWH*currentFace.getBoundingBox().width());
            motionYThresh = (float) Math.sqrt(percentageOfWH*currentFace.getBoundingBox().height());

            motionZThresh = percentageOfWH* (currentFace.getBoundingBox().width())* (currentFace.getBoundingBox().height());

            BBox = currentFace.getBoundingBox();

            // A box touching the top or left edge (<= 0) already counts as out of frame, whereas
            // outOfBox below needs a negative coordinate.
            outOfFrame = (BBox.left <= 0 || BBox.top <= 0 || BBox.bottom > borderConstraint.y || BBox.right > borderConstraint.x );
            // Requires updateInnerRectangle to have been called first. The box must lie fully
            // within innerRect, and edges that touch it are allowed.
            this.insideRect = (!(BBox.left < innerRect.left) && !(BBox.top < innerRect.top) && !(BBox.bottom > innerRect.bottom) && !(BBox.right > innerRect.right));

            current_centre.x =  currentFace.getBoundingBox().centerX();
            current_centre.y =  currentFace.getBoundingBox().centerY();

            // Mean eye displacement since the previous update; motion is flagged when it exceeds
            // the smaller of the x and y thresholds.
            float Motion =  (Math.abs(euclidianDistance( last_left_eye  , current_left_eye) + euclidianDistance( last_right_eye  , current_right_eye)))/2;

            motion = Motion > motionXThresh || Motion > motionYThresh ;

            // A null probability leaves the previous smiling value unchanged; the same holds for
            // eyesOpen when either eye probability is null.
            if( currentFace.getSmilingProbability() != null )
                smiling = currentFace.getSmilingProbability() > smileProbThresh;

            if( currentFace.getLeftEyeOpenProbability() != null && currentFace.getRightEyeOpenProbability() != null)
                eyesOpen = currentFace.getLeftEyeOpenProbability() > leftEyeOpenProbThresh && currentFace.getRightEyeOpenProbability() > rightEyeOpenProbThresh;


            // Hysteresis on the previous frame's goodPicture: becoming good needs a score above
            // 0.9*400 = 360, while staying good needs only a score above 0.85*400 = 340.
            if( progressBarControllerForDistance > (upperThreshForProgressBar + 0.05) * interPupillaryDistanceUpperConstant && goodPicture == false)
                this.interPupillaryDistanceGood = true;
            else
                interPupillaryDistanceGood = ( progressBarControllerForDistance > upperThreshForProgressBar *  interPupillaryDistanceUpperConstant && goodPicture == true) ;

            // A box leaving the reference area on any side also counts as too close.
            boolean outOfBox = BBox.right > this.refSize.x || BBox.left < 0 || BBox.bottom > this.refSize.y || BBox.top < 0 ;
            // With a target of 86.4, the face is too close above 86.4*1.4 = 120.96 px and too far
            // below 86.4*0.9 = 77.76 px.
            faceTooClose = (( (interPupillaryDistance > interPupillaryConstraint + interPupillaryConstraint*interPupillaryToleranceUp) ) ||  outOfBox );

            faceTooFar = (( (interPupillaryDistance < interPupillaryConstraint - interPupillaryConstraint*interPupillaryToleranceLow)));

            // Roll (Z) and yaw (Y) must both stay under 5 degrees; pitch is not checked.
            goodTilt = Math.abs( currentFace.getHeadEulerAngleZ() ) < eulerZThreshold  &&  Math.abs( currentFace.getHeadEulerAngleY() ) < eulerYThreshold ;

            float dist =  euclidianDistance(refCenter, current_centre);

            // The threshold is 5% of the reference diagonal, set by updateImageInfo.
            centered = !( dist >  distanceFromCenterThresh );

            // Framing is judged by the inner rectangle or by the frame edges, depending on the
            // constructor flag. A smiling face fails.
            if( useInnerRect == true )
                goodPicture = faceDetected && eyesOpen && !smiling &&  goodTilt && !motion && interPupillaryDistanceGood && insideRect;
            else
                goodPicture = faceDetected && eyesOpen  && !smiling &&  goodTilt && !motion && interPupillaryDistanceGood && !outOfFrame;

            previousFaceSize = new PointF(currentFace.getBoundingBox().width(), currentFace.getBoundingBox().height());

            // Saved after all checks so that the next update measures motion against this frame.
            last_right_eye = current_right_eye;
            last_left_eye = current_left_eye;

            last_centre.x = currentFace.getBoundingBox().centerX();
            last_centre.y = currentFace.getBoundingBox().centerY();
        }
        else {
            // Setting motion to true means readiness cannot carry over into a frame without a
            // face.
            faceDetected = false;
            goodPicture = false;
            goodTilt = false;
            motion = true;
            goodScale = false;
            centered = false;
            interPupillaryDistanceGood = false;
        }

    }


    /**
     * Must run before update, because it sets the reference size from which the target eye
     * spacing, the centring threshold and the frame limits are derived. For a 480x640 reference,
     * the target spacing is 0.18*480 = 86.4 px and the centring threshold is sqrt(24*24+32*32) =
     * 40 px.
     */
    public void updateImageInfo( PointF newCenter,PointF newSize , Size forDrawingFaceFromTextureView, int widthOfTextureView )
    {
        refCenter = newCenter;
        refSize = newSize ;
        distanceFromCenterThresh = (float) Math.sqrt( (refSize.x*5/100 * refSize.x*5/100) + (refSize.y*5/100 * refSize.y*5/100) );
        borderConstraint.x = refSize.x;
        borderConstraint.y = refSize.y;

        interPupillaryConstraint = interPupillaryThresh * refSize.x ;
        forDrawingFace = forDrawingFaceFromTextureView;

        // Integer division, so an odd width rounds down.
        offset = widthOfTextureView/2;
    }

    /**
     * The rectangle is held by reference, and update reads it on every frame that has a face.
     */
    public void updateInnerRectangle( RectF innerRect )
    {
        this.innerRect = innerRect;
    }


    /**
     * The zoom level scales both the distance score and the motion thresholds in update.
     */
    public void updateZoomlevel(float zoomlvl) {
        this.zoomlevel = zoomlvl;
    }

    //Detect image brightness
    public void isImageBrightnessDisparityOverTheThreshold(Bitmap currentFaceBitmap){

        Mat currentFaceMatrix = new Mat();
        Mat currentFaceMatrixYUV = new Mat();
        Mat YEntireImage = new Mat();
        Mat U = new Mat();
        Mat V = new Mat();
        Mat YFace = new Mat();
        Mat YNotFace = new Mat();

        Utils.bitmapToMat(currentFaceBitmap,currentFaceMatrix);
        Imgproc.cvtColor(currentFaceMatrix, currentFaceMatrixYUV, Imgproc.COLOR_RGB2YUV);

        ArrayList<Mat> chan = new ArrayList<>();
        chan.add(YEntireImage);
        chan.add(U);
        chan.add(V);
        // Core.split fills the list with the three planes; plane 0 is luma.
        Core.split(currentFaceMatrixYUV, chan);

        YEntireImage = chan.get(0);
        Mat maskFace = new Mat(YEntireImage.rows(), YEntireImage.cols(), CvType.CV_8UC1, Scalar.all(0));
        Mat maskNotFace = new Mat(YEntireImage.rows(), YEntireImage.cols(), CvType.CV_8UC1, Scalar.all(255));

        Point pt1;
        Point pt2;
        int tmpLeft , tmpRight;

        // The box x coordinates are mirrored across the reference width and then ordered. For a
        // width of 480 and a box from 100 to 300, the mirrored edges 380 and 180 give a mask
        // running from 180 to 380.
        tmpLeft = (int)(this.refSize.x-this.BBox.left);

        if( tmpLeft < (int)(this.refSize.x-this.BBox.right) )
        {
            tmpRight = (int)(this.refSize.x-this.BBox.right);
        }
        else if( tmpLeft > (int)(this.refSize.x-this.BBox.right) )
        {
            tmpRight = tmpLeft;
            tmpLeft = (int)(this.refSize.x-this.BBox.right);
        }
        else
        {
            tmpRight = 0;
        }

        pt1 = new Point(tmpLeft ,BBox.top);
        pt2 = new Point(tmpRight,BBox.bottom);

        Imgproc.rectangle(maskFace, pt1, pt2, new Scalar(255,255,255),Imgproc.FILLED);
        Imgproc.rectangle(maskNotFace, pt1, pt2, new Scalar(0,0,0),Imgproc.FILLED);
        YEntireImage.copyTo(YFace, maskFace);
        YEntireImage.copyTo(YNotFace, maskNotFace);

        // The mask is 255 inside the box, so dividing by its sum yields mean luma divided by 255,
        // a value from 0 to 1; intensityThresh is on that scale.
        float avgIntensityFace = (float) (Core.sumElems(YFace).val[0]/Core.sumElems(maskFace).val[0]);

        float avgIntensityNotFace = (float) (Core.sumElems(YNotFace).val[0]/Core.sumElems(maskNotFace).val[0]);

        // Frees the native memory of this frame's matrices.
        for (Mat mat : new Mat[]{currentFaceMatrix, currentFaceMatrixYUV, U, V, YFace, YNotFace, maskFace, maskNotFace})
            mat.release();
        for (Mat mat : chan)
            mat.release();

        // Only a face darker than its background trips the check; a brighter face never does.
        if( (avgIntensityNotFace - avgIntensityFace) > intensityThresh ){
            intensityDiffTooMuch = true;
            goodPicture = false;
        }
        else {
            intensityDiffTooMuch = false;
        }
    }




}
