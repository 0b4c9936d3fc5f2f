/*
 * Wraps one android.hardware.Camera behind CameraDevice using two Handlers. Public calls post work
 * to the camera looper, where the do methods touch _Camera. Results travel through
 * notifyCaptureResult, and state changes through DefaultStateCallback, to the handler of the
 * creating thread. Opening, session replacement and closing all run on the camera looper, and
 * sessions register themselves through setCurrentSession and leave through onSessionClose.
 */
package com.duanqu.qupai.android.camera.impl;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.duanqu.qupai.android.camera.CameraCaptureSession;
import com.duanqu.qupai.android.camera.CameraCharacteristics;
import com.duanqu.qupai.android.camera.CameraDevice;
import com.duanqu.qupai.android.camera.CaptureRequest;
import com.duanqu.qupai.android.camera.SessionRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A camera opened with android.hardware.Camera. Every camera call runs on the given looper; state
 * callbacks and results are posted to the looper of the thread that created the device.
 */
public final class DefaultDevice implements CameraDevice {

    private static final String TAG = "CameraDevice";

    /**
     * These values are passed to onCaptureResult, where 1 means success, as the interface defines
     * it.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILURE = 0;

    private final int _ID;
    private final Handler _Handler;          // camera operations run in this looper
    private final Handler _CallbackHandler;  // state callbacks run in this looper
    private final CameraDevice.StateCallback _StateCallback;

    /**
     * Null before doOpen succeeds, after a failed open and after doClose; doSetFlashMode and
     * doTakePicture check it and report failure when it is null.
     */
    private Camera _Camera;
    private CameraCharacteristics _Chara;
    /**
     * Holds the session that configured last; setCurrentSession closes a replaced one, and
     * onSessionClose clears it.
     */
    private DefaultCaptureSession _CurrentSession;

    /**
     * Opening is posted to the camera looper; the state callback hears onOpened or onError.
     */
    public DefaultDevice(int id, Looper looper, CameraDevice.StateCallback callback) {
        _ID = id;
        _Handler = new Handler(looper, new DefaultCallback());
        // A Handler built without a looper binds to the calling thread's looper, so the device
        // must be created on a thread that has one (Android throws otherwise), and every state
        // callback and capture result arrives on that thread.
        _CallbackHandler = new Handler(new DefaultStateCallback());
        _StateCallback = callback;

        // Called last, so every field is assigned before the open can run.
        DefaultCallback.open(this);
    }

    Handler getHandler() {
        return _Handler;
    }

    Handler getCallbackHandler() {
        return _CallbackHandler;
    }

    Looper getLooper() {
        return _Handler.getLooper();
    }

    Camera getCamera() {
        return _Camera;
    }

    CameraCharacteristics getChara() {
        return _Chara;
    }

    @Override
    public CameraCharacteristics getCharacteristics() {
        return _Chara;
    }

