/*
 * Drives one Android Camera preview session. Public methods only record input and post messages;
 * doConfigure, doClose, doAutoFocus and doBufferAvailable then run later on the handler's thread.
 * Configuration applies the SessionRequest, hooks up buffered preview callbacks, starts the
 * preview and reports the result through DefaultStateCallback on the callback handler. Preview
 * buffers circulate: they are dequeued from the PreviewQueue, tracked in _Queue in the order the
 * camera receives them, and returned to the queue as frames arrive. Tap-to-focus locks the focus
 * mode, runs autoFocus and restores continuous focus when the result arrives.
 */
package com.duanqu.qupai.android.camera.impl;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.duanqu.qupai.android.camera.AutoFocusCallback;
import com.duanqu.qupai.android.camera.CameraCaptureSession;
import com.duanqu.qupai.android.camera.CameraCharacteristics;
import com.duanqu.qupai.android.camera.CaptureRequest;
import com.duanqu.qupai.android.camera.PreviewQueue;
import com.duanqu.qupai.android.camera.SessionRequest;
import com.duanqu.qupai.buffer.ByteArrayHolder;
import com.duanqu.qupai.face.impl.FaceDetectSource;

import java.util.ArrayDeque;
import java.util.List;

final class DefaultCaptureSession implements Camera.AutoFocusCallback, Camera.FaceDetectionListener, CameraCaptureSession, Camera.PreviewCallback, PreviewQueue.OnBufferAvailableListener {

    /**
     * Codes passed to DefaultStateCallback.notifyError: configuration for a failed capture
     * request, preview for the teardown steps in doClose.
     */
    public static final int ERROR_CAMERA_CONNECTION     = 1;
    public static final int ERROR_CAMERA_CONFIGURATION  = 2;
    public static final int ERROR_CAMERA_PREVIEW        = 3;

    private static final String TAG = "CameraCapture";

    private final Handler   _Handler; // camera complete operations in this looper
    /**
     * A separate handler on the device's looper with its own DefaultCallback; capture requests are
     * posted here instead of to _Handler.
     */
    private final Handler   _CaptureHandler;
    private final Handler   _CallbackHandler; // callbacks for external state in this looper

    private final SurfaceTexture _SurfaceTexture;

    private final Camera                        _Camera;
    private final CameraCharacteristics         _Chara;
    private final CameraCaptureSession.StateCallback    _StateCallback;



    /* internal use, connect session to device. */
    protected final DefaultDevice _Device;
    protected final SessionRequest _Current;

    /**
     * A later output of the same kind replaces an earlier one, so with two SurfaceTextures the
     * second becomes the preview; FaceDetectSource outputs are matched but not kept.
     */
    DefaultCaptureSession(Object[] outputs, SessionRequest config, CameraCaptureSession.StateCallback callback, DefaultDevice device) {

        _Handler = device.getHandler();
        _CallbackHandler = device.getCallbackHandler();
        _Camera = device.getCamera();
        _Chara = device.getChara();

        SurfaceTexture preview = null;
        PreviewQueue imageQueue = null;
        FaceDetectSource detectSource = null;

        for(Object any : outputs) {
            if(any instanceof SurfaceTexture) {
                preview = (SurfaceTexture) any;
            }else if(any instanceof PreviewQueue){
                imageQueue = (PreviewQueue) any;
            }else if(any instanceof FaceDetectSource){
            }
        }

        _PreviewQueue = imageQueue;
        _SurfaceTexture = preview;

        _CaptureHandler = new Handler(device.getLooper(), new DefaultCallback());
        _Device = device;
        _Current = config;

        _StateCallback = callback;

        // Posted last, so the message is only queued once every field is set.
        DefaultCallback.configure(_Handler, this);
    }

    Handler getCallbackHandler() {
        return _CallbackHandler;
    }

    @Override
    public void setAutoFocusCallback(AutoFocusCallback callback) {
        _AutoFocusCallback = callback;
    }

