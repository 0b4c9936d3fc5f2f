/*
 * Handles shutter clicks for photo capture. A click checks storage, reserves a new .jpeg file name
 * and asks the camera to take a picture. A result of 1 becomes a single image Clip with a display
 * matrix and optional skin smoothing, replaces the project's tracks with one "primary" track and
 * forwards to the next step. mFileName is set on click and cleared on every result, so it marks a
 * capture in progress.
 */
package com.duanqu.qupai.photo;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.duanqu.qupai.PhotoActivity;
import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.CaptureRequest;
import com.duanqu.qupai.android.camera.SessionRequest;
import com.duanqu.qupai.beautyskin.BeautySkin;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.google.common.net.MediaType;

public class PhotoCaptureListener implements View.OnClickListener,
		CaptureRequest.OnCaptureRequestResultListener {
	private CameraClient mCameraClient;
	private PhotoFragment fragment;
	private BeautySkin mBeautySkin;
	private ClipManager clipManager;

	PhotoCaptureListener(View shutter_button,
						 CameraClient camera_client, PhotoFragment fragment,
						 ClipManager clipManager, BeautySkin beautySkin) {
		this.fragment = fragment;
		this.clipManager = clipManager;
		shutter_button.setOnClickListener(this);
		this.mBeautySkin = beautySkin;
		this.mCameraClient = camera_client;
	}

	private String mFileName;
	private final String TAG = "PhotoCaptureListener";
	private int mRotation = 0;
	private long mStartTime;
	/**
	 * Extra rotation in degrees, applied after the camera's display orientation in
	 * calculateMatrix().
	 */
	public void setPhoneRotation(int rotation){
		mRotation =rotation;
	}
	@Override
	public void onClick(View v) {
		if (!clipManager.isReady()) {
			Toast.makeText(fragment.getActivity(), R.string.qupai_no_sdcard_exit_photo,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// A capture is still pending, so repeated taps are ignored until onCaptureResult
			// clears the name.
			if (mFileName != null) {
				return;
			} else {
				// No file name means no capture is started, and mFileName stays null for the next
				// tap.
				mFileName = clipManager.newFilename(".jpeg");
				if (mFileName == null) {
					return;
				}
			}
			mStartTime = System.nanoTime()/1000000;
			mCameraClient.takePicture(mFileName, this);

		}

	}

	@Override
	public void onCaptureResult(int result) {
		long time_elapsed = System.nanoTime()/1000000 - mStartTime;
		Log.i(TAG, "It takes " + time_elapsed + " ms to take picture!");
		Log.i(TAG, "CeilPhone is " + Build.MODEL +  "#" + Build.VERSION.SDK_INT +"#"
				+  Build.VERSION.RELEASE  );

		// Only a result of 1 builds a clip; any other value just releases the file name.
		if (1 == result) {

			Clip clip = new Clip();
			clip.mediaType = MediaType.ANY_IMAGE_TYPE;
			clip.src = mFileName;
			clip.width = mCameraClient.getSessionRequest().picture_width;
			clip.height = mCameraClient.getSessionRequest().picture_height;
			Matrix m = calculateMatrix();
			clip.setDisplayMatrix(m);

			if(mBeautySkin.isBeautySkinEnabled()){
				int level = BeautySkinTool.getBeautyLevel(mBeautySkin.getBeautySkinDegree());
				int radius = BeautySkinTool.getBeautyRadius(mBeautySkin.getBeautySkinDegree());
				clip.skinBeautifier = new SkinBeatifier(level,radius);
			}
			Track track = new  Track();
			track.id = "primary";
			track.addClip(clip);
			// Clearing first leaves the project with exactly one track holding only this photo.
			clipManager.getProject()._TrackList.clear();
			clipManager.getProject()._TrackList.add(track);
			clipManager.getProject().setType(1);
			((PhotoActivity)fragment.getActivity()).setIsPhotoFromDraft(false);
			((PhotoActivity)fragment.getActivity()).onForward(fragment);
		}

		// Cleared on success and failure alike, which allows the next shutter press.
		mFileName = null;

		}

	/**
	 * Mirrors the front camera about the picture's horizontal centre, rotates by display
	 * orientation then phone rotation about the centre of a square with side min(width, height),
	 * and scales that square to the canvas. Example: a 1280x720 picture and a 480x480 canvas give
	 * length 720 and a scale of 480/720 (about 0.667) on both axes.
	 */
	private Matrix calculateMatrix() {

		Matrix m = new Matrix();
		SessionRequest request = mCameraClient.getSessionRequest();
		int length = Math.min(request.picture_width, request.picture_height);

		if (mCameraClient.isFrontCamera()) {
			m.postScale(-1, 1, request.picture_width / 2, 0);
			// For the device model reporting "M045", the mirrored image is also turned 180 degrees
			// about the picture centre.
			if (Build.MODEL.equals("M045")) {
				m.postRotate(180,  request.picture_width/2,request.picture_height / 2);
			}
		}

		// 可以在预览时取相应的旋转角度
		 int rotation = request.displayOrientation;
		 m.postRotate(rotation, length/2, length/2);
		 m.postRotate(mRotation, length/2, length/2);

		float scale_factor_x = (float) clipManager.getProject().getCanvasWidth() / length;
		float scale_factor_y = (float) clipManager.getProject().getCanvasHeight() / length;
		m.postScale(scale_factor_x, scale_factor_y);

		RectF test = new RectF(0, 0, request.picture_width,
				request.picture_height);
		m.mapRect(test);

		return m;
	}

}
