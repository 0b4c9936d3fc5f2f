/*
 * Passes timing settings to an AnimationPlayer and draws what it reports onto a TextureView from
 * one shared background thread. While running, a repeating runnable maps the current position to a
 * source time and decodes that frame only when it differs from the last one drawn. When not
 * running, each change posts one forced still-frame draw. The surface flag, the retriever and the
 * last drawn time are shared between the UI and worker threads under one lock.
 */
package com.duanqu.qupai.player.play;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;
import java.util.List;

/**
 * Shows an overlay animation (a video file of frames) on a TextureView. While started, a worker
 * thread draws, about 25 times a second, the source frame that the AnimationPlayer timing gives
 * for the current position, scaled to the view and mirrored when asked; while paused or stopped
 * it shows the frame of the position it holds.
 */
public class AnimPlayerView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "AnimPlayerView";

    /**
     * 40 ms between frame attempts, i.e. 1000 / 40 = 25 per second.
     */
    private static final long FRAME_INTERVAL = 40;

    private final TextureView _View;
    private final AnimationPlayer _Player = new AnimationPlayer();

    private String _AnimationPath;
    /**
     * Volatile because setMirror writes it on the caller's thread without the lock, and drawFrame
     * reads it on the worker thread.
     */
    private volatile boolean _Mirror;

    /**
     * Guards the surface and the frame source between the UI thread and the worker thread.
     */
    private final Object _Lock = new Object();
    private boolean _SurfaceAvailable;
    private MediaMetadataRetriever _Retriever;
    /**
     * Source time of the last frame posted, in milliseconds. -1 means nothing has been drawn yet,
     * so the next draw cannot be skipped as a repeat.
     */
    private long _DrawnSourceTime = -1;

    public AnimPlayerView(TextureView view) {
        _View = view;
        _View.setOpaque(false);
        _View.setSurfaceTextureListener(this);
        // Reads the current state, since the surface may already be available when the listener is
        // attached.
        _SurfaceAvailable = _View.isAvailable();
    }

    public void setAnimationBlocks(List<AnimationBlock> blocks) {
        _Player.setAnimationBlocks(blocks);
    }

    public void setDefaltDuration(long duration) {
        _Player.setDefaltDuration(duration);
    }

    public void setPlayTime(long start, long end) {
        _Player.setPlayTime(start, end);
        // A new span changes which frame the current position maps to, so the still frame is
        // refreshed.
        redraw();
    }

    public void setPreview(boolean value) {
        _Player.setPreview(value);
    }

    public void setOnVideoPlayListener(AnimationPlayer.VideoPlay listener) {
        _Player.setOnVideoPlayListener(listener);
    }

    public void setExternalClock(Clock clock) {
        _Player.setExternalClock(clock);
    }

    public void setMirror(boolean value) {
        _Mirror = value;
        redraw();
    }

    public String getAnimationPath() {
        return _AnimationPath;
    }

    /**
     * @param path a file path, a file: uri or an assets:// uri
     */
    public void setAnimationPath(final String path) {
        _AnimationPath = path;
        // The file is opened on the worker thread, before any frame of it is drawn.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (_Lock) {
                    // The old retriever is released under the lock, so drawFrame cannot decode
                    // from it while it is being released.
                    releaseRetriever();
                    _Retriever = openRetriever(path);
                    // Resetting the drawn time lets the next frame draw even when its source time
                    // matches one from the previous file.
                    _DrawnSourceTime = -1;
                }
            }
        });
        // Posted after the open runnable on the same thread, so the still frame sees the new
        // retriever.
        redraw();
    }

    private MediaMetadataRetriever openRetriever(String path) {
        if (path == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final Uri uri = Uri.parse(path);
        try {
            if ("assets".equals(uri.getScheme())) {
                String asset_path = uri.getHost() + uri.getPath();
                AssetFileDescriptor afd = _View.getContext().getAssets().openFd(asset_path);
                try {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(path);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open animation: " + path, e);
            release(retriever);
            return null;
        }
        return retriever;
    }

    private void releaseRetriever() {
        if (_Retriever != null) {
            release(_Retriever);
            _Retriever = null;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e(TAG, "release", e);
        }
    }

    /**
     * @return the position in the overlay's play span, in milliseconds
     */
    public long getCurrentPosition() {
        return _Player.getCurrentPosition();
    }

    public void start() {
        _Player.start();
        final Handler handler = getHandler();
        // Removing first keeps a single frame loop when start is called again while running.
        handler.removeCallbacks(_FrameRunnable);
        handler.post(_FrameRunnable);
    }

    public void pause() {
        _Player.pause();
        getHandler().removeCallbacks(_FrameRunnable);
        redraw();
    }

    /**
     * Stops the animation and rewinds it; it can be started again.
     */
    public void stop() {
        _Player.stop();
        getHandler().removeCallbacks(_FrameRunnable);
        redraw();
    }

    /**
     * One worker thread decodes and draws the frames of every animation.
     */
    private static Handler sHandler;

    /**
     * Created lazily on first use and shared by every instance; synchronized so that two first
     * calls make only one thread.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    private final Runnable _FrameRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame(false);
            // Reschedules only while the player runs, so pause or stop ends the loop even if a
            // frame was already queued.
            if (_Player.isRunning()) {
                getHandler().postDelayed(this, FRAME_INTERVAL);
            }
        }
    };

    private final Runnable _StillFrameRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame(true);
        }
    };

    /**
     * Draws the frame of the current position once, when not running (a still frame).
     */
    private void redraw() {
        // Posts only when idle, because while running the frame loop does the drawing.
        if (!_Player.isRunning()) {
            final Handler handler = getHandler();
            handler.removeCallbacks(_StillFrameRunnable);
            handler.post(_StillFrameRunnable);
        }
    }

    private void drawFrame(boolean force) {
        synchronized (_Lock) {
            if (!_SurfaceAvailable || _Retriever == null) {
                return;
            }
            // Maps the position to a source time through the player's sections; e.g. with no
            // sections and a 3000 ms default duration, position 4500 gives 1500.
            final long source_time = _Player.getSourceTime(_Player.getCurrentPosition());
            // Unforced draws skip a frame already shown, which saves a decode on every 40 ms tick
            // while the source time stays the same.
            if (!force && source_time == _DrawnSourceTime) {
                return;
            }

            // getFrameAtTime takes microseconds, hence the times 1000. OPTION_CLOSEST picks the
            // nearest frame rather than only the nearest sync frame.
            final Bitmap frame = _Retriever.getFrameAtTime(source_time * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);
            final Canvas canvas = _View.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                // The canvas is cleared to transparent first, so a null frame leaves an empty
                // overlay rather than the previous picture.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                if (frame != null) {
                    final float w = canvas.getWidth();
                    final float h = canvas.getHeight();
                    if (_Mirror) {
                        // Scaling x by -1 around the centre flips the image left to right in
                        // place.
                        canvas.scale(-1f, 1f, w / 2, h / 2);
                    }
                    canvas.drawBitmap(frame, null, new RectF(0, 0, w, h), null);
                }
            } finally {
                _View.unlockCanvasAndPost(canvas);
            }
            // Set only after a post; an early return on a null canvas keeps the old value, so the
            // next tick tries again.
            _DrawnSourceTime = source_time;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (_Lock) {
            _SurfaceAvailable = true;
            _DrawnSourceTime = -1;
        }
        redraw();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        redraw();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (_Lock) {
            _SurfaceAvailable = false;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
