/*
 * Reads and writes per-clip face templates stored as JSON files next to each video. It also finds
 * the clip, template wrapper or face set that covers a point on the joined clip timeline, and
 * blends face key points between the two sets that bracket a time. Each face's key points are
 * three (x, y) pairs in a six-float array. The geometry helpers project the third point onto the
 * line through the first two to get a face center, then derive width, height and rotation from
 * that center and build matrices that map between screen, face-unit and video coordinates. One
 * ObjectMapper, configured in the constructor, serves every read and write.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.utils.Assert;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FaceToolSets {

    /**
     * Suffixes appended to a video path to name its template file; within this class only
     * FACE_PLUS_PLUS_SUFFIX is appended, by isDetected and readFaceTemplate.
     */
    public static final String FACE_ANDROID_SUFFIX = ".faceA";
    public static final String FACE_PLUS_PLUS_SUFFIX = ".facePP";

    public static final String TAG = "FaceToolSets";

    /**
     * The mapper field is initialized before this body runs even though it is declared further
     * down; unknown JSON properties are ignored on read and output is indented on write.
     */
    public FaceToolSets(){
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * Finds the clip playing at timenano on the joined timeline and reads its template; the
     * assertion fails when timenano lies at or past the last clip's end, and null comes back when
     * the clip has no template file or it cannot be parsed.
     */
    public FaceTemplate loadFaceTemplate(List<Clip> clips, long timenano) {

        Clip clip = findClipByTimeNano(clips,timenano);
        Assert.assertNotNull(clip);

        return readFaceTemplate(clip.videoFile);
    }

    /**
     * Checks only that the template file exists, not that it parses.
     */
    public boolean isDetected(String videofile) {
        File file = new File(videofile+FACE_PLUS_PLUS_SUFFIX);
        return file.exists();
    }

    public FaceTemplate readFaceTemplate(String videofile) {
        File file = new File(videofile+FACE_PLUS_PLUS_SUFFIX);
        if(!file.exists()){
            return null;
        }
        // readObject logs and returns null on parse or I/O errors, so callers get null both for a
        // missing template and for an unreadable one.
        return readObject(file, FaceTemplate.class);
    }

    /**
     * Returns false when the file cannot be opened for writing; the JSON itself is written through
     * the private stream overload.
     */
    public boolean writeFaceTemplate(String out, FaceTemplate template) {
        File f = new File(out);
        try {
            FileOutputStream fstream=new FileOutputStream(f);
            writeFaceTemplate(fstream,template);
            return true;

        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the face with the given id at timenano, blended between the nearest sets strictly
     * before and after it. The faceset list must be non-empty (get(0) throws otherwise) and is
     * scanned as if sorted by ascending timeNano. Times before the first set, or at or after the
     * last, yield null.
     */
    public Face getFace(FaceTemplate template, long timenano, int id) {
        FaceSet before = null;
        FaceSet after = null;
        if (timenano < template.faceset.get(0).timeNano) {
            return null;
        }
        if (timenano >= template.faceset.get(template.faceset.size() - 1).timeNano) {
            return null;
        }
        // Finds the first set strictly later than timenano; after the range checks above, the last
        // set always qualifies, so after is set.
        for (int i = 0; i < template.faceset.size(); i++) {
            if (timenano < template.faceset.get(i).timeNano) {
                after = template.faceset.get(i);
                break;
            }
        }
        // Finds the last set strictly earlier. None is found when timenano equals the first set's
        // time, and an exact match on an interior set is passed over for its neighbours: sets at
        // 0, 100, 200 with timenano 100 give before 0, after 200 and weight 0.5.
        for (int i = template.faceset.size() - 1; i >= 0; i--) {
            if (timenano > template.faceset.get(i).timeNano) {
                before = template.faceset.get(i);
                break;
            }
        }

        if (before == null && after == null) {
            return null;
        } else if (before != null && after == null) {

            return before.findBigFace();
        } else if (before == null && after != null) {

            // With no earlier set, the biggest face of the later set is returned whatever the id.
            return after.findBigFace();
        }

        return interpolate(before, after, timenano, id);
    }


    /**
     * Same bracketing and edge cases as getFace, but blends the biggest face of each set instead
     * of matching by id.
     */
    public Face getBigFace(FaceTemplate template, long timenano) {
        FaceSet before = null;
        FaceSet after = null;
        if (timenano < template.faceset.get(0).timeNano) {
            return null;
        }
        if (timenano >= template.faceset.get(template.faceset.size() - 1).timeNano) {
            return null;
        }
        for (int i = 0; i < template.faceset.size(); i++) {
            if (timenano < template.faceset.get(i).timeNano) {
                after = template.faceset.get(i);
                break;
            }
        }
        for (int i = template.faceset.size() - 1; i >= 0; i--) {
            if (timenano > template.faceset.get(i).timeNano) {
                before = template.faceset.get(i);
                break;
            }
        }

        if (before == null && after == null) {
            return null;
        } else if (before != null && after == null) {

            return before.findBigFace();
        } else if (before == null && after != null) {

            return after.findBigFace();
        }

        return interpolate(before, after, timenano);
    }

    /**
     * Returns the set in force at timenano: the latest set at or before it, clamped to the first
     * or last set outside the covered range. Example: sets at 0, 100, 200 give set 100 for 150,
     * set 200 for 250 and set 0 for -5. An empty list throws; with the list in ascending order the
     * final null is not reached.
     */
    public FaceSet findFaceSet(FaceTemplate template, long timenano){

        if(timenano < template.faceset.get(0).timeNano) return template.faceset.get(0);
        if(timenano >= template.faceset.get(template.faceset.size()-1).timeNano) {
            return template.faceset.get(template.faceset.size()-1);
        }
        for (int i = 0;i < template.faceset.size() - 1;i++){
            if(timenano >= template.faceset.get(i).timeNano && timenano < template.faceset.get(i+1).timeNano){
                return template.faceset.get(i);
            }
        }
        return null;
    }

    /**
     * Appends, without clearing the list, one wrapper per clip spanning [start, start + duration)
     * on the joined timeline, holding that clip's .facePP template or null.
     */
    public void loadFacePlusPlusTemplate(List<FacesWrapper> list, List<Clip> clips){
        FacesWrapper wrapper;
        long timenano = 0;

        for (Clip clip : clips) {
            wrapper = new FacesWrapper(clip.videoFile, timenano, timenano + clip.getDurationNano(), new Matrix());
            list.add(wrapper);
            wrapper.faceTemplate = readFaceTemplate(clip.videoFile);

            timenano += clip.getDurationNano();
        }
    }

    /**
     * Same as loadFacePlusPlusTemplate except the list is cleared first; the template still comes
     * through readFaceTemplate, so from the .facePP file.
     */
    public void loadFaceAndroidTemplate(List<FacesWrapper> list, List<Clip> clips){
        list.clear();
        long time_nano = 0;
        FacesWrapper wrapper;

        for (Clip clip : clips) {
            wrapper = new FacesWrapper(clip.videoFile, time_nano, time_nano + clip.getDurationNano(), new Matrix());
            list.add(wrapper);
            wrapper.faceTemplate = readFaceTemplate(clip.videoFile);

            time_nano += clip.getDurationNano();
        }
    }

    /**
     * Walks cumulative clip durations and returns the first clip whose end lies past timenano.
     * Example: durations 2 s and 3 s with timenano 2.5 s skip the first clip (end 2 s) and return
     * the second (end 5 s). Negative times give the first clip; times at or past the total give
     * null.
     */
    public Clip findClipByTimeNano(List<Clip> clips, long timenano){
        long clip_time_nano  = 0;
        for (Clip clip : clips) {

            if(timenano < clip_time_nano + clip.getDurationNano()) {
                return clip;
            }

            clip_time_nano += clip.getDurationNano();
        }
        return null;
    }

    /**
     * Ranges are half-open, so a time equal to one clip's finish belongs to the next wrapper.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> list, long timenano){

        for (FacesWrapper tmpWrapper : list) {

            if( timenano >= tmpWrapper.startTimeNano &&
                timenano < tmpWrapper.finishTimeNano)
            {
                return tmpWrapper;
            }
        }
        return null;
    }

    /**
     * Matches by exact path string and returns the first match; a path can occur twice because
     * loadFacePlusPlusTemplate appends to the list.
     */
    public FacesWrapper findTemplateWrapper(List<FacesWrapper> list, String videofile){

        for (FacesWrapper tmpWrapper : list) {

            if(tmpWrapper.videoFile.equals(videofile))
            {
                return tmpWrapper;
            }
        }
        return null;
    }

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Closes the given stream in every case and ignores errors from close; parse and I/O failures
     * are logged and become null.
     */
    @SuppressWarnings("unchecked")
    private <T> T readObject(InputStream istream, Class<? extends T> klass) {
        try {
            return mapper.readValue(istream, klass);
        }
        catch (IOException e) {
            Log.e(TAG, "failed to read stream as " + klass, e);
            return null;
        }
        finally{

            try {
                istream.close();
            } catch (IOException e) {

            }
        }
    }
    /**
     * Jackson opens and closes the file itself; failures are logged and become null.
     */
    private <T> T readObject(File file, Class<? extends T> klass) {

        try {
            return mapper.readValue(file, klass);
        } catch (IOException e) {
            Log.e(TAG, "failed to read " + file + " as " + klass, e);
            return null;
        }

    }

    /**
     * Turns an IOException from serialization into false instead of throwing.
     */
    private boolean writeFaceTemplate(OutputStream out,  FaceTemplate faceTiming)
    {

        try {
            mapper.writeValue(out, faceTiming);
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blends the face with a matching id from both sets. weight is the share of the gap between
     * the two sets that timeMill has covered, on the timeNano scale: sets at 100 and 200 with time
     * 125 give 0.25, so an x of 40 then 80 becomes 40*0.75 + 80*0.25 = 50. Returns null if either
     * set lacks that id.
     */
    private Face interpolate(FaceSet before, FaceSet after, long timeMill, int id) {

        float weight = (float) (timeMill - before.timeNano) / (float) (after.timeNano - before.timeNano);
        Face face = null;

        Face beface = before.findFaceByID(id);
        Face afface = after.findFaceByID(id);

        if (beface == null || afface == null) return null;

        face = new Face();
        face.id = beface.id;
        // Each coordinate of the three key points is blended linearly with the same weight.
        face.keyPoint[0] = beface.keyPoint[0] * (1-weight) + afface.keyPoint[0] * weight;
        face.keyPoint[1] = beface.keyPoint[1] * (1-weight) + afface.keyPoint[1] * weight;
        face.keyPoint[2] = beface.keyPoint[2] * (1-weight) + afface.keyPoint[2] * weight;
        face.keyPoint[3] = beface.keyPoint[3] * (1-weight) + afface.keyPoint[3] * weight;
        face.keyPoint[4] = beface.keyPoint[4] * (1-weight) + afface.keyPoint[4] * weight;
        face.keyPoint[5] = beface.keyPoint[5] * (1-weight) + afface.keyPoint[5] * weight;

        // Size is not blended; it is copied from the earlier face.
        face.width = beface.width;
        face.height = beface.height;

        return face;
    }

    /**
     * Blends the biggest face of each set, which may be two different faces; id and size come from
     * the earlier one. Returns null when either set has no faces.
     */
    private Face interpolate(FaceSet before, FaceSet after, long timeMill) {

        float weight = (float) (timeMill - before.timeNano) / (float) (after.timeNano - before.timeNano);
        Face face = null;

        if (before.getFaceCount() == 0 || after.getFaceCount() == 0 ) return null;

        Face beface = before.findBigFace();
        Face afface = after.findBigFace();

        face = new Face();
        face.id = beface.id;
        face.keyPoint[0] = beface.keyPoint[0] * (1-weight) + afface.keyPoint[0] * weight;
        face.keyPoint[1] = beface.keyPoint[1] * (1-weight) + afface.keyPoint[1] * weight;
        face.keyPoint[2] = beface.keyPoint[2] * (1-weight) + afface.keyPoint[2] * weight;
        face.keyPoint[3] = beface.keyPoint[3] * (1-weight) + afface.keyPoint[3] * weight;
        face.keyPoint[4] = beface.keyPoint[4] * (1-weight) + afface.keyPoint[4] * weight;
        face.keyPoint[5] = beface.keyPoint[5] * (1-weight) + afface.keyPoint[5] * weight;

        face.width = beface.width;
        face.height = beface.height;

        return face;
    }

    /**
     * Places an overlay relative to a face. The center starts at the projected face center and
     * moves fx face widths along x and fy face heights against y. Width is fw face widths, and
     * height keeps the image's h:w ratio, so face width 100, fw 1.5, w 200 and h 100 give 150 by
     * 75. Rotation in radians is the face rotation plus the image angle a (in degrees), negated.
     */
    public PositionInfo getFaceCoordToVideoCoord(DynamicImage dynamicImage, float[] face_key_point) {
        PositionInfo info = new PositionInfo();

        info.cx = getFaceCenterX(face_key_point) + dynamicImage.fx * getFaceXWidth(face_key_point);
        info.cy = getFaceCenterY(face_key_point) - dynamicImage.fy * getFaceYHeight(face_key_point);


        info.width = dynamicImage.fw * getFaceXWidth(face_key_point);
        info.height = info.width * dynamicImage.h / dynamicImage.w;

        float img_rot = (float)((dynamicImage.a / 180f) * Math.PI);

        info.rotation =  -(getFaceRotation(face_key_point) + img_rot);

        return info;
    }

    /**
     * Builds a face-unit to video matrix. It first rotates by -a degrees about (fx, fy), since the
     * radian conversion round-trips to degrees, then by the face angle about the origin. It then
     * scales by face width and by negative face height, flipping y, and moves the origin to the
     * face center.
     */
    public Matrix getDisplayFromFaceToVideo(DynamicImage dynamicImage, float[] face_key_point){
        float img_rot = (float)((-dynamicImage.a / 180f) * Math.PI);
        float face_degrees = getFacedegrees(face_key_point);

        Matrix t = new Matrix();
        t.setRotate((float) Math.toDegrees(img_rot), dynamicImage.fx, dynamicImage.fy);
        t.postRotate(face_degrees);
        t.postScale(getFaceXWidth(face_key_point),-1 * getFaceYHeight(face_key_point));
        t.postTranslate(getFaceCenterX(face_key_point), getFaceCenterY(face_key_point));
        return t;
    }

    /**
     * Builds the affine map straight from the key points: unit x becomes the vector from center to
     * point (2, 3), unit y the vector from point (4, 5) to the center, and the origin the center.
     * So (1, 0) maps to point (2, 3) and (0, -1) to point (4, 5).
     */
    public Matrix getDisplayFaceToVideo(DynamicImage dynamicImage, float[] face_key_point){

        Matrix m = new Matrix();

        float img_rot = (float)((-dynamicImage.a / 180f) * Math.PI);

        float[] values = new float[9];
        float Cx = getFaceCenterX(face_key_point);
        float Cy = getFaceCenterY(face_key_point);
        float Rx = face_key_point[2];
        float Ry = face_key_point[3];
        float Mx = face_key_point[4];
        float My = face_key_point[5];

        values[0] = Rx - Cx;
        values[1] = Cx - Mx;
        values[2] = Cx;
        values[3] = Ry - Cy;
        values[4] = Cy - My;
        values[5] = Cy;
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;

        m.setValues(values);
        // preRotate applies the image rotation in face-unit space, before the key-point mapping.
        m.preRotate((float) Math.toDegrees(img_rot), dynamicImage.fx, dynamicImage.fy);
        return m;
    }

    /**
     * Starts from the drag matrix and rescales screen pixels to the face frame size; for example a
     * 1080-pixel screen and a 540-wide frame give 0.5. It then divides by the face's X width and Y
     * height so distances come out in face units.
     */
    public Matrix getDisplayFromScreenCoordToFaceCoord(Matrix drag,
                                                       Face face,
                                                       float screenWidth,
                                                       float screenHeight
                                                       ) {

        Matrix m = new Matrix();
        m.set(drag);
        m.postScale(face.width / screenWidth , face.height / screenHeight);
        m.postScale(1/ face.getXWidth(), 1/face.getYHeight());

        return m;

    }

    /**
     * Distance from the projected center to key point (2, 3).
     */
    public float getFaceXWidth(float[] array){
        float x = getFaceCenterX(array);
        float y = getFaceCenterY(array);

        return (float)Math.hypot(x - array[2], y - array[3]);
    }

    /**
     * Distance from the projected center to key point (4, 5).
     */
    public float getFaceYHeight(float[] array){
        float x = getFaceCenterX(array);
        float y = getFaceCenterY(array);

        return (float)Math.hypot(x - array[4], y - array[5]);
    }

    /**
     * With getFaceCenterY, returns the foot of the perpendicular from point (4, 5) onto the line
     * through points (0, 1) and (2, 3).
     */
    public float getFaceCenterX(float array[]){
        float x = 0;

        float x0 = array[0];
        float y0 = array[1];
        float x1 = array[2];
        float y1 = array[3];
        float xn = array[4];
        float yn = array[5];

        // A horizontal line would divide by zero below; its projection is simply (xn, y0).
        if(y0 - y1 == 0) return xn;

        // project (xn, yn) onto the line through (x0, y0) and (x1, y1)
        float B = -1.0f * (x0 - x1) / (y0 - y1);
        // The line is written as x + B*y + C = 0, which both points satisfy; points (0, 0) and (0,
        // 10) give B = 0 and C = 0, so the center becomes (0, yn).
        float C = -1.0f * x0 - B * y0;

        // Projection onto a line with normal (1, B): the point minus (xn + B*yn + C)/(1 + B*B)
        // times (1, B), rearranged.
        x = (B*B*xn - B*yn - C) / (1 + B * B);

        return  x;
    }

    /**
     * Same line and projection as getFaceCenterX, returning the y coordinate.
     */
    public float getFaceCenterY(float array[]){
        float y = 0;

        float x0 = array[0];
        float y0 = array[1];
        float x1 = array[2];
        float y1 = array[3];
        float xn = array[4];
        float yn = array[5];

        if(y0 - y1 == 0) return y0;

        float B  = -1.0f * (x0 - x1) / (y0 - y1);
        float C = -1.0f * x0 - B * y0;

        // Rearranged form of yn - B*(xn + B*yn + C)/(1 + B*B).
        y = (-B * xn + yn - B*C) / (1 + B*B);

        return y;
    }

    /**
     * Angle in radians, within [-pi/2, pi/2], of the vector from center to point (2, 3), positive
     * when that point has a smaller y than the center. Example: the point 10 right and 10 lower in
     * y gives asin(10/14.14) = pi/4.
     */
    public float getFaceRotation(float array[]){
        float vre_y = array[3] - getFaceCenterY(array);
        float width = getFaceXWidth(array);

        return (float) Math.asin(-1.0f * vre_y / width);
    }

    public float getFacedegrees(float array[]){
        return (float) ((getFaceRotation(array) / Math.PI) * 180);
    }

    /**
     * A missing face counts as the largest possible distance, so nearest-face comparisons pass
     * over it.
     */
    public float getDistance(Face f, Face b){
        if(f == null || b == null) return Float.MAX_VALUE;
        return (float)Math.hypot(f.getCenterX() - b.getCenterX(), f.getCenterY() - b.getCenterY());
    }

}
