/*
 * Keeps the list of running RecorderTasks, giving each a listener that removes it on completion or
 * error and forwards the event. When such an event leaves the list empty, onCompletion reports
 * that all tasks are done. The newest task is last in the list; join calls stop on each task and
 * release disposes each one.
 */
package com.duanqu.qupai.recorder;

import java.util.ArrayList;

public class RecorderTaskManager {

    public static final String TAG = "RecorderTaskManager";

    private OnCompletionListener _OnCompletionListener;

    public interface OnCompletionListener {

        /**
         * The only error code used; every task error is reported with it.
         */
        int ERROR_NOMEM = 1;
        public void onRecorderTaskCompletion(RecorderTask task);
        public void onCompletion(RecorderTaskManager self);
        public void onRecorderTaskError(RecorderTask task, int error_code);
    }

    /**
     * 设置录制完成回调
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        _OnCompletionListener = listener;
    }


    private ArrayList<RecorderTask> _RecorderTaskList = new ArrayList<RecorderTask>();;

    public RecorderTaskManager() {

    }

    public RecorderTask addRecorderTask() {
        RecorderTask task = new RecorderTask();

        task.setFeedbackListener(new RecorderTask.OnFeedbackListener() {
            @Override public void OnCompletion(RecorderTask task1) {

                // Removal comes before the listener runs, so isCompleted and getLastRecorderTask
                // already leave out the finished task inside the callback.
                _RecorderTaskList.remove(task1);

                _OnCompletionListener.onRecorderTaskCompletion(task1);

                if (_RecorderTaskList.size() == 0) {

                    _OnCompletionListener.onCompletion(RecorderTaskManager.this);
                }
            }

            @Override public void OnError(RecorderTask task) {

                _RecorderTaskList.remove(task);

                _OnCompletionListener.onRecorderTaskError(task, OnCompletionListener.ERROR_NOMEM);

                if (_RecorderTaskList.size() == 0) {

                    _OnCompletionListener.onCompletion(RecorderTaskManager.this);
                }
            }
        });
        _RecorderTaskList.add(task);

        return task;
    }

    /**
     * 获取最近一次录制视频编辑任务
     */
    public RecorderTask getLastRecorderTask() {
        if(_RecorderTaskList.isEmpty())return null;
        return _RecorderTaskList.get(_RecorderTaskList.size() - 1);
    }

    /**
     * Disposes the task before removing it from the list.
     */
    public void removeRecorderTask(RecorderTask task) {
        int task_count = _RecorderTaskList.size();

        if (task_count == 0)return;

        task.dispose();

        _RecorderTaskList.remove(task);
    }

    /**
     * Drops the newest task, e.g. with tasks [A, B, C] it disposes C and leaves [A, B].
     */
    public void removeLastRecorderTask() {

        int task_count = _RecorderTaskList.size();
        if (task_count == 0)return;

        RecorderTask task = _RecorderTaskList.get(task_count - 1);
        task.dispose();

        _RecorderTaskList.remove(task);
    }


    public boolean isCompleted() {

        return _RecorderTaskList.size() == 0;
    }

    /**
     * 标记所有的Task应该停止工作
     */
    public void join() {

        if(_RecorderTaskList.isEmpty())return;

        for (RecorderTask i : _RecorderTaskList) {

            i.stop();
        }
    }

    /**
     * Disposes each listed task without taking it out of the list.
     */
    public void release() {

        if(_RecorderTaskList.isEmpty())return;

        for(RecorderTask i : _RecorderTaskList) {

            i.dispose();
        }
    }
}
