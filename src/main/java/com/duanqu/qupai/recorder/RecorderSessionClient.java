/*
 * Host callbacks for RecorderSession: it supplies the create info and context, receives start,
 * file-creation, memory and camera failures, and is told when to move to the next step.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;

import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

public abstract class  RecorderSessionClient {

    public abstract VideoSessionCreateInfo getCreateInfo();

    public abstract void onRecorderStartFailure();


    public abstract Context getContext();

    public abstract void onFileCreationFailure();

    public abstract void onRecorderNoMemory();


    public abstract void onCameraError(int id);

    public abstract void openGalleryPage();

    public abstract void cancelSession();

    public abstract void nextStep();
}
