/*
 * Records the faces the camera reports during a recording. While the session is started, it
 * registers as the detect source's face writer, turns each batch of camera faces into mapped key
 * points and stores them with a timestamp. When the session leaves the started state, it
 * unregisters and saves the collected template beside the output as .face1.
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

	public static final String TAG="FaceDetectBinding";
	private FaceTemplate _Template = new FaceTemplate();
	private FaceToolSets _Util = new FaceToolSets();
	private long _StartDetectTime;
	private CameraClient _Client;
	private String _OutPut;
	public FaceDetectBinding(CameraClient c){
		_Client = c;
	}
	@Override
	public void update(Observable target, Object source) {
		RecorderSession session = (RecorderSession)source;
		if(session.getState() == RecorderSession.State.STARTED){
			_Client.getDetectSource().setFaceWriter(this);
			// The start time is in microseconds. write subtracts it in the same unit, so each
			// stored timeNano is microseconds since start.
			_StartDetectTime =System.nanoTime() / 1000;
			_OutPut = session.getOutput();
		}else{
			_Client.getDetectSource().setFaceWriter(null);
			// Only a non-empty template is written, and it is cleared afterwards so the next
			// recording starts empty.
			if(_Template.faceset.size() != 0){
				_Util.writeFaceTemplate(_OutPut+".face1", _Template);
				_Template.faceset.clear();
			}
		}
	}
	@Override
	public Face[] transform(Matrix matrix, Camera.Face[] source) {
		if(source == null || source.length ==0){
			return null;
		}
		Face[] faces = new Face[source.length];
		// The buffer is reused for every face. A face missing an eye or the mouth skips the
		// mapping and keeps its default key points.
		float[] pts = new float[6];
		for(int i=0; i<source.length;i++){
			Face face = new Face();
			if(source[i].leftEye != null && source[i].rightEye != null && source[i].mouth != null){
				pts[0] = source[i].leftEye.x;
				pts[1] = source[i].leftEye.y;
				pts[2] = source[i].rightEye.x;
				pts[3] = source[i].rightEye.y;
				pts[4] = source[i].mouth.x;
				pts[5] = source[i].mouth.y;
				// Maps the six coordinates through the given matrix into the face's key points.
				matrix.mapPoints(face.keyPoint, pts);
			}
			// The camera's id follows a face from frame to frame.
			face.id = source[i].id;
			faces[i] = face;
		}
		return faces;
	}
	@Override
	public void write(Face[] faces) {
		long time = System.nanoTime()/1000 - _StartDetectTime;
		FaceSet set = new FaceSet();
		set.timeNano = time;
		set.faces = faces;
		_Template.faceset.add(set);

	}

}
