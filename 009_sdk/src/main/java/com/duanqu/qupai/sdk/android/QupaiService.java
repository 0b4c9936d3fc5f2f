/*
 * Declares the public entry points of the recording SDK: setting up a recording session,
 * registering music, opening the recorder from an Activity or Fragment, and handling the Intent
 * the recorder returns. In the implementation shown, copyVideoFile fails with code 1 until
 * deleteDraft has been called once, because only deleteDraft creates the project client that it
 * needs.
 */
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;

public interface QupaiService {

    public void showRecordPage(Activity mActivity, int resultcode, boolean isFirstRecord, FailureCallback failureCallback);

    public void showRecordPage(Fragment mFragment, int resultcode, boolean isFistRecord, FailureCallback failureCallback);

    public void addMusic(int type, String title, String pathname);

    public void initRecord(double mDurationLimit, int mVideoBitrate, Intent mMusicIntent, boolean hasImporter, boolean hasEditPage, String waterMarkPath, int WaterMarkPosition);

    public void initRecord(VideoSessionCreateInfo videoInfo);

    /**
     * A non-null Intent adds navigator page 1 with that Intent as its data. Null removes page 1 if
     * it is present.
     */
    public void hasMroeMusic(Intent mIntent);
    /**
     * 保存文件
     *
     * @param mIntent
     * @param targeVideot
     * @param targeThumb
     */
    public void copyVideoFile(Intent mIntent, String targeVideot,
                              String targeThumb, SaveFileCallback saveFileCallback);

    /**
     * 删除草稿
     *
     * @param context 上下文
     * @param mIntent 回调MVInfo
     */
    public void deleteDraft(Context context, Intent mIntent);

}
