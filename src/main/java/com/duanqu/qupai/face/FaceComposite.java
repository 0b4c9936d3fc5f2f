/*
 * Builds a keyframed quad track that follows one detected face through the video, for placing an
 * image on that face. Face data for each clip of the primary track is loaded once into
 * _WrapperList, and later calls reuse it. GetGeometry then makes two passes over the data: the
 * first counts the keyframes and sizes the provider's buffers, and the second writes the
 * keyframes. Each pass must produce the same number of keyframes, so the padding rules in the two
 * loops have to be kept in step. Mapping a face uses the shared matrix _Display, so calls must not
 * run at the same time.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceComposite {
    public static final String TAG = "FaceComposite";
    private final FaceToolSets _Tools = new FaceToolSets();
    private final MatrixUtil _Util = new MatrixUtil();
    private List<FacesWrapper> _WrapperList = new ArrayList<FacesWrapper>();
    private Matrix _Display = new Matrix();


    public FaceComposite() {

    }


    /**
     * Returns null if any loaded wrapper lacks a face template. Frames where the face is missing
     * are written as all-zero keyframes, and an extra zero keyframe is added at the time of each
     * neighbouring frame that has the face. For example, if frames A and C have face id and frame
     * B does not, the track gets A, zero at A's time, zero at B's time, zero at C's time, then C,
     * for 5 keyframes in all.
     */
    public AnimatedGeometryProvider GetGeometry(DynamicImage img, int id, Matrix dragTransform, Project project,
                                                float displayWidth, float displayHeight) {
        // The load runs only while the list is empty, so if loading adds no wrappers it is tried
        // again on each call.
        if (_WrapperList.size() == 0) {
            _Tools.loadFacePlusPlusTemplate(_WrapperList, project.getPrimaryTrack().getClipList());
        }
        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();

        int frame_count = 0;
        int nonface_count = 0;
        for (FacesWrapper wrapper : _WrapperList) {
            if (wrapper.faceTemplate == null) {
                return null;
            }
            ArrayList<FaceSet> ff = wrapper.faceTemplate.faceset;
            for (int i = 0; i < ff.size(); i++) {
                FaceSet f = ff.get(i);

                // 无人脸的帧前后各补一个空帧
                if (f.findFaceByID(id) == null) {
                    if (i > 0 && ff.get(i - 1).findFaceByID(id) != null) {
                        // Counts the zero keyframe that the second pass writes at the previous
                        // frame's time.
                        nonface_count++;
                    }
                    if (i + 1 < ff.size() && ff.get(i + 1) != null && ff.get(i + 1).findFaceByID(id) != null) {
                        nonface_count++;
                    }
                }
            }
            frame_count += ff.size();


        }

        // Each keyframe holds one time float and 36 data floats, written as four rows of nine; the
        // total must equal frame_count plus nonface_count or the buffer puts in the second pass go
        // past the end.
        geom.setLayout(frame_count + nonface_count, 4, 36);

        final FloatBuffer time_data = ByteBuffer.wrap(geom.timeData)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        final FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        for (FacesWrapper wrapper : _WrapperList) {
            if (wrapper.faceTemplate == null) continue;
            ArrayList<FaceSet> faceslist = wrapper.faceTemplate.faceset;


            for (int i = 0; i < faceslist.size(); i++) {
                FaceSet f = faceslist.get(i);

                // Frame times are offset by the clip's start and converted to seconds; for
                // example, 500,000,000 ns into a clip that starts at 2,000,000,000 ns gives 2.5 s.
                float time = (f.timeNano + wrapper.startTimeNano) / 1000000000.0f;//秒


                Face face = f.findFaceByID(id);


                if (face != null) {
                    // mapPoints fills the six floats, so only the first three key points of the
                    // face are mapped.
                    float[] changed = new float[6];
                    _Display.set(wrapper.displayMatrix);
                    // Scales face key points from face size to the display (output) size.
                    _Display.postScale(displayWidth / face.width, displayHeight / face.height);

                    _Display.mapPoints(changed, face.keyPoint);
                    time_data.put(time);
                    Log.i(TAG, "AnimatedGeometryProvider time_data " + f.timeNano);

                    PositionInfo info = _Tools.getDongTuPositionInfo(img, changed, dragTransform);

                    Log.i(TAG, "AnimatedGeometryProvider array_data " + face.toString());
                    // One row per corner: the centre, a signed half-width and half-height offset,
                    // the rotation, and then a 0, two corner flags of 0 or 1 and a 0.
                    array_data.put(
                            new float[]{
                                    info.cx, info.cy, -0.5f * info.width, -0.5f * info.height, info.rotation, 0.f, 0.f, 1.f, 0.f,
                                    info.cx, info.cy, 0.5f * info.width, -0.5f * info.height, info.rotation, 0.f, 1.f, 1.f, 0.f,
                                    info.cx, info.cy, -0.5f * info.width, 0.5f * info.height, info.rotation, 0.f, 0.f, 0.f, 0.f,
                                    info.cx, info.cy, 0.5f * info.width, 0.5f * info.height, info.rotation, 0.f, 1.f, 0.f, 0.f,
                            });
                } else {
                    if (i > 0) {
                        if (faceslist.get(i - 1).findFaceByID(id) != null) {
                            // The zero keyframe reuses the previous face frame's timestamp, so at
                            // that moment the track goes straight from the face quad to zeros.
                            float last_time = (faceslist.get(i - 1).timeNano + wrapper.startTimeNano) / 1000000000.0f;
                            time_data.put(last_time);
                            Log.i(TAG, "AnimatedGeometryProvider time_data " + faceslist.get(i - 1).timeNano);
                            array_data.put(
                                    new float[]{
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                    });
                            Log.i(TAG, "AnimatedGeometryProvider array_data 0");
                        }
                    }

                    {
                        time_data.put(time);
                        Log.i(TAG, "AnimatedGeometryProvider time_data " + f.timeNano);
                        array_data.put(
                                new float[]{
                                        0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                        0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                        0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                        0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                });
                        Log.i(TAG, "AnimatedGeometryProvider array_data 0");
                    }


                    if (i + 1 < faceslist.size()) {
                        if (faceslist.get(i + 1).findFaceByID(id) != null) {
                            float next_time = (faceslist.get(i + 1).timeNano + wrapper.startTimeNano) / 1000000000.0f;
                            time_data.put(next_time);
                            Log.i(TAG, "AnimatedGeometryProvider time_data " + faceslist.get(i + 1).timeNano);
                            array_data.put(
                                    new float[]{
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                            0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f,
                                    });
                            Log.i(TAG, "AnimatedGeometryProvider array_data 0");
                        }
                    }
                }
            }

        }

        return geom;
    }


}
