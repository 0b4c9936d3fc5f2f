package com.duanqu.qupai.asset;

import android.content.Context;
import android.view.View;

import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;

import java.util.List;
import java.util.Set;

/**
 * 下载管理器
 */
public abstract class DownloadManager {
	//单个资源不存在
	public static final int DOWNLOAD_NOT = 0;
	//单个资源已下载
	public static final int DOWNLOAD_COMPLETED = 1;
	//单个资源下载中
	public static final int DOWNLOAD_RUNNING = 2;
	//单个资源未下载
	public static final int DOWNLOAD_UNCOMPLETED = 3;

	//贴纸包下载监听器
	public static interface DownloadListener {
		/**
		 * 下载完成回调
		 * @param species 类别
		 * @param local 是否使用本地资源 true：有本地资源直接使用 false：无论是否存在本地数据都执行网络下载任务
		 */
		public void onDownloadCompleted(DIYOverlaySpecies species,boolean local);
		/**
		 * 下载失败回调
		 * @param species 类别
		 */
		public void onDownloadFailed(DIYOverlaySpecies species);
	}
	//贴纸包单个资源下载监听器
	public  interface ResourceDownloadListener {
		/**
		 * 下载开始回调
		 * @param resourceItem
		 */
		public void onDownloadStart(ResourceItem resourceItem);
		/**
		 * 下载失败回调
		 * @param resourceItem
		 */
		public void onDownloadFailed(ResourceItem resourceItem);

		/**
		 * 下载完成
		 * @param resourceItem
		 */
		public void onDownloadCompleted(ResourceItem resourceItem);

	}

	//贴纸包内单个资源解压监听器
	public interface ResourceDecompressListener {
		/**
		 * 解压开始回调
		 * @param resId
		 */
		public void onResourceDecompressStart(long resId);
		/**
		 * 解压失败回调
		 * @param resId
		 */
		public void onResourceDecompressFailed(long resId);

		/**
		 * 解压完成
		 * @param resId
		 */
		public void onResourceDecompressCompleted(long resId);

	}


	//贴纸分类下载监听器
	public static interface DownloadCategoryListener{
		/**
		 * 下载开始回调
		 * @param species 类别
		 * 
		 */
		public void onDownloadStart(DIYOverlaySpecies species);
		/**
		 * 下载成功回调
		 * @param species 类别
		 */
		public void onDownloadCompleted(DIYOverlaySpecies species,boolean checkFile);
		/**
		 * 下载失败回调
		 * @param species 类别
		 * 
		 */
		public void onDownloadFailed(DIYOverlaySpecies species);
	}
	
	//贴纸包单项下载完成监听器
	public static interface OnItemDownloadCompleted{
		/**
		 * 单项下载完成回调
		 * @param asset 资源项
		 * 
		 */
		public void onItemDownloadCompleted(ResourceItem asset,int downloadStatus,boolean result);
	}
	//下载进度监听器
	public static interface ProgressListener {
        /**
         * 进度更新
		 * @param curIndex 当前下载第几个
		 * @param totalCount 共几个
         */
        public void onProgressUpdate(int curIndex, int totalCount);
    }

	/**
	 * 设置监听器
	 * @param downloadListener
	 */
	public void setListener(DownloadCategoryListener downloadListener){};

	/**
	 *设置单个的监听
	 * @param downloadListener
     */
	public  void setResourcesListener(ResourceDownloadListener downloadListener){};


	/**
	 *  返回正在下载的贴纸包类别列表
	 * @return
	 */
	public Set<Integer> getDownloadCategoryIds(){return null;};

	/**
	 * 贴纸包是否正在下载判断
	 * @param categoryId
	 * @return
	 */
	public boolean isCategoryDownloading(int categoryId){return false;};


	/**
	 * Default reports no resource as downloading; a subclass that runs downloads must override
	 * this, or callers will treat every resource as idle.
	 */
	public boolean isResourceDownloading(long resId){return false;};
	/**
	 * 注销下载进度监听器
	 * @param id
	 */
	public void unRegistProgressListener(int id) {};
	
	/**
	 * No-op by default; pairs with registItemCompletedListener using the same int id.
	 */
	public void unRegistItemCompletedListener(int id){};

	/**
	 * Keyed by a long resource id, separate from the int category ids used by
	 * registProgressListener. The default stores nothing, so no progress arrives unless
	 * overridden.
	 */
	public void registResourceDownloadProgressListener(long id,ProgressListener progressListener){};

	/**
	 * Removes the listener registered under the same long resource id; a no-op by default.
	 */
	public void unRegistResourceDownloadProgressListener(long id){};
	/**
	 * Listener receives decompress start, failure and completion for the resource with this id;
	 * the default keeps no reference.
	 */
	public void registResourceDecompressListener(long id,ResourceDecompressListener progressListener){};

	/**
	 * Counterpart of registResourceDecompressListener for the same id; a no-op by default.
	 */
	public void unRegistResourceDecompressListener(long id){};

	
	/**
	 * 注册下载进度监听器 （只可一个）
	 * @param id 类别id
	 * @param progressListener 进度监听器
	 */
	public void registProgressListener(int id,ProgressListener progressListener) {};
	/**
	 * Keyed by category id; the default body discards the listener, so no item-completion
	 * callbacks fire.
	 */
	public void registItemCompletedListener(int id,OnItemDownloadCompleted item){};
	
	/**
	 * 贴纸包下载
	 * @param itemList
	 * @param species
	 * @param context
	 * @param dir
	 */
	public void downloadPasterCategory(List<ResourceItem>itemList, DIYOverlaySpecies species,Context context, String dir){};

	/**
	 * 贴纸包中单项下载
	 *
	 */
	public void downloadResourcesItem(Context context,ResourceItem item,View progressView,String downloadDir,ResourceDownloadListener downloadListener,ProgressListener listener,ResourceDecompressListener progressListener){};

	/**
	 * 判断是否执行了结束下载命令
	 * @return true : 结束下载
	 */
	public boolean isStopped() {
		// The base class has no running download, so it always reports stopped; subclasses that
		// download must override this.
		return true;
	}
}
