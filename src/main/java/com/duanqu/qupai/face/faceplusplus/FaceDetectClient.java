package com.duanqu.qupai.face.faceplusplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.FacesWrapper;
import com.duanqu.qupai.face.PositionInfo;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound to FaceDetectService; every query answers null or false until onServiceConnected has
 * supplied the task manager, and again after the service disconnects.
 */
public class FaceDetectClient extends FaceDetect implements ServiceConnection, Observer {

    public static final String TAG = "FaceDetect";

    private List<FacesWrapper> _WrapperList;
    private final MatrixUtil _Util = new MatrixUtil();

    private FaceDetectTaskManager _Manager;

    public FaceDetectClient() {
    }

    public void onCreate(Context context) {
        Intent intent = new Intent(context, FaceDetectService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        context.unbindService(this);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        FaceDetectService.LocalBinder local = (FaceDetectService.LocalBinder) service;
        _Manager = local.getTaskManager();
        // The wrapper list is taken from the service only once, so a list already built by
        // fillFaceWrapperList keeps its entries across reconnects.
        if (_WrapperList == null)
            _WrapperList = local.getTemplateWrapperList();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both references are dropped together, so every public method must check them for null
        // before use.
        _Manager = null;
        _WrapperList = null;
    }

    public void removeTaskByVideoFile(String videofile){
        if(_Manager == null)
            return;
        _Manager.removeTaskByVideoFile(videofile);
    }
    public void removeTemplateWrapper (String video){
        if(_WrapperList == null || _WrapperList.size() == 0)
            return;
        // Removal happens inside a for-each loop; the break right after remove() is what keeps the
        // iterator from throwing ConcurrentModificationException. Only the first wrapper matching
        // the video is removed.
        for (FacesWrapper wrapper:_WrapperList) {
            if(wrapper.videoFile.equals(video)) {
                _WrapperList.remove(wrapper);
                break;
            }
        }
    }
    /**
     * adjust faceset by first findout the specific FaceTemplateWrapper by timenano,
     * the FaceTemplate is read from the wrapper's video file, if it is not available, request
     * facetask scheduler for the real faceset. for more information please see the
     * class implementation.
     */
    @Override
    public FaceSet getFrontFaceSet(long timenano){
        // Like the other queries, this one passes the clip-local time to the lookups, the time
        // minus wrapper.startTimeNano.
        if(_Manager == null)
            return null;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timenano);
        if(wrapper == null)
            return null;
        // The template read here is not stored in wrapper.faceTemplate, so each call reads it
        // again.
        FaceTemplate template = _Tools.readFaceTemplate(wrapper.videoFile);
        if(template!=null) {
            return _Tools.findFaceSet(template, timenano - wrapper.startTimeNano);
        }else{
            FaceSet faceSet= _Manager.getFrontFaceSet(timenano - wrapper.startTimeNano);
            return faceSet;
        }
    }

    /**
     * judge if there is any face in time point timeNano during static editting.
     */
    @Override
    public boolean haveFace(long timeNano) {
        if(_Manager == null )
            return false;
        if (_WrapperList == null)
            return false;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
        if(wrapper == null)
            return false;
        // The template read from the video's file is cached on the wrapper, so later queries skip
        // the read; if it is still null, the running detect task is asked instead.
        if ( wrapper.faceTemplate == null) {
            wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
        }
        if ( wrapper.faceTemplate != null ) {
            // Templates and tasks take clip-local time: for a wrapper starting at 3,000,000,000
            // ns, a query at 4,500,000,000 ns asks for 1,500,000,000 ns.
            return _Tools.haveFace(wrapper.faceTemplate, timeNano - wrapper.startTimeNano);
        } else {
            return _Manager.haveFace(timeNano - wrapper.startTimeNano);
        }
    }

