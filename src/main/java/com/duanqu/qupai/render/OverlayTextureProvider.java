/*
 * Feeds a looping overlay video into a GL texture. realize builds an external OES texture, wraps
 * it in a SurfaceTexture and a Surface, and points a MediaPlayer at that Surface. start and stop
 * drive playback, and update latches each decoded frame on the GL thread. The data source is read
 * only at realize. unrealize frees the player, surface and texture in reverse order of creation,
 * so the provider can be realized again with a new path, while release only clears the path.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.duanqu.qupai.gl.GLES20Util;
import com.duanqu.qupai.gl.Texture;

import java.io.IOException;

/**
 * Plays an overlay video, looping, into an external OES texture through a SurfaceTexture. The
 * path is a file path or an "assets://" URI. realize and unrealize need the GL context current.
 */
class OverlayTextureProvider {

    private static final String TAG = "OverlayTextureProvider";

    private final AssetManager _Assets;

    private String          _Path;
    private Texture         _Texture;
    private SurfaceTexture  _SurfaceTexture;
    private Surface         _Surface;
    /**
     * Null whenever the provider is not realized or the source failed to open; every playback
     * method checks for that.
     */
    private MediaPlayer     _Player;

    OverlayTextureProvider(AssetManager assets) {
        _Assets = assets;
    }

    /**
     * Takes effect at the next realize.
     */
    void setDataSource(String path) {
        _Path = path;
    }

    /**
     * Creates the texture and prepares the player; the listener hears of each new frame. A
     * provider that is already realized keeps its texture and player.
     */
    void realize(SurfaceTexture.OnFrameAvailableListener listener) {
        // A second realize only swaps the listener, so a path set since the first realize stays
        // unused until unrealize and realize run.
        if (_SurfaceTexture != null) {
            _SurfaceTexture.setOnFrameAvailableListener(listener);
            return;
        }

        _Texture = new Texture();
        // The external OES target is the kind of texture a SurfaceTexture writes video frames
        // into; shaders that sample it need samplerExternalOES.
        _Texture.target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        _Texture.id = GLES20Util.genTexture();
        GLES20.glBindTexture(_Texture.target, _Texture.id);
        // Linear filtering is set for both minifying and magnifying, and the texture is unbound
        // afterwards so later GL code does not find it still bound.
        GLES20.glTexParameteri(_Texture.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(_Texture.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(_Texture.target, 0);

        _SurfaceTexture = new SurfaceTexture(_Texture.id);
        _SurfaceTexture.setOnFrameAvailableListener(listener);
        _Surface = new Surface(_SurfaceTexture);

        _Player = new MediaPlayer();
        _Player.setSurface(_Surface);
        _Player.setLooping(true);
        try {
            setPlayerSource(_Player, _Path);
            _Player.prepare();
        } catch (IOException | RuntimeException e) {
            // Without a playable source the provider stays realized but never plays.
            Log.e(TAG, "failed to open overlay: " + _Path, e);
            _Player.release();
            _Player = null;
        }
    }

    private void setPlayerSource(MediaPlayer player, String path) throws IOException {
        final Uri uri = Uri.parse(path);
        if ("assets".equals(uri.getScheme())) {
            final AssetFileDescriptor afd = _Assets.openFd(uri.getHost() + uri.getPath());
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closing right after setDataSource is allowed because the player keeps its own
                // duplicate of the descriptor.
                afd.close();
            }
        } else {
            player.setDataSource(path);
        }
    }

    void start() {
        // The guards turn start and stop into no-ops when the source failed to open or playback is
        // already in that state. stop pauses, so the next start resumes from the same position.
        if (_Player != null && !_Player.isPlaying()) {
            _Player.start();
        }
    }

    void stop() {
        if (_Player != null && _Player.isPlaying()) {
            _Player.pause();
        }
    }

    boolean isPlaying() {
        return _Player != null && _Player.isPlaying();
    }

    /**
     * Latches the newest frame into the texture and writes its texture transform into the given
     * 16-float array.
     */
    void update(float[] transform) {
        // Must run on the thread whose GL context owns the texture, and only while realized. The
        // matrix maps texture coordinates onto the latched frame, which may be cropped or flipped.
        _SurfaceTexture.updateTexImage();
        _SurfaceTexture.getTransformMatrix(transform);
    }

    Texture getTexture() {
        return _Texture;
    }

    void unrealize() {
        // The player goes first so it stops writing into the Surface before the Surface and
        // SurfaceTexture are released. The texture is deleted last and needs the GL context
        // current.
        if (_Player != null) {
            _Player.release();
            _Player = null;
        }
        if (_Surface != null) {
            _Surface.release();
            _Surface = null;
        }
        if (_SurfaceTexture != null) {
            _SurfaceTexture.release();
            _SurfaceTexture = null;
        }
        if (_Texture != null) {
            GLES20.glDeleteTextures(1, new int[]{_Texture.id}, 0);
            _Texture = null;
        }
    }

    /**
     * Forgets the data source; a released provider plays nothing until a new one is set.
     */
    void release() {
        _Path = null;
    }
}
