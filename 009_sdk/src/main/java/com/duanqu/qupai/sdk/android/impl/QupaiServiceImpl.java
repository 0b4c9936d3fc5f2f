/*
 * Implements the SDK service around one VideoSessionClientImpl created in the constructor, which
 * holds the session create info, the page navigator and the music asset repository that the other
 * methods read and change. initRecord or hasMroeMusic should run before showRecordPage, since
 * showRecordPage checks the stored create info. showRecordPage launches VideoActivity and, until a
 * finished report has set the SDKgetAppName flag, sends the app label in a background request. The
 * Intent the recorder returns is passed to copyVideoFile or deleteDraft, and stop releases the
 * native glue, the project client and any pending request.
 */
package com.duanqu.qupai.sdk.android.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.jni.ApplicationGlue;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.app.VideoSessionClientImpl;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;
import com.duanqu.qupai.sdk.request.ResultCode;
import com.duanqu.qupai.sdk.result.EditorResult;
import com.duanqu.qupai.sdk.utils.AppGlobalSetting;
import com.duanqu.qupai.sdk.utils.ResourcePatcher;
import com.duanqu.qupai.sdk.utils.http.HttpClient;
import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;

public class QupaiServiceImpl implements QupaiService {

    /**
     * Created lazily, and only by deleteDraft; copyVideoFile fails with code 1 while it is null.
     */
    private ProjectManagerClient projectManagerClient;
    private ApplicationGlue _AppGlue;
    private PackageAssetRepository mPackageAssetRepository;
    private VideoSessionClientImpl.PageNavigatorImpl mPageNavigatorImpl;
    private VideoSessionClientImpl _VideoSessionClient;

    /**
     * The last background report started by showRecordPage, cancelled by stop.
     */
    private LoadAppInfo loadAppInfo;

    /**
     * Assigned by showRecordPage before LoadAppInfo runs, because the request listener writes the
     * SDKgetAppName flag through it.
     */
    private AppGlobalSetting appGlobalSetting;

    /**
     * Rejects a duration limit below 2 seconds with code 4, so 1.5 fails and 2 passes. This
     * overload checks no upper limit and no watermark position. With no create info set, nothing
     * is checked.
     */
    @Override
    public void showRecordPage(Activity mActivity, int resultcode, boolean isFirstRecord, FailureCallback failureCallback) {
        VideoSessionCreateInfo mVideoSessionCreateInfo = _VideoSessionClient.getCreateInfo();
        if (null != mVideoSessionCreateInfo && mVideoSessionCreateInfo.getOutputDurationLimit() < 2) {
            failureCallback.onFailure(4,"时长最少为2秒");
            return;
        }
        CallbackContext.setActivity(mActivity);
        // The stored static value is the same request code the activity is started with just
        // below.
        ResultCode.SHOW_RECORD = resultcode;
        new VideoActivity.Launcher().setNewUser(0).setShowGuide(isFirstRecord).setNextIntent(null).start(mActivity,ResultCode.SHOW_RECORD);
        // This must be assigned before LoadAppInfo executes, since the request listener uses it.
        appGlobalSetting = new AppGlobalSetting(mActivity);
        boolean isLoad =appGlobalSetting.getBooleanGlobalItem("SDKgetAppName", false);
        // The flag is only set once a request ends, so every launch repeats the report until one
        // completes; a failed request leaves the flag false.
        if (!isLoad) {
            loadAppInfo = new LoadAppInfo();
            loadAppInfo.execute(getApplicationName(mActivity));
        }
    }

    /**
     * Checks in order: a limit above 60 gives code 3, below 2 gives code 4, and a watermark
     * position other than 1 or 2 gives code 5. For example, a limit of exactly 60 with position 2
     * passes. The fragment's activity is used for launching, the callback context and the
     * settings, so the fragment must be attached.
     */
    @Override
    public void showRecordPage(Fragment mFragment, int resultcode, boolean isFistRecord, FailureCallback failureCallback) {
        VideoSessionCreateInfo mVideoSessionCreateInfo = _VideoSessionClient.getCreateInfo();
        if(null != mVideoSessionCreateInfo){
            if (mVideoSessionCreateInfo.getOutputDurationLimit() > 60) {
                failureCallback.onFailure(3,"不能超过60秒");
                return ;
            }else if(mVideoSessionCreateInfo.getOutputDurationLimit() < 2){
                failureCallback.onFailure(4,"最少2秒");
                return ;
            } else if(!(mVideoSessionCreateInfo.getWaterMarkPosition() == 1 || mVideoSessionCreateInfo.getWaterMarkPosition() == 2)){
                failureCallback.onFailure(5,"水印只能传1和2");
                return ;
            }
        }
        CallbackContext.setActivity(mFragment.getActivity());
        ResultCode.SHOW_RECORD = resultcode;
        new VideoActivity.Launcher().setNewUser(0).setShowGuide(isFistRecord).setNextIntent(null).start(mFragment.getActivity(),ResultCode.SHOW_RECORD);
        appGlobalSetting = new AppGlobalSetting(mFragment.getActivity());
        boolean isLoad =appGlobalSetting.getBooleanGlobalItem("SDKgetAppName", false);
        if (!isLoad) {
            loadAppInfo = new LoadAppInfo();
            loadAppInfo.execute(getApplicationName(mFragment.getActivity()));
        }
    }

