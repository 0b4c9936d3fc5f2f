/*
 * Binds to FaceDetectService and uses the task manager and wrapper list from its binder to place
 * each recorded clip on one timeline and to answer face queries by timeline time. On a recorder
 * session event, update walks the clips while summing their durations, gives each clip a wrapper
 * with its start and finish offsets, and starts a native detection task for clips not yet
 * detected. Queries find the wrapper for the timestamp, subtract its start to get clip-local time,
 * and read a saved template first, falling back to the running tasks. Binding is asynchronous, so
 * until onServiceConnected runs the manager and list are null and most calls return null, false or
 * 0.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.FacesWrapper;
import com.duanqu.qupai.face.FacialAnalysis;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

import java.io.File;
import java.util.List;

public class FaceDetectClient implements ServiceConnection, FacialAnalysis, Observer {
    public static final String TAG = "FaceDetect";
    /**
     * Set in onServiceConnected and cleared on disconnect; null-checked by most methods.
     */
    private FaceDetectTaskManager _Manager;
    /**
     * The service's own list object, so adds and removes here change the service's state directly.
     */
    private List<FacesWrapper> _WrapperList;

    private final FaceToolSets _Tools = new FaceToolSets();
    private final MatrixUtil _Util = new MatrixUtil();


    /**
     * Handed to the task manager, which uses it to show a toast when a task completes.
     */
    private Context _TestContext;

    public void onCreate(Context context) {
        _TestContext = context;
        Intent intent = new Intent(context, FaceDetectService.class);
        // BIND_AUTO_CREATE starts the service if needed; the manager and list arrive later in
        // onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only because the service is in this process and returns its LocalBinder.
        FaceDetectService.LocalBinder binder = (FaceDetectService.LocalBinder) service;
        _Manager = binder.getTaskManager();
        _WrapperList = binder.getTemplateWrapperList();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _Manager = null;
        _WrapperList = null;
    }

    public FaceDetectTask addFaceDetectTask() {
        if (_Manager == null) return null;
        return _Manager.addFaceDetectTask();
    }
    
    public void removeTaskByVideoFile(String videofile) {
        if (_Manager == null) return;
        _Manager.removeTaskByVideoFile(videofile);
    }

    public void removeTemplateWrapper(String videofile) {
        if (_WrapperList == null||_WrapperList.size() ==0) return;
        for (FacesWrapper wrapper : _WrapperList) {
            if (wrapper.videoFile.equals(videofile)) {
                // Breaking right after the remove stops the for-each from touching the modified
                // list, which would throw ConcurrentModificationException; only the first matching
                // wrapper is removed.
                _WrapperList.remove(wrapper);
                break;
            }
        }
    }

    @Override
    public FaceSet getFaceSet(long timenano) {
        if (_Manager == null) return null;

        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timenano);
        if (wrapper == null) {
            return null;
        }
        //priority1: find in template file
        FaceTemplate template = _Tools.readFaceTemplate(wrapper.videoFile);
        if (template != null) {
            // Example: a wrapper starting at 3,000,000,000 and a query at 3,500,000,000 look up
            // 500,000,000 into the clip.
            return _Tools.findFaceSet(template, timenano - wrapper.startTimeNano);
        }
        //priority2: find in detect task
        return _Manager.getFaceSet(timenano - wrapper.startTimeNano);
    }

    /**
     * Holds the face returned by the previous getFace call.
     */
    Face _CurFace;
    @Override
    public Face getFace(long timenano, int faceId) {
        long startTime = System.nanoTime();
        if (_Manager == null || _WrapperList == null) {
            return null;
        }
        Face f = null;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timenano);
        if (wrapper == null) {
            return null;
        } else {
            // The template is read once and cached on the wrapper; if reading gives null, it is
            // tried again on each call and the manager answers instead.
            if (wrapper.faceTemplate == null) {
                wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
            }
            if (wrapper.faceTemplate != null) {
                f = _Tools.getFace(wrapper.faceTemplate, timenano - wrapper.startTimeNano, faceId);
            } else {
                f = _Manager.getFace(timenano - wrapper.startTimeNano, faceId);
            }
        }
        long endTime = System.nanoTime();
        // The elapsed nanoTime difference divided by 1e9 is logged in seconds.
        Log.e(TAG, "Face getFace() time: " + (endTime - startTime)/1e9f);
        if (f != null) {
            Log.d(TAG, f.toString());
        }
        if (_Tools.getDistance(_CurFace, f) > 1.f) {
            _CurFace = f;
            return _CurFace;
        } else {
            _CurFace = f;
            return _CurFace;
        }
    }

    @Override
    public Face getBigFace(long timenano) {
        long startTime = System.nanoTime();
        if (_Manager == null || _WrapperList == null) {
            return null;
        }
        Face f = null;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timenano);
        if (wrapper == null) {
            return null;
        } else {
            if (wrapper.faceTemplate == null) {
                wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
            }
            if (wrapper.faceTemplate != null) {
                f = _Tools.getBigFace(wrapper.faceTemplate, timenano - wrapper.startTimeNano);
            } else {
                f = _Manager.getBigFace(timenano - wrapper.startTimeNano);
            }
        }
        long endTime = System.nanoTime();
        Log.e(TAG, "Face getBigFace() time: " + (endTime - startTime)/1e9f);
        if (f != null) {
            Log.d(TAG, f.toString());
        }
        return f;
    }

    @Override
    public boolean haveFace(long timestamp, int faceid, int timeDetal) {
        if (_Manager == null) return false;
        return _Manager.haveFace(timestamp,faceid,timeDetal);
    }

    @Override
    public boolean finish() {
        if (_Manager == null) return false;
        return _Manager.finish();
    }

    @Override
    public long getDurationNano() {
        if (_WrapperList == null) {
            return 0;
        }
        if (_WrapperList == null || _WrapperList.size() == 0) {
            return 0;
        } else {
            // Returns the finish offset of the last wrapper in the list; update appends wrappers
            // in clip order.
            return _WrapperList.get(_WrapperList.size()-1).finishTimeNano;
        }
    }

    @Override
    public void update(Observable observable, Object content) {
        RecorderSession session = (RecorderSession) content;

        if (_Manager == null) {
            Log.e(TAG, "Face Detect Manager is null");
            return;
        }
        ClipManager clipManager = session.getClipManager();
        int count = clipManager.getClipCount();
        if (count == 0) return;

        //step1. add FacesWrapper && FaceDetectTask
        long totalDuration = 0;
        for (int i = 0; i < count; ++ i) {
            if (needDetect(clipManager.getClip(i)) == false) {
                // Skipped clips still advance the offset so that later clips keep their timeline
                // positions.
                totalDuration += clipManager.getClip(i).getDurationNano();
                continue;
            }
            Clip clip = clipManager.getClip(i);
            //add facesWrapper
            _Util.decomposeTSR(clip.getDisplayMatrix());
            addTemplateWrapper(clip.videoFile, totalDuration,
                    totalDuration + clip.getDurationNano(), new Matrix());

            if (_Tools.isDetected(clip.videoFile)) {
                //The current clip has been detected before
                //do nothing
            } else {
                //Have not detect the current clip, we need to
                //addFaceDetectTask, configure, realize, then start;
                _Manager.setContext(_TestContext);
                // Order used here: set the context, add the task, set the file (which also sets
                // the native input and output), configure, realize, set the timeline range, then
                // start.
                FaceDetectTask task = _Manager.addFaceDetectTask();
                task.setVideoFile(clip.videoFile);
                // Mirrored when the two scales cancel, for example scaleX -1 and scaleY 1.
                task.configure((int) _Util.getRotationDeg(), _Util.scaleX+_Util.scaleY==0);
                task.realize();
                task.setVideoStartTime(totalDuration);
                task.setVideoFinishTime(totalDuration + clip.getDurationNano());
                task.start();
                Log.d(TAG, "FaceDetectTask start");
            }
            totalDuration += clipManager.getClip(i).getDurationNano();
        }
    }

    /**
     * A clip needs detection only if it is COMPLETED, has no ".facePP" output yet and has no task
     * for its file; this uses _Manager without a null check, which update performs first.
     */
    private boolean needDetect(Clip clip) {
        if (clip.getState() != Clip.State.COMPLETED) {
            return false;
        }

        if (new File(clip.videoFile + ".facePP").exists()) {
            return false;
        }
        if (_Manager.findFaceDetectTaskByVideoFile(clip.videoFile) != null) {
            return false;
        }
        return true;
    }

    /**
     * allDurationNano is the clip's finish offset on the timeline, not a length.
     */
    private void addTemplateWrapper(String videoFile, long startTimeNano, long allDurationNano, Matrix displayMatrix) {
        FacesWrapper wrapper = new FacesWrapper(videoFile, startTimeNano, allDurationNano, displayMatrix);
        _WrapperList.add(wrapper);
    }

    /**
     * Adds wrappers and tasks for clips that have no wrapper yet, found by file path rather than
     * by time; rotation and scale come from whatever _Util last decomposed.
     */
    public void addRemainingFaceDetectTasks(ClipManager clipManager) {
        if (_WrapperList == null) {
            return;
        }
        long totalDuration = 0;
        for (int i=0; i<clipManager.getClipCount(); ++i) {
            Clip clip = clipManager.getClip(i);
            FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, clip.videoFile);
            if (wrapper == null) {
                addTemplateWrapper(clip.videoFile, totalDuration, clip.getDurationNano() + totalDuration, new Matrix());
                if (_Tools.isDetected(clip.videoFile)) {
                    //The current clip has been detected before
                    //do nothing
                } else {
                    //Have not detect the current clip, we need to
                    //addFaceDetectTask, configure, realize, then start;
                    _Manager.setContext(_TestContext);
                    FaceDetectTask task = _Manager.addFaceDetectTask();
                    task.setVideoFile(clip.videoFile);
                    // This mirror test also requires unequal scales, so scaleX = scaleY = 0 counts
                    // as not mirrored here, while update counts it as mirrored.
                    task.configure((int) _Util.getRotationDeg(), _Util.scaleX+_Util.scaleY==0 && _Util.scaleX != _Util.scaleY);
                    task.realize();
                    task.setVideoStartTime(totalDuration);
                    task.setVideoFinishTime(totalDuration + clip.getDurationNano());
                    task.start();
                    Log.d(TAG, "FaceDetectTask start");
                }
            }
            // The offset advances for every clip, including those that already had a wrapper.
            totalDuration += clip.getDurationNano();
        }
    }
}
