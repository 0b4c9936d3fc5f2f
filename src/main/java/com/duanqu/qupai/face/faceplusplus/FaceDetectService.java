/*
 * Bound service that owns the face detection task manager and the wrapper list, creating both in
 * onCreate and handing them to clients through LocalBinder. Because the binder returns these
 * objects themselves, every bound client in the process works on the same manager and list.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.duanqu.qupai.face.FacesWrapper;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectService extends Service{
    private List<FacesWrapper> _WrapperList;
    /**
     * In-process binder; clients cast the IBinder to LocalBinder, which works only for binding
     * within the same process.
     */
    private final IBinder binder_ = new LocalBinder();
    private FaceDetectTaskManager _Manager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    @Override
    public void onCreate() {
        _Manager = new FaceDetectTaskManager();
        _WrapperList = new ArrayList<FacesWrapper>();
        super.onCreate();
    }

    public class LocalBinder extends Binder {
        /**
         * These accessors are package-private, so only classes in this package can reach the
         * service's objects.
         */
        FaceDetectService getService() {
            return FaceDetectService.this;
        }

        FaceDetectTaskManager getTaskManager() {
            return _Manager;
        }

        List<FacesWrapper> getTemplateWrapperList() {
            return _WrapperList;
        }
    }
}
