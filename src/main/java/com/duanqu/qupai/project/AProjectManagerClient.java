/*
 * Binds to MediaServer and, once connected, takes the ProjectManager from the binder, registers
 * itself as a client and immediately reports the current project list. onDestroy unregisters,
 * unbinds and then clears the manager reference itself. _PM is null before the connection and
 * after destroy, and the two callbacks are empty hooks for subclasses.
 */
package com.duanqu.qupai.project;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.MediaService;

public class AProjectManagerClient
        implements ProjectManager.Client, ServiceConnection {

    /* nullable */
    protected ProjectManager _PM;

    public void onCreate(Context c) {
        c.bindService(new Intent(c, MediaServer.class), this
                , Context.BIND_AUTO_CREATE
        );
    }

    public void onDestroy(Context c) {
        if (_PM != null) {
            _PM.removeClient(this);
        }

        c.unbindService(this);

        if (_PM != null) {
            // unbindService does not deliver onServiceDisconnected for a deliberate unbind, so the
            // reference is cleared here directly.
            onServiceDisconnected(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        _PM = ((MediaService) service).getProjectManager();
        if (_PM != null) {
            _PM.addClient(this);
            onProjectListChange(_PM);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _PM = null;
    }

    @Override
    public void onProjectListChange(ProjectManager pm) {

    }

    @Override
    public void onStateChange(ProjectManager pm) {

    }
}
