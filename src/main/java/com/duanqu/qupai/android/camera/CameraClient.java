/*
 * Runs one camera preview over up to three threads: the creating thread, which keeps the state; a
 * Camera handler thread whose looper the device is bound to; and, in surface mode, a CameraRender
 * GL thread. startPreview starts the threads and opens the device. DeviceCallback.onOpened works
 * out the SessionRequest and both crops, then either asks the render thread for a preview texture,
 * which returns through onSurfaceTextureAvailable, or creates the session at once;
 * SessionCallback.onConfigured installs it. closeDevice undoes this and blocks on the worker
 * threads. _SurfaceList and _RenderThread change only under the list's monitor.
 */
package com.duanqu.qupai.android.camera;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.duanqu.qupai.android.camera.impl.DefaultDevice;
import com.duanqu.qupai.camera.PreviewSource9;
import com.duanqu.qupai.face.impl.FaceDetectSource;
import com.duanqu.qupai.gl.Texture;
import com.duanqu.qupai.render.Renderer;
import com.duanqu.qupai.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one camera for a screen: opens the device with the chosen facing, configures a preview
 * session whose crop has the content size, draws every preview frame with the renderer onto the
 * added surfaces (a GL thread of its own) and keeps the preview frames in a PreviewSource9.
 * Its methods are called on the thread that created it, which also receives every callback.
 */
public class CameraClient implements SurfaceTextureCameraSink {

    private static final String TAG = "CameraClient";

    /** Mode bit: the preview is drawn onto the added surfaces. */
    private static final int MODE_SURFACE = 2;
    /** Mode bit: getSource() offers the preview frames as a recording source. */
    private static final int MODE_PREVIEW_SOURCE = 4;

    /** Same value as the sessions' configuration error. */
    private static final int ERROR_CAMERA_CONFIGURATION = 2;

    /** Preview buffers that the camera and the recording share. */
    private static final int PREVIEW_BUFFER_COUNT = 4;

    /** Half the side of a focus area in driver units, a tenth of the 2000-unit span. */
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    /**
     * Attach and detach calls pair up: onDeviceAttach comes in onOpened and onSessionAttach in
     * onConfigured, while closeDevice reports the session detach before the device detach.
     */
    public interface Callback {

        void onDeviceAttach(CameraClient client);

        void onDeviceDetach(CameraClient client);

        void onSessionAttach(CameraClient client);

        void onSessionDetach(CameraClient client);

        /**
         * The capture request (zoom) changed.
         */
        void onCaptureUpdate(CameraClient client);
    }

    /**
     * error is the device's own code, or 2 when a session fails to configure.
     */
    public interface OnErrorListener {
        void onError(CameraClient client, int error);
    }

    /**
     * The default is surface drawing only, so getSource returns null until bit 4 is set.
     */
    private int _Mode = MODE_SURFACE;
    private int _CameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Read only in newSessionRequest, so a change applies when the next device opens.
     */
    private int _DisplayRotation;
    /**
     * Left at 0 x 0, every size qualifies, so chooseSize takes the smallest area and both crops
     * come out empty.
     */
    private int _ContentWidth;
    private int _ContentHeight;

    private Callback _Callback;
    private OnErrorListener _OnErrorListener;
    private AutoFocusCallback _AutoFocusCallback;
    /**
     * Cleared on the first focus result and by closeDevice. A second autoFocus before the first
     * result replaces it, and the earlier callback never hears back.
     */
    private AutoFocusCallback _OneShotAutoFocusCallback;
    private Renderer _Renderer;

    /**
     * Kept across devices and copied into every new SessionRequest.
     */
    private String _FlashMode;
    /**
     * Holds only the latest listener given while no device was open; onOpened hands it to the
     * device once.
     */
    private CaptureRequest.OnCaptureRequestResultListener _PendingFlashListener;

    /**
     * Makes startPreview and stopPreview do nothing when called twice in a row.
     */
    private boolean _Previewing;
    /**
     * Exists only between startPreview and stopPreview; openDevice and closeDevice use its looper.
     */
    private HandlerThread _CameraThread;
    /**
     * Present only in surface mode, between startPreview and stopPreview.
     */
    private RenderThread _RenderThread;

    /**
     * Callbacks compare their device with this one and drop anything from a device already closed.
     */
    private CameraDevice _Device;
    /**
     * Non-null from onOpened until closeDevice; getZoom, setZoom and setFlashMode treat it as the
     * sign of an open device.
     */
    private CameraCharacteristics _Chara;
    private SessionRequest _SessionRequest;
    /**
     * The crop in preview frame pixels, as the camera delivers them; _DisplayCrop is the same area
     * in the frame turned to the display.
     */
    private final Rect _DataCrop = new Rect();
    private final Rect _DisplayCrop = new Rect();
    private CameraCaptureSession _Session;
    /**
     * The master copy. Sessions only receive clones, so a change here reaches a session only when
     * it is pushed again, as setZoom and onConfigured do.
     */
    private final CaptureRequest _CaptureRequest = new CaptureRequest();
    /**
     * Also marks that the current device already has a session, which createSession checks.
     */
    private PreviewSource9 _Source;
    private FaceDetectSource _DetectSource;
    /**
     * The render thread's preview texture for the current device; null without a render thread.
     */
    private SurfaceTexture _SurfaceTexture;

