/*
 * Keeps an ordered list of video segments laid end to end on one timeline, runs native face
 * detection for each segment, and answers face queries by timeline time. Each VideoDetail carries
 * a native detector handle (ptr_), a detection output file and a lazily loaded FacesTemplate.
 * GetFaces maps a timeline timestamp to a segment's local time, then asks the native detector,
 * then the cached template, then a template read from the output file. GetGeometry turns every
 * segment's template into keyframes for an AnimatedGeometryProvider that places an image relative
 * to one face. ptr_ is set only by Detect, and handles are released by ClearVideoDetail and
 * RefreshVideoDetails.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FaceDetectionProject extends AbstractFaceDetectionFactory {
    public static final String TAG = "FaceDetectionProject";

    /**
     * Order matters: GetFaces uses the first segment whose [starttime_, endtime_) range matches,
     * and VideoDurations reads only the last element, so the list is expected to be sorted by
     * time.
     */
    private ArrayList<VideoDetail> videodetails_ = new ArrayList<VideoDetail>();

    /**
     * 视频文件已存在于videodetails_中时不再重复添加
     * GetFaces()按顺序遍历videodetail从而定位FacesFrame*
     *
     * @param videofile 视频文件名
     * @param starttime 开始位置(ms)
     * @param endtime   结束位置(ms)
     * @param rotation  旋转角度
     * @param mirrored  是否镜像
     */
    public void AddVideoDetail(String videofile, long starttime, long endtime
            , int rotation, boolean mirrored) {

        // The list is recreated if null, because other methods treat a null list as empty.
        if (videodetails_ == null) videodetails_ = new ArrayList<VideoDetail>();

        // Entries are matched by file name only, so a second add for the same file is ignored even
        // if its times, rotation or mirroring differ.
        if (FindVideoDetailByName(videofile) == null) {
            videodetails_.add(
                    new VideoDetail(videofile, starttime, endtime, rotation, mirrored));
        }

    }

    public void ClearVideoDetail() {
        if (videodetails_ != null) {
            for (VideoDetail l : videodetails_) {
                // A zero handle means Detect never created a detector for that segment, so there
                // is nothing to release.
                if (l.ptr_ != 0) _nativeRealseDetect(l.ptr_);
            }
            videodetails_.clear();
        }
    }

    public long VideoDurations() {
        if (videodetails_ == null || videodetails_.isEmpty()) return 0;
        // The last segment's end time is the total length: segments 0–3000 and 3000–8000 give
        // 8000.
        VideoDetail vd = videodetails_.get(videodetails_.size() - 1);
        return vd.endtime_;
    }

    /*
     * 输入 新的VideoDetail();
     * 已存在videodetails_中的视频，维持原有的detection status
     * vlist contains new sorted array
     */
    public void RefreshVideoDetails(ArrayList<VideoDetail> vlist) {
        // Null input leaves the current list and its native handles untouched.
        if (vlist == null) {
            return;
        }
        if (videodetails_ == null) {
            videodetails_ = new ArrayList<VideoDetail>();
            videodetails_.addAll(vlist);
        } else {
            ArrayList<VideoDetail> newvideolist = new ArrayList<VideoDetail>();
            // The result takes vlist's order, but an existing entry with the same file name is
            // reused with its ptr_, detected_ and template_; the times in the new VideoDetail for
            // that file are dropped.
            for (VideoDetail v : vlist) {
                VideoDetail video = FindVideoDetailByName(v.videofile_);
                if (video != null) {
                    newvideolist.add(video);
                    // Removing the reused entry leaves only entries absent from vlist, so the loop
                    // below can release exactly those.
                    videodetails_.remove(video);
                } else {
                    newvideolist.add(v);
                }
            }
            // Entries not named in vlist are dropped, so their native detectors are released here.
            for (VideoDetail l : videodetails_) {
                if (l.ptr_ != 0) _nativeRealseDetect(l.ptr_);
            }
            videodetails_.clear();
            videodetails_.addAll(newvideolist);
        }
        // The caller's list is emptied in both branches; only the VideoDetail objects it held
        // remain, inside videodetails_.
        vlist.clear();
    }

    public VideoDetail FindVideoDetailByName(String videofile) {
        if (videodetails_ == null) return null;
        for (VideoDetail v : videodetails_) {
            if (v.videofile_.equals(videofile)) return v;
        }
        return null;
    }

    public void Detect() {
        for (VideoDetail v : videodetails_) {
            if (v.detected_) continue;
            // A segment whose output file already exists gets no native detector; GetFaces then
            // reads its faces from that file through the template.
            if (FileExists(v.outputfile_)) continue;
            v.ptr_ = _nativeCreateDetect();
            _nativeDetect(v.ptr_, v.videofile_, v.rotation_, v.mirrored_, v.outputfile_);
            v.detected_ = true;
        }
    }

    public FacesFrame GetFaces(long timestamp) {

        if (videodetails_ == null) {
            Log.e(TAG, "GetFaces videodetails null");
            return null;
        }

        for (VideoDetail v : videodetails_) {
            // Ranges are half-open, and the timestamp becomes segment-local: for a segment
            // 3000–8000, timeline 4500 becomes 1500.
            if (timestamp >= v.starttime_ && timestamp < v.endtime_) {
                timestamp = timestamp - v.starttime_;
                // Faces held by the native detector take priority; the template read from
                // outputfile_ is used only when that list is empty, and it is cached in template_
                // after the first read.
                if (!_nativeEmpytOfFacesList(v.ptr_)) {
                    return _nativeFaces(v.ptr_, timestamp);
                } else if (v.template_ != null) {
                    return GetFacesByTemplate(v.template_, timestamp);
                } else if (FileExists(v.outputfile_)) {
                    v.template_ = ReadFacesTemplate(v.outputfile_);
                    return GetFacesByTemplate(v.template_, timestamp);
                }
            }
        }
        return null;
    }

    /*
    * 人脸数据读入后缓存为模板
    * 动画数据集合 f(t)=AnimatedGeometry
    */
    public AnimatedGeometryProvider GetGeometry(DynamicImage img, int id) {

        //无人脸帧前后紧邻有人脸帧时，需要额外的过渡帧，一并计数

        int out_count = 0;
        // The first pass counts keyframes so the buffers can be sized: one per frame, plus one
        // extra before and one after each faceless frame next to a frame that has the face. Frames
        // [face, none, face] give 3 + 2 = 5.
        int frame_count = 0;
        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();
        for (VideoDetail d : videodetails_) {
            if (d.template_ == null) {
                // If any segment has neither a cached template nor an output file, no geometry is
                // built.
                if (!FileExists(d.outputfile_)) return null;
                d.template_ = ReadFacesTemplate(d.outputfile_);
            }
            ArrayList<FacesFrame> ff = d.template_.frameleaf;
            for (int i = 0; i < ff.size(); i++) {
                Face face = ff.get(i).findFaceById(id);
                if (face == null) {
                    if (i > 0 && ff.get(i - 1).findFaceById(id) != null) {
                        out_count++;
                    }
                    if (i + 1 < ff.size() && ff.get(i + 1).findFaceById(id) != null) {
                        out_count++;
                    }
                }
            }
            frame_count += d.template_.frameleaf.size();
        }

        // Room for frame_count + out_count keys; the 4 and 9 * 4 match the four nine-float rows
        // written per keyframe below.
        geom.setLayout(frame_count + out_count, 4, 9 * 4);
        // Both views wrap geom's byte arrays in native byte order, and each put advances their
        // position, so the second pass must write exactly as many keys as the first pass counted,
        // or the FloatBuffer throws BufferOverflowException.
        FloatBuffer time_data = ByteBuffer.wrap(geom.timeData)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (VideoDetail v : videodetails_) {
            if (v.template_ == null) {
                if (!FileExists(v.outputfile_)) return null;
                v.template_ = ReadFacesTemplate(v.outputfile_);
            }
            ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
            float center_x = 0;
            float center_y = 0;
            for (int i = 0; i < faceslist.size(); i++) {
                FacesFrame f = faceslist.get(i);
                Log.i(TAG, "time data : " + (f.timestamp + v.starttime_));
                // Key times are in seconds on the whole timeline: local 1500 ms in a segment
                // starting at 3000 ms gives 4.5.
                float time_buffer = (f.timestamp + v.starttime_) / 1000f;
                Face face = f.findFaceById(id);
                if (face != null) {
                    Log.i(TAG, "buffer: " + time_buffer + "-" + 1);
                    // Landmarks 13, 32 and 25 are used as the left pupil, right pupil and top of
                    // the upper lip.
                    Point leftEyePupil = face.allpoint.get(13);
                    Point rightEyePupil = face.allpoint.get(32);
                    Point mouthUpperLipTop = face.allpoint.get(25);

                    float video_w = f.width, video_h = f.height;
                    float k = 1 / video_w, k_y = 1 / video_h;


                    // Each coordinate is divided by the frame's width or height and scaled to 480
                    // units on both axes, so x = 360 in a 720-wide frame becomes 240.
                    float leftEyePupil_x = leftEyePupil.x * k * 480;
                    float leftEyePupil_y = leftEyePupil.y * k_y * 480;

                    float rightEyePupil_x = rightEyePupil.x * k * 480;
                    float rightEyePupil_y = rightEyePupil.y * k_y * 480;

                    float mouthX = mouthUpperLipTop.x * k * 480;
                    float mouthY = mouthUpperLipTop.y * k_y * 480;

                    float eyes_x = (leftEyePupil_x + rightEyePupil_x) * 0.5f;
                    float eyes_y = (leftEyePupil_y + rightEyePupil_y) * 0.5f;

                    // des_w is half the pupil distance, from the right pupil to the eye midpoint;
                    // des_h is the distance from that midpoint to the mouth point.
                    float des_w = (float) Math.hypot(rightEyePupil_x - eyes_x, rightEyePupil_y - eyes_y);
                    float des_h = (float) Math.hypot(mouthX - eyes_x, mouthY - eyes_y);

                    // img.fx and img.fy offset the centre in multiples of des_w and des_h; fy is
                    // subtracted from y.
                    center_x = img.fx * des_w + eyes_x;
                    center_y = -img.fy * des_h + eyes_y;
                    // Eye-line tilt from the right pupil's vertical offset: 10 units below the
                    // midpoint with des_w = 20 gives asin(-0.5) = -π/6, so with img.a = 0 the
                    // stored rotation is π/6.
                    float count = -1f * (rightEyePupil_y - eyes_y) / des_w;
                    float rotation = (float) Math.asin(count);
                    float fw = img.fw;
                    // fh keeps the image's aspect ratio: fw = 2 on a 100 × 50 image gives fh = 1.
                    float fh = img.h / img.w * img.fw;

                    float action = (float) (img.a / 180f * Math.PI);
                    rotation = -(rotation + action);
                    Log.d(TAG, "rotation: " + rotation);
                    Log.d(TAG, "A: " + (rotation * 180f) / Math.PI);

                    // Both half-extents scale by des_w, so the quad grows with eye distance only.
                    float geo_x_left = -0.5f * des_w * fw;
                    float geo_x_right = 0.5f * des_w * fw;
                    float geo_y_top = -0.5f * des_w * fh;
                    float geo_y_bottom = 0.5f * des_w * fh;
                    Log.e(TAG, "center: " + center_x + "," + center_y);
                    time_data.put(time_buffer);
                    // Each row is centre x, y, corner offset x, y, rotation, 0, texture u, v, 0;
                    // the corners run top-left, top-right, bottom-left, bottom-right with texture
                    // coordinates (0,1), (1,1), (0,0), (1,0).
                    array_data.put(
                            new float[]{
                                    center_x, center_y, geo_x_left, geo_y_top, rotation, 0, 0, 1, 0,
                                    center_x, center_y, geo_x_right, geo_y_top, rotation, 0, 1, 1, 0,
                                    center_x, center_y, geo_x_left, geo_y_bottom, rotation, 0, 0, 0, 0,
                                    center_x, center_y, geo_x_right, geo_y_bottom, rotation, 0, 1, 0, 0,
                            });
                } else {
                    // A zero key at the previous face frame's time gives that time two keys, real
                    // then zero, so the quad drops out at once rather than shrinking across the
                    // gap.
                    if (i > 0 && faceslist.get(i - 1).findFaceById(id) != null) {
                        float buffer_before = (faceslist.get(i - 1).timestamp + v.starttime_) / 1000f;
                        time_data.put(buffer_before);
                        array_data.put(new float[9 * 4]);

                        Log.i(TAG, "buffer before: " + buffer_before + "-" + 0);
                    }
                    time_data.put(time_buffer);
                    array_data.put(new float[9 * 4]);
                    Log.i(TAG, "buffer: " + time_buffer + "-" + 0);

                    // Likewise a zero key at the next face frame's time, before that frame writes
                    // its real key.
                    if (i + 1 < faceslist.size() && faceslist.get(i + 1).findFaceById(id) != null) {
                        float buffer_after = (faceslist.get(i + 1).timestamp + v.starttime_) / 1000f;
                        time_data.put(buffer_after);
                        array_data.put(new float[9 * 4]);
                        Log.i(TAG, "buffer after: " + buffer_after + "-" + 0);
                    }
                }

            }
        }
        return geom;
    }


    /**
     * Picks the face with the largest distance between landmarks 1 and 6; ties keep the earlier
     * face, and if every distance is 0 the result is null.
     */
    Face GetBigFaceByFrame(FacesFrame frame) {
        if (frame == null || frame.facesleaf == null || frame.facesleaf.size() == 0) {
            Log.w(TAG, "FacesFrame null");
            return null;
        }
        double max = 0;
        Face bigface = null;
        for (Face f : frame.facesleaf) {
            double h = Math.hypot(
                    f.allpoint.get(6).x - f.allpoint.get(1).x,
                    f.allpoint.get(6).y - f.allpoint.get(1).y
            );
            if (h > max) {
                max = h;
                bigface = f;
            }
        }
        return bigface;
    }

    public boolean DetectFinish() {
        // True only when every segment reports finished; an empty list gives true.
        for (VideoDetail v : videodetails_) {
            if (!_nativeDetectFinish(v.ptr_)) return false;
        }
        return true;
    }

    public boolean HaveFace() {
        for (VideoDetail v : videodetails_) {
            // True as soon as any segment's detector reports a face.
            if (_nativeHaveFace(v.ptr_)) return true;
        }
        return false;
    }

    /*
     * java 中取出人脸数据有两种方式
     * 1.通过native 读取文件取出人脸数据
     * 2.通过FacesTemplate outputfile_映射的frameleaf
     */
    private native void _nativeDetect(long ptr, /*JAVA String*/ String inputfile, int rotation, boolean mirror, /*JAVA String*/ String outputfile);

    /**
     * Returns the handle stored in ptr_ and later passed to _nativeRealseDetect.
     */
    private native long _nativeCreateDetect();

    private native void _nativeRealseDetect(long ptr);

    private native boolean _nativeEmpytOfFacesList(long VideoDetect_obj_ptr);

    private native FacesFrame _nativeFaces(long VideoDetect_obj_ptr, long timestamp);

    private native boolean _nativeDetectFinish(long ptr);

    private native boolean _nativeHaveFace(long ptr);

    private native int _nativeNonFaceCount(long ptr);

    private native ArrayList<FacesFrame> _nativeFacesList(long VideoDetect_obj_ptr, long start_ms, long end_ms);


    /**
     * 遍历查找
     */
    private FacesFrame GetFacesByTemplate(FacesTemplate template, long timestamp) {
        if (template == null || template.frameleaf == null) {
            Log.e(TAG, "GetFacesByTemplate template or frameleaf null");
            return null;
        }
        final int size = template.frameleaf.size();
        if (size == 0) return null;
        // Assumes frameleaf is sorted by ascending timestamp, and clamps outside its range.
        // Timestamps 0, 40, 80: query -5 gives the frame at 0, 100 gives the frame at 80, and 55
        // gives the frame at 40.
        if (timestamp < template.frameleaf.get(0).timestamp) {
            Log.w(TAG, "timestamp < min");
            return template.frameleaf.get(0);
        }

        if (timestamp >= template.frameleaf.get(size - 1).timestamp) {
            Log.w(TAG, "timestamp >= max");
            return template.frameleaf.get(size - 1);
        }

        for (int i = 0; i < size - 1; i++) {
            FacesFrame start = template.frameleaf.get(i);
            FacesFrame end = template.frameleaf.get(i + 1);
            if (timestamp >= start.timestamp && timestamp < end.timestamp) {
                return start;
            }
        }
        // Reached only if the timestamps are not ascending, since the clamps above cover both
        // ends.
        return null;
    }

    private ArrayList<FacesFrame> GetFacesListByTemplate(FacesTemplate template, long start, long end) {

        if (template == null || template.frameleaf == null) {
            Log.e(TAG, "GetFacesListByTemplate template or frameleaf null");
            return null;
        }

        final int size = template.frameleaf.size();
        // An empty template gives null, while a template with no frames in [start, end) gives an
        // empty list.
        if (size == 0) return null;

        ArrayList<FacesFrame> faceslist = new ArrayList<FacesFrame>();
        for (FacesFrame f : template.frameleaf) {
            if (f.timestamp >= start && f.timestamp < end) {
                faceslist.add(f);
            }
        }
        return faceslist;
    }

    private boolean FileExists(String file) {
        return new File(file).exists();
    }

    public FacesTemplate ReadFacesTemplate(String uri) {
        File file = new File(uri);
        // The file is loaded through the inherited readObject as a FacesTemplate; a missing file
        // gives null.
        if (file.exists()) return readObject(file, FacesTemplate.class);
        else return null;
    }

    public void Realse() {
        // Only logs when the list is null; native detectors are released by ClearVideoDetail.
        if (videodetails_ == null) {
            Log.e(TAG, "Realse videodetails is null");
            return;
        }
    }
}
