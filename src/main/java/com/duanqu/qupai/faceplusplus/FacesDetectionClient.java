/*
 * Binds to FacesDetectionServer and, once connected, forwards clip, detection and query calls to
 * the FaceDetectionProject that the service's binder returns. Until onServiceConnected stores that
 * project, and again after disconnection, every forwarding call does nothing and returns null or
 * false. A registered listener receives the project through BindComplete on each connection.
 * onCreate starts the binding and onDestroy with the same context ends it.
 */
package com.duanqu.qupai.faceplusplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.media.RecordListener;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.util.ArrayList;

public class FacesDetectionClient implements ServiceConnection, RecordListener {

    public static final String TAG = "FacesDetectionClient";

    private FaceDetectionProject    project_;
    /**
     * Set and cleared together with project_ in the connection callbacks.
     */
    private boolean                 connected_;

    public FacesDetectionClient() {

    }

    public void onCreate(Context c) {
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // onServiceConnected, not during this call.
        c.bindService(new Intent(c, FacesDetectionServer.class), this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context c) {
        c.unbindService(this);
    }

    /**
     * Must be set before the connection arrives to receive BindComplete; setting it later misses
     * the notification.
     */
    public void SetFacesDetectionListner(FacesDetectionLisnter lisnter) {
        lisnter_ = lisnter;
    }


    public void AddVideoDetails( String videofile, long starttime, long endtime, int rotation, boolean mirrored) {
        if ( connected_ && project_ != null ) {
            project_.AddVideoDetail(videofile, starttime, endtime, rotation, mirrored);
        }
    }

    public void ClearVideoDetails() {
        if ( connected_ && project_ != null ) {
            project_.ClearVideoDetail();
        }
    }

    public void Detect() {
        if ( connected_ && project_ != null ) {
            project_.Detect();
        }
    }

    public void RefreshVideoDetails(ArrayList<VideoDetail> vlist) {
        if ( connected_ && project_ != null && vlist != null ) {
            project_.RefreshVideoDetails(vlist);
        }
    }

    public FacesFrame GetFaces( long timestamp) {
        if ( connected_ && project_ != null  ) {
            return project_.GetFaces(timestamp);
        }

        return null;
    }

    public boolean HaveFaces() {
        if ( connected_ && project_ != null ) {
            return project_.HaveFace();
        }

        return false;
    }

    public boolean Finish() {
        if ( connected_ && project_ != null ) {
            return project_.DetectFinish();
        }

        return false;
    }

    public AnimatedGeometryProvider GetGeometryProvider(DynamicImage img, int id) {
        if ( connected_ && project_ != null  ) {
            return project_.GetGeometry(img, id);
        }

        return null;
    }

    public FaceDetectionProject FDProject() {
        return project_;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only because the service returns its LocalBinder from onBind, which
        // requires the service to run in this process.
        FacesDetectionServer.LocalBinder local = (FacesDetectionServer.LocalBinder)service;
        project_ = local.GetFacesProject();
        connected_ = true;

        if ( lisnter_ != null ) {
            lisnter_.BindComplete(project_);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the project makes every forwarding call a no-op until a new connection.
        project_ = null;
        connected_ = false;
    }

    @Override
    public void onRecordStart(long startTime, Clip videoBean) {

    }

    /**
     * Appends the stopped clip after the project's current total duration, then starts detection.
     */
    @Override
    public void onRecordStop(long partTimes, Clip videoBean) {

        if ( connected_ && project_ != null ) {
            long start = project_.VideoDurations();
            project_.AddVideoDetail(videoBean.src, start, start + videoBean.getDurationMilli(), videoBean.getRotation(), videoBean.getMirrored());
            project_.Detect();
        }
    }

    private FacesDetectionLisnter                         lisnter_;

    public interface FacesDetectionLisnter {
        void BindComplete(FaceDetectionProject project);
    }
}