    /**
     * Kept across previews, so each new render thread gets, in startPreview, every surface added
     * so far.
     */
    private final ArrayList<CameraSurfaceController> _SurfaceList = new ArrayList<CameraSurfaceController>();

    private static final int WHAT_TEXTURE_AVAILABLE = 1;
    private static final int WHAT_TEXTURE_DESTROYED = 2;

    /**
     * Created with no looper argument, so it runs on the creating thread's looper; the render
     * thread's texture events are moved onto that thread through it.
     */
    private final Handler _Handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TEXTURE_AVAILABLE:
                    _SurfaceTexture = (SurfaceTexture) msg.obj;
                    // Surface mode waits for this texture before creating the session.
                    createSession();
                    break;
                case WHAT_TEXTURE_DESTROYED:
                    // A destroyed notice for an older texture can arrive after the next one was
                    // announced; matching the object keeps the new texture.
                    if (_SurfaceTexture == msg.obj) {
                        _SurfaceTexture = null;
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    });

//***********************************************************
//  Settings
//***********************************************************

    public void setOnErrorListener(OnErrorListener listener) {
        _OnErrorListener = listener;
    }

    public void setCallback(Callback callback) {
        _Callback = callback;
    }

    public void setAutoFocusCallback(AutoFocusCallback callback) {
        _AutoFocusCallback = callback;
    }

    /**
     * Bits: 2 draws the preview onto the added surfaces, 4 offers the preview frames through
     * getSource(). Takes effect at the next startPreview.
     */
    public void setMode(int mode) {
        _Mode = mode;
    }

    /**
     * Rotation of the display in degrees: 0, 90, 180 or 270.
     */
    public void setDisplayRotation(int rotation) {
        _DisplayRotation = rotation;
    }

    /**
     * Size of the upright picture the sessions crop from the preview.
     */
    public void setContentSize(int width, int height) {
        _ContentWidth = width;
        _ContentHeight = height;
    }

    /**
     * A Camera.CameraInfo facing; a running preview moves to that camera.
     */
    public void setCameraFacing(int facing) {
        // The same facing is a no-op, so the open camera is not reopened.
        if (facing == _CameraFacing) {
            return;
        }
        _CameraFacing = facing;
        // When not previewing, the new facing is only used at the next startPreview.
        if (_Previewing) {
            closeDevice();
            openDevice();
        }
    }

    public boolean isFrontCamera() {
        return _CameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Moves to the next camera and returns its facing.
     */
    public int nextCamera() {
        final int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return _CameraFacing;
        }
        // Steps to the next camera id, wrapping around; with no camera of the current facing it
        // counts from id 0. With three cameras whose ids 1 and 2 are both front, a call from front
        // finds id 1 and picks id 2. That is front again, so setCameraFacing leaves everything as
        // it is.
        final int next = (Math.max(findCameraID(_CameraFacing), 0) + 1) % count;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(next, info);
        setCameraFacing(info.facing);
        return _CameraFacing;
    }

    /**
     * The renderer draws each preview frame onto the surfaces; it is used on the GL thread.
     */
    public void setRendererCallback(Renderer renderer) {
        _Renderer = renderer;
        // A live render thread unrealizes the old renderer and realizes the new one on its own
        // thread.
        if (_RenderThread != null) {
            _RenderThread.setRenderer(renderer);
        }
    }

