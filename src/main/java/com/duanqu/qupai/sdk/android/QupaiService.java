package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;

/**
 * Entry points for the recording and editing pages and for handling their results and drafts.
 */
public interface QupaiService {

    /**
     * 在Activity中显示拍摄界面
     * @param mActivity Activity
     * @param requestCode requestCode
     * @param isFirstRecord  是否是第一次进入拍摄页面
     */
    public void showRecordPage(Activity mActivity, int requestCode, boolean isFirstRecord) ;

    /**
     * 在Fragment中显示拍摄界面
     * @param mFragment Fragment
     * @param requestCode requestCode
     * @param isFirstRecord  是否是第一次进入拍摄页面
     */
    public void showRecordPage(Fragment mFragment, int requestCode,boolean isFirstRecord) ;


    /**
     * Sets the bitrate and watermark, then adds page 1 when moreMusic is given and removes it
     * otherwise.
     */
    public void initRecord(double durationLimit, int videoBitrate, Intent moreMusic, boolean showMusicPicker, boolean editAfterRecord, String waterMarkPath, int waterMarkPosition);

    public void initRecord(VideoSessionCreateInfo mVideoInfo, ProjectOptions mProjectOptions
    , UISettings mUISettings);
    /**
     * A null Intent removes the extra music page; a non-null one adds it carrying that Intent.
     */
    public void hasMroeMusic(Intent moreMusic);

    /**
     * copy 视频文件到相应的文件夹,但此方法会删除Uri关联的草稿
     * @param data 在拍摄页获取的数据
     * @param filePath 目标文件的文件路径
     * @param thumbNailpath 缩略图路径
     * @param saveFileCallback 回调
     */
    public void copyVideoFile(Intent data, String filePath, String thumbNailpath, SaveFileCallback saveFileCallback);


    /**
     * 添加自己音乐库的音乐
     * @param id 对应音乐库的id
     * @param name 音乐的名字
     * @param fileName 音乐的存放路径
     */
    public void addMusic(int id, String name, String fileName);

    /**
     * 删除Uri表示草稿
     * @param context 上下文对象
     * @param data 在拍摄页获取的数据
     */
    public void deleteDraft(Context context ,Intent data);
}
