package com.duanqu.qupai.face.faceplusplus;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.utils.Assert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scheduler of the FacePP face detect tasks. it keeps the list of tasks that are
 * still processing, removes and disposes a task when it completes, and answers
 * face queries from the task covering the requested time.
 */

public class FaceDetectTaskManager {

    public static final String TAG = "FaceDetectTaskManager";

    private List<FaceDetectTask> _TaskList;
    private boolean _HaveFace = false;

    public FaceDetectTaskManager() {
        _TaskList = new ArrayList<FaceDetectTask>();
    }

    public boolean getHaveFace() {
        return _HaveFace;
    }

    /**
     * create detect task, set onCompletionListener to it. after task is finished,
     * stop and dispose the task, and remove it from existed task list. use assert
     * to ensure the removing succeeded.
     */
    public FaceDetectTask addFaceDetectTask() {
        FaceDetectTask task = new FaceDetectTask();
        FaceDetectTask.OnCompletionListener listener = new FaceDetectTask.OnCompletionListener() {
            @Override
            public void OnCompletion(FaceDetectTask p) {
                p.stop();
                p.dispose();
                // The completed task must still be in the list; if it was removed twice, the
                // assert fails.
                boolean ret = _TaskList.remove(p);
                Assert.assertTrue(ret);
            }
            @Override
            public void OnHaveFace(FaceDetectTask p) {
                // Once set, the flag is never reset, even after the task that set it is removed.
                _HaveFace = true;
            }
        };

        task.setCompletionListener(listener);
        _TaskList.add(task);
        return task;
    }
/**
 * remove facePP task related to this video file
 * if no such task is in _TaskList, remove the facePP file related to the
 * video file when the video file no longer exists.
 */
    public void removeTaskByVideoFile(String videofile){
        // A task still in progress for this video is aborted; only when no task exists is the
        // leftover result file removed.
        FaceDetectTask task = findFaceDetectTaskByVideoFile(videofile);
        if(task != null){
            this.abortFaceDetectTask(task);
        }else{
            this.removeFaceFile(videofile);
        }
    }

    /**
     *if task is still running, just abort it
     */
    public void abortFaceDetectTask(FaceDetectTask task ){
        task.abort();

    }

    /**
     * remove file video.mp4.facePP ( when video.mp4 does not exist)
     */
    public void removeFaceFile(String videofile){
        File videoFile =new File(videofile);
        File faceFile = new File(videofile+".facePP");
        // The result file is deleted only once its video is gone, and a failed delete trips the
        // assert.
        if(!videoFile.exists() && faceFile.exists()){
            boolean res = faceFile.delete();
            Assert.assertTrue(res);
        }
    }

    /**
     * iterate _TaskList, see if the video file is same as video, return task
     * if found.
     */
    public FaceDetectTask findFaceDetectTaskByVideoFile(String videofile) {
        for (FaceDetectTask task:_TaskList
                ) {
            // Compares each task's video path by equals, so a task with a null video file would
            // throw here.
            if(task.getVideoFile().equals(videofile))
                return task;
        }
        return null;
    }

    /**
     * if there is no active tasks now, it means all tasks have completed.
     */
    public boolean finish() {
        // An empty list means every task has completed and been removed on completion, or none was
        // ever added.
        if(_TaskList.size() <= 0)
            return true;
        return false;
    }

    /**
     * give a time point: timeNano, find out the task covering it in _TaskList and
     * return its face of the given id.
     */
    public Face getFrontFace(long timeNano, int id) {
        // Unlike the other queries, this asserts a task exists rather than returning null on an
        // empty list.
        Assert.assertGreaterThan(_TaskList.size(), 0);
        for (FaceDetectTask task:_TaskList) {
            // Each task's time range is half-open: a time equal to the finish time belongs to the
            // next clip's task. The first matching task answers.
            if(timeNano>= task.getVideoStartTime() && timeNano< task.getVideoFinishTime()) {
                return task.getFrontFace(timeNano, id);
            }
        }
        return null;
    }

    public boolean haveFace(long timeNano) {
        if(_TaskList.size() == 0)
            return false;//no task processing now.
        for (FaceDetectTask task:_TaskList) {
            if(timeNano>= task.getVideoStartTime() && timeNano< task.getVideoFinishTime()) {
                return task.haveFace(timeNano);
            }
        }
        return false;
    }

    public FaceSet getFrontFaceSet(long timeNano) {
        if(_TaskList.size() == 0)
            return null;
        for (FaceDetectTask task:_TaskList) {
            if(timeNano>= task.getVideoStartTime() && timeNano< task.getVideoFinishTime()) {
                return task.getFrontFaceSet(timeNano);
            }
        }
        return null;
    }

    public FaceSet getBackFaceSet(long timeNano) {
        if(_TaskList.size() == 0)
            return null;
        for (FaceDetectTask task:_TaskList) {
            if(timeNano>= task.getVideoStartTime() && timeNano< task.getVideoFinishTime()) {
                return task.getBackFaceSet(timeNano);
            }
        }
        return null;
    }
}