//***********************************************************
//  Preview
//***********************************************************

    public void startPreview() {
        if (_Previewing) {
            return;
        }
        _Previewing = true;

        // Started before openDevice, which binds the device to this thread's looper.
        _CameraThread = new HandlerThread("Camera");
        _CameraThread.start();

        if ((_Mode & MODE_SURFACE) != 0) {
            // The list is handed to the new render thread under the monitor, so a surface added
            // meanwhile is either handed over here or forwarded by addSurfaceObject, never both
            // and never neither.
            synchronized (_SurfaceList) {
                _RenderThread = new RenderThread(this, _Renderer);
                // start creates the thread's handler, so it must run before addSurface.
                _RenderThread.start();
                for (CameraSurfaceController controller : _SurfaceList) {
                    _RenderThread.addSurface(controller);
                }
            }
        }

        openDevice();
    }

    /**
     * Returns when the camera is released and the render thread has ended.
     */
    public void stopPreview() {
        if (!_Previewing) {
            return;
        }
        _Previewing = false;

        // Closing first releases the device and the texture while the render thread still runs.
        closeDevice();

        final RenderThread render_thread;
        // Cleared under the monitor, so surface calls stop forwarding to the thread being shut
        // down.
        synchronized (_SurfaceList) {
            render_thread = _RenderThread;
            _RenderThread = null;
        }
        if (render_thread != null) {
            render_thread.quitAndJoin();
        }

        // quitSafely lets messages already queued run; the join then waits for the thread to end.
        _CameraThread.quitSafely();
        ThreadUtil.join(_CameraThread);
        _CameraThread = null;
    }

    /**
     * Stops the preview and forgets the surfaces.
     */
    public void onDestroy() {
        stopPreview();
        synchronized (_SurfaceList) {
            // No render thread is left at this point, so no EGL surface belongs to these
            // controllers any more.
            _SurfaceList.clear();
        }
    }

    public boolean hasSession() {
        return _Session != null;
    }

    /**
     * Null before the device opens.
     */
    public SessionRequest getSessionRequest() {
        return _SessionRequest;
    }

    /**
     * The preview frames of the current session, when the mode offers them; otherwise null.
     */
    public PreviewSource9 getSource() {
        // A source is built for every session whatever the mode; the mode bit only decides whether
        // callers see it.
        return (_Mode & MODE_PREVIEW_SOURCE) != 0 ? _Source : null;
    }

    public FaceDetectSource getDetectSource() {
        return _DetectSource;
    }

    /**
     * Facing of the open camera, which differs from the chosen one when no camera has that facing.
     */
    private boolean isFrontDevice() {
        return _Chara.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Returns the first camera id with that facing, or -1 when no camera has it.
     */
    private int findCameraID(int facing) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, c = Camera.getNumberOfCameras(); i < c; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void openDevice() {
        // Without a camera of that facing the first camera is tried; a failure to open reaches
        // the error listener.
        final int id = Math.max(findCameraID(_CameraFacing), 0);
        // The device gets the camera thread's looper and a fresh DeviceCallback; open and error
        // reports come through that callback.
        _Device = new DefaultDevice(id, _CameraThread.getLooper(), new DeviceCallback());
    }

    /**
     * Blocks until the camera is released, so the preview texture can go right after.
     */
    private void closeDevice() {
        // Without a device this is a no-op, so closing twice does nothing more.
        if (_Device == null) {
            return;
        }

        if (_Session != null) {
            // The session is dropped and reported first, so listeners stop using it before the
            // device goes.
            _Session = null;
            if (_Callback != null) {
                _Callback.onSessionDetach(this);
            }
        }

        _Device.close();
        // Posts a marker to the camera thread and waits until it runs, so every message queued
        // there before it has finished.
        waitForLooper(new Handler(_CameraThread.getLooper()));
        // Cleared after the wait, so a callback that arrives later no longer matches and is
        // dropped.
        _Device = null;

        if (_RenderThread != null) {
            // Waits for the render thread; its destroyed notice reaches _Handler later and is
            // matched by object.
            _RenderThread.releaseTexture();
        }
        // A texture announced for this device but not yet handled must not start a session on the
        // next device.
        _Handler.removeMessages(WHAT_TEXTURE_AVAILABLE);
        _SurfaceTexture = null;

        _Source = null;
        _DetectSource = null;
        _SessionRequest = null;
        // The zoom index belongs to this camera's ratio list, so it restarts at 0 for the next
        // camera.
        _CaptureRequest.zoom = 0;
        _OneShotAutoFocusCallback = null;

        // Detach is reported only when onOpened had attached this device.
        if (_Chara != null) {
            _Chara = null;
            if (_Callback != null) {
                _Callback.onDeviceDetach(this);
            }
        }
    }

    /**
     * Must not be called on the handler's own thread: the runnable could then never run while this
     * thread blocks, and block would wait forever.
     */
    private static void waitForLooper(Handler handler) {
        final ConditionVariable done = new ConditionVariable();
        handler.post(new Runnable() {
            @Override
            public void run() {
                done.open();
            }
        });
        done.block();
    }

    private final class DeviceCallback implements CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice device) {
            // A device replaced before it finished opening is ignored.
            if (device != _Device) {
                return;
            }
            _Chara = device.getCharacteristics();
            // Also sets _DataCrop and _DisplayCrop, which the configure call below and
            // createSession read.
            _SessionRequest = newSessionRequest(_Chara);

            if (_Callback != null) {
                _Callback.onDeviceAttach(CameraClient.this);
            }

            // A flash request made before the device opened is applied now, once.
            if (_PendingFlashListener != null) {
                device.setFlashMode(_FlashMode, _PendingFlashListener);
                _PendingFlashListener = null;
            }

            if (_RenderThread != null) {
                // The render thread gets the displayed size: a 1280 x 720 preview turned 90
                // degrees becomes 720 x 1280. The crop is copied, so the next device's values do
                // not change the one handed over.
                final boolean rotated = _SessionRequest.displayOrientation % 180 != 0;
                _RenderThread.configure(
                        rotated ? _SessionRequest.previewHeight : _SessionRequest.previewWidth,
                        rotated ? _SessionRequest.previewWidth : _SessionRequest.previewHeight,
                        new Rect(_DisplayCrop));
                // The session is created once the render thread has the texture ready.
            } else {
                // Without a render thread the session starts at once with no texture.
                createSession();
            }
        }

        /**
         * Nothing to do here, since closeDevice already tears down synchronously.
         */
        @Override
        public void onClosed(CameraDevice device) {
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // Errors from a device that is no longer current are not reported.
            if (device != _Device) {
                return;
            }
            if (_OnErrorListener != null) {
                _OnErrorListener.onError(CameraClient.this, error);
            }
        }
    }

    /**
     * Picks the preview and picture sizes for the content size and works out the crop.
     */
    private SessionRequest newSessionRequest(CameraCharacteristics chara) {
        final SessionRequest request = new SessionRequest();

        // Example: sensor 270 with display rotation 0 gives (360 - 270) % 360 = 90; with rotation
        // 90 it gives (360 - 0) % 360 = 0.
        if (chara.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, which the orientation compensates.
            request.displayOrientation = (360 - (chara.getOrientation() + _DisplayRotation) % 360) % 360;
        } else {
            // Example: sensor 90 with rotation 0 gives 90, and with rotation 270 gives (90 - 270 +
            // 360) % 360 = 180.
            request.displayOrientation = (chara.getOrientation() - _DisplayRotation + 360) % 360;
        }
        final boolean rotated = request.displayOrientation % 180 != 0;

        final Camera.Size preview = chooseSize(chara.getSupportedPreviewSizes(), rotated);
        request.previewWidth = preview.width;
        request.previewHeight = preview.height;
        request.previewFormat = ImageFormat.NV21;

        // chooseSize returns null only for a missing list; the picture then takes the preview
        // size.
        final Camera.Size picture = chooseSize(chara.getSupportedPictureSizes(), rotated);
        if (picture != null) {
            request.picture_width = picture.width;
            request.picture_height = picture.height;
        } else {
            request.picture_width = preview.width;
            request.picture_height = preview.height;
        }

        request.flashMode = _FlashMode;

        // The crop is centred, with the content size where the preview is big enough. Its origin
        // is even, as NV21 chroma comes in 2x2 blocks.
        final int display_w = rotated ? preview.height : preview.width;
        final int display_h = rotated ? preview.width : preview.height;
        // Example: a 1280 x 720 preview turned 90 degrees with content 480 x 480 shows as 720 x
        // 1280, so the crop is 480 x 480 at left 120, top 400.
        final int crop_w = Math.min(_ContentWidth, display_w);
        final int crop_h = Math.min(_ContentHeight, display_h);
        // Clearing bit 0 rounds an odd offset down: (1280 - 606) / 2 = 337 becomes 336.
        final int left = ((display_w - crop_w) / 2) & ~1;
        final int top = ((display_h - crop_h) / 2) & ~1;
        _DisplayCrop.set(left, top, left + crop_w, top + crop_h);

        // The same area in unturned frame pixels: in the example above, 480 x 480 at left 400, top
        // 120 of the 1280 x 720 frame. Both crops are centred, which is what makes them the same
        // area.
        final int data_crop_w = rotated ? crop_h : crop_w;
        final int data_crop_h = rotated ? crop_w : crop_h;
        final int data_left = ((preview.width - data_crop_w) / 2) & ~1;
        final int data_top = ((preview.height - data_crop_h) / 2) & ~1;
        _DataCrop.set(data_left, data_top, data_left + data_crop_w, data_top + data_crop_h);

        return request;
    }

    /**
     * The smallest size that covers the content once turned to the display; without one, the
     * largest size.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, boolean rotated) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            // Fit is tested on the turned size, while area uses the raw size, which turning does
            // not change.
            final int w = rotated ? size.height : size.width;
            final int h = rotated ? size.width : size.height;
            final int area = size.width * size.height;
            if (largest == null || area > largest.width * largest.height) {
                largest = size;
            }
            // Example with content 720 x 720, rotated: 640 x 480 turns to 480 x 640 and fails,
            // while 1280 x 720 turns to 720 x 1280 and is kept. Among equal areas the first listed
            // wins, since only a smaller area replaces it.
            if (w >= _ContentWidth && h >= _ContentHeight
                    && (best == null || area < best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Outputs: the preview texture, the preview frame queue (a session needs one) and the face
     * source.
     */
    private void createSession() {
        // A non-null _Source means this device already has a session, so a repeated texture
        // message does nothing.
        if (_Device == null || _SessionRequest == null || _Source != null) {
            return;
        }
        // In surface mode the texture is still on its way; the WHAT_TEXTURE_AVAILABLE message
        // calls back here.
        if (_RenderThread != null && _SurfaceTexture == null) {
            return;
        }

        final SessionRequest r = _SessionRequest;

        // Maps preview frame pixels to the upright content: into the crop, mirrored for the
        // front camera, turned by the display orientation, then moved back to the origin.
        final Matrix display_matrix = new Matrix();
        display_matrix.setTranslate(-_DataCrop.left, -_DataCrop.top);
        if (isFrontDevice()) {
            display_matrix.postScale(-1, 1);
        }
        display_matrix.postRotate(r.displayOrientation);
        final RectF box = new RectF(_DataCrop);
        display_matrix.mapRect(box);
        // Example, back camera at 90 degrees with data crop (400, 120, 880, 600): the translate
        // moves it to (0, 0, 480, 480), the rotation sends it to (-480, 0, 0, 480), and the final
        // translate brings it back to (0, 0, 480, 480).
        display_matrix.postTranslate(-box.left, -box.top);

        // The source gets the full frame size, the crop, the matrix and the shared buffer count.
        _Source = new PreviewSource9(r.previewWidth, r.previewHeight, _DataCrop, display_matrix, PREVIEW_BUFFER_COUNT);
        _DetectSource = new FaceDetectSource(r.previewWidth, r.previewHeight, new RectF(_DataCrop));

        // Without a render thread the texture slot is null. The callback remembers this device, so
        // results for a replaced device are dropped.
        _Device.createCaptureSession(new Object[]{_SurfaceTexture, _Source, _DetectSource}, r, new SessionCallback(_Device));
    }

    private final class SessionCallback implements CameraCaptureSession.StateCallback {

        private final CameraDevice _Owner;

        SessionCallback(CameraDevice owner) {
            _Owner = owner;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (_Owner != _Device) {
                return;
            }
            _Session = session;
            // The dispatcher feeds both the shared focus callback and the one-shot one.
            session.setAutoFocusCallback(_AutoFocusDispatcher);
            // A clone of the current request, so a zoom set before the session existed takes
            // effect now.
            session.setCaptureRequest(_CaptureRequest.clone());
            if (_Callback != null) {
                _Callback.onSessionAttach(CameraClient.this);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            if (_Owner != _Device) {
                return;
            }
            if (_OnErrorListener != null) {
                _OnErrorListener.onError(CameraClient.this, ERROR_CAMERA_CONFIGURATION);
            }
        }
    }

//***********************************************************
//  SurfaceTextureCameraSink: the render thread's preview texture
//***********************************************************

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        // Both sink methods are called on the render thread; the message carries the texture over
        // to the creating thread's _Handler.
        _Handler.obtainMessage(WHAT_TEXTURE_AVAILABLE, surfaceTexture).sendToTarget();
    }

    @Override
    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        _Handler.obtainMessage(WHAT_TEXTURE_DESTROYED, surfaceTexture).sendToTarget();
    }