    /**
     * Each camera step has its own try, so the first failure reports configure-failed once and
     * stops the rest; the session has already been made current on the device by then.
     */
    void doConfigure() {
        // Detaches this session's listener and drops its pending buffer-available messages before
        // the buffers are set up again.
        clearOnBufferAvailableListener();
        _Device.setCurrentSession(this);

        boolean succ = false;

        try{
            final Camera.Parameters parameters = _Camera.getParameters();
            final List<String> focus_mode_list = parameters.getSupportedFocusModes();
            // Unlock returns to continuous video focus and lock uses AUTO; either is null when
            // its mode is unsupported.
            _FocusModeUnlocked = DefaultDevice.findString(focus_mode_list, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            _FocusModeLocked = DefaultDevice.findString(focus_mode_list, Camera.Parameters.FOCUS_MODE_AUTO);

            DefaultDevice.configure(parameters, _Current);

            _Camera.setParameters(parameters);
            _Camera.setDisplayOrientation(_Current.displayOrientation);
            succ = true;
        }catch(Throwable tr) {
            Log.e(TAG, "", tr);
            DefaultStateCallback.notifyConfigureFailed(this);
            return;
        }

        try {
            // In buffered mode the camera writes frames only into arrays given through
            // addCallbackBuffer, which fillPreviewQueue supplies just below.
            _Camera.setPreviewCallbackWithBuffer(this);
        }catch (Throwable tr) {
            Log.e(TAG, "", tr);
            DefaultStateCallback.notifyConfigureFailed(this);
            return;
        }

        if(succ) {
            // Sizes the queue's buffers to the preview frame before any are dequeued and given to
            // the camera.
            _PreviewQueue.setBuffersGeometry(_Current.previewWidth, _Current.previewHeight, _Current.previewFormat);
            _PreviewQueue.setOnBufferAvailableListener(this);
            fillPreviewQueue();
        }

        // AutoFocusMoveCallback needs API 16; on older devices only autoFocus results are
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            doConfigure16();
        }

        try {
            _Camera.setPreviewTexture(_SurfaceTexture);
        }catch(Throwable tr) {
            Log.e(TAG, "", tr);
            DefaultStateCallback.notifyConfigureFailed(this);
            return;
        }

        try {
            _Camera.startPreview();
        }catch (Throwable tr) {
            Log.e(TAG, "", tr);
            DefaultStateCallback.notifyConfigureFailed(this);
            return;
        }

        // Parameters are read again, and face detection starts only when the hardware reports it
        // can detect at least one face.
        Camera.Parameters params = _Camera.getParameters();
        if(params.getMaxNumDetectedFaces() > 0) {
            _Camera.startFaceDetection();
        }
        _Camera.setFaceDetectionListener(this);

        // Success is delivered on the callback handler, not on this thread.
        DefaultStateCallback.onConfigured(_CallbackHandler, this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void doConfigure16() {
        Camera.AutoFocusMoveCallback callback = new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera camera) {
                DefaultCaptureSession.this.onAutoFocusMoving(start);
            }
        };
        try {
            // A failure here is only logged, and configuration carries on without focus-move
            // reports.
            _Camera.setAutoFocusMoveCallback(callback);
        }catch(Throwable tr) {
            Log.e(TAG, "AutoFocusMoveCallback not supported", tr);

        }
    }

    void onConfigured() {
        _StateCallback.onConfigured(this);
    }

    @Override
    public void setCaptureRequest(CaptureRequest request) {
        // Stamping the target lets DefaultCallback route the request back to this session from the
        // message alone.
        request.target = this;
        DefaultCallback.configure(_CaptureHandler, request);
    }