    /**
     * get duotu position vectors at a certain time: timeNano, at first find out the
     * corresponding wrapper and its face template, if the template is not available, request
     * facetask scheduler for real face.
     */
    @Override
    public PositionInfo getBigFace(DynamicImage img, long timeNano) {
        if(_Manager == null )
            return null;
        if(_WrapperList == null)
            return null;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
        if(wrapper == null)
            return null;
        PositionInfo ret = null;
        if ( wrapper.faceTemplate == null) {
            wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
        }
        if ( wrapper.faceTemplate != null ) {
            ret = _Tools.getBigFace(img, wrapper.faceTemplate, timeNano - wrapper.startTimeNano);
        } else {
            // Without a template, the front and back face sets around the time are interpolated;
            // both are needed, so either one missing gives null.
            FaceSet frontSet = _Manager.getFrontFaceSet(timeNano - wrapper.startTimeNano);
            FaceSet backSet = _Manager.getBackFaceSet(timeNano - wrapper.startTimeNano);
            if(frontSet == null || backSet == null) {
                return null;
            }
            Log.d(TAG,frontSet.toString());
            Log.d(TAG,backSet.toString());
            ret = _Tools.positionInterpolate(img, frontSet, backSet, timeNano-wrapper.startTimeNano);
        }
        if(ret != null)
            Log.d(TAG, ret.toString());
        return ret;
    }


    /**
     * get single position vector of specific id at time timeNano.
     */
    @Override
    public PositionInfo getFace(DynamicImage img, int id, long timeNano) {
        if(_Manager == null )
            return null;
        if(_WrapperList == null)
            return null;
        FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
        if(wrapper == null)
            return null;
        PositionInfo ret = null;
        if (wrapper.faceTemplate == null) {
            wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
        }
        if (wrapper.faceTemplate != null) {
            ret = _Tools.getFace(img, wrapper.faceTemplate, id, timeNano - wrapper.startTimeNano);
        } else {
            FaceSet frontSet = _Manager.getFrontFaceSet(timeNano - wrapper.startTimeNano);
            FaceSet backSet = _Manager.getBackFaceSet(timeNano - wrapper.startTimeNano);
            if(frontSet == null || backSet == null) {
                return null;
            }
            ret = _Tools.positionInterpolate(img, frontSet, backSet, id, timeNano-wrapper.startTimeNano);
        }
        if(ret != null)
            Log.d(TAG, ret.toString());
        return ret;
    }

