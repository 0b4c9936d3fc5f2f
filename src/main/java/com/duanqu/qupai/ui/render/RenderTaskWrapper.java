/*
 * Adapts an engine RenderTask to the manager's job queue by registering as the task's listener. It
 * maps the task's render time into the manager's progress range and reports completion to the
 * manager only once.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.frontend.android.RenderTask;

public class RenderTaskWrapper extends RenderTaskManager.Job implements RenderTask.OnRenderTaskListener {

    private int _ProgressStart, _ProgressTotal;
    private final RenderTaskManager _Manager;
    private RenderTask _Task;

    public RenderTaskWrapper(RenderTaskManager manager, RenderTask task, int progressStart, int progressTotal) {
        _Manager = manager;
        _Task = task;
        _Task.setOnRenderTaskListener(this);
        _ProgressStart = progressStart;
        _ProgressTotal = progressTotal;
    }


    @Override
    void start() {
        _Task.start();
    }

    @Override
    void finish() {
        _Task.stop();
        _Task.dispose();
    }

    @Override
    void cancel() {
        _Task.stop();
        _Task.dispose();
    }

    private boolean _Completed = false;

    @Override
    public void onCompletion(RenderTask task) {
        // Repeated completion callbacks are ignored, so the manager advances only one step per
        // task.
        if (_Completed) return;
        _Manager.onCompletion(this);
        _Completed = true;
    }

    @Override
    public void onProgress(RenderTask task, float time) {
        // For example, a start of 50, a total of 40 and a time of 2.5 out of a duration of 10 give
        // 50 + 0.25 * 40 = 60; the int cast truncates any fraction.
        int progress = (int) (_ProgressStart + (time / _Task.getDuration()) * _ProgressTotal);
        _Manager.onProgress(this, progress);
    }

}
