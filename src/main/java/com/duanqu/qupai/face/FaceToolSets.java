/*
 * Finds face-detection results for video clips on a timeline and turns the three key points of a
 * tracked face into a placement (center, size, rotation) for an image overlay. Each clip's
 * template is read from a JSON sidecar named after the video plus ".facePP".
 * loadFacePlusPlusTemplate reads these into wrappers with consecutive time ranges, and
 * findTemplateWrapper picks the wrapper for a time. getBigFace or getFace then pick the bracketing
 * FaceSets and blend the two placements that getDongTuPositionInfo computes. The time lookups
 * assume each template's faceset list is non-empty and sorted by ascending timeNano, and face
 * center, roll and the vertical unit are measured from the foot of the perpendicular from
 * keyPoint[4..5] onto the line through keyPoint[0..1] and keyPoint[2..3].
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.project.Clip;

import java.io.File;
import java.util.List;

public class FaceToolSets {
    public static final String FACE_ANDROID_SUFFIX = ".faceA";
    public static final String FACE_PLUS_PLUS_SUFFIX = ".facePP";
    public static final String TAG = "FaceToolSets";

    /**
     * One JSON mapper instance is shared by the read and write calls below.
     */
    private final JSONSupportImpl _JSON = new JSONSupportImpl();

    /**
     * True when the ".facePP" sidecar exists next to the video; it does not check that the file
     * parses.
     */
    public boolean isDetected(String videofile) {
        File facefile = new File(videofile + FACE_PLUS_PLUS_SUFFIX);
        return facefile.exists();
    }

    /**
     * Returns null after printing the stack trace when the sidecar is missing or cannot be parsed
     * as a FaceTemplate, so callers must handle a null template.
     */
    public FaceTemplate readFaceTemplate(String src) {
        FaceTemplate faceTemplate = null;
        try {
            File facetmp=new File(src + FACE_PLUS_PLUS_SUFFIX);
            faceTemplate = _JSON.readValue(facetmp, FaceTemplate.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return faceTemplate;
    }

    /**
     * Writes to src exactly as given, without appending FACE_PLUS_PLUS_SUFFIX, so for
     * readFaceTemplate to find it again the caller must pass the video path plus ".facePP".
     * Returns false on any exception.
     */
    public boolean writeFaceTemplate(String src, FaceTemplate faceTemplate) {
        try {
            File facetmp=new File(src);
            _JSON.writeValue(facetmp,faceTemplate);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Before the first set, or at or after the last one, the edge set counts if its faces array is
     * non-empty; in between, both neighbouring sets must have a big face. Needs a non-empty
     * faceset list, else get(0) throws.
     */
    public boolean haveFace(FaceTemplate faceTemplate, long timenano) {
        FaceSet begin = faceTemplate.faceset.get(0);
        FaceSet end = faceTemplate.faceset.get(faceTemplate.faceset.size() - 1);
        if (timenano < begin.timeNano) {
            if (begin.faces != null && begin.faces.length > 0) {
                return true;
            } else {
                return false;
            }
        }
        if (timenano >= end.timeNano) {
            if (end.faces != null && end.faces.length > 0) {
                return true;
            } else {
                return false;
            }
        }
        // Both scans use strict comparisons, so an exact hit on a set's time skips that set: with
        // times 0, 100, 200 and timenano 100, after is the 200 set and before is the 0 set. A time
        // equal to the first set's time, when later sets exist, leaves before null, so the answer
        // is false.
        FaceSet after = null;
        for (int i = 0; i < faceTemplate.faceset.size(); i++) {
            if (timenano < faceTemplate.faceset.get(i).timeNano) {
                after = faceTemplate.faceset.get(i);
                break;
            }
        }
        FaceSet before = null;
        for (int i = faceTemplate.faceset.size() - 1; i >= 0; i--) {
            if (timenano > faceTemplate.faceset.get(i).timeNano) {
                before = faceTemplate.faceset.get(i);
                break;
            }
        }
        if (before != null && after != null) {
            if (before.findBigFace() != null && after.findBigFace() != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the set whose interval [t_i, t_{i+1}) holds the time, clamping to the first or last
     * set outside the range; with ascending times the loop always finds a pair, so null appears
     * only for unsorted input.
     */
    public FaceSet findFaceSet(FaceTemplate faceTemplate, long timenano) {
        if (timenano < faceTemplate.faceset.get(0).timeNano) {
            return faceTemplate.faceset.get(0);
        }
        if (timenano >= faceTemplate.faceset.get(faceTemplate.faceset.size() - 1).timeNano) {
            return faceTemplate.faceset.get(faceTemplate.faceset.size() - 1);
        }

        for (int i = 0; i < faceTemplate.faceset.size() - 1; i++) {
            if (timenano >= faceTemplate.faceset.get(i).timeNano && timenano < faceTemplate.faceset.get(i + 1).timeNano) {
                return faceTemplate.faceset.get(i);
            }
        }
        return null;
    }

    /**
     * Lays the clips end to end: with durations 2e9 and 3e9 ns the wrappers span [0, 2e9) and
     * [2e9, 5e9). Wrappers are appended to the caller's list, which is not cleared first, each
     * starts with an identity Matrix, and a clip without a readable sidecar gets a null
     * faceTemplate.
     */
    public void loadFacePlusPlusTemplate(List<FacesWrapper> facesWrapperList, List<Clip> clips) {
        long startTIme = 0;
        for (Clip clip : clips) {
            FacesWrapper facesWrapper = new FacesWrapper(clip.src, startTIme, startTIme + clip.getDurationNano(), new Matrix());
            facesWrapperList.add(facesWrapper);
            facesWrapper.faceTemplate = readFaceTemplate(clip.src);
            startTIme += clip.getDurationNano();
        }
    }

    /**
     * Ranges are half-open, so the exact finish time of the last clip matches nothing and returns
     * null; the first matching wrapper wins.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> facesWrapperList, long timenano) {
        for (FacesWrapper facesWrapper : facesWrapperList) {
            if (timenano >= facesWrapper.startTimeNano && timenano < facesWrapper.finishTimeNano) {
                return facesWrapper;
            }
        }
        return null;
    }

    /**
     * Matches by exact path string; if several wrappers share a path, the first one is returned.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> facesWrapperList, String videofile) {
        for (FacesWrapper facesWrapper : facesWrapperList) {
            if (facesWrapper.videoFile.equals(videofile)) {
                return facesWrapper;
            }
        }
        return null;
    }

    /**
     * Rotation, in radians, is the negated sum of the face roll and image.a converted from
     * degrees. Width is image.fw face half-widths, and height keeps the image's h:w aspect, so
     * image.w must be non-zero. cy moves up by image.fy times the distance from the center to
     * keyPoint[4..5].
     */
    public PositionInfo getDongTuPositionInfo(DynamicImage image, float[] keyPoint)
    {
        PositionInfo positionInfo = new PositionInfo();
        float img_rot = (float) (((float) image.a) / 180f * Math.PI);
        positionInfo.rotation =  -  (getFaceRotation(keyPoint) + img_rot);
        //图片右X最大
        float img_right_max_x = (getFaceCenterX(keyPoint) + image.fx * (getFaceRightXWidth(keyPoint)) );
        //图片右Xw权重
        float img_right_max_sinbo_x = image.fw * (getFaceRightXWidth(keyPoint));
        //图片左X最小
        float img_left_min_x = (getFaceCenterX(keyPoint) - image.fx * (getFaceLeftXWidth(keyPoint)) );
        //图片左Xw权重
        float img_left_min_sinbo_x = image.fw * (getFaceLeftXWidth(keyPoint));

        positionInfo.width = image.fw * (getFaceXWidth(keyPoint));

        positionInfo.height = (positionInfo.width * image.h / image.w);
        // With fx zero both extents start at the face center, so w is (R + L) / half-width, which
        // is 2 when the center lies between the two outer points, and cx becomes center + fw(R −
        // L)/(4w). Example: points (0,0), (4,0), (1,3) with fw 1 give center 1, L 1, R 3, width 2,
        // w 2 and cx 1.25. When fw is zero, width is zero and w is NaN. Otherwise cx is the center
        // plus fx half-widths.
        if(image.fx == 0) {
            float w = (img_right_max_x + img_right_max_sinbo_x - (img_left_min_x - img_left_min_sinbo_x))/(positionInfo.width);

            positionInfo.cx = ((img_left_min_x   -img_left_min_sinbo_x /(2 * w) )  + (img_right_max_x + img_right_max_sinbo_x  /(2 * w)))/2;
        } else {
            positionInfo.cx = (getFaceCenterX(keyPoint) + image.fx * (getFaceXWidth(keyPoint)) );
        }
        positionInfo.cy = getFaceCenterY(keyPoint) - (image.fy * (getFaceYHeight(keyPoint)));
        positionInfo.unitWidth = getFaceXWidth(keyPoint);
        positionInfo.unitHeight = getFaceYHeight(keyPoint);
        return positionInfo;
    }

    /**
     * Builds the same placement as the two-argument overload, then applies a drag matrix split
     * into translate, scale and rotate parts. Its rotation is added, width and height are
     * multiplied by scaleX and scaleY, and the translation is applied in face units: translateX
     * half-widths and translateY center-to-keyPoint[4..5] distances. A null matrix counts as
     * identity. unitWidth and unitHeight are not set here.
     */
    public PositionInfo getDongTuPositionInfo(DynamicImage image, float[] keyPoint, Matrix dragTrans)
    {
        if(dragTrans == null)dragTrans =new Matrix();
        MatrixUtil matrixUtil = new MatrixUtil();
        matrixUtil.decomposeTSR( dragTrans);
        PositionInfo positionInfo = new PositionInfo();
        float img_rot = (float) (((float) image.a) / 180f * Math.PI);
        positionInfo.rotation =  -  (getFaceRotation(keyPoint) + img_rot) + matrixUtil.getRotation();
        //图片右X最大
        float img_right_max_x = (getFaceCenterX(keyPoint) + image.fx * (getFaceRightXWidth(keyPoint)) );
        //图片右Xw权重
        float img_right_max_sinbo_x = image.fw * (getFaceRightXWidth(keyPoint));
        //图片左X最小
        float img_left_min_x = (getFaceCenterX(keyPoint) - image.fx * (getFaceLeftXWidth(keyPoint)) );
        //图片左Xw权重
        float img_left_min_sinbo_x = image.fw * (getFaceLeftXWidth(keyPoint));


        positionInfo.width = image.fw * (getFaceXWidth(keyPoint)) * matrixUtil.scaleX;
        positionInfo.height = image.fw * (getFaceXWidth(keyPoint)) * image.h / image.w * matrixUtil.scaleY;
        if(image.fx == 0) {
            // positionInfo.width already includes scaleX, so w is divided by the scaled width and
            // the fx == 0 offset from the center grows in proportion to scaleX.
            float w = (img_right_max_x + img_right_max_sinbo_x - (img_left_min_x - img_left_min_sinbo_x))/(positionInfo.width);

            positionInfo.cx = ((img_left_min_x   -img_left_min_sinbo_x /(2 * w) )  + (img_right_max_x + img_right_max_sinbo_x  /(2 * w)))/2;
        } else {
            positionInfo.cx = (getFaceCenterX(keyPoint) + image.fx * (getFaceXWidth(keyPoint)) );
        }
        positionInfo.cy = getFaceCenterY(keyPoint) - (image.fy * (getFaceYHeight(keyPoint)));
        positionInfo.cx += (matrixUtil.translateX*getFaceXWidth(keyPoint));
        positionInfo.cy += (matrixUtil.translateY*getFaceYHeight(keyPoint));
        return positionInfo;
    }
    /**
     * Before the rotation step, the matrix maps a face-local frame to video coordinates: the
     * origin goes to the face center, (1, 0) to keyPoint[2..3] and (0, -1) to keyPoint[4..5].
     * preRotate then applies the image angle first, in degrees as Matrix expects, about (img.fx,
     * img.fy) in that local frame.
     */
    public Matrix getDisplayFaceToVideo(DynamicImage img, float[] keyPoint)
    {
        Matrix matrix = new Matrix();
        float img_rot = -img.a;
        float[] matrixValues = new float[9];
        float Cx = getFaceCenterX(keyPoint);

        float Cy = getFaceCenterY(keyPoint);

        float Rx = keyPoint[2];
        float Ry = keyPoint[3];
        float Mx = keyPoint[4];
        float My =keyPoint[5];

        // Android Matrix values run scaleX, skewX, transX, skewY, scaleY, transY, then the
        // perspective row, so the first two columns are the local axes and the third is the
        // translation.
        matrixValues[0] =(float)( (Rx - Cx));
        matrixValues[1] =(float)( (Cx -Mx));
        matrixValues[2] = Cx;
        matrixValues[3] =(float)( (Ry - Cy));
        matrixValues[4] =(float)( (Cy -My));
        matrixValues[5] = Cy;
        matrixValues[6] = 0;
        matrixValues[7] = 0;
        matrixValues[8] = 1;
        matrix.setValues(matrixValues);
        matrix.preRotate(img_rot, img.fx, img.fy);
        return matrix;
    }
    /**
     * Half the distance between keyPoint[0..1] and keyPoint[2..3]; this is the face unit for
     * widths and x offsets.
     */
    public float getFaceXWidth(float[] keyPoint)
    {
        float cx = (float) Math.hypot(keyPoint[0] - keyPoint[2] , keyPoint[1] - keyPoint[3]);
        return (cx)/2;
    }
    /**
     * Distance from the face center to keyPoint[2..3]; when the center falls between the two outer
     * points, this plus getFaceLeftXWidth equals twice getFaceXWidth.
     */
    public float getFaceRightXWidth(float[] keyPoint)
    {
        float fc_x;
        float fc_y;
        float nose_c_x;
        float nose_c_y;

        fc_x = getFaceCenterX(keyPoint);
        fc_y = getFaceCenterY(keyPoint);

        nose_c_x = keyPoint[2];
        nose_c_y = keyPoint[3];

        float width = (float) Math.hypot(fc_x - nose_c_x, fc_y - nose_c_y);
        return width;
    }
    public float getFaceLeftXWidth(float[] keyPoint)
    {
        float fc_x;
        float fc_y;
        float nose_c_x;
        float nose_c_y;
        fc_x = getFaceCenterX(keyPoint);

        fc_y = getFaceCenterY(keyPoint);

        nose_c_x = keyPoint[0];
        nose_c_y = keyPoint[1];

        float width = (float) Math.hypot(fc_x - nose_c_x, fc_y - nose_c_y);
        return width;
    }
    /**
     * Distance from the face center to keyPoint[4..5], the unit for vertical offsets.
     */
    public float getFaceYHeight(float[] keyPoint)
    {
        float fc_x;
        float fc_y;
        float mouth_c_x;
        float mouth_c_y;
        fc_x = getFaceCenterX(keyPoint);
        fc_y = getFaceCenterY(keyPoint);

        mouth_c_x = keyPoint[4];
        mouth_c_y = keyPoint[5];

        float height = (float) Math.hypot(fc_x - mouth_c_x, fc_y - mouth_c_y);
        return height;

    }
    /**
     * Returns x of the foot of the perpendicular from keyPoint[4..5] onto the line through the
     * first two points. Example: points (0,1), (2,0), (1,2) give k1 2, b1 -2 and cx 0.4, and
     * getFaceCenterY gives 0.8, a point on that line.
     */
    public float getFaceCenterX(float[] keyPoint)
    {
        float c1_x = keyPoint[0];
        float c1_y = keyPoint[1];
        float c2_x = keyPoint[2];
        float c2_y = keyPoint[3];
        float nose_x = keyPoint[4];
        float nose_y = keyPoint[5];
        // When the first two points share a y the line is horizontal, k1 would divide by zero, and
        // the foot lies straight above or below the third point.
        if(c1_y - c2_y == 0f){
            return nose_x;
        }
        //C1C2鼻子垂直的线
        float k1 =(-1f) *  (c1_x - c2_x) / (c1_y - c2_y);
        float b1 = (float)(-1f) * c1_x - k1 * c1_y;
        float cx;

        cx = (k1 * k1 * nose_x - k1 * nose_y - b1)  / (1 + k1 * k1);

        return cx;
    }
    public float getFaceCenterY(float[] keyPoint)
    {
        float c1_x = keyPoint[0];
        float c1_y = keyPoint[1];
        float c2_x = keyPoint[2];
        float c2_y = keyPoint[3];
        float nose_x = keyPoint[4];
        float nose_y = keyPoint[5];
        // On a horizontal line the foot's y is the line's own y.
        if(c1_y - c2_y == 0f){
            return c1_y;
        }
        //C1C2鼻子垂直的线
        float k1 =(-1f) * (c1_x - c2_x) / (c1_y - c2_y);
        float b1 = (float)(-1f) * c1_x - k1 * c1_y;
        float cy;
        cy = ((-1f) * k1 * nose_x + nose_y - k1 * b1)  / (1 + k1 * k1);
        return cy;
    }
    /**
     * 人脸 roll 角，单位 rad
     *
     * @param keyPoint
     * @return
     */
    public float getFaceRotation(float[] keyPoint)
    {
        // Roll is asin of the vertical offset of keyPoint[2..3] from the center over their
        // distance, so it stays within [-π/2, π/2]. Example: points (0,1), (2,0), (1,2) give
        // center (0.4, 0.8), vre_y -0.8, length about 1.789 and a roll of about 0.464 rad. If
        // keyPoint[2..3] coincides with the center, 0/0 yields NaN.
        float vre_y = (keyPoint[3] - getFaceCenterY(keyPoint));

        float length = (float) Math.hypot(getFaceCenterX(keyPoint) - keyPoint[2], getFaceCenterY(keyPoint) - keyPoint[3]);
        return (float) Math.asin(-1f * vre_y / length);
    }
    public float getFaceDegrees(float[] keyPoint)
    {
        // Converts the radian roll to degrees, e.g. 0.464 rad becomes about 26.6.
        return (float) (getFaceRotation(keyPoint) / Math.PI * 180);
    }

    //极大脸
    public PositionInfo getBigFace(DynamicImage img, FaceTemplate faceTemplate, long timenano) {
        // Outside the set range the edge set is paired with itself, so weight 1 holds the edge
        // pose rather than extrapolating.
        PositionInfo positionInfo = null;
        FaceSet begin = faceTemplate.faceset.get(0);
        FaceSet end = faceTemplate.faceset.get(faceTemplate.faceset.size() - 1);
        if (timenano < begin.timeNano) {
            return positionInterpolate(img, begin, begin, timenano);
        }
        if (timenano > end.timeNano) {
            return positionInterpolate(img, end, end, timenano);
        }

        // Unlike haveFace, these scans are inclusive, so a time equal to a set's time makes before
        // and after that same set; with ascending times inside the range both are always found.
        FaceSet after = null;
        for (int i = 0; i < faceTemplate.faceset.size(); i++) {
            if (timenano <= faceTemplate.faceset.get(i).timeNano) {
                after = faceTemplate.faceset.get(i);
                break;
            }
        }
        FaceSet before = null;
        for (int i = faceTemplate.faceset.size() - 1; i >= 0; i--) {
            if (timenano >= faceTemplate.faceset.get(i).timeNano) {
                before = faceTemplate.faceset.get(i);
                break;
            }
        }
        if (before != null && after != null) {
            return positionInterpolate(img, before, after, timenano);
        } else {
            return positionInfo;
        }
    }

    public PositionInfo getFace(DynamicImage img, FaceTemplate faceTemplate, int faceId, long timenano) {
        // Uses the same bracketing as getBigFace, but follows the face with the given id through
        // both sets instead of the big face.
        PositionInfo positionInfo = null;
        FaceSet begin = faceTemplate.faceset.get(0);
        FaceSet end = faceTemplate.faceset.get(faceTemplate.faceset.size() - 1);
        if (timenano < begin.timeNano) {
            return positionInterpolate(img, begin, begin, faceId, timenano);
        }
        if (timenano > end.timeNano) {
            return positionInterpolate(img, end, end, faceId, timenano);
        }

        FaceSet after = null;
        for (int i = 0; i < faceTemplate.faceset.size(); i++) {
            if (timenano <= faceTemplate.faceset.get(i).timeNano) {
                after = faceTemplate.faceset.get(i);
                break;
            }
        }
        FaceSet before = null;
        for (int i = faceTemplate.faceset.size() - 1; i >= 0; i--) {
            if (timenano >= faceTemplate.faceset.get(i).timeNano) {
                before = faceTemplate.faceset.get(i);
                break;
            }
        }
        if (before != null && after != null) {
            return positionInterpolate(img, before, after, faceId, timenano);
        } else {
            return positionInfo;
        }
    }

    /**
     * Weight is the share of before: with sets at 100 and 200 and time 125 it is 0.75, giving 75%
     * before and 25% after. timeMill is compared directly with timeNano, so it must be in the same
     * unit. Equal set times give weight 1.
     */
    public PositionInfo positionInterpolate(DynamicImage img, FaceSet before, FaceSet after, long timeMill) {
        float weight;
        if (after.timeNano - before.timeNano == 0) {
            weight = 1f;
        } else {
            weight = (float) (after.timeNano - timeMill) / (float) (after.timeNano - before.timeNano);
        }

        if (before.getFaceCount() == 0 || after.getFaceCount() == 0) {
            return null;
        }

        // The big face is chosen in before only and then tracked into after by id; the result is
        // null when either set is empty, before has no big face, or after lacks that id.
        Face beface = before.findBigFace();
        if (beface == null) {
            return null;
        }

        Face afface = after.findFaceByID(beface.id);
        if (afface == null) {
            return null;
        }

        PositionInfo positionInfo;

        PositionInfo beforeInfo = getDongTuPositionInfo(img, beface.keyPoint);
        PositionInfo afterInfo = getDongTuPositionInfo(img, afface.keyPoint);

        positionInfo = new PositionInfo();
        positionInfo.id = beface.id;
        // Video size comes from the before face only.
        positionInfo.videoWidth = beface.width;
        positionInfo.videoHeight = beface.height;

        positionInfo.cx = beforeInfo.cx * weight + afterInfo.cx * (1f - weight);
        positionInfo.cy = beforeInfo.cy * weight + afterInfo.cy * (1f - weight);
        positionInfo.width = beforeInfo.width * weight + afterInfo.width * (1f - weight);

        positionInfo.height = beforeInfo.height * weight + afterInfo.height * (1f - weight);
        positionInfo.rotation = beforeInfo.rotation * weight + afterInfo.rotation * (1f - weight);
        positionInfo.unitWidth = beforeInfo.unitWidth * weight + afterInfo.unitWidth * (1f - weight);
        positionInfo.unitHeight = beforeInfo.unitHeight * weight + afterInfo.unitHeight * (1f - weight);
        Log.d(TAG, positionInfo.toString());
        return positionInfo;
    }

    /**
     * Blends the same way as the big-face version, but looks the face up by the given id in both
     * sets.
     */
    public PositionInfo positionInterpolate(DynamicImage img, FaceSet before, FaceSet after, int id, long timeMill) {
        float weight;
        if (after.timeNano - before.timeNano == 0) {
            weight = 1f;
        } else {
            weight = (float) (after.timeNano - timeMill) / (float) (after.timeNano - before.timeNano);
        }

        if (before.getFaceCount() == 0 || after.getFaceCount() == 0) {
            return null;
        }

        Face beface = before.findFaceByID(id);
        Face afface = after.findFaceByID(id);
        if (beface == null || afface == null) {
            return null;
        }

        PositionInfo positionInfo;

        PositionInfo beforeInfo = getDongTuPositionInfo(img, beface.keyPoint);
        PositionInfo afterInfo = getDongTuPositionInfo(img, afface.keyPoint);

        positionInfo = new PositionInfo();
        positionInfo.id = id;
        positionInfo.videoWidth = beface.width;
        positionInfo.videoHeight = beface.height;

        positionInfo.cx = beforeInfo.cx * weight + afterInfo.cx * (1f - weight);
        positionInfo.cy = beforeInfo.cy * weight + afterInfo.cy * (1f - weight);
        positionInfo.width = beforeInfo.width * weight + afterInfo.width * (1f - weight);

        positionInfo.height = beforeInfo.height * weight + afterInfo.height * (1f - weight);
        positionInfo.rotation = beforeInfo.rotation * weight + afterInfo.rotation * (1f - weight);
        positionInfo.unitWidth = beforeInfo.unitWidth * weight + afterInfo.unitWidth * (1f - weight);
        positionInfo.unitHeight = beforeInfo.unitHeight * weight + afterInfo.unitHeight * (1f - weight);
        Log.d(TAG, positionInfo.toString());
        return positionInfo;
    }

    /**
     * True if any set has a big face; a null template, a null list or an empty list gives false,
     * so unlike the timed haveFace this tolerates null input.
     */
    public boolean haveFace(FaceTemplate faceTemplate) {
        if (faceTemplate == null || faceTemplate.faceset == null) {
            return false;
        }
        boolean havef = false;
        for (FaceSet faceSet : faceTemplate.faceset) {
            if (faceSet.findBigFace() != null) {
                havef = true;
                break;
            }
        }
        return havef;
    }

}