//***********************************************************
//  Focus, zoom, flash, picture
//***********************************************************

    /**
     * Focuses on a point of the content, x and y from 0 to 1. Returns false when there is no
     * session or the camera cannot auto-focus. callback, when not null, hears this run's result
     * besides the one set by setAutoFocusCallback.
     */
    public boolean autoFocus(float x, float y, AutoFocusCallback callback) {
        // Also false between onOpened and onConfigured, since _Session is set only once the
        // session is configured.
        if (_Session == null || !_Chara.isAutoFocusSupported()) {
            return false;
        }

        final SessionRequest r = _SessionRequest;
        final boolean rotated = r.displayOrientation % 180 != 0;
        // w and h are the displayed preview size, the space _DisplayCrop lives in.
        final int w = rotated ? r.previewHeight : r.previewWidth;
        final int h = rotated ? r.previewWidth : r.previewHeight;

        // Driver coordinates (-1000 to 1000) to displayed preview pixels; its inverse takes the
        // point back to the driver.
        final Matrix m = new Matrix();
        m.setScale(isFrontDevice() ? -1 : 1, 1);
        m.postRotate(r.displayOrientation);
        m.postScale(w / 2000f, h / 2000f);
        // Example, back camera at 90 degrees, displayed 720 x 1280: the driver point (1000, 0)
        // rotates to (0, 1000), scales to (0, 640) and moves to (360, 1280), the middle of the
        // bottom edge.
        m.postTranslate(w / 2f, h / 2f);
        final Matrix inverse = new Matrix();
        m.invert(inverse);

        // A tap at x = y = 0.5 on crop (120, 400, 600, 880) gives (360, 640), which the inverse
        // maps to the driver centre (0, 0).
        final float[] point = {
                _DisplayCrop.left + x * _DisplayCrop.width(),
                _DisplayCrop.top + y * _DisplayCrop.height()};
        inverse.mapPoints(point);

        // A limit of 900 keeps the 200-unit area inside -1000 to 1000: a point at 980 is moved to
        // 900, giving an area from 800 to 1000.
        final int limit = 1000 - FOCUS_AREA_HALF_SIZE;
        final int cx = Math.max(-limit, Math.min(limit, Math.round(point[0])));
        final int cy = Math.max(-limit, Math.min(limit, Math.round(point[1])));

        // Replaces any one-shot callback still waiting.
        _OneShotAutoFocusCallback = callback;
        _Session.autoFocus(new Rect(
                cx - FOCUS_AREA_HALF_SIZE, cy - FOCUS_AREA_HALF_SIZE,
                cx + FOCUS_AREA_HALF_SIZE, cy + FOCUS_AREA_HALF_SIZE));
        return true;
    }

    private final AutoFocusCallback _AutoFocusDispatcher = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, CameraDevice camera) {
            if (_AutoFocusCallback != null) {
                _AutoFocusCallback.onAutoFocus(success, camera);
            }
            // The one-shot callback is cleared before it is called, so a new autoFocus started
            // from inside it keeps its own callback.
            final AutoFocusCallback one_shot = _OneShotAutoFocusCallback;
            _OneShotAutoFocusCallback = null;
            if (one_shot != null) {
                one_shot.onAutoFocus(success, camera);
            }
        }

        @Override
        public void onAutoFocusMoving(boolean start, CameraDevice camera) {
            // Movement goes only to the shared callback, never to the one-shot one.
            if (_AutoFocusCallback != null) {
                _AutoFocusCallback.onAutoFocusMoving(start, camera);
            }
        }
    };

    /**
     * Zoom ratio of the session, 1 without zoom.
     */
    public float getZoom() {
        if (_Chara == null || !_Chara.isZoomSupported()) {
            return 1;
        }
        // The zoom value indexes the ratio list: with ratios 100, 150, 200, index 2 gives 2.0.
        return _Chara.getZoomRatios().get(_CaptureRequest.zoom) / 100f;
    }

    /**
     * Takes the largest zoom step of the camera not above ratio, and tells the callback.
     */
    public void setZoom(float ratio) {
        if (_Chara == null || !_Chara.isZoomSupported()) {
            return;
        }
        final List<Integer> ratios = _Chara.getZoomRatios();
        int zoom = 0;
        // Example with ratios 100, 120, 150, 200 and ratio 1.6: 120 and 150 are at most 160 and
        // 200 is not, so zoom is 2, a 1.5 ratio. Any ratio below 1.2 gives 0.
        while (zoom + 1 < ratios.size() && ratios.get(zoom + 1) <= ratio * 100) {
            zoom++;
        }
        // An unchanged step sends no request and no callback.
        if (zoom == _CaptureRequest.zoom) {
            return;
        }
        _CaptureRequest.zoom = zoom;
        // Without a session the step is kept and sent in onConfigured, unless closeDevice resets
        // it to 0 first.
        if (_Session != null) {
            _Session.setCaptureRequest(_CaptureRequest.clone());
        }
        if (_Callback != null) {
            _Callback.onCaptureUpdate(this);
        }
    }

    /**
     * The result comes to listener; before the device opens, it comes once the device is open.
     * Later sessions keep the mode.
     */
    public void setFlashMode(String mode, CaptureRequest.OnCaptureRequestResultListener listener) {
        _FlashMode = mode;
        if (_SessionRequest != null) {
            _SessionRequest.flashMode = mode;
        }
        if (_Device != null && _Chara != null) {
            _Device.setFlashMode(mode, listener);
        } else {
            // Only the latest listener is kept; one set earlier that is still waiting never hears
            // a result.
            _PendingFlashListener = listener;
        }
    }

    /**
     * Writes a JPEG picture to file; listener hears 1 on success. Without a session it fails.
     */
    public void takePicture(String file, final CaptureRequest.OnCaptureRequestResultListener listener) {
        if (_Session == null) {
            // The failure is posted to _Handler rather than called at once, so the listener never
            // runs inside takePicture.
            _Handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCaptureResult(0);
                }
            });
            return;
        }
        _Device.takePicture(file, listener);
    }

