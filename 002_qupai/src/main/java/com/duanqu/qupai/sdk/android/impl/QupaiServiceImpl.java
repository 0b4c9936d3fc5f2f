/*
 * Implements the Qupai recording service. The constructor creates the ApplicationGlue and a
 * VideoSessionClientImpl, sets up the shared ImageLoader if nobody has yet, and registers a
 * Bootstrap fetcher that supplies the session client. Callers configure the session with
 * initRecord, which stores a VideoSessionCreateInfo and adds or removes navigator page 1 depending
 * on the music intent. They then launch VideoActivity with showRecordPage, which checks the stored
 * info and reports problems through FailureCallback instead of launching. ProjectManagerClient is
 * created lazily by deleteDraft and is needed for copyVideoFile to succeed; stop releases it and
 * the glue.
 */
package com.duanqu.qupai.sdk.android.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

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
import com.duanqu.qupai.sdk.utils.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class QupaiServiceImpl implements QupaiService {

    private ApplicationGlue _AppGlue;
    private PackageAssetRepository mPackageAssetRepository;

    private VideoSessionClientImpl _VideoSessionClient;
    private VideoSessionClientImpl.PageNavigatorImpl mPageNavigatorImpl;

    /**
     * Null until deleteDraft creates it.
     */
    private ProjectManagerClient projectManagerClient;

    public QupaiServiceImpl(Context context) {

        initQupaiRecord(context);

    }

    @Override
    public void showRecordPage(Activity activity, int requestCode, boolean isFirstRecord,FailureCallback failureCallback) {
        // When no create info is stored, the check is skipped. This Activity variant only rejects
        // a duration limit below 2, with code 4.
        VideoSessionCreateInfo mCreateInfo = _VideoSessionClient.getCreateInfo();
        if (mCreateInfo != null) {
            if (mCreateInfo.getOutputDurationLimit() < 2) {
                failureCallback.onFailure(4, "时长最少为2秒");
                return;
            }

        }
        // ResultCode.SHOW_RECORD is static, so the request code from the most recent launch is the
        // one kept.
        CallbackContext.setActivity(activity);
        ResultCode.SHOW_RECORD = requestCode;
        new VideoActivity.Launcher()
                .setNewUser(0)
                .setShowGuide(isFirstRecord)
                .setNextIntent(null)
                .start(activity, ResultCode.SHOW_RECORD);
    }

    @Override
    public void showRecordPage(Fragment mFragment, int requestCode, boolean isFirstRecord,
                               FailureCallback failureCallback) {
        VideoSessionCreateInfo mCreateInfo = _VideoSessionClient.getCreateInfo();
        if (mCreateInfo != null) {
            // The checks run in order, and the first failure returns: a limit above 60 gives code
            // 3, a limit below 2 gives code 4, and a watermark position other than 1 or 2 gives
            // code 5. For example, a limit of 90 with position 3 reports only code 3.
            if (mCreateInfo.getOutputDurationLimit() > 60) {
                failureCallback.onFailure(3, "不能超过60秒");
                return;
            }
            if (mCreateInfo.getOutputDurationLimit() < 2) {
                failureCallback.onFailure(4, "最少2秒");
                return;
            }
            if (mCreateInfo.getWaterMarkPosition() != 1
                    && mCreateInfo.getWaterMarkPosition() != 2) {
                failureCallback.onFailure(5, "水印只能传1和2");
                return;
            }
        }
        // Uses the fragment's activity, so the fragment must be attached.
        CallbackContext.setActivity(mFragment.getActivity());
        ResultCode.SHOW_RECORD = requestCode;
        new VideoActivity.Launcher()
                .setNewUser(0)
                .setShowGuide(isFirstRecord)
                .setNextIntent(null)
                .start(mFragment, ResultCode.SHOW_RECORD);

    }

    @Override
    @Deprecated
    public void copyVideoFile(Intent intent, String outputPath, String thumbPath, SaveFileCallback callback) {
        if (intent == null) {
            callback.onFailure(2, "数据返回为空");
            return;
        }
        EditorResult mResult = new EditorResult(intent);
        // The || short-circuits, so if the video copy fails the thumbnail (first element of the
        // array) is not copied. Either failure gives code 1.
        if (!FileUtil.copyFile(mResult.getPath(), outputPath)
                || !FileUtil.copyFile(mResult.getThumbnail()[0], thumbPath)) {
            callback.onFailure(1, "文件拷贝失败,请先调用删除草稿接口");
            return;
        } else {
            // Success is reported only if deleteDraft has already created projectManagerClient.
            // Otherwise code 1 is returned even though both files were copied.
            if (projectManagerClient != null) {
                projectManagerClient.removeProject(intent.getData());
                callback.onSuccess();
            } else {
                callback.onFailure(1, "文件拷贝失败,请先调用删除草稿接口");
            }
        }
    }

    @Override
    public void initRecord(double mDurationLimit, int mBitrate, Intent moreMusic, boolean
            importer, boolean hasEditPage, String waterMarkPath, int warterMark) {

        // The duration limit is narrowed from double to float, and the watermark position is
        // stored as given; showRecordPage(Fragment) checks it later.
        VideoSessionCreateInfo videoSessionCreateInfo = new VideoSessionCreateInfo.Builder()
                .setOutputDurationLimit((float) mDurationLimit)
                .setOutputVideoBitrate(mBitrate)

                .setHasImporter(importer)
                .setWaterMarkPath(waterMarkPath)
                .setWaterMarkPosition(warterMark)
                .setHasEditorPage(hasEditPage)
                .build();
        _VideoSessionClient.setCreateInfo(videoSessionCreateInfo);
        // The cast requires the session client's navigator to be a PageNavigatorImpl.
        mPageNavigatorImpl =
                (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        // A non-null music intent is stored and page 1 is added. A null intent removes page 1 only
        // if it is present, so repeated null calls do nothing.
        if (moreMusic != null) {
            mPageNavigatorImpl.setIntentData(moreMusic);
            mPageNavigatorImpl.addPages(1);
        } else {
            if (mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }
    }

    @Override
    public void initRecord(VideoSessionCreateInfo videoInfo) {
        // Replaces the whole create info and leaves the navigator's pages unchanged.
        _VideoSessionClient.setCreateInfo(videoInfo);

    }

    @Override
    public void hasMroeMusic(Intent moreMusic) {
        mPageNavigatorImpl =
                (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        if (moreMusic != null) {
            mPageNavigatorImpl.setIntentData(moreMusic);
            mPageNavigatorImpl.addPages(1);
        } else {
            if (mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }
    }

    @Override
    public void addMusic(int id, String tag, String musicPath) {

        // The repository is fetched from the session client on each call.
        mPackageAssetRepository = _VideoSessionClient.get_AssetRepo();

        mPackageAssetRepository.addMusic(id, tag, musicPath);

    }

    public void stop(Context context) {
        // Both fields are null-checked because projectManagerClient may never have been created.
        if (projectManagerClient != null) {
            projectManagerClient.onDestroy(context);
        }
        if (_AppGlue != null) {
            _AppGlue.dispose();
        }

    }

    public void initQupaiRecord(Context context) {

        _AppGlue = new ApplicationGlue(context);

        _VideoSessionClient = new VideoSessionClientImpl(context);

        // Skips setup if the host app already initialized ImageLoader. Otherwise it uses a
        // 10485760-byte (10 MiB) LRU memory cache, an unlimited disk cache under the external
        // cache dir's "image" folder with MD5 file names, and 3 threads at NORM_PRIORITY - 2
        // processed FIFO.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .threadPoolSize(3)
                    .memoryCacheSize(10485760)
                    .memoryCache(new LruMemoryCache(10485760))
                    .diskCache(new UnlimitedDiskCache(new File(context.getExternalCacheDir(), "image"), new File(context.getExternalCacheDir(), "image"), new Md5FileNameGenerator()))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .build();

            ImageLoader.getInstance().init(config);
        }

        // The fetcher looks up the QupaiService registered with AlibabaSDK and returns that
        // instance's session client, not necessarily this one's.
        Bootstrap.setVideoSessionClientFetcher(new Bootstrap.ServiceFetcher<VideoSessionClient>() {
            @Override
            public VideoSessionClient fetchService(Context context) {
                return ((QupaiServiceImpl) AlibabaSDK.getService(QupaiService.class))._VideoSessionClient;
            }
        });
    }

    @Override
    public void deleteDraft(Context context, Intent videoResItent) {
        // Lazily creates and starts the project client, which also enables copyVideoFile to report
        // success.
        if (projectManagerClient == null) {
            projectManagerClient = new ProjectManagerClient();
            projectManagerClient.onCreate(context);
        }
        projectManagerClient.removeProject(videoResItent.getData());
    }

}
