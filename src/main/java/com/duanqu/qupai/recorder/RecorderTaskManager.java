/*
 * Keeps a list of recorder tasks that are still running. Each task's status callback takes it off
 * the list and reports to one completion listener: a finished task is stopped and disposed first,
 * and an out-of-memory task gets an error report. Once the list is empty, the listener also gets
 * onCompletion. The listener must be set before any task reports a status, because the callbacks
 * call it without a null check.
 */
package com.duanqu.qupai.recorder;

import java.util.ArrayList;

public class RecorderTaskManager {
    public  static final String TAG = "RecorderTaskManager";

    /**
     * Tasks in the order they were added, so the last element is the newest task.
     */
    private ArrayList<RecorderTask> _RecorderTaskList = new ArrayList<RecorderTask>();

    private OnCompletionListener _OnCompletionListener;

    public void setOnCompletionListener(OnCompletionListener l){
        _OnCompletionListener = l;
    }

    public  RecorderTask addRecorderTask(){
        RecorderTask task = new RecorderTask();

        task.setFeedbackListener(new RecorderTask.OnFeedbackListener() {
            @Override
            public void OnNetworkBandwidth(RecorderTask task, int size, int speed) {

            }

            @Override
            public void OnStatusChange(RecorderTask task, int status) {
                // Every status change removes the task from the list, including statuses other
                // than 4 and -12. So any status counts toward emptying the list.
                _RecorderTaskList.remove(task);

                // 4: task finished, -12: out of memory
                if (status == 4){
                    task.stop();
                    task.dispose();

                    _OnCompletionListener.onRecorderTaskCompletion(task);
                } else if (status == -12){
                    _OnCompletionListener.onRecorderTaskError(task,
                            OnCompletionListener.ERROR_NOMEM);
                }

                // Runs after the per-task report, so the listener hears about the last task before
                // it hears onCompletion.
                if (_RecorderTaskList.size() == 0){
                    _OnCompletionListener.onCompletion(RecorderTaskManager.this);
                }
            }
        });

        _RecorderTaskList.add(task);

        return task;
    }

    public RecorderTask getLastRecorderTask(){
        if(_RecorderTaskList.isEmpty()) {
            return null;
        }

        return _RecorderTaskList.get(_RecorderTaskList.size() - 1);
    }

    public void removeRecorderTask(RecorderTask task){
        int task_count = _RecorderTaskList.size();
        // On an empty list the task is returned untouched and not disposed. On a non-empty list it
        // is disposed even if it is not in the list.
        if (task_count == 0){
            return;
        }

        task.dispose();
        _RecorderTaskList.remove(task);
    }

    public void removeLastRecorderTask(){
        int task_count = _RecorderTaskList.size();
        if (task_count == 0){
            return;
        }

        RecorderTask task = _RecorderTaskList.get(task_count - 1);
        task.dispose();
        _RecorderTaskList.remove(task);
    }

    public boolean isCompleted(){
        return _RecorderTaskList.size() == 0;
    }

    /**
     * Only asks each task to stop. It does not wait and does not remove tasks, so isCompleted
     * stays false until they report.
     */
    public void join(){
        if(_RecorderTaskList.isEmpty()) {
            return;
        }

        for(RecorderTask task:_RecorderTaskList ){
            task.stop();
        }
    }

    /**
     * Disposes every task but leaves the list as it is.
     */
    public void release(){
        if(_RecorderTaskList.isEmpty()) {
            return;
        }

        for(RecorderTask task:_RecorderTaskList ){
            task.dispose();
        }
    }

    public static interface OnCompletionListener{
        public static final int ERROR_NOMEM = 1;

        void onCompletion(RecorderTaskManager mgr);

        void onRecorderTaskCompletion(RecorderTask task);

        void onRecorderTaskError(RecorderTask task, int what);
    }
}
