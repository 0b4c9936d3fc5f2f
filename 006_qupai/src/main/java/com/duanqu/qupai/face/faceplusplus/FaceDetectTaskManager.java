/*
 * Keeps the list of face detection tasks, each covering a half-open time range on the session
 * timeline. Each task gets a completion listener that stops it, disposes it and removes it from
 * the list, so the list holds only tasks that have not completed. Face queries go to the first
 * task whose range contains the timestamp, and finish reports true once the list is empty.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.content.Context;
import android.widget.Toast;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.utils.Assert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceDetectTaskManager {
    public static final String TAG = "FaceDetectTaskManager";
    private List<FaceDetectTask> _TaskList;
    /**
     * Used only for a completion toast showing the detection time; null means no toast.
     */
    private Context _TestContext;

    public void setContext(Context context) {
        _TestContext = context;
    }

    public FaceDetectTaskManager() {
        _TaskList = new ArrayList<FaceDetectTask>();
    }

    public FaceDetectTask addFaceDetectTask() {
        FaceDetectTask task = new FaceDetectTask();
        FaceDetectTask.OnCompletionListener listener = new FaceDetectTask.OnCompletionListener(){
            @Override
            public void OnCompletion(FaceDetectTask task) {
                // Stop and dispose come before removal; the assertion requires the task to still
                // be in the list, so a task must complete only once.
                task.stop();
                task.dispose();
                boolean ret = _TaskList.remove(task);
                Assert.assertTrue(ret);
                if (_TestContext != null) {
                    CharSequence content = "Face Detect Time: " + task.getDuration();
                    Toast.makeText(_TestContext,content,Toast.LENGTH_LONG).show();
                }
            }
        };
        task.setCompletionListener(listener);
        _TaskList.add(task);
        return task;
    }

    /**
     * A task still running for the file is only aborted and keeps its list entry; with no task,
     * the ".facePP" output file is deleted instead.
     */
    public void removeTaskByVideoFile(String videofile) {
        FaceDetectTask task = findFaceDetectTaskByVideoFile(videofile);
        if (task != null) {
            abortFaceDetectTask(task);
            return;
        }
        removeFaceFile(videofile);
    }

    public void abortFaceDetectTask(FaceDetectTask task) {
        task.abort();
    }

    public void removeFaceFile(String videofile) {
        File file = new File(videofile + ".facePP");
        if (file.exists()) {
            boolean res = file.delete();
            Assert.assertTrue(res);
        }
    }

    public FaceDetectTask findFaceDetectTaskByVideoFile(String videofile) {
        for (FaceDetectTask task : _TaskList) {
            if (task.getVideoFile().equals(videofile)) {
                return task;
            }
        }
        return null;
    }

    public boolean finish() {
        final int count = _TaskList.size();
        // True when every added task has completed, or none was added.
        if (count <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: timestamp 1000 and delta 40 check 1000, then 960, then 1040, stopping at the first
     * face found.
     */
    public boolean haveFace(long timestamp, int faceIndex, int timeDelta) {
        if (getFace(timestamp, faceIndex)!= null) return true;
        if (getFace(timestamp-timeDelta, faceIndex) != null) return true;
        if (getFace(timestamp+timeDelta, faceIndex) != null) return true;
        return false;
    }

    public Face getFace(long timestamp, int faceIndex) {
        // Requires at least one task, while getFaceSet returns null on an empty list. The range is
        // half-open, so a timestamp equal to one task's finish falls to the next task.
        Assert.assertGreaterThan(_TaskList.size(), 0);
        for (FaceDetectTask task : _TaskList) {
            if (timestamp >= task.getVideoStartTime() &&
                    timestamp < task.getVideoFinishTime()) {
                return task.getFace(timestamp, faceIndex);
            }
        }
        return null;
    }

    public Face getBigFace(long timestamp) {
        Assert.assertGreaterThan(_TaskList.size(), 0);
        for (FaceDetectTask task : _TaskList) {
            if (timestamp >= task.getVideoStartTime() &&
                    timestamp < task.getVideoFinishTime()) {
                return task.getBigFace(timestamp);
            }
        }
        return null;
    }

    public FaceSet getFaceSet(long timestamp) {
        if (_TaskList.size() == 0) {
            return null;
        }
        Assert.assertGreaterThan(_TaskList.size(),0);
        for (FaceDetectTask task : _TaskList) {
            if (timestamp >= task.getVideoStartTime() &&
                    timestamp < task.getVideoFinishTime()) {
                return task.getFaceSet(timestamp);
            }
        }
        return null;
    }


}