    /**
     * The Intent must be the recorder's result, read through EditorResult for the video path and
     * first thumbnail. Its data identifies the draft project that is removed after both files have
     * moved.
     */
    @Override
    public void copyVideoFile(Intent mIntent, String targeVideot,
                             String targeThumb,SaveFileCallback saveFileCallback) {
        if(mIntent == null){
            saveFileCallback.onFailure(2,"数据返回为空");
            return ;
        }
        if (projectManagerClient == null) {
            saveFileCallback.onFailure(1,"文件拷贝失败,请先调用删除草稿接口");
            return ;
        }
        boolean issucess = false;
        try {

            EditorResult editorResult = new EditorResult(mIntent);
            // The video and thumbnail are moved, not copied; if the thumbnail move fails the video
            // is moved back to its source.
            Files.move(new File(editorResult.getPath()), new File(targeVideot));
            try {
                Files.move(new File(editorResult.getThumbnail()[0]), new File(
                        targeThumb));
            } catch (IOException e) {
                // The video is restored so it is not left at its target, then the exception is
                // rethrown so issucess stays false.
                Files.move(new File(targeVideot), new File(editorResult.getPath()));
                throw e;
            }

            issucess = true;
        } catch (IOException e) {
            // Any IO failure ends in the failure callback with the same code 1 as the missing
            // project client.
            e.printStackTrace();
        }
        // Success also needs projectManagerClient, which only deleteDraft creates; without an
        // earlier deleteDraft code 1 is reported above before anything is moved.
        if (issucess && projectManagerClient != null) {
            // The draft project is removed only after both moves have succeeded.
            projectManagerClient.removeProject(mIntent.getData());
            saveFileCallback.onSuccess();
        }else{
            saveFileCallback.onFailure(1,"文件拷贝失败,请先调用删除草稿接口");
        }

    }

