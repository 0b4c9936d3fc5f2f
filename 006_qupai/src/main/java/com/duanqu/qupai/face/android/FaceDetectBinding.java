/*
 * Records camera face detections into a face template during a recording session and saves the
 * template when the session leaves the started state. As an Observer, update points the camera
 * client's detect source at this object on STARTED and detaches it on any other state. transform
 * maps each camera face's eye and mouth points through a matrix into a Face. write stamps each
 * batch with the time since start and appends it to the template, whose face set list is the state
 * shared by write and update.
 */
package com.duanqu.qupai.face.android;

import android.graphics.Matrix;
import android.hardware.Camera;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.FaceWriter;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class FaceDetectBinding implements Observer, FaceWriter{
    public static final String TAG = "FaceDetectBinding";
    private long _StartDetectTime;
    private FaceTemplate _Template = new FaceTemplate();
    private FaceToolSets _Util = new FaceToolSets();
    private CameraClient _Client;
    private String _OutPut;

    public FaceDetectBinding(CameraClient mClient) {
        _Client = mClient;
    }

    @Override
    public void update(Observable observable, Object content) {
        RecorderSession recorderSession = (RecorderSession) content;
        if (recorderSession.getState() == RecorderSession.State.STARTED) {
            _Client.getDetectSource().setFaceWriter(this);
            // System.nanoTime() divided by 1000 gives microseconds; write subtracts this value to
            // timestamp each face set.
            _StartDetectTime = System.nanoTime() / 1000;
            _OutPut = recorderSession.getOutput();
        } else {
            _Client.getDetectSource().setFaceWriter(null);
            // A session that recorded no face sets writes no file.
            if (_Template.faceset.size() == 0) {
                return;
            }
            // The path is the session output plus ".face1"; clearing the sets afterwards keeps the
            // next session's sets from mixing with this one.
            _Util.writeFaceTemplate(_OutPut + ".face1", _Template);
            _Template.faceset.clear();
        }
    }

    @Override
    public Face[] transform(Matrix t, Camera.Face[] faces) {
        // No faces gives null, not an empty array.
        if (faces == null || faces.length == 0) {
            return null;
        }
        Face[] fs = new Face[faces.length];
        // One buffer is reused for every face: three x,y pairs in the order left eye, right eye,
        // mouth.
        float[] trs = new float[6];
        for (int i = 0; i < faces.length; ++ i) {
            Face f = new Face();
            // If any of the three landmarks is missing, the Face keeps its default key points and
            // only the id is copied.
            if (faces[i].leftEye != null && faces[i].rightEye != null && faces[i].mouth != null) {
                trs[0] = faces[i].leftEye.x;
                trs[1] = faces[i].leftEye.y;
                trs[2] = faces[i].rightEye.x;
                trs[3] = faces[i].rightEye.y;
                trs[4] = faces[i].mouth.x;
                trs[5] = faces[i].mouth.y;
                // The mapped points become the face's key points; the camera's id follows it.
                t.mapPoints(f.keyPoint, trs);
            }

            f.id = faces[i].id;
            fs[i] = f;
        }

        return fs;
    }


    @Override
    public void write(Face[] faces) {
        // Example: start at 1,000,000 and a write at 1,040,000 (both microseconds) store timeNano
        // 40,000.
        long nano = System.nanoTime() / 1000 - _StartDetectTime;
        FaceSet f = new FaceSet();
        f.timeNano = nano;
        f.faces = faces;
        _Template.faceset.add(f);
    }

}