//***********************************************************
//  Output surfaces
//***********************************************************

    public CameraSurfaceController addSurface(Surface surface) {
        return addSurfaceObject(surface);
    }

    public CameraSurfaceController addSurface(SurfaceHolder holder) {
        return addSurfaceObject(holder);
    }

    /**
     * Returns when nothing is drawn on the surface any more.
     */
    public void removeSurface(Surface surface) {
        removeSurfaceObject(surface);
    }

    public void removeSurface(SurfaceHolder holder) {
        removeSurfaceObject(holder);
    }

    private CameraSurfaceController addSurfaceObject(Object surface) {
        // Each call makes a new controller, so adding one surface twice gives two entries, and
        // removing that surface takes out only the first.
        final CameraSurfaceController controller = new CameraSurfaceController(surface);
        synchronized (_SurfaceList) {
            _SurfaceList.add(controller);
            // A live render thread gets it now; otherwise startPreview hands it over.
            if (_RenderThread != null) {
                _RenderThread.addSurface(controller);
            }
        }
        return controller;
    }

    private void removeSurfaceObject(Object surface) {
        synchronized (_SurfaceList) {
            for (int i = 0; i < _SurfaceList.size(); i++) {
                final CameraSurfaceController controller = _SurfaceList.get(i);
                // Matched by identity of the Surface or SurfaceHolder object passed in.
                if (controller._Surface == surface) {
                    _SurfaceList.remove(i);
                    if (_RenderThread != null) {
                        // Blocks until the render thread has destroyed the EGL surface, while this
                        // thread still holds the _SurfaceList monitor.
                        _RenderThread.removeSurface(controller);
                    }
                    return;
                }
            }
        }
    }