    void doOpen() {
        try {
            _Camera = Camera.open(_ID);
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(_ID, info);
            // Any failure in opening, reading the camera info or reading the parameters lands in
            // the catch below.
            _Chara = new CameraCharacteristics(info, _Camera.getParameters());
        } catch (Throwable tr) {
            Log.e(TAG, "failed to open camera " + _ID, tr);
            // Camera.open may have succeeded before a later call threw, so the camera is released
            // here to avoid holding the hardware after an error has been reported.
            if (_Camera != null) {
                _Camera.release();
                _Camera = null;
            }
            // The return skips both the error callback install and onOpened, so the listener hears
            // only onError.
            DefaultStateCallback.notifyError(_CallbackHandler, DefaultCaptureSession.ERROR_CAMERA_CONNECTION, this);
            return;
        }

        // Installed only after a successful open. Every camera error code is passed on as
        // ERROR_CAMERA_CONNECTION, and the raw code appears only in the log.
        _Camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                Log.e(TAG, "camera error " + error);
                DefaultStateCallback.notifyError(_CallbackHandler, DefaultCaptureSession.ERROR_CAMERA_CONNECTION, DefaultDevice.this);
            }
        });

        DefaultStateCallback.onOpened(_CallbackHandler, this);
    }

    @Override
    public void close() {
        DefaultCallback.close(_Handler, this);
    }

    /**
     * The current session is torn down before the camera is released.
     */
    void doClose() {
        if (_CurrentSession != null) {
            _CurrentSession.doClose();
        }
        // Null-checked because close may follow a failed open; onClosed is reported in that case
        // too.
        if (_Camera != null) {
            _Camera.release();
            _Camera = null;
        }
        DefaultStateCallback.onClosed(_CallbackHandler, this);
    }

    void onOpened() {
        _StateCallback.onOpened(this);
    }

    void onClosed() {
        _StateCallback.onClosed(this);
    }

    void onError(int err) {
        _StateCallback.onError(this, err);
    }

    @Override
    public void createCaptureSession(Object[] outputs, SessionRequest request, CameraCaptureSession.StateCallback callback) {
        new DefaultCaptureSession(outputs, request, callback, this);
    }

    /**
     * Runs on the camera looper when a session configures; the session it replaces is closed.
     */
    void setCurrentSession(DefaultCaptureSession session) {
        // Setting the same session again keeps it instead of closing it.
        if (_CurrentSession != null && _CurrentSession != session) {
            _CurrentSession.doClose();
        }
        _CurrentSession = session;
    }

    DefaultCaptureSession getCurrentSession() {
        return _CurrentSession;
    }

    void onSessionClose(DefaultCaptureSession session) {
        // The comparison comes first so that a replaced session which reports its close later does
        // not clear its successor.
        if (_CurrentSession == session) {
            _CurrentSession = null;
        }
    }

    /**
     * Focus and metering both use the area, where the camera supports areas.
     */
    void setFocusArea(Rect rect) {
        try {
            final Camera.Parameters params = _Camera.getParameters();
            // Camera.Area takes a rect in the camera's -1000..1000 coordinate space and a weight
            // from 1 to 1000; 1000 gives this single area full weight.
            final List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
            // A maximum of zero means the camera does not take that kind of area, so it is left
            // unset rather than passed in.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            _Camera.setParameters(params);
        } catch (Throwable tr) {
            // Errors are only logged; the caller gets no result.
            Log.e(TAG, "failed to set focus area " + rect, tr);
        }
    }

    /**
     * Returns the list's entry equal to value, or null when the list is null or lacks it.
     */
    static String findString(List<String> list, String value) {
        if (list == null) {
            return null;
        }
        for (String s : list) {
            // Comparing with s.equals lets a null value go unmatched without a throw: the list
            // [off, torch] with value auto or null gives null.
            if (s.equals(value)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Fills params from the request without applying them, so the caller must pass them to
     * Camera.setParameters. The picture format is always JPEG, which matches the bytes takePicture
     * writes to its file.
     */
    static void configure(Camera.Parameters params, SessionRequest request) {
        params.setPreviewSize(request.previewWidth, request.previewHeight);
        params.setPreviewFormat(request.previewFormat);
        params.setPictureSize(request.picture_width, request.picture_height);
        params.setPictureFormat(ImageFormat.JPEG);

        // An unsupported or null flashMode leaves the camera's current mode in place instead of
        // failing.
        final String flash_mode = findString(params.getSupportedFlashModes(), request.flashMode);
        if (flash_mode != null) {
            params.setFlashMode(flash_mode);
        }
    }

    @Override
    public void setFlashMode(final String mode, final CaptureRequest.OnCaptureRequestResultListener listener) {
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                doSetFlashMode(mode, listener);
            }
        });
    }

    private void doSetFlashMode(String mode, CaptureRequest.OnCaptureRequestResultListener listener) {
        // Starts as failure, so every path without a successful setParameters reports 0, including
        // an unsupported mode, a closed camera and a thrown exception.
        int result = RESULT_FAILURE;
        if (_Camera != null) {
            try {
                final Camera.Parameters params = _Camera.getParameters();
                final String flash_mode = findString(params.getSupportedFlashModes(), mode);
                if (flash_mode != null) {
                    params.setFlashMode(flash_mode);
                    _Camera.setParameters(params);
                    result = RESULT_SUCCESS;
                }
            } catch (Throwable tr) {
                Log.e(TAG, "failed to set flash mode " + mode, tr);
            }
        }
        // Reported on failure too, so a listener always hears back exactly once.
        notifyCaptureResult(listener, result);
    }

    @Override
    public void takePicture(final String file, final CaptureRequest.OnCaptureRequestResultListener listener) {
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                doTakePicture(file, listener);
            }
        });
    }

    private void doTakePicture(final String file, final CaptureRequest.OnCaptureRequestResultListener listener) {
        if (_Camera == null) {
            notifyCaptureResult(listener, RESULT_FAILURE);
            return;
        }
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            _Camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Null data counts as failure, and the file is not touched in that case.
                    final int result = writeFile(file, data) ? RESULT_SUCCESS : RESULT_FAILURE;
                    // Taking a picture stops the preview; the session goes on from here.
                    try {
                        camera.startPreview();
                    } catch (Throwable tr) {
                        Log.e(TAG, "failed to restart preview", tr);
                    }
                    // Reported after the preview restart has been tried, whether or not the
                    // restart worked.
                    notifyCaptureResult(listener, result);
                }
            });
        } catch (Throwable tr) {
            Log.e(TAG, "failed to take picture", tr);
            // When takePicture itself throws, no picture callback will come, so failure is
            // reported here instead.
            notifyCaptureResult(listener, RESULT_FAILURE);
        }
    }

    private static boolean writeFile(String file, byte[] data) {
        if (data == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            // Returns true before the finally block runs; a failed close is only logged and does
            // not change the result.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + file, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "failed to close " + file, e);
                }
            }
        }
    }

    private void notifyCaptureResult(final CaptureRequest.OnCaptureRequestResultListener listener, final int result) {
        // With no listener, the result is dropped.
        if (listener == null) {
            return;
        }
        // Posting moves the call to the creating thread, so listeners never run on the camera
        // looper.
        _CallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCaptureResult(result);
            }
        });
    }
}