    private CaptureRequest _LastRequest;
    /**
     * Runs on _CaptureHandler's thread. Each setting is applied only when the characteristics
     * report support, so an unsupported zoom, exposure or stabilization value is left as it was;
     * any camera exception is reported as ERROR_CAMERA_CONFIGURATION.
     */
    void doSetCaptureRequest(CaptureRequest request) {
        _LastRequest = request;

        if(_Device == null) return;

        try {
            final Camera.Parameters p = _Camera.getParameters();
            if(_Chara.isZoomSupported()) {
                p.setZoom(request.zoom);
            }

            if(_Chara.isExposureCompensationSupported()) {
                p.setExposureCompensation(request.exposureCompensation);
            }

            if(_Chara.isVideoStabilizationSupported()) {
                p.setVideoStabilization(request.videoStabilization);
            }

            _Camera.setParameters(p);
        }catch(Throwable tr) {
            notifyError(ERROR_CAMERA_CONFIGURATION, tr);
        }
    }

    @Override
    public void close() {
        // Teardown runs later as doClose on the handler's thread.
        DefaultCallback.close(_Handler, this);
    }

    /**
     * The callback buffer is detached before the queue is flushed, so the camera stops writing
     * into buffers handed back to the PreviewQueue. Each camera call catches its own error, so one
     * failure doesn't skip the remaining steps.
     */
    void doClose() {
        // A session that isn't current is only logged, and teardown still goes ahead.
        if(_Device.getCurrentSession() != this) {
            Log.e(TAG, "this session is not current");
        }

        clearOnBufferAvailableListener();

        try {
            _Camera.setPreviewCallbackWithBuffer(null);
        }catch(Throwable tr) {
            notifyError(ERROR_CAMERA_PREVIEW, tr);
        }
        flushPreviewQueue();

        _LastRequest = null;

        try {
            _Camera.stopPreview();
        }catch(Throwable tr) {
            notifyError(ERROR_CAMERA_PREVIEW, tr);
        }

        try {
            _Camera.setPreviewDisplay(null);
        }catch(Throwable tr) {
            notifyError(ERROR_CAMERA_PREVIEW, tr);
        }

        // An autoFocus still in progress is finished here as a failure, which restores the
        // unlocked focus mode and reports false on the callback handler.
        if(_AutoFocusActive) {
            onAutoFocus(false, null);
            _AutoFocusActive = false;
        }

        // The device is told only after the camera has stopped and the buffers are released.
        _Device.onSessionClose(this);
    }

    /**
     * Runs on _Handler's thread in response to onBufferAvailable.
     */
    void doBufferAvailable() {
        fillPreviewQueue();
    }

    private void clearOnBufferAvailableListener() {
        _PreviewQueue.setOnBufferAvailableListener(null);
        DefaultCallback.removeBufferAvailable(_Handler, this);
    }


    @Override
    public void onBufferAvailable(PreviewQueue q) {
        // Only posts, so the camera is touched by doBufferAvailable on _Handler's thread rather
        // than on the caller's thread.
        DefaultCallback.bufferAvailable(_Handler, this);
    }

    /**
     * _FocusArea is written by the caller of autoFocus and read on the handler's thread, so both
     * sides lock this object.
     */
    private final Rect _FocusArea   = new Rect();
    private boolean _AutoFocusActive = false;
    private String _FocusModeLocked;
    private String _FocusModeUnlocked;
    private AutoFocusCallback _AutoFocusCallback;

    @Override
    public void autoFocus(Rect rect) {
        synchronized (this) {
            // Only the latest rect is kept; if several calls arrive before their messages run,
            // each autoFocus run uses the last area set.
            _FocusArea.set(rect);
        }
        DefaultCallback.autoFocus(_Handler, this);
    }