//***********************************************************
//  Render thread
//***********************************************************

    /**
     * Owns the EGL context, the preview texture and the surfaces' EGL surfaces. For each preview
     * frame it draws the renderer once per visible surface.
     */
    private static final class RenderThread extends HandlerThread
            implements SurfaceTexture.OnFrameAvailableListener, Renderer.RenderOutput {

        /**
         * Messages run in send order on this thread's looper, so WHAT_INIT, sent in start, runs
         * before any later request.
         */
        private static final int WHAT_INIT = 1;
        private static final int WHAT_CONFIGURE = 2;
        private static final int WHAT_RELEASE_TEXTURE = 3;
        private static final int WHAT_SET_RENDERER = 4;
        private static final int WHAT_ADD_SURFACE = 5;
        private static final int WHAT_REMOVE_SURFACE = 6;
        private static final int WHAT_RELEASE = 7;

        /** Horizontal flip of texture coordinates: s becomes 1 - s. */
        private static final float[] MIRROR = {
                -1, 0, 0, 0,
                 0, 1, 0, 0,
                 0, 0, 1, 0,
                 1, 0, 0, 1};

        /**
         * The owning CameraClient, told whenever a preview texture is made or released.
         */
        private final SurfaceTextureCameraSink _Sink;
        private Renderer _Renderer;
        /**
         * Set in start on the caller's thread and read by every method that sends a message.
         */
        private volatile Handler _Handler;

        /**
         * The EGL state is touched only on this thread.
         */
        private EGLDisplay _Display = EGL14.EGL_NO_DISPLAY;
        private EGLConfig _Config;
        private EGLContext _Context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface _PbufferSurface = EGL14.EGL_NO_SURFACE;

        private SurfaceTexture _SurfaceTexture;
        private final Texture _Texture = new Texture();
        private int _InputWidth;
        private int _InputHeight;
        private Rect _InputCrop;
        /**
         * True only while the renderer is realized against a live texture; unrealizeRenderer
         * checks it, so it never unrealizes twice.
         */
        private boolean _Realized;

        /**
         * Handed to the renderer in realizeRenderer and overwritten in place on every frame.
         */
        private final float[] _TexTransform = new float[16];
        private final float[] _MirroredTransform = new float[16];

        private final ArrayList<CameraSurfaceController> _Controllers = new ArrayList<CameraSurfaceController>();
        /**
         * Set only while _Renderer.draw runs, so beginFrame and endFrame know which surface they
         * serve.
         */
        private CameraSurfaceController _Current;

        RenderThread(SurfaceTextureCameraSink sink, Renderer renderer) {
            super("CameraRender");
            _Sink = sink;
            _Renderer = renderer;
        }

        @Override
        public void start() {
            super.start();
            // getLooper waits until the thread's looper exists, so the handler is ready before
            // start returns; every sending method relies on that.
            _Handler = new Handler(getLooper(), CALLBACK);
            _Handler.sendEmptyMessage(WHAT_INIT);
        }

        void configure(int width, int height, Rect crop) {
            _Handler.obtainMessage(WHAT_CONFIGURE, width, height, crop).sendToTarget();
        }

        /** Returns when the preview texture is gone. */
        void releaseTexture() {
            // Must not be called from this thread, or waitForLooper would block forever.
            _Handler.sendEmptyMessage(WHAT_RELEASE_TEXTURE);
            waitForLooper(_Handler);
        }

        void setRenderer(Renderer renderer) {
            _Handler.obtainMessage(WHAT_SET_RENDERER, renderer).sendToTarget();
        }

        void addSurface(CameraSurfaceController controller) {
            _Handler.obtainMessage(WHAT_ADD_SURFACE, controller).sendToTarget();
        }

        /** Returns when the surface's EGL surface is gone. */
        void removeSurface(CameraSurfaceController controller) {
            _Handler.obtainMessage(WHAT_REMOVE_SURFACE, controller).sendToTarget();
            waitForLooper(_Handler);
        }

        void quitAndJoin() {
            // The release message goes in before quitSafely, so it runs before the looper stops;
            // the join then waits for the EGL teardown to finish.
            _Handler.sendEmptyMessage(WHAT_RELEASE);
            quitSafely();
            ThreadUtil.join(this);
        }

        private final Handler.Callback CALLBACK = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_INIT:
                        doInit();
                        break;
                    case WHAT_CONFIGURE:
                        doConfigure(msg.arg1, msg.arg2, (Rect) msg.obj);
                        break;
                    case WHAT_RELEASE_TEXTURE:
                        doReleaseTexture();
                        break;
                    case WHAT_SET_RENDERER:
                        doSetRenderer((Renderer) msg.obj);
                        break;
                    case WHAT_ADD_SURFACE:
                        // The EGL surface is made later, on the first frame during which the
                        // surface is visible.
                        _Controllers.add((CameraSurfaceController) msg.obj);
                        break;
                    case WHAT_REMOVE_SURFACE: {
                        final CameraSurfaceController controller = (CameraSurfaceController) msg.obj;
                        _Controllers.remove(controller);
                        // Destroyed here, so the wait in removeSurface returns only once nothing
                        // draws on the surface.
                        releaseEGLSurface(controller);
                    }   break;
                    case WHAT_RELEASE:
                        doRelease();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        };

        private void doInit() {
            _Display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            final int[] version = new int[2];
            // Fills version with the major and minor EGL version.
            if (!EGL14.eglInitialize(_Display, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
            }

            // Recordable, so MediaCodec input surfaces take the config.
            final int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] num_config = new int[1];
            // One matching config is asked for; finding none at all is an error.
            if (!EGL14.eglChooseConfig(_Display, attribs, 0, configs, 0, 1, num_config, 0) || num_config[0] == 0) {
                throw new RuntimeException("no EGL config: " + EGL14.eglGetError());
            }
            _Config = configs[0];

            _Context = EGL14.eglCreateContext(_Display, _Config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1 x 1 pbuffer keeps a surface current when no window surface is, so texture work
            // and updateTexImage can run with nothing visible.
            _PbufferSurface = EGL14.eglCreatePbufferSurface(_Display, _Config,
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            makeCurrent(_PbufferSurface);
        }

        /**
         * A new preview texture for a new device; the renderer is realized for its geometry.
         */
        private void doConfigure(int width, int height, Rect crop) {
            // A new device always gets a new texture; the old texture and its renderer state go
            // first.
            doReleaseTexture();

            final int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            // Camera frames need the external OES target; linear filtering and edge clamping are
            // set for sampling it.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            _Texture.id = tex[0];
            _Texture.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

            _SurfaceTexture = new SurfaceTexture(tex[0]);
            _SurfaceTexture.setOnFrameAvailableListener(this);

            _InputWidth = width;
            _InputHeight = height;
            _InputCrop = crop;
            // The renderer is realized before the texture is announced, so it is ready before a
            // session can produce frames.
            realizeRenderer();

            _Sink.onSurfaceTextureAvailable(_SurfaceTexture);
        }

        private void doReleaseTexture() {
            if (_SurfaceTexture == null) {
                return;
            }
            // The pbuffer is made current so the renderer and the texture are released with the
            // context current.
            makeCurrent(_PbufferSurface);
            unrealizeRenderer();
            // The sink hears before the texture is released, and gets the same object it received
            // when the texture appeared.
            _Sink.onSurfaceTextureDestroyed(_SurfaceTexture);
            _SurfaceTexture.release();
            _SurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{_Texture.id}, 0);
        }

        private void doSetRenderer(Renderer renderer) {
            makeCurrent(_PbufferSurface);
            unrealizeRenderer();
            _Renderer = renderer;
            // Without a texture the new renderer is realized at the next configure.
            if (_SurfaceTexture != null) {
                realizeRenderer();
            }
        }

        private void realizeRenderer() {
            // _Realized stays false, so onFrameAvailable draws nothing.
            if (_Renderer == null) {
                return;
            }
            _Renderer.setInputTexture(_Texture);
            _Renderer.setInputSize(_InputWidth, _InputHeight, _InputCrop);
            _Renderer.setInputTransform(_TexTransform);
            _Renderer.setRenderOutput(this);
            _Renderer.realize();
            _Realized = true;
        }

        private void unrealizeRenderer() {
            if (_Realized) {
                _Renderer.unrealize();
                _Realized = false;
            }
        }

        /**
         * Comes on this thread, the looper the texture was made on. Without a renderer the frame
         * is only consumed.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (surfaceTexture != _SurfaceTexture) {
                return;
            }
            makeCurrent(_PbufferSurface);
            _SurfaceTexture.updateTexImage();
            _SurfaceTexture.getTransformMatrix(_TexTransform);
            // MIRROR sits on the right, so texture coordinates are flipped before the camera's own
            // transform applies.
            android.opengl.Matrix.multiplyMM(_MirroredTransform, 0, _TexTransform, 0, MIRROR, 0);

            if (!_Realized) {
                return;
            }

            for (CameraSurfaceController controller : _Controllers) {
                // Hidden surfaces are skipped, and their EGL surface is not made until they show.
                if (!controller.isVisible()) {
                    continue;
                }
                if (controller._EGLSurface == EGL14.EGL_NO_SURFACE) {
                    controller._EGLSurface = EGL14.eglCreateWindowSurface(
                            _Display, _Config, controller._Surface, new int[]{EGL14.EGL_NONE}, 0);
                    // A failed creation is logged and left unset, so it is tried again on the next
                    // frame.
                    if (controller._EGLSurface == null || controller._EGLSurface == EGL14.EGL_NO_SURFACE) {
                        Log.e(TAG, "eglCreateWindowSurface failed: " + EGL14.eglGetError());
                        controller._EGLSurface = EGL14.EGL_NO_SURFACE;
                        continue;
                    }
                }

                _Current = controller;
                makeCurrent(controller._EGLSurface);
                // One renderer serves every surface; only the input transform changes per surface,
                // mirrored or not.
                _Renderer.setInputTransform(controller.isMirrored() ? _MirroredTransform : _TexTransform);
                _Renderer.draw();
                _Current = null;

                final CameraSurfaceController.Callback callback = controller.getCallback();
                if (callback != null) {
                    // Called once the renderer's draw for this surface has returned.
                    callback.onSurfaceRendered();
                }
            }
            // The pbuffer becomes current again, so no window surface stays current between
            // frames.
            makeCurrent(_PbufferSurface);
        }

        @Override
        public void beginFrame() {
            // Draws into the window surface's default framebuffer, sized to the surface and
            // cleared to opaque black.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, _Current.getWidth(), _Current.getHeight());
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        @Override
        public void endFrame() {
            if ((_Current.getFlags() & CameraSurfaceController.FLAG_TIMESTAMP) != 0) {
                // Surfaces flagged for timestamps get the camera frame's timestamp, in
                // nanoseconds, as their presentation time before the swap.
                EGLExt.eglPresentationTimeANDROID(_Display, _Current._EGLSurface, _SurfaceTexture.getTimestamp());
            }
            EGL14.eglSwapBuffers(_Display, _Current._EGLSurface);
        }

        private void makeCurrent(EGLSurface surface) {
            // A failure is only logged, and drawing goes on.
            if (!EGL14.eglMakeCurrent(_Display, surface, surface, _Context)) {
                Log.e(TAG, "eglMakeCurrent failed: " + EGL14.eglGetError());
            }
        }

        private void releaseEGLSurface(CameraSurfaceController controller) {
            if (controller._EGLSurface != EGL14.EGL_NO_SURFACE) {
                // The pbuffer is made current first, so the surface being destroyed is not
                // current.
                makeCurrent(_PbufferSurface);
                EGL14.eglDestroySurface(_Display, controller._EGLSurface);
                controller._EGLSurface = EGL14.EGL_NO_SURFACE;
            }
        }

        private void doRelease() {
            // Teardown runs in reverse of setup: first the texture and renderer, then the window
            // surfaces, then the context is unbound and the pbuffer, context and display are let
            // go.
            doReleaseTexture();
            for (CameraSurfaceController controller : _Controllers) {
                releaseEGLSurface(controller);
            }
            _Controllers.clear();

            EGL14.eglMakeCurrent(_Display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(_Display, _PbufferSurface);
            EGL14.eglDestroyContext(_Display, _Context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(_Display);
        }
    }
}
