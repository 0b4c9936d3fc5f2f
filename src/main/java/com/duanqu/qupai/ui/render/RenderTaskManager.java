/*
 * Runs queued render jobs one at a time and reports progress and overall completion to a listener.
 * Tasks are added to a deque, and start takes the first job, starts it and marks it active. When a
 * job reports completion, a message is posted to a Handler. The Handler's callback finishes the
 * active jobs and then either starts the next queued job or reports the time since start. stop
 * cancels queued and active jobs and empties both collections.
 */
package com.duanqu.qupai.ui.render;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.frontend.android.RenderTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class RenderTaskManager {

    private static final String TAG = "RenderTaskManager";
    private Deque<Job> _RenderTaskDeque = new ArrayDeque<>();
    private ArrayList<Job> _ActiveJobList = new ArrayList<Job>();
    private long _StartTimestamp;
    private OnRenderTaskListener _OnRenderTaskListener;

    private static final int WHAT_SINGLE_RENDER_TASK_COMPLETION = 1;
    /**
     * One static callback serves every manager because the manager travels in msg.obj. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    private static Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final RenderTaskManager self = (RenderTaskManager) msg.obj;
            switch (msg.what) {
            case WHAT_SINGLE_RENDER_TASK_COMPLETION:
                self.handleSingleTaskCompletion();
                break;
            }
            return false;
        }
    };
    /**
     * new Handler(Callback) binds to the Looper of the thread that creates the manager, so
     * completion handling runs on that thread rather than on the thread that reported completion.
     */
    private Handler _Handler = new Handler(CALLBACK);



    public interface OnRenderTaskListener {

        void onRenderTaskProgress(int progress);

        void onRenderTaskCompletion(long elapsed_time);

    }

    public void setOnRenderTaskListener(OnRenderTaskListener listener) {
        _OnRenderTaskListener = listener;
    }

    public void onProgress(Job wrapper, int progress) {

        // Progress is passed straight to the listener, so a listener must be set before any job
        // starts.
        _OnRenderTaskListener.onRenderTaskProgress(progress);

    }

    void onCompletion(Job wrapper) {
        _Handler.obtainMessage(WHAT_SINGLE_RENDER_TASK_COMPLETION, this).sendToTarget();
    }

    public void start() {
        // The elapsed time given to the listener is measured from here. removeFirst throws if no
        // job was added.
        _StartTimestamp = System.nanoTime();

        final Job job = _RenderTaskDeque.removeFirst();
        job.start();
        _ActiveJobList.add(job);
    }
    public void stop() {
        for (Job job : _RenderTaskDeque) {
            job.cancel();
        }
        _RenderTaskDeque.clear();

        for (Job job : _ActiveJobList) {
            job.cancel();
        }
        _ActiveJobList.clear();
    }

    public void addTask(RenderTask task, int prog_start, int prog_sum) {
        final RenderTaskWrapper wrapper = new RenderTaskWrapper(this, task, prog_start, prog_sum);
        _RenderTaskDeque.add(wrapper);
    }

    public void enableExtractThumbnailTask(String input_path, String output_path, int w, int h) {
        _RenderTaskDeque.add(new ThumbnailJob(this, input_path, output_path, w, h));
    }

    private void complete() {
        final long time_diff = System.nanoTime() - _StartTimestamp;

        if (_OnRenderTaskListener != null) {
            _OnRenderTaskListener.onRenderTaskCompletion(time_diff);
        }
    }

    void handleSingleTaskCompletion() {

        for (Job job : _ActiveJobList) {
            // Only one job is active at a time, so this finishes the job that just reported before
            // the next one starts.
            job.finish();
        }
        _ActiveJobList.clear();

        if (_RenderTaskDeque.isEmpty()) { // 所有任务都完成
            complete();
        } else {
            final Job job = _RenderTaskDeque.removeFirst();
            job.start();
            _ActiveJobList.add(job);
        }
    }

    abstract static class Job {

        abstract void start();

        abstract void finish();

        abstract void cancel();

    }
}
