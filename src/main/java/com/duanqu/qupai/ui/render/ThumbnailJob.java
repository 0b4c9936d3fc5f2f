/*
 * Extracts a frame near the start of a video file on an AsyncTask and writes it as a JPEG, acting
 * as one queued job of RenderTaskManager. start() launches the background work. onPostExecute runs
 * on the main thread and calls notifyCompletion, which tells the manager only if start() has run.
 */
package com.duanqu.qupai.ui.render;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

import com.duanqu.qupai.utils.BitmapUtil;

class ThumbnailJob extends RenderTaskManager.Job {
    private final String _OutputPath, _InputPath;
    private final int _Width, _Height;
    private final RenderTaskManager _TaskManager;

    ThumbnailJob(RenderTaskManager manager, String input, String output, int w, int h) {
        _TaskManager = manager;
        _InputPath = input;
        _OutputPath = output;
        _Width = w;
        _Height = h;
    }

    @Override
    void start() {
        // _Cancelled is cleared only here, so notifyCompletion reports completion only for a job
        // that was started.
        _Cancelled = false;
        _Task = new ThumbnailTask();
        _Task.execute();
    }

    @Override
    void finish() {
    }

    @Override
    void cancel() {
        if (_Task != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so a cancelled job never reports completion.
            _Task.cancel(false);
            _Task = null;
        }
    }

    private ThumbnailTask _Task;
    private boolean _Cancelled = true;

    void notifyCompletion() {
        _Task = null;
        if (_Cancelled) return;
        _TaskManager.onCompletion(this);
    }

    private final class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(_InputPath);
                // Time 0 with OPTION_CLOSEST_SYNC picks the sync frame nearest the start; a null
                // bitmap writes no file, but completion is still reported.
                Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bitmap != null) {
                    // 计算目标尺寸
                    int w = _Width == 0 ? bitmap.getWidth() : _Width;
                    int h = _Height == 0 ? bitmap.getHeight() : _Height;
                    // For example, a _Width of 0 and a _Height of 200 on a 640x480 frame pass
                    // 640x200; the JPEG quality is 90.
                    BitmapUtil.writeBitmap(_OutputPath, bitmap, w, h, Bitmap.CompressFormat.JPEG, 90);
                }
            } catch (RuntimeException e) {
                // An unusable input writes no file; completion is still reported.
            } finally {
                // The retriever is released whether or not the frame could be read.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyCompletion();
        }
    }
}
