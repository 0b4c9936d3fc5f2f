/*
 * Keeps one shared, ordered list of recorded clips, each placed on a common timeline by start and
 * end milliseconds, and runs a native face detector per clip that writes its results to a
 * companion output file. When recording stops, the new clip is appended after the current total
 * duration and detection starts for any clip not yet handled. Timeline queries pick the clip
 * covering the time, then take faces from that clip's native detector or from a face template read
 * from its output file and cached on the clip. The geometry builders read every clip's template
 * and pack one timestamp and one four-vertex quad per frame into a provider's float buffers.
 * Native handles are freed by Realse, or by RefreshVideoDetails for clips it drops.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.media.RecordListener;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FaceDetectionSingleton extends AbstractFaceDetectionFactory implements RecordListener {

    public static final String TAG = "FaceDetectionSingleton";
    /**
     * The nested holder delays creating the instance until GetInstance first touches it, and JVM
     * class initialization makes that creation happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final FaceDetectionSingleton instance = new FaceDetectionSingleton();
    }
    public static final FaceDetectionSingleton GetInstance() {
        return SingletonHolder.instance;
    }

    private FaceDetectionSingleton() {

    }

    /**
     * Kept in timeline order: VideoDurations and onRecordStop rely on the last entry having the
     * largest end time, because each new clip starts at the previous last end.
     */
    private ArrayList<VideoDetail>  videodetails_ = new ArrayList<>();

    /**
     * A path that is already listed is ignored, so adding the same file twice keeps its first
     * times, rotation and mirroring.
     */
    public void AddVideoDetail(String videofile, long starttime, long endtime, int rotation, boolean mirrored) {

        if ( videodetails_ == null ) {
            videodetails_ = new ArrayList<>();
        }

        if ( FindVideoDetailByName(videofile) == null ) {
            videodetails_.add(new VideoDetail(videofile, starttime, endtime, rotation, mirrored));
        }
    }

    public void ClearVideoDetail() {
        videodetails_.clear();
    }
    /**
     * The total is read from the last clip's end time rather than summed; with clips [0,3000) and
     * [3000,5000) it returns 5000, and 0 when there are none.
     */
    public long VideoDurations() {
        if ( videodetails_ != null && !videodetails_.isEmpty() ) {
            return videodetails_.get(videodetails_.size()-1).endtime_;
        }
        return 0;
    }

    /**
     * Rebuilds the list in vlist's order, but reuses any existing entry with the same file so its
     * native handle and cached template survive; e.g. existing A, B, C with vlist C', A' gives the
     * old C, A, and B's native detector is released.
     */
    public void RefreshVideoDetails(ArrayList<VideoDetail> vlist) {

        if ( vlist == null ) {
            return;
        }

        if ( videodetails_ == null ) {
            videodetails_ = new ArrayList<>();
            videodetails_.addAll(vlist);
        } else {
            ArrayList<VideoDetail> newvideolist = new ArrayList<>();
            for ( VideoDetail v : vlist ) {
                VideoDetail video = FindVideoDetailByName(v.videofile_);
                if ( video != null ) {
                    newvideolist.add(video);
                    // Removing each reused entry leaves in the old list only the clips absent from
                    // vlist, which the loop below releases.
                    videodetails_.remove(video);
                } else {
                    newvideolist.add(v);
                }
            }

            for (VideoDetail l : videodetails_) {
                _nativeRealseDetect(l.ptr_);
            }

            videodetails_.clear();
            videodetails_.addAll(newvideolist);
        }

        // The caller's list is emptied in both branches, so it cannot be read again after this
        // call.
        vlist.clear();
    }

    public VideoDetail FindVideoDetailByName(String videofile) {

        if ( videodetails_ == null ) {
            return null;
        }

        for ( VideoDetail v : videodetails_ ) {
            if ( v.videofile_.equals(videofile) ) {
                return v;
            }
        }
        return null;
    }

    /**
     * Starts native detection only for clips not yet marked detected whose output file does not
     * exist yet; a clip whose file already exists keeps its ptr_ (0 for a newly built one) and is
     * served from the file. detected_ is set right after the call, so a later Detect never
     * restarts the same clip.
     */
    public void Detect() {

        for ( VideoDetail v : videodetails_ ) {
            if ( v.detected_ == false && FileExists(v.outputfile_) == false ) {
                v.ptr_ = _nativeCreateDetect();
                _nativeDetect(v.ptr_, v.videofile_, v.rotation_, v.mirrored_, v.outputfile_);
                v.detected_ = true;
            }
        }
    }

    /*
   @timestamp  视频开始时间为 0
    */
    public FacesFrame GetFaces(long timestamp) {

        // The timestamp is on the whole timeline; the clip holding it in its half-open range
        // [start, end) is chosen and the time made clip-local, e.g. 4500 in a clip [3000,6000)
        // becomes 1500. Native results are used while the native face list is not empty; otherwise
        // the cached template, read from the output file on first use, answers. Null when no clip
        // covers the time or neither source is available.
        if ( videodetails_ == null ) {
            Log.e(TAG, "GetFaces videodetails null");
            return null;
        }

        for ( VideoDetail v : videodetails_ ) {

            if ( timestamp < v.starttime_ || timestamp >= v.endtime_ ) {
                continue;
            }

            timestamp -= v.starttime_;

            if ( !_nativeEmpytOfFacesList(v.ptr_) ) {
                return _nativeFaces(v.ptr_, timestamp);
            } else {
                if ( v.template_ != null ) {
                    return GetFacesByTemplate(v.template_, timestamp);
                } else if ( FileExists(v.outputfile_) ) {
                    v.template_ = ReadFacesTemplate(v.outputfile_);
                    return GetFacesByTemplate(v.template_, timestamp);
                }
            }
        }

        return null;
    }

    public ArrayList<FacesFrame> GetFacesList(long start, long end) {

        ArrayList<FacesFrame> faceslist = new ArrayList<>();

        long s = 0;
        long e = 0;
        for ( VideoDetail v : videodetails_ ) {

            if( v.template_ != null ) {
                faceslist.addAll(GetFacesListByTemplate(v.template_, s, e));
            }

            // Whenever the output file exists the template is read from disk again, replacing any
            // cached one.
            if ( FileExists(v.outputfile_) ) {
                v.template_ = ReadFacesTemplate(v.outputfile_);
                for ( FacesFrame f : v.template_.frameleaf ) {

                }
            }
        }

        return faceslist;
    }

    /**
     * Works in two passes: the first loads each clip's template (from its output file if not
     * cached) and counts frames so setLayout can size the buffers, the second writes one time and
     * one 36-float block per frame. Returns null if any clip has neither a cached template nor an
     * output file.
     */
    public AnimatedGeometryProvider GetGeometry( DynamicImage img) {

        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();

        int frame_count = 0;
        for ( VideoDetail d : videodetails_ ) {
            // 看看 template 是否为空
            if ( d.template_ == null ) {
                // 查找 face 文件是否存在
                if ( !FileExists(d.outputfile_) ) {
                    return null;
                }
                d.template_ = ReadFacesTemplate(d.outputfile_);
            }

            frame_count += d.template_.frameleaf.size();
        }

        // The 36 matches each block put below: 4 vertices of 9 floats.
        geom.setLayout(frame_count, 4, 36);
        // Both buffers are views over the provider's byte arrays in native byte order, so each put
        // writes straight into geom and the two positions advance frame by frame in step.
        FloatBuffer time_data = ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for ( VideoDetail v : videodetails_ ) {
            // 看看 template 是否为空
            if ( v.template_ == null ) {
                // 查找 face 文件是否存在
                if ( !FileExists(v.outputfile_) ) {
                    return null;
                }

                v.template_ = ReadFacesTemplate(v.outputfile_);
            }

            ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
            for ( FacesFrame f : faceslist )  {

                Log.i(TAG, "time data : " + (f.timestamp + v.starttime_));
                // Frame time is shifted by the clip start onto the timeline and turned from
                // milliseconds into seconds; a frame at 500 in a clip starting at 3000 gives 3.5.
                float time = (float)(f.timestamp + v.starttime_)/1000;
                time_data.put(time);
                // Only the face with id 0 is placed; any other face in the frame is ignored.
                Face face = f.findFaceById(0);
                // 找不到人脸的话将宽高设成 0 即可
                if ( face != null ) {
                    // Fixed indexes into allpoint, so each face's point list must hold at least 33
                    // entries.
                    Point leftEyePupil = face.allpoint.get(13);
                    Point rightEyePupil = face.allpoint.get(32);
                    Point mouthUpperLipTop = face.allpoint.get(25);

                    float video_w = f.width;
                    float video_h = f.height;
                    // Pixel coordinates are divided by the frame size and rescaled to a 480 by 480
                    // space; e.g. x 360 in a 720-wide frame becomes 240.
                    float le_x = (1.0f / video_w) * leftEyePupil.x * 480.0f;
                    float le_y = (1.0f / video_h) * leftEyePupil.y * 480.0f;
                    float re_x = (1.0f / video_w) * rightEyePupil.x * 480.0f;
                    float re_y = (1.0f / video_h) * rightEyePupil.y * 480.0f;
                    float m_x = (1.0f / video_w) * mouthUpperLipTop.x * 480.0f;
                    float m_y = (1.0f / video_h) * mouthUpperLipTop.y * 480.0f;

                    // The center is the midpoint between the pupils; dw, half the pupil distance,
                    // is the horizontal unit and dh, from that center to the lip point, the
                    // vertical one. The image offset fx, fy is measured in these units, with y
                    // negated.
                    float center_x = 0.5f * (le_x + re_x);
                    float center_y = 0.5f * (le_y + re_y);

                    float dw, dh;
                    dw = (float) Math.hypot(re_x - center_x, re_y - center_y);
                    dh = (float) Math.hypot(m_x - center_x, m_y - center_y);
                    float img_x = center_x + img.fx * dw;
                    float img_y = center_y + -1.0f * img.fy * dh;

                    float vre_y = re_y - center_y;
                    // Face roll is asin(-dy/dw) with dy the right pupil's vertical offset from the
                    // center; dy = -dw/2 gives π/6. The image angle a is converted from degrees
                    // and added, and the sum negated.
                    float face_rot = (float) Math.asin(-1 * vre_y / dw);
                    float fw = img.fw;
                    // fh keeps the image's aspect ratio: fw scaled by h/w, e.g. w 200, h 100, fw
                    // 1.5 give 0.75.
                    float fh = img.h / img.w * img.fw;
                    float img_rot = (float) ( img.a / 180.0f * Math.PI);

                    float rot = -(face_rot + img_rot);

                    Log.d(TAG, "rotation: " + rot);
                    Log.d(TAG, "A: " + rot * 180 / Math.PI);

                    // Each vertex holds the shared center, a corner offset scaled by dw, the
                    // rotation, then four values; the offsets take signs (-,-), (+,-), (-,+),
                    // (+,+) and the second and third trailing values (0,1), (1,1), (0,0), (1,0) in
                    // the same order.
                    float[] data = new float[]{
                            img_x, img_y,
                            -0.5f * dw * fw, -0.5f * dw * fh, rot,
                            0, 0, 1, 0,

                            img_x, img_y,
                            0.5f * dw * fw, -0.5f * dw * fh, rot,
                            0, 1, 1, 0,

                            img_x, img_y,
                            -0.5f * dw * fw, 0.5f * dw * fh, rot,
                            0, 0, 0, 0,

                            img_x, img_y,
                            0.5f * dw * fw, 0.5f * dw * fh, rot,
                            0, 1, 0, 0,
                    };
                    array_data.put(data);
                } else {
                    // 找不到人脸的话将宽高设成 0 即可
                    float[] data = new float[]{
                            240, 240,
                            0, 0, 0,
                            0, 0, 1, 0,

                            240, 240,
                            0, 0, 0,
                            0, 1, 1, 0,

                            240, 240,
                            0, 0, 0,
                            0, 0, 0, 0,

                            240, 240,
                            0, 0, 0,
                            0, 1, 0, 0,
                    };
                    // With no face the quad shrinks to zero size at (240, 240), the middle of the
                    // 480 space, so each frame still writes exactly 36 floats and stays aligned
                    // with its time entry.
                    array_data.put(data);
                }
            }
        }
        return geom;
    }

    /*****
     * 输入 DynamicImage 不包含 scale 信息， 只包含 offset/rotation/width/height等信息
     */
    AnimatedGeometryProvider GetSimpleGeometry(DynamicImage data) {

        // Same two-pass layout as GetGeometry, but the rotation comes only from the image angle,
        // the largest face of each frame is used, and landmarks stay in frame pixels without
        // scaling to 480.
        if ( data == null ) {
            return null;
        }

        float rot = (float) ( data.a / 180.0f * Math.PI);

        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();

        int frame_count = 0;
        for ( VideoDetail d : videodetails_ ) {
            // 看看 template 是否为空
            if ( d.template_ == null ) {
                // 查找 face 文件是否存在
                if ( !FileExists(d.outputfile_) ) {
                    return null;
                }
                d.template_ = ReadFacesTemplate(d.outputfile_);
            }

            frame_count += d.template_.frameleaf.size();
        }

        geom.setLayout(frame_count, 4, 36);
        FloatBuffer time_data = ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for ( VideoDetail v : videodetails_ ) {
            // 看看 template 是否为空
            if ( v.template_ == null ) {
                // 查找 face 文件是否存在
                if ( !FileExists(v.outputfile_) ) {
                    return null;
                }

                v.template_ = ReadFacesTemplate(v.outputfile_);
            }

            ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
            for ( FacesFrame f : faceslist )  {

                Log.i(TAG, "time data : " + (f.timestamp + v.starttime_));
                float time = (float)(f.timestamp + v.starttime_)/1000;
                time_data.put(time);
                Face face = GetBigFaceByFrame(f);
                // 找不到人脸的话将宽高设成 0 即可
                if ( face != null ) {
                    Point leftEyePupil = face.allpoint.get(13);
                    Point rightEyePupil = face.allpoint.get(32);
                    Point mouthUpperLipTop = face.allpoint.get(25);

                    // The center takes y from the left pupil and x from the lip point; e.g. left
                    // pupil y 100, lip (200,160) and right pupil x 240 give center (200,100),
                    // unit_x 40 and unit_y 60. The quad size below uses unit_x on both axes.
                    float center_y = leftEyePupil.y;
                    float center_x = mouthUpperLipTop.x;
                    float unit_x = rightEyePupil.x - center_x;
                    float unit_y = mouthUpperLipTop.y - center_y;

                    float img_x = center_x + data.fx * unit_x;
                    float img_y = center_y + -1.0f * data.fy * unit_y;

                    float fw = data.fw;
                    float fh = data.h / data.w * data.fw;

                    float[] buffer = new float[]{
                            img_x, img_y,
                            -0.5f * unit_x * fw, -0.5f * unit_x * fh, rot,
                            0, 0, 1, 0,

                            img_x, img_y,
                            0.5f * unit_x * fw, -0.5f * unit_x * fh, rot,
                            0, 1, 1, 0,

                            img_x, img_y,
                            -0.5f * unit_x * fw, 0.5f * unit_x * fh, rot,
                            0, 0, 0, 0,

                            img_x, img_y,
                            0.5f * unit_x * fw, 0.5f * unit_x * fh, rot,
                            0, 1, 0, 0,
                    };
                    array_data.put(buffer);
                } else {
                    // 找不到人脸的话将宽高设成 0 即可
                    float[] buffer = new float[]{
                            240, 240,
                            0, 0, 0,
                            0, 0, 1, 0,

                            240, 240,
                            0, 0, 0,
                            0, 1, 1, 0,

                            240, 240,
                            0, 0, 0,
                            0, 0, 0, 0,

                            240, 240,
                            0, 0, 0,
                            0, 1, 0, 0,
                    };
                    // Same zero-size placeholder as in GetGeometry, though here 240 is in frame
                    // pixels.
                    array_data.put(buffer);
                }
            }
        }
        return geom;
    }

    /**
     * Uses the distance between landmarks 6 and 1 as the face size and keeps the largest; ties
     * keep the earlier face, and a face measuring 0 is never picked, so all-zero frames give null.
     */
    Face GetBigFaceByFrame(FacesFrame frame) {

        if ( frame == null || frame.facesleaf == null ||  frame.facesleaf.size() == 0 ) {
            Log.w(TAG, "FacesFrame null");
            return null;
        }

        double distance = 0;
        Face face = null;
        for ( Face f : frame.facesleaf ) {
            double d = Math.hypot(f.allpoint.get(6).x - f.allpoint.get(1).x, f.allpoint.get(6).y - f.allpoint.get(1).y);
            if ( d > distance ) {
                distance = d;
                face = f;
            }
        }

        return face;
    }

    /**
     * True only when every clip's native detector reports finished, and true when there are no
     * clips.
     */
    public boolean DetectFinish() {

        for ( VideoDetail v : videodetails_ ) {
            if ( !_nativeDetectFinish(v.ptr_) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as any clip's native detector reports a face; false with no clips.
     */
    public boolean HaveFace() {
        for ( VideoDetail v : videodetails_ ) {
            if ( _nativeHaveFace(v.ptr_) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last frame whose timestamp is not after the query, with no interpolation,
     * assuming frames are in timestamp order; earlier queries get the first frame and later ones
     * the last. E.g. frames at 0, 40, 80: query 50 gives the frame at 40, query 100 the one at 80.
     */
    private FacesFrame GetFacesByTemplate(FacesTemplate template, long timestamp) {

        if ( template == null || template.frameleaf == null ) {
            Log.e(TAG, "GetFacesByTemplate template or frameleaf null");
            return null;
        }

        int size = template.frameleaf.size();

        if ( size == 0 ) {
            return null;
        }

        if ( timestamp < template.frameleaf.get(0).timestamp ) {
            Log.w(TAG, "timestamp < min");
            return template.frameleaf.get(0);
        }

        if ( timestamp >= template.frameleaf.get(size-1).timestamp ) {
            Log.w(TAG, "timestamp >= max");
            return template.frameleaf.get(size-1);
        }

        for (int i = 0; i < size-1; ++i) {
            FacesFrame start = template.frameleaf.get(i);
            FacesFrame end = template.frameleaf.get(i+1);

            if ( timestamp >= start.timestamp && timestamp < end.timestamp ) {
                return start;
            }
        }

        return null;
    }

    /**
     * Keeps frames with timestamps in [start, end); returns null rather than an empty list when
     * the template or its frames are missing or empty.
     */
    private ArrayList<FacesFrame> GetFacesListByTemplate(FacesTemplate template,  long start, long end) {

        if ( template == null || template.frameleaf == null ) {
            Log.e(TAG, "GetFacesListByTemplate template or frameleaf null");
            return null;
        }

        int size = template.frameleaf.size();

        if ( size == 0 ) {
            return null;
        }

        ArrayList<FacesFrame> faceslist = new ArrayList<>();

        for ( FacesFrame f : template.frameleaf ) {
            if ( f.timestamp < start || f.timestamp >= end ) {
                continue;
            }
            faceslist.add(f);
        }

        return faceslist;
    }

    private boolean FileExists(String file) {
        File f = new File(file);
        return f.exists();
    }

    /**
     * Deserialises the file into a FacesTemplate through the inherited readObject; null when the
     * file does not exist.
     */
    public FacesTemplate ReadFacesTemplate(String uri) {
        File file = new File(uri);
        if ( file.exists() ) {
            return readObject(file, FacesTemplate.class);
        }
        return null;
    }

    /**
     * Frees each clip's native detector; the list and each ptr_ are left as they are, and
     * detected_ stays true so Detect will not start those clips again.
     */
    public void Realse() {
        if ( videodetails_ == null ) {
            Log.e(TAG, "Realse videodetails is null");
            return;
        }

        for (VideoDetail v : videodetails_) {
            _nativeRealseDetect(v.ptr_);
        }
    }

    @Override
    public void onRecordStart(long startTime, Clip videoBean) {

    }

    /**
     * The clip is placed right after the current total, e.g. total 5000 and a 2000 ms clip give
     * [5000,7000), before detection starts.
     */
    @Override
    public void onRecordStop(long partTimes, Clip videoBean) {
        long start = VideoDurations();
        AddVideoDetail(videoBean.src, start, start + videoBean.getDurationMilli(), videoBean.getRotation(), videoBean.getMirrored());
        Detect();
    }

    /**
     * The handle returned by _nativeCreateDetect is the ptr argument that every other native call
     * here takes.
     */
    private native void _nativeDetect(long ptr, String videofile, int rotation, boolean mirrored, String outputfile);
    private native long _nativeCreateDetect();
    private native void _nativeRealseDetect(long ptr);
    private native boolean _nativeEmpytOfFacesList(long ptr);
    private native FacesFrame _nativeFaces(long ptr, long timestamp);
    private native boolean _nativeDetectFinish(long ptr);
    private native boolean _nativeHaveFace(long ptr);
    private native ArrayList<FacesFrame> _nativeFacesList(long ptr, long start, long end);


}