    /**
     * Builds new create info from the arguments, casting the duration to float, and replaces any
     * earlier info. The music page is then handled exactly as in hasMroeMusic.
     */
    @Override
    public void initRecord(double mDurationLimit, int mVideoBitrate, Intent mMusicIntent, boolean hasImporter, boolean hasEditPage, String waterMarkPath, int WaterMarkPosition) {

        VideoSessionCreateInfo mVideoSessionCreateInfo = new VideoSessionCreateInfo.Builder()
                .setOutputDurationLimit((float) mDurationLimit)
                .setOutputVideoBitrate(mVideoBitrate)
                .setHasImporter(hasImporter)
                .setWaterMarkPath(waterMarkPath)
                .setWaterMarkPosition(WaterMarkPosition)
                .setHasEditorPage(hasEditPage)
                .build();
        _VideoSessionClient.setCreateInfo(mVideoSessionCreateInfo);
        // The cast relies on the session client's navigator being its PageNavigatorImpl.
        mPageNavigatorImpl = (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        if (mMusicIntent != null) {
            //如果已经设置了自定义音乐，注册到VideoSessionClient中。
            mPageNavigatorImpl.setIntentData(mMusicIntent);
            mPageNavigatorImpl.addPages(1);

        } else {
            if (mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }

    }

    /**
     * Replaces only the create info; the music page stays as earlier calls left it.
     */
    @Override
    public void initRecord(VideoSessionCreateInfo mVideoSessionCreateInfo) {
        _VideoSessionClient.setCreateInfo(mVideoSessionCreateInfo);

    }

    /**
     * The asset repository is fetched again from the session client on every call.
     */
    @Override
    public void addMusic(int type, String title, String pathname) {
        mPackageAssetRepository = _VideoSessionClient.get_AssetRepo();
        mPackageAssetRepository.addMusic(type, title, pathname);
    }

    /**
     * Handles the same page as the long initRecord does, without touching the create info.
     */
    @Override
    public void hasMroeMusic(Intent mMusicIntent) {
        mPageNavigatorImpl = (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        // 是否添加音乐页
        if (mMusicIntent != null) {
            //如果已经设置了自定义音乐，注册到VideoSessionClient中。
            mPageNavigatorImpl.setIntentData(mMusicIntent);
            mPageNavigatorImpl.addPages(1);

        } else {
            if (mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }
    }

    /**
     * Construction does all setup through initQupaiRecord.
     */
    public QupaiServiceImpl(Context context) {
        initQupaiRecord(context);
    }

    /**
     * Each resource is null-checked, so stop can run before deleteDraft or showRecordPage.
     * cancel(true) may interrupt a report that is still running.
     */
    public void stop(Context mContext) {
        if (projectManagerClient != null) {
            projectManagerClient.onDestroy(mContext);
        }
        if (_AppGlue != null) {
            _AppGlue.dispose();
        }
        if (loadAppInfo != null) {
            loadAppInfo.cancel(true);
        }
    }

    public void initQupaiRecord(final Context mContext) {

        try {
            // Failures while filling these resource classes are logged, not thrown, so
            // construction continues.
            ResourcePatcher.fill(mContext, "com.duanqu.qupai.common.R");
            ResourcePatcher.fill(mContext, "com.duanqu.qupai.recorder.R");
        } catch (Throwable tr) {
            Log.wtf("qupai", "error initializing resources", tr);
        }
        _AppGlue = new ApplicationGlue(mContext);
        _VideoSessionClient = new VideoSessionClientImpl(mContext);

        // The image loader is a process-wide singleton, configured only if nothing has initialised
        // it yet. The memory cache is 10 * 1024 * 1024 = 10,485,760 bytes, using 3 threads at
        // NORM_PRIORITY - 2, i.e. 3. Disk files are named by MD5 under the image folder of the
        // external cache dir.
        if (!ImageLoader.getInstance().isInited()) {

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    mContext)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .threadPoolSize(3)
                    .memoryCacheSize(10 * 1024 * 1024)
                    .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                    .diskCache(new UnlimitedDiskCache(new File(mContext.getExternalCacheDir(),"image"), new File(mContext.getExternalCacheDir(),"image"), new Md5FileNameGenerator()))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .build();
            ImageLoader.getInstance().init(config);
        }
        // The fetcher ignores its Context and returns the session client of whichever
        // QupaiServiceImpl is registered with AlibabaSDK. QupaiComponent registers the instance it
        // gets from QupaiManager.
        Bootstrap.setVideoSessionClientFetcher(new Bootstrap.ServiceFetcher<VideoSessionClient>() {
            @Override
            public VideoSessionClient fetchService(Context context) {
                QupaiServiceImpl qupaiServiceImpl = (QupaiServiceImpl) AlibabaSDK.getService(QupaiService.class);
                return qupaiServiceImpl._VideoSessionClient;
            }
        });

    }

    /**
     * 删除草稿
     *
     * @param context 上下文
     * @param mIntent 回调MVInfo
     */
    public void deleteDraft(final Context context, final Intent mIntent) {
        // This is the only place the project client is created, and copyVideoFile's code 1 check
        // depends on that. mIntent must be non-null, since its data names the draft to remove.
        if (projectManagerClient == null) {
            projectManagerClient = new ProjectManagerClient();
            projectManagerClient.onCreate(context);
        }
        projectManagerClient.removeProject(mIntent.getData());
    }

    /**
     * Sends a one-off report of the host app label; the task's result is unused and it returns
     * null.
     */
    public class LoadAppInfo extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new HttpClient();

            httpClient.setLoadListenner(new HttpClient.LoadListenner() {

                @Override
                public void onLoadEnd(Object data, int statecode) {
                    // The flag is saved whatever statecode arrives, so any completed response
                    // stops later reports. Errors leave it unset.
                    appGlobalSetting.saveGlobalConfigItem("SDKgetAppName",true);
                }

                @Override
                public void onLoadError(int errorCode, Object obj) {
                }
            });

            StringBuffer sBuffer = new StringBuffer();
            // For a label Demo the request string is app&appName=Demo&platform=1.
            sBuffer.append("app").append("&appName=").append(params[0])
                    .append("&platform=").append(1);
            httpClient.get(sBuffer.toString());

            return null;
        }

    }

    /**
     * 获取应用程序名称
     */
    public String getApplicationName(Context context) {
        // Looks up the label of the calling package through the PackageManager.
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
}
