/*
 * Implements QupaiService around one VideoSessionClientImpl, which the constructor creates
 * together with the shared image loader setup and a Bootstrap fetcher. Recording pages start
 * through VideoActivity with SessionClientFactoryImpl, which looks the client up again through
 * QupaiManager. As a result, settings from initRecord, hasMroeMusic and addMusic reach those
 * pages. The native libraries load when the class is initialised. copyVideoFile can only succeed
 * after deleteDraft has created the project manager client.
 */
package com.duanqu.qupai.sdk.android.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.SessionClientFactory;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.app.VideoSessionClientImpl;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;
import com.duanqu.qupai.sdk.result.EditorResult;
import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class QupaiServiceImpl implements QupaiService {

    public QupaiServiceImpl(Context ctx) {
		// Runs first so that _VideoSessionClient exists before any other method reads it.
		initQupaiRecord(ctx);
	}

	VideoSessionClientImpl _VideoSessionClient;
    private PackageAssetRepository mPackageAssetRepository;
    private ProjectManagerClient projectManagerClient;

    private VideoSessionClientImpl.PageNavigatorImpl mPageNavigatorImpl;


	public static final class SessionClientFactoryImpl extends SessionClientFactory {
        @Override
        public VideoSessionClient createSessionClient(Context context, final Serializable params) {

            // The cast holds because QupaiManager only ever creates a QupaiServiceImpl, and params
            // is not used.
            final QupaiServiceImpl qupaiService = (QupaiServiceImpl) QupaiManager.getQupaiService(context);
            return qupaiService._VideoSessionClient;
        }
    }
	@Override
	public void addMusic(int id,String name, String fileName) {
		// The asset repository is fetched again from the session client on each call.
		mPackageAssetRepository = _VideoSessionClient.get_AssetRepo();
		mPackageAssetRepository.addMusic(id,name,fileName);
	}

    @Override
    public void showRecordPage(Activity mActivity, int requestCode, boolean isFirstRecord) {
        SessionClientFactory factory = new SessionClientFactoryImpl();
        
        // The request starts with no project URI and no follow-up intent, and the session client
        // comes from the factory.
        VideoActivity.Request req = new VideoActivity.Request(factory, null);
        req.setProjectUri(null).setNextIntent(null).startForResult(mActivity, requestCode);

    }
    @Override
    public void showRecordPage(Fragment mFragment,int requestCode, boolean isFirstRecord) {
        SessionClientFactory factory = new SessionClientFactoryImpl();
        
        VideoActivity.Request req = new VideoActivity.Request(factory, null);
        req.setProjectUri(null).setNextIntent(null).startForResult(mFragment, requestCode);

    }

    @Override
    public void copyVideoFile(Intent data,String filePath, String thumbNailpath,SaveFileCallback saveFileCallback) {

        boolean copySuccess = false;
        if(data != null){
            try {
                EditorResult result = new EditorResult(data);
                if (projectManagerClient != null) {
                    // Guava's Files.move relocates the exported video and its first thumbnail, so
                    // the source files no longer exist at their old paths after success.
                    Files.move(new File(result.getPath()), new File(filePath));
                    Files.move(new File(result.getThumbnail()[0]), new File(thumbNailpath));
                    copySuccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from either move counts as failure, but the video may already
                // have moved if only the thumbnail failed.
                copySuccess = false;
            }
            // Success also needs projectManagerClient, which only deleteDraft creates; before
            // that, nothing is moved and failure code 1 is reported.
            if (copySuccess && projectManagerClient != null) {
                // The draft is removed only after both moves succeed, and the caller is told
                // afterward.
                projectManagerClient.removeProject(data.getData());
                saveFileCallback.onSuccess();
            } else {
                saveFileCallback.onFailure(1, "文件拷贝失败,请先调用删除草稿接口");
            }
        }else {
            // Code 2 means the result intent was null, while code 1 covers a failed move or a
            // missing project manager client.
            saveFileCallback.onFailure(2, "数据返回为空");
        }
    }
    @Deprecated
    @Override
    public void initRecord(double durationLimit, int videoBitrate, Intent moreMusic, boolean showMusicPicker, boolean editAfterRecord, String waterMarkPath, int waterMark) {


        // The bitrate goes into the export options. These options, together with the watermark
        // path and position, replace the client's create info.
        MovieExportOptions movie_options = new MovieExportOptions.Builder().setVideoBitrate(videoBitrate).build();

        VideoSessionCreateInfo info =  new VideoSessionCreateInfo.Builder().setWaterMarkPath(waterMarkPath).setWaterMarkPosition(waterMark).setMovieExportOptions(movie_options).build();
        _VideoSessionClient.setCreateInfo(info);
        // Page 1 is added with the given intent when moreMusic is non-null. Otherwise it is
        // removed, but only if it exists.
        mPageNavigatorImpl = (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        if(moreMusic != null) {

            mPageNavigatorImpl.setIntentData(moreMusic);
            mPageNavigatorImpl.addPages(1);
        }else{
            if(mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }
    }
    @Override
    public void initRecord(VideoSessionCreateInfo videoInfo, ProjectOptions projectOptions,
                           UISettings uiSettings) {
    	// All three settings replace whatever the client held before.
    	_VideoSessionClient.setCreateInfo(videoInfo);
    	_VideoSessionClient.setProjectOptions(projectOptions);
    	_VideoSessionClient.setUISettings(uiSettings);
    }
    @Override
    public void hasMroeMusic(Intent moreMusic){
        // Uses the same page 1 logic as the deprecated initRecord, without touching the create
        // info.
        mPageNavigatorImpl = (VideoSessionClientImpl.PageNavigatorImpl) _VideoSessionClient.getPageNavigator();
        if(moreMusic != null) {

            mPageNavigatorImpl.setIntentData(moreMusic);
            mPageNavigatorImpl.addPages(1);
        }else{
            if(mPageNavigatorImpl.hasPage(1)) {
                mPageNavigatorImpl.removePages(1);
            }
        }
    }

    public void initQupaiRecord(Context context) {
		_VideoSessionClient = new VideoSessionClientImpl(context);
		// Configuration runs only when the singleton loader is not yet initialised, so a
		// configuration set elsewhere is kept.
		if (!ImageLoader.getInstance().isInited()) {
			// The configuration uses a 10 * 1024 * 1024 = 10485760 byte LRU memory cache, three
			// threads and FIFO task order. The disk cache has no size limit, lives in the "image"
			// folder of the external cache directory, and uses MD5 file names.
			ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration
					.Builder(context)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.threadPoolSize(3)
					.memoryCacheSize(10 * 1024 * 1024)
					.memoryCache(new LruMemoryCache(10 * 1024 * 1024))
					.diskCache( new UnlimitedDiskCache(new File(context.getExternalCacheDir(),"image")
							,new File(context.getExternalCacheDir(),"image")
							, new Md5FileNameGenerator()))
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO);

			ImageLoaderConfiguration config = configuration.build();

			ImageLoader.getInstance().init(config);
		}
		// Pages that ask Bootstrap get the same shared session client as those started with
		// SessionClientFactoryImpl.
		Bootstrap.setVideoSessionClientFetcher(new Bootstrap.ServiceFetcher<VideoSessionClient>() {
			@Override
			public VideoSessionClient fetchService(Context context) {
				return new SessionClientFactoryImpl().createSessionClient(context, null);
			}
		});
	}

    public void stop(Context context) {
        // Releases the client only if deleteDraft created one.
        if (projectManagerClient != null) {
            projectManagerClient.release();
        }
    }

    @Override
    public void deleteDraft(Context context, Intent data) {
        if (projectManagerClient == null) {
        	// Created lazily on first use, so this call also makes copyVideoFile's success path
        	// possible.
        	projectManagerClient = new ProjectManagerClient(context, null);
        }
        // Removes the draft identified by the intent's data URI.
        projectManagerClient.removeProject(data.getData());
    }

    static {
        // The libraries load in the listed order when the class is first initialised, and a failed
        // load makes class initialisation fail with UnsatisfiedLinkError.
        for(String library : new String[]{
                "gnustl_shared",
                "qupai-media-thirdparty",
                "qupai-media-jni",
        }) {
            System.loadLibrary(library);
        }
    }
}
