/*
 * A base class for download managers that fetch overlay categories and single resource items. It
 * also defines the listener types that report start, progress, completion, failure and
 * decompression. Every method here does nothing or returns a fixed value, so a subclass overrides
 * only what it supports. Category listeners are keyed by int ids and resource listeners by long
 * ids, each with a matching unRegist method.
 */
package com.duanqu.qupai.asset;

import android.content.Context;
import android.view.View;

import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.ResourceItem;

import java.util.List;
import java.util.Set;

public abstract class AbstractDownloadManager extends DownloadManager{

    /**
     * The status codes are distinct but not ordered by stage, since running is 2 and uncompleted
     * is 3. Compare them by constant, not by range.
     */
    public static final int DOWNLOAD_COMPLETED = 1;
    public static final int DOWNLOAD_UNCOMPLETED = 3;
    public static final int DOWNLOAD_NOT = 0;
    public static final int DOWNLOAD_RUNNING = 2;
    public static final int DOWNLOAD_UNLOCKED = 4;

    public void setListener(DownloadCategoryListener downloadListener){};

    public void setResourcesListener(ResourceDownloadListener downloadListener){};

    /**
     * The base returns null rather than an empty set, so callers must check for null.
     */
    public Set<Integer> getDownloadCategoryIds(){return null;}

    public boolean isCategoryDownloading(int id){return false;}

    public boolean isResourceDownloading(long id){return false;}

    public void unRegistProgressListener(int id){};

    public void unRegistItemCompletedListener(int id){};

    /**
     * Resource-level listeners take long ids, unlike the int ids used by registProgressListener
     * and registItemCompletedListener.
     */
    public void registResourceDownloadProgressListener(long id,ProgressListener progressListener){};

    public void unRegistResourceDownloadProgressListener(long id){};

    public void registResourceDecompressListener(long id,ResourceDecompressListener progressListener){};

    public void unRegistResourceDecompressListener(long id){};

    public void registProgressListener(int id, ProgressListener progressListener){};

    public void registItemCompletedListener(int id, OnItemDownloadCompleted onItemDownloadCompleted){};

    public void downloadPasterCategory(List<ResourceItem> downloadItems, DIYOverlayCategory diyOverlay, Context context, String pasterDir){};

    /**
     * Listeners can be passed with each call as well as registered by id. The base ignores all of
     * them.
     */
    public void downloadResourcesItem(Context context, ResourceItem diyOverlay, View mBtnDownload, String type, ResourceDownloadListener downLoadListener, ProgressListener progressListener, ResourceDecompressListener decompressListener){};

    /**
     * Returns true here, in line with the base never starting a download.
     */
    public boolean isStopped(){return true;}

    public interface ProgressListener{
        void onProgressUpdate(int current,int total);
    }

    public interface DownloadCategoryListener {
        void onDownloadStart(DIYOverlayCategory overlay);
        void onDownloadCompleted(DIYOverlayCategory overlay, boolean completed);
        void onDownloadFailed(DIYOverlayCategory overlay);
    }

    public interface ResourceDownloadListener {
        void onDownloadStart(ResourceItem overlay);
        void onDownloadFailed(ResourceItem overlay);
        void onDownloadCompleted(ResourceItem overlay);
    }

    /**
     * Holds the same completion and failure callbacks as DownloadCategoryListener but has no start
     * callback. It is a separate type, not a parent of that one.
     */
    public interface DownloadListener {
        void onDownloadCompleted(DIYOverlayCategory overlay, boolean completed);
        void onDownloadFailed(DIYOverlayCategory overlay);
    }

    /**
     * Decompression is reported by resource id alone, not by item object.
     */
    public interface ResourceDecompressListener {
        void onResourceDecompressStart(long resId);
        void onResourceDecompressFailed(long resId);
        void onResourceDecompressCompleted(long resId);
    }

    /**
     * The int id matches the one used with registItemCompletedListener.
     */
    public interface OnItemDownloadCompleted {
        void onItemDownloadCompleted(ResourceItem overlay, int id, boolean completed);
    }
}
