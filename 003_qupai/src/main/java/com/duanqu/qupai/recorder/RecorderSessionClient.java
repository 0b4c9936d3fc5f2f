/*
 * Host hooks for RecorderSession: it reads create info and context here and reports file, start,
 * memory and camera failures and the move to the next step.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;

import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

abstract class RecorderSessionClient {

    abstract VideoSessionCreateInfo getCreateInfo();

    abstract Context getContext();

    abstract void onFileCreationFailure();

    abstract void onRecorderStartFailure();

    abstract void onRecorderNoMemory();

    abstract void onCameraError(int error);

    abstract void openGalleryPage();

    abstract void cancelSession();

    abstract void nextStep();
}