    void doAutoFocus() {

        final Rect rect;
        synchronized (this) {
            // The copy is taken under the lock so a concurrent autoFocus(rect) cannot change it
            // mid-use.
            rect = new Rect(_FocusArea);
        }

        _Device.setFocusArea(rect);

        // Switches to AUTO focus before autoFocus; if AUTO was unsupported at configure time, the
        // current mode is kept.
        lockFocus();

        try {
            _Camera.autoFocus(this);
            // The flag is set only if autoFocus did not throw, so onAutoFocus ignores results for
            // starts that failed.
            _AutoFocusActive = true;
        }catch (Throwable tr) {
            Log.e(TAG, "", tr);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Also drops a late result after doClose has already finished the focus cycle.
        if(!_AutoFocusActive) {
            Log.e(TAG, "auto-focus is not active, ignoring onAutoFocus");
            return;
        }

        _AutoFocusActive = false;
        unlockFocus();
        DefaultStateCallback.onAutoFocusResult(_CallbackHandler, this, success);
    }

    private void onAutoFocusMoving(boolean start) {
        DefaultStateCallback.onAutoFocusMovingResult(_CallbackHandler, this, start);
    }

    private void lockFocus() {
        // Does nothing when the mode was unsupported at configure time, and a setParameters
        // failure is only logged.
        if(_FocusModeLocked == null) return;
        try {
            Camera.Parameters params = _Camera.getParameters();
            params.setFocusMode(_FocusModeLocked);
            _Camera.setParameters(params);
        }catch(Throwable tr) {
            Log.e(TAG, "failed to lock focus: " + _FocusModeLocked, tr);
        }
    }

    private void unlockFocus() {
        // Returns the camera to continuous video focus once the focus cycle ends; does nothing if
        // that mode is unsupported.
        if(_FocusModeUnlocked == null) return;
        try {
            Camera.Parameters params = _Camera.getParameters();
            params.setFocusMode(_FocusModeUnlocked);
            _Camera.setParameters(params);
        }catch(Throwable tr) {
            Log.e(TAG, "failed to lock focus: " + _FocusModeLocked, tr);
        }
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
    }

    void onAutoFocusResult(boolean succ) {
        // Does nothing until setAutoFocusCallback supplies a callback.
        if(_AutoFocusCallback != null) {
            // TODO pass camera
            _AutoFocusCallback.onAutoFocus(succ, null);
        }
    }

    void onAutoFocusMovingResult(boolean begin) {
        if(_AutoFocusCallback != null) {
            // TODO pass camera
            _AutoFocusCallback.onAutoFocusMoving(begin, null);
        }
    }


    private final PreviewQueue _PreviewQueue;
    private FaceDetectSource _DetectSource;
    /**
     * Buffers handed to the camera, oldest first; the camera fills them in the order they were
     * added, so the head should match the next frame.
     */
    private final ArrayDeque<ByteArrayHolder> _Queue = new ArrayDeque<ByteArrayHolder>();

    /**
     * Takes free buffers from the PreviewQueue until dequeueBuffer returns null, recording each
     * one before giving it to the camera. With three free buffers, for example, _Queue grows by
     * three and the camera gets three callback buffers.
     */
    private void fillPreviewQueue() {
        for (;;) {
            final ByteArrayHolder holder = _PreviewQueue.dequeueBuffer();
            if(holder == null) break;
            _Queue.addLast(holder);
            _Camera.addCallbackBuffer(holder.getByteArray());
        }
    }

    private void flushPreviewQueue() {
        // Buffers the camera still holds are cancelled rather than enqueued, since they hold no
        // finished frame.
        for(ByteArrayHolder h : _Queue) {
            _PreviewQueue.cancelBuffer(h);
        }
        _Queue.clear();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        final ByteArrayHolder h = _Queue.getFirst();

        // Compared by array identity: a frame in any array other than the head buffer's is
        // dropped, and the head stays queued for the next frame.
        if(h.getByteArray() != bytes) {
            Log.w(TAG, bytes+" does not map to current sample, ignored");
            return;
        }

        _Queue.removeFirst();
        // The filled buffer goes back to the PreviewQueue as a frame, and the refill then hands
        // any free buffers to the camera so capture continues.
        _PreviewQueue.enqueueBuffer(h);

        fillPreviewQueue();

    }

    private void notifyError(int err, Throwable tr) {
        DefaultStateCallback.notifyError(_CallbackHandler, err, this);
    }

    void onError(int err) {
    }

    /**
     * Forwards a failed configuration to the client's StateCallback.
     */
    void dispatchConfigureFailed() {
        _StateCallback.onConfigureFailed(this);
    }


}
