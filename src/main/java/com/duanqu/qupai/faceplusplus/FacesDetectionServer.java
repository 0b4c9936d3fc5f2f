/*
 * Bound service that creates one FaceDetectionProject in onCreate, hands it to local clients
 * through LocalBinder, and calls its Realse in onDestroy before the service is torn down.
 */
package com.duanqu.qupai.faceplusplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FacesDetectionServer extends Service {

    public static final String TAG = "FacesDetectionServer";

    private final IBinder          binder_ = new LocalBinder();

    /**
     * 字段 声明区
     */
    private FaceDetectionProject   project_;


    public class LocalBinder extends Binder {
        FacesDetectionServer GetService() {
            return FacesDetectionServer.this;
        }

        FaceDetectionProject GetFacesProject() {
            return project_;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    @Override
    public void onCreate() {

        // Created before super.onCreate so the project exists before any client can bind.
        project_ = new FaceDetectionProject();

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        project_.Realse();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
