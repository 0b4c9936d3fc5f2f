/*
 * Turns per-frame face keypoints saved next to each video clip into overlay placements on the
 * project timeline. Templates are JSON files named by appending ".facePP" to a clip's video path,
 * and they are read through one shared Jackson mapper. Clip and wrapper lookups turn a
 * project-wide nanosecond time into a clip by summing clip durations in list order. The time
 * queries on a template bracket that time between neighbouring FaceSet samples and interpolate
 * linearly between them. The keypoint helpers derive a face center, scale unit and angle from the
 * left, right and mouth points, and getDongTuPositionInfo combines those with a DynamicImage's
 * offsets into a PositionInfo.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.utils.Assert;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FaceToolSets {


    /**
     * The mapper field is initialized before this body runs even though it is declared at the
     * bottom, so configuring it here works. Unknown JSON properties are ignored on read, and
     * written JSON is indented.
     */
    public FaceToolSets(){
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }
    public static final String TAG = "FaceToolSets";

    /**
     * Within this class only FACE_PLUS_PLUS_SUFFIX is used to build file names.
     */
    public static final String FACE_ANDROID_SUFFIX = ".faceA";
    public static final String FACE_PLUS_PLUS_SUFFIX = ".facePP";

    /**
     * clip is null when the timestamp is at or past the summed clip durations, and
     * Assert.assertNotNull checks that before clip.videoFile is read. The result is null when the
     * clip has no ".facePP" file or it cannot be parsed.
     */
    public FaceTemplate loadFaceTemplate(List<Clip> projectClips, long timestamp) {
        Clip clip = findClipByTimeNano(projectClips, timestamp);
        Assert.assertNotNull(clip);
        return readFaceTemplate(clip.videoFile);

    }
    /**
     * Only checks that the ".facePP" file exists without parsing it, so a present but unreadable
     * file counts as detected while readFaceTemplate returns null for it.
     */
    public boolean isDetected(String videofile){
        File jsonFile = new File(videofile + FACE_PLUS_PLUS_SUFFIX);
        return jsonFile.exists();
    }

    /**
     * Returns null both when the file is absent and, through readObject, when reading or parsing
     * fails.
     */
    public FaceTemplate readFaceTemplate(String videofile) {

        File jsonFile = new File(videofile + FACE_PLUS_PLUS_SUFFIX);

        if(!jsonFile.exists()) {
            return null;
        }
        return readObject(jsonFile,FaceTemplate.class);
    }

    /**
     * Opens out for writing and serializes template as indented JSON. It returns false when the
     * file cannot be opened and true otherwise.
     */
    public boolean writeFaceTemplate(String out,FaceTemplate template){
        File f = new File(out);
        try {
            writeFaceTemplate(new FileOutputStream(f), template);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }
    /**
     * Needs a non-empty faceset whose first and last entries are its earliest and latest samples;
     * times outside [first, last) give null. right is the first set strictly later than timenano
     * and left is the last set strictly earlier, so a time equal to a middle sample skips that
     * sample. With samples at 0, 100 and 200: t=150 blends 100 and 200 at offset 0.5, t=100 blends
     * 0 and 200, and t=0 has no left, so the biggest face at 100 is returned whatever its id.
     */
    public Face getFace(FaceTemplate template,long timenano,int id){

        if(timenano < template.faceset.get(0).timeNano){
            return null;
        }else if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano){
            return null;
        }else{
            FaceSet left = null,right = null;
            for (int i=0;i<template.faceset.size();i++){
                if(timenano < template.faceset.get(i).timeNano){
                    right = template.faceset.get(i);
                    break;
                }
            }
            for (int i=template.faceset.size()-1;i>=0;i--){

                if(timenano > template.faceset.get(i).timeNano){
                    left = template.faceset.get(i);
                    break;
                }
            }
            if((left == null) && (right == null)){
                return null;
            }else if((left != null) && (right == null)){
                return left.findBigFace();
            }else if((left == null) && (right != null)){
                return right.findBigFace();
            }else{
                return interpolate(left,right,timenano,id);
            }

        }
    }

    /**
     * Uses the same strict bracketing as getFace but answers true only when both neighbours have a
     * biggest face. At the first sample's exact time left is null, so this returns false even
     * though getFace returns right's face there.
     */
    public boolean haveFace(FaceTemplate template,long timenano){
        if(timenano < template.faceset.get(0).timeNano){
            return false;
        }else if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano){
            return false;
        }else{
            FaceSet left = null,right = null;
            for (int i=0;i<template.faceset.size();i++){
                if(timenano < template.faceset.get(i).timeNano){
                    right = template.faceset.get(i);
                    break;
                }
            }
            for (int i=template.faceset.size()-1;i>=0;i--){

                if(timenano > template.faceset.get(i).timeNano){
                    left = template.faceset.get(i);
                    break;
                }
            }
            if((left != null) && (right != null)){

                Face leftfaceface = left.findBigFace();
                Face rightface = right.findBigFace();
                if(leftfaceface != null && rightface != null){
                    return true;
                }
            }
            return false;

        }
    }
    /**
     * Returns the set i with t_i <= timenano < t_(i+1), clamped to the first set before the start
     * and to the last set at or after the end. With samples at 0, 100 and 200: -5 gives 0, 100
     * gives 100, 150 gives 100 and 250 gives 200. It returns null only when no adjacent pair
     * brackets the time.
     */
    public FaceSet findFaceSet(FaceTemplate template,long timenano){
        if(timenano < template.faceset.get(0).timeNano){
            return template.faceset.get(0);
        }else if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano){
            return template.faceset.get(template.faceset.size()-1);
        }else{
            for (int i=0;i<template.faceset.size()-1;i++){
                if((timenano >= template.faceset.get(i).timeNano) && (timenano < template.faceset.get(i+1).timeNano)){
                    return template.faceset.get(i);
                }

            }
        }

        return null;
    }

    /**
     * Builds one wrapper per clip for the half-open span [start, start + duration), where start is
     * the sum of earlier durations; durations 2s and 3s give [0, 2s) and [2s, 5s). Appends to
     * wrappers without clearing it. faceTemplate is null for a clip with no readable ".facePP"
     * file.
     */
    public void loadFacePlusPlusTemplate(List<FacesWrapper> wrappers, List<Clip> clips){
        long nanotime = 0;
        for (Clip clip : clips) {
            FacesWrapper fv = new FacesWrapper(clip.videoFile,nanotime,clip.getDurationNano() + nanotime,new Matrix());
            wrappers.add(fv);
            fv.faceTemplate = readFaceTemplate(clip.videoFile);
            nanotime += clip.getDurationNano();
        }
    }

    /**
     * Same as loadFacePlusPlusTemplate, including the ".facePP" read, except that wrappers is
     * cleared first so no spans from an earlier call remain.
     */
    public void loadFaceAndroidTemplate(List<FacesWrapper> wrappers, List<Clip> clips) {
        wrappers.clear();
        long nanotime = 0;
        for (Clip clip : clips) {
            FacesWrapper fv = new FacesWrapper(clip.videoFile,nanotime,clip.getDurationNano() + nanotime,new Matrix());
            wrappers.add(fv);
            fv.faceTemplate = readFaceTemplate(clip.videoFile);
            nanotime += clip.getDurationNano();
        }
    }

    /**
     * Accumulates durations and returns the first clip whose end lies after timenano. With
     * durations 100 and 200, t=150 gives the second clip and t=300 gives null.
     */
    public Clip findClipByTimeNano(List<Clip> projectClips,long timenano) {
        long nanotime = 0;
        for (Clip clip : projectClips) {
            if(timenano < nanotime + clip.getDurationNano()){
                return clip;
            }else{
                nanotime += clip.getDurationNano() ;
            }
        }
        return null;
    }
    /**
     * Returns the first wrapper whose [start, finish) span contains timenano, so with contiguous
     * spans a boundary time belongs to the later clip.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> wrappers, long timenano){

        for (FacesWrapper wrapper:wrappers){

            if(timenano >= wrapper.startTimeNano && timenano  < wrapper.finishTimeNano){
                return wrapper;
            }
        }
        return null;

    }

    /**
     * Matches the video path by exact string equality; if a path appears twice, the first wrapper
     * wins.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> wrappers, String videofile){

        for (FacesWrapper wrapper:wrappers){

            if(wrapper.videoFile.equals(videofile)){
                return wrapper;
            }
        }
        return null;

    }

    /**
     * Any IOException, parse errors included, is logged and turned into null.
     */
    private <T> T readObject(final File file, final Class<? extends T> klass){
        try {
            return mapper.readValue(file, klass);
        } catch (final IOException e) {
            Log.e(TAG, "failed to read " + file + " as " + klass, e);

        }
        return null;
    }

    /**
     * Reports an IOException from serialization as false.
     */
    private boolean writeFaceTemplate(final OutputStream out, FaceTemplate template){
        try {
            mapper.writeValue(out, template);
        } catch (final IOException e) {
            return false;
        }
        return true;
    }

    /**
     * offset is 0 at before and 1 at after, and before's point gets the weight 1 - offset,
     * so the result equals before's face at before's time. width and height are taken from before
     * only.
     */
    private Face interpolate(FaceSet before, FaceSet after, long timeMill,int id){
        // Example: before at 100, after at 200 and time 150 give offset 0.5, so each keypoint
        // coordinate becomes the midpoint of the two faces' coordinates.
        float offset = (timeMill - before.timeNano) / (float)(after.timeNano - before.timeNano);
        Face beface = before.findFaceByID(id);
        Face afface = after.findFaceByID(id);
        // Both samples must contain the requested id; otherwise there is nothing to blend.
        if(beface == null || afface == null) return null;
        Face face = new Face();
        face.id = beface.id;
        face.keyPoint[0] = beface.keyPoint[0] * (1 - offset) + afface.keyPoint[0] * offset;
        face.keyPoint[1] = beface.keyPoint[1] * (1 - offset) + afface.keyPoint[1] * offset;
        face.keyPoint[2] = beface.keyPoint[2] * (1 - offset) + afface.keyPoint[2] * offset;
        face.keyPoint[3] = beface.keyPoint[3] * (1 - offset) + afface.keyPoint[3] * offset;
        face.keyPoint[4] = beface.keyPoint[4] * (1 - offset) + afface.keyPoint[4] * offset;
        face.keyPoint[5] = beface.keyPoint[5] * (1 - offset) + afface.keyPoint[5] * offset;
        face.width = beface.width;
        face.height = beface.height;

        return face;
    }
    /**
     *
     * @param keyPoint left, right, mouth
     */
    public PositionInfo getDongTuPositionInfo(DynamicImage image,float[] keyPoint){
        PositionInfo info = new PositionInfo();
        // image.a is in degrees and is converted to radians so it can be added to the asin-based
        // face angle; the sum is negated.
        float img_rot = (float) ((image.a/180.0F)*Math.PI);
        info.rotation = -(getFaceRotation(keyPoint) + img_rot);

        float right_x = getFaceCenterX(keyPoint) + image.fx * getFaceRightXWidth(keyPoint);
        float right_w = image.fw * getFaceRightXWidth(keyPoint);
        float left_x = getFaceCenterX(keyPoint) - image.fx * getFaceLeftXWidth(keyPoint);
        float left_w = image.fw * getFaceLeftXWidth(keyPoint);

        info.width = image.fw * getFaceXWidth(keyPoint);
        // Height follows the image's own h:w ratio, so the overlay keeps its aspect.
        info.height = info.width * image.h / image.w;

        // When fx is 0, right_x and left_x both equal the face center, so zoomin reduces to
        // (left_w + right_w) / width and cx moves toward the longer side by (right_w - left_w) /
        // (4 * zoomin). Example: left (0,0), right (4,0), mouth (1,3) and fw 1 give center (1,0),
        // left_w 1, right_w 3, width 2, zoomin 2 and cx 1 + 2/8 = 1.25.
        if(image.fx == 0){
            float zoomin = (right_x + right_w - (left_x - left_w))/info.width;
            info.cx = (left_x - left_w/(2 * zoomin) + right_x+ right_w/(2*zoomin)) / 2;
        }else{
            info.cx = getFaceCenterX(keyPoint) + image.fx * getFaceXWidth(keyPoint);
        }
        // cy moves only along the screen y axis, not along the rotated face axis; a positive fy
        // moves it toward smaller y.
        info.cy = getFaceCenterY(keyPoint) - image.fy * getFaceYHeight(keyPoint);
        info.unitWidth = getFaceXWidth(keyPoint);
        info.unitHeight = getFaceYHeight(keyPoint);
        return info;
    }
    /**
     * dongtu 拖动到到新的位置之后
     */
    public PositionInfo getDongTuPositionInfo(DynamicImage image,float[] keyPoint,Matrix dragTransform){
        if(dragTransform == null){
            dragTransform = new Matrix();
        }
        MatrixUtil mu = new MatrixUtil();
        mu.decomposeTSR(dragTransform);
        PositionInfo info = new PositionInfo();
        float img_rot = (float) ((image.a/180.0F)*Math.PI);
        info.rotation = -(getFaceRotation(keyPoint) + img_rot) + mu.getRotation();

        float right_x = getFaceCenterX(keyPoint) + image.fx * getFaceRightXWidth(keyPoint);
        float right_w = image.fw * getFaceRightXWidth(keyPoint);
        float left_x = getFaceCenterX(keyPoint) - image.fx * getFaceLeftXWidth(keyPoint);
        float left_w = image.fw * getFaceLeftXWidth(keyPoint);

        info.width = image.fw * getFaceXWidth(keyPoint) * mu.scaleX;
        info.height = image.fw * getFaceXWidth(keyPoint) * image.h / image.w * mu.scaleY;

        if(image.fx == 0){
            // info.width already includes scaleX here, so in the fx == 0 case the center shift
            // grows in proportion to scaleX.
            float zoomin = (right_x + right_w - (left_x - left_w))/info.width;
            info.cx = (left_x - left_w/(2 * zoomin) + right_x+ right_w/(2*zoomin)) / 2;

        }else{
            info.cx = getFaceCenterX(keyPoint) + image.fx * getFaceXWidth(keyPoint);
        }
        info.cy = getFaceCenterY(keyPoint) - image.fy * getFaceYHeight(keyPoint);

        info.cx += mu.translateX * getFaceXWidth(keyPoint);
        info.cy += mu.translateY * getFaceYHeight(keyPoint);

        return info;
    }

    /**
     * Builds an affine map from face coordinates to video coordinates with its origin at the face
     * center: (1,0) lands on the right point and (0,-1) on the mouth. Example: center (1,1), right
     * (2,2) and mouth (0,2) give columns (1,1) and (1,-1) with translation (1,1), and (0,-1) maps
     * to (0,2).
     */
    public Matrix getDisplayFaceToVideo(DynamicImage image,float[] keyPoint){

        Matrix ret = new Matrix();
        // Unlike the PositionInfo methods, the angle stays in degrees because Matrix rotations
        // take degrees.
        float img_rot = -image.a;

        float[] dst = new float[9];

        float Cx = getFaceCenterX(keyPoint);
        float Cy = getFaceCenterY(keyPoint);
        float Rx = keyPoint[2];
        float Ry = keyPoint[3];
        float Mx = keyPoint[4];
        float My = keyPoint[5];

        dst[0] = Rx - Cx;
        dst[1] = Cx - Mx;
        dst[2] = Cx;

        dst[3] = Ry - Cy;
        dst[4] = Cy - My;
        dst[5] = Cy;

        dst[6] = 0;
        dst[7] = 0;
        dst[8] = 1;

        ret.setValues(dst);
        // preRotate applies the rotation in face coordinates before the face-to-video map,
        // pivoting at (fx, fy) in those same face units.
        ret.preRotate(img_rot,image.fx,image.fy);
        return ret;
    }

    /**
     * Half the distance between the left and right points; this is the unit for widths and x
     * offsets.
     */
    public float getFaceXWidth(float[] keyPoint){
        float one_dug_x =  (float) (Math.hypot(
                keyPoint[0] - keyPoint[2],
                keyPoint[1] - keyPoint[3]));
        return one_dug_x/2;
    }

    public float getFaceRightXWidth(float[] keyPoint){
        float cx = getFaceCenterX(keyPoint);
        float cy = getFaceCenterY(keyPoint);
        return  (float) (Math.hypot(
                cx - keyPoint[2],
                cy - keyPoint[3]));
    }

    public float getFaceLeftXWidth(float[] keyPoint){
        float cx = getFaceCenterX(keyPoint);
        float cy = getFaceCenterY(keyPoint);
        return  (float) (Math.hypot(
                cx - keyPoint[0],
                cy - keyPoint[1]));
    }
    /**
     * Equals the mouth's perpendicular distance from the left-right line, because the center is
     * the foot of that perpendicular.
     */
    public float getFaceYHeight(float[] keyPoint){
        float cx = getFaceCenterX(keyPoint);
        float cy = getFaceCenterY(keyPoint);
        return  (float) (Math.hypot(
                cx - keyPoint[4],
                cy - keyPoint[5]));
    }

    /**
     * The left-right line is written as x + B1*y + C1 = 0, and cx is the x of the perpendicular
     * foot from the mouth. Example: left (0,0), right (2,2) and mouth (0,2) give B1 = -1, C1 = 0
     * and center (1,1).
     */
    public float getFaceCenterX(float[] keyPoint){
        //projection of the mouth point onto the left-right line
        float x1 = keyPoint[0];//left
        float y1 = keyPoint[1];
        float x2 = keyPoint[2];//right
        float y2 = keyPoint[3];
        float x3 = keyPoint[4];//mouth
        float y3 = keyPoint[5];
        // A level left-right line would make B1 divide by zero; the perpendicular from the mouth
        // is then vertical, so its foot has the mouth's x.
        if(y1 - y2 == 0) return x3;
        float B1 = -1f * (x1 - x2)/(y1 - y2);
        float C1 = -1f * x1 - B1 * y1;
        float cx =(B1*B1*x3 - B1*y3 - C1) / (1 + B1*B1);
        return cx;
    }

    public float getFaceCenterY(float[] keyPoint){
        //projection of the mouth point onto the left-right line
        float x1 = keyPoint[0];//left
        float y1 = keyPoint[1];
        float x2 = keyPoint[2];//right
        float y2 = keyPoint[3];
        float x3 = keyPoint[4];//mouth
        float y3 = keyPoint[5];
        // For a level line the foot of the perpendicular lies on the line itself, so its y is y1.
        if(y1 - y2 == 0) return y1;
        float B1 = -1f * (x1 - x2)/(y1 - y2);
        float C1 = -1f * x1 - B1 * y1;
        // y component of the same projection; the example at getFaceCenterX gives cy = 1.
        float cy = (-1f * B1 *x3 + y3 - B1 * C1) / (1 + B1*B1);
        return cy;
    }

    /**
     * Angle of the center-to-right vector with y pointing down, taken as asin of its negated y
     * component over its length, so it lies in [-pi/2, pi/2]. Example: center (1,1) and right
     * (2,2) give asin(-1/sqrt 2) = -pi/4.
     */
    public float getFaceRotation(float[] keyPoint){
        float v_re_y = keyPoint[3] - getFaceCenterY(keyPoint);
        float cx = getFaceCenterX(keyPoint);
        float cy = getFaceCenterY(keyPoint);
        float viewfaceWidth = (float) Math.hypot(cx - keyPoint[2],
                cy - keyPoint[3]);
        float viewfaceRotation = (float) (Math.asin((-1*v_re_y)/viewfaceWidth));
        return viewfaceRotation;
    }
    /**
     * The same angle converted from radians to degrees.
     */
    public float getFaceDegrees(float[] keyPoint){
        return (float) (getFaceRotation(keyPoint)/Math.PI * 180);
    }

    /**
     * Unlike getFace(template, ...), this brackets with <= and >=, so at an exact sample time left
     * and right are the same set and that sample's placement comes back. With samples at 0, 100
     * and 200: t=100 uses set 100 alone, t=50 blends 0 and 100, and times outside [0, 200) give
     * null.
     */
    public PositionInfo getBigFace(DynamicImage imgac,FaceTemplate template,long timenano){
        if(timenano < template.faceset.get(0).timeNano){
            return null;
        }else if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano){
            return null;
        }else{
            FaceSet left = null ,right = null;
            for (int i=0;i<template.faceset.size();i++){
                if(timenano <= template.faceset.get(i).timeNano){
                    right = template.faceset.get(i);
                    break;
                }
            }
            for (int i=template.faceset.size()-1;i >= 0;i--){
                if(timenano >= template.faceset.get(i).timeNano){
                    left = template.faceset.get(i);
                    break;
                }
            }
            if(left != null && right != null){

                return positionInterpolate(imgac,left,right,timenano);
            }else
                return null;
        }
    }

    /**
     * Uses the same bracketing as getBigFace but follows the face with the given id in both
     * samples.
     */
    public PositionInfo getFace(DynamicImage imgac,FaceTemplate template,int id,long timenano){
        if(timenano < template.faceset.get(0).timeNano){
            return null;
        }else if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano){
            return null;
        }else{
            FaceSet left = null ,right = null;
            for (int i=0;i<template.faceset.size();i++){
                if(timenano <= template.faceset.get(i).timeNano){
                    right = template.faceset.get(i);
                    break;
                }
            }
            for (int i=template.faceset.size()-1;i >= 0;i--){
                if(timenano >= template.faceset.get(i).timeNano){
                    left = template.faceset.get(i);
                    break;
                }
            }
            if(left != null && right != null){
                return positionInterpolate(imgac,left,right,id,timenano);
            }else
                return null;
        }
    }
    /**
     * Equal times give offset 1, which weights after fully. The face id comes from before's
     * biggest face.
     */
    public PositionInfo positionInterpolate(DynamicImage img,FaceSet before, FaceSet after, long timeMill){
        float offset =0;
        if(after.timeNano - before.timeNano == 0){
            offset = 1;
        }else{
            offset = (timeMill - before.timeNano) / (float)(after.timeNano - before.timeNano);
        }

        // Each sample must hold at least one face before before's biggest face is picked and
        // looked up in after.
        if(before.getFaceCount() == 0 || after.getFaceCount() == 0) return null;

        Face beface = before.findBigFace();
        Face afface = after.findFaceByID(beface.id);
        if(beface == null || afface == null) return null;
        // Each sample is laid out with the drag-free getDongTuPositionInfo, and every field,
        // rotation included, is blended linearly with the same offset.
        PositionInfo beinfo = getDongTuPositionInfo(img,beface.keyPoint);
        PositionInfo afinfo = getDongTuPositionInfo(img,afface.keyPoint);
        PositionInfo info = new PositionInfo();
        info.id = beface.id;
        // The video size comes from before's face only.
        info.videoWidth = beface.width;
        info.videoHeight = beface.height;
        info.cx = beinfo.cx * (1 - offset) + afinfo.cx * offset;
        info.cy = beinfo.cy * (1 - offset) + afinfo.cy * offset;
        info.width = beinfo.width * (1 - offset) + afinfo.width * offset;
        info.height = beinfo.height * (1 - offset) + afinfo.height * offset;
        info.rotation = beinfo.rotation * (1 - offset) + afinfo.rotation * offset;
        info.unitWidth = beinfo.unitWidth * (1 - offset) + afinfo.unitWidth * offset;
        info.unitHeight = beinfo.unitHeight * (1 - offset) + afinfo.unitHeight * offset;

        Log.d(TAG, info.toString());
        return info;
    }
        /**
         * Same blend as the biggest-face form, except that both faces are looked up by the given
         * id and that id is stored in the result.
         */
        public PositionInfo positionInterpolate(DynamicImage img,FaceSet before, FaceSet after,int id, long timeMill){
        float offset = 0;
        if(after.timeNano - before.timeNano == 0){
            offset = 1;
        }else{
            offset = (timeMill - before.timeNano) / (float)(after.timeNano - before.timeNano);
        }
        if(before.getFaceCount() == 0 || after.getFaceCount() == 0) return null;
            Face beface = before.findFaceByID(id);
            Face afface = after.findFaceByID(id);
        if(beface == null || afface == null) return null;
        PositionInfo beinfo = getDongTuPositionInfo(img,beface.keyPoint);
        PositionInfo afinfo = getDongTuPositionInfo(img,afface.keyPoint);
        PositionInfo info = new PositionInfo();
        info.id = id;
        info.videoWidth = beface.width;
        info.videoHeight = beface.height;
        info.cx = beinfo.cx * (1 - offset) + afinfo.cx * offset;
        info.cy = beinfo.cy * (1 - offset) + afinfo.cy * offset;
        info.width = beinfo.width * (1 - offset) + afinfo.width * offset;
        info.height = beinfo.height * (1 - offset) + afinfo.height * offset;
        info.rotation = beinfo.rotation * (1 - offset) + afinfo.rotation * offset;
        info.unitWidth = beinfo.unitWidth * (1 - offset) + afinfo.unitWidth * offset;
        info.unitHeight = beinfo.unitHeight * (1 - offset) + afinfo.unitHeight * offset;

        Log.d(TAG, info.toString());
        return info;
    }


    /**
     * True as soon as any sample has a biggest face; a null template, a null faceset or an empty
     * faceset gives false.
     */
    public boolean haveFace(FaceTemplate template){
        if(template == null || template.faceset == null){
            return false;
        }
        for(FaceSet faceset : template.faceset){
            if(faceset.findBigFace()!=null){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any clip in clipManager has exactly this video path, checking indices 0 to
     * getClipCount() - 1.
     */
    public boolean findClipByVideoFile(String videoFile,ClipManager clipManager) {
        for(int i = 0;i < clipManager.getClipCount();++i){
            if(clipManager.getClip(i).videoFile.equals(videoFile)){
                return true;
            }
        }
        return false;
    }
    /**
     * Shared by readObject and writeFaceTemplate.
     */
    private final ObjectMapper mapper = new ObjectMapper();


}