    /**
     * judge if there is any face included in all the editting clips.
     */
    public boolean haveFace(){
        if(_WrapperList == null)
            return false;
        for (FacesWrapper wrapper:_WrapperList) {
            if(wrapper.faceTemplate == null) {
                wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
            }
            // The first wrapper with no readable template ends the scan with the manager's global
            // flag, so later wrappers are never checked.
            if(wrapper.faceTemplate == null && _Manager!=null) {
                return _Manager.getHaveFace();
            }
            if(_Tools.haveFace(wrapper.faceTemplate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * judge all duotu detecting tasks finished or not.
     */
    public boolean finish() {
        if(_Manager == null)
            return true;
        return _Manager.finish();
    }




    /**
     * get duration time of all the editing video.
     */
    public long getDurationNano() {
        // Assumes the wrappers are in timeline order, so the last one's finish time is the total
        // length: clips of 2 s and 3 s give 5,000,000,000 ns.
        if(_WrapperList == null || _WrapperList.size()==0)
            return 0;
        return _WrapperList.get(_WrapperList.size()-1).finishTimeNano;
    }

    /**
     * implements Observer interface's update method, the client could receive notification
     * from its surveillance objects. when there is any modification in RecorderSession,
     * FaceDetect which is the observer using this interface. just see the implementations.
     */
    @Override
    public void update(Observable observable, Object o) {
        final RecorderSession session = (RecorderSession)o;
        if (_Manager == null) {
            Log.e(TAG, "Face Detect Manager is null");
            return;
        }
        ClipManager manager = session.getClipManager();
        int count = manager.getClipCount();
        if (count == 0)
            return;
        // Running start offset of each clip on the timeline; it grows for every clip, detected or
        // not, so offsets stay aligned with clip order.
        long duration = 0;
        for (int i = 0; i < count; i++) {
            if (needDetect(manager.getClip(i))) {
                /**
                 * take the display matrix of the current clip and its time range inside the
                 * whole video, register a wrapper for it and start a detecting task if the
                 * clip has not been detected yet.
                 */
                Clip clip = manager.getClip(i);
                // Fills _Util with the clip's rotation and scale, which configure() reads below;
                // this must run before configure.
                _Util.decomposeTSR(clip.getDisplayMatrix());
                addTemplateWrapper(clip.src, duration, duration + clip.getDurationNano(),new Matrix() );

                if(!_Tools.isDetected(clip.src)) {
                    FaceDetectTask task = _Manager.addFaceDetectTask();
                    task.setVideoFile(clip.src, clip.src + ".facePP");
                    // The flip flag is true only when scaleX and scaleY are opposite and nonzero,
                    // e.g. -1 and 1.
                    task.configure((int) _Util.getRotationDeg(), (_Util.scaleX + _Util.scaleY == 0 && _Util.scaleX != _Util.scaleY));
                    // realize() comes after configure() and the time range is set before start(),
                    // so the task knows its range when it runs.
                    task.realize();
                    task.setVideoStartTime(duration);
                    task.setVideoFinishTime(duration + clip.getDurationNano());
                    task.start();
                    Log.d(TAG, "FaceDetectTask start");
                }
            }
            duration += manager.getClip(i).getDurationNano();
        }
    }


    private boolean needDetect(final Clip clip) {
        if(clip.getState() != Clip.State.COMPLETED)
            return false; //still recording

        // A ".facePP" file next to the video marks a finished detection; its presence means the
        // clip is skipped.
        final File file = new File(clip.src + ".facePP");
        if(file.exists()) {
            return false;   //has detected
        }

        if(_Manager.findFaceDetectTaskByVideoFile(clip.src) != null)
            return false;   //has been added into detecting task queue

        return true;
    }


    private void addTemplateWrapper (String videofile, long start, long finish, Matrix display) {
        FacesWrapper wrapper = new FacesWrapper(videofile, start, finish,display);
        // Throws if _WrapperList has not been created yet, so this needs the service or
        // fillFaceWrapperList to have supplied a list first.
        _WrapperList.add(wrapper);
    }

    /**
     * in case preview activity does not receive any notification of RecordersSession's
     * modification, when it starts.
     * only add the reamining FaceDetectTasks in ClipManager back to the manager.
     */
    public void addRemainingFaceDetectTasks(ClipManager manager) {
        if(_WrapperList == null)
            return;
        long duration = 0;
        for (int i = 0; i < manager.getClipCount(); ++i) {
            Clip clip = manager.getClip(i);
            _Util.decomposeTSR(clip.getDisplayMatrix());
            // A clip that already has a wrapper gets neither a new wrapper nor a new task, so
            // calling this again adds no duplicates.
            if(_Tools.findTemplateWrapper(_WrapperList,clip.src)==null) {
                addTemplateWrapper(clip.src,duration,duration+clip.getDurationNano(),new Matrix());

                if(!_Tools.isDetected(clip.src)) {
                    FaceDetectTask task = _Manager.addFaceDetectTask();
                    task.setVideoFile(clip.src, clip.src + ".facePP");
                    task.configure((int) _Util.getRotationDeg(), (_Util.scaleX + _Util.scaleY == 0 && _Util.scaleX != _Util.scaleY));
                    task.realize();
                    task.setVideoStartTime(duration);
                    task.setVideoFinishTime(duration + clip.getDurationNano());
                    task.start();
                    Log.d(TAG, "FaceDetectTask start");
                }
            }
            duration += clip.getDurationNano();
        }
    }

    /***
     * create _WrapperList from the clips of the project's primary track,
     * if it is still empty.
     */
    public void fillFaceWrapperList(ProjectClient projectClient){
        // Does nothing once the list has any entries, so it is only filled the first time.
        if(_WrapperList!=null && _WrapperList.size()>0)
            return;
        if(_WrapperList==null)
            _WrapperList=new ArrayList<>();
        long duration=0;

        for(int i=0 ;i<projectClient.getPrimaryTrack().getClipCount();++i) {
            Clip clip= projectClient.getPrimaryTrack().getClip(i);
            _Util.decomposeTSR(clip.getDisplayMatrix());
            if(_Tools.findTemplateWrapper(_WrapperList, clip.src) == null) {
                addTemplateWrapper(clip.src,duration,duration + clip.getDurationNano(),new Matrix());
            }
            duration += clip.getDurationNano();
        }

    }
    public void clearFacesWrapperList(){
        if(_WrapperList!=null)
            _WrapperList.clear();

    }
}
