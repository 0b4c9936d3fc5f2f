/*
 * Binds one asset to a list row and runs that row's download. setData maps the asset's flags onto
 * the new, lock, downloadable and downloading marks. A tap on the download control either hands a
 * locked item to the unlock listener or starts a download through the list's download manager. The
 * download callbacks clear the bean's _DownLoading flag, rebind the row only if it still shows
 * that same bean, and report the bean's category to the completion listener. Rows are recycled, so
 * the download state is kept on the bean rather than in the holder.
 */
package com.duanqu.qupai.editor;

import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;

import java.io.File;

/**
 * One item of an asset list: its title, icon and marks. An item that is on the asset server and
 * not here yet shows a download button (when the list has a download manager); a locked one
 * asks to be unlocked instead.
 */
public class AssetItemViewMediator extends EffectChooserItemViewMediator {

    public interface OnItemDownloadCompletion {
        /**
         * An item of the category has been downloaded.
         */
        void onDownloadCompletion(int categoryId);
    }

    /**
     * Receives a locked item whose download control was tapped, in place of a download.
     */
    public interface OnFontUnlockClickListener {
        void onFontUnlockClickListener(VideoEditBean veb);
    }

    public AssetItemViewMediator(ViewGroup list_view, int layout_id) {
        super(list_view, layout_id);
        // All download-control taps go to onDownloadClick, whatever item the row shows at that
        // moment.
        setDownloadOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick(v);
            }
        });
    }

    public void setData(AssetInfo data) {
        _Data = data;
        setTitle(data.getTitle());
        setImageURI(data.getIconURIString());
        setShowNewIndicator(data.isNew());
        setShowLockIndicator(data.isLocked());

        // Only a VideoEditBean carries download state, so any other AssetInfo shows neither mark.
        // Downloadable needs a manager, an item that isn't local, a URL and no running download,
        // so the two marks are never on together. The lock flag is not checked here;
        // onDownloadClick handles a locked item.
        boolean downloading = false;
        boolean downloadable = false;
        if (data instanceof VideoEditBean) {
            VideoEditBean bean = (VideoEditBean) data;
            downloading = bean._DownLoading;
            downloadable = _DownloadManager != null && !bean.isLocal && bean.resourceUrl != null && !downloading;
        }
        // Reset on every bind, since the holder may have shown another item before.
        setDownloadMask(false);
        setDownloadable(downloadable);
        setDownloading(downloading);
    }

    public void setTitleVisible(boolean visible) {
        _Text.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDownloadManager(AbstractDownloadManager manager) {
        _DownloadManager = manager;
    }

    public void setOnCompletionListener(OnItemDownloadCompletion listener) {
        _OnCompletion = listener;
    }

    public void setOnFontUnlockClickListener(OnFontUnlockClickListener listener) {
        _OnFontUnlock = listener;
    }

    private void onDownloadClick(View v) {
        // Assumes the bound item is a VideoEditBean, the only kind that setData marks
        // downloadable.
        final VideoEditBean bean = (VideoEditBean) _Data;
        // A locked item is never downloaded from here; with no unlock listener the tap does
        // nothing.
        if (bean.isLocked) {
            if (_OnFontUnlock != null) {
                _OnFontUnlock.onFontUnlockClickListener(bean);
            }
            return;
        }

        ResourceItem item = new ResourceItem();
        item.setId(bean.id);
        item.setName(bean.name);
        item.setResourceType(bean.type);
        item.setRecommend(bean.recommend);
        item.setCategoryId(bean.categoryId);
        item.setResourceUrl(bean.resourceUrl);

        // A null unzip directory is passed to the manager as a null path.
        File dir = AssetDownloadManagerImpl.getResourcesUnzipPath(getContext());

        // The flag goes on the bean before the download starts, so any row that binds this bean
        // meanwhile shows it downloading; the progress bar restarts from 0.
        bean._DownLoading = true;
        setDownloadable(false);
        setDownloading(true);
        getProgressBar().setProgress(0);

        _DownloadManager.downloadResourcesItem(getContext(), item, v, dir == null ? null : dir.getAbsolutePath(),
                new AbstractDownloadManager.ResourceDownloadListener() {
                    @Override
                    public void onDownloadStart(ResourceItem item) {
                    }

                    @Override
                    public void onDownloadFailed(ResourceItem item) {
                        // Clearing the flag lets setData show the download button again after a
                        // failure.
                        bean._DownLoading = false;
                        refresh(bean);
                    }

                    @Override
                    public void onDownloadCompleted(ResourceItem item) {
                        bean._DownLoading = false;
                        refresh(bean);
                        // The category is reported even if this row has since moved on to another
                        // item.
                        if (_OnCompletion != null) {
                            _OnCompletion.onDownloadCompletion(bean.categoryId);
                        }
                    }
                },
                new AbstractDownloadManager.ProgressListener() {
                    @Override
                    public void onProgressUpdate(int id, int progress) {
                        // Progress is drawn only while this row still shows the bean; a recycled
                        // row ignores it.
                        if (_Data == bean) {
                            getProgressBar().setProgress(progress);
                        }
                    }
                }, null);
    }

    /**
     * The holder may show another item by now.
     */
    private void refresh(VideoEditBean bean) {
        // Compared by identity, so only the very same bean object triggers the rebind.
        if (_Data == bean) {
            setData(bean);
        }
    }

    /**
     * The item shown now; the download callbacks compare against it to tell whether the row was
     * recycled.
     */
    private AssetInfo _Data;
    private AbstractDownloadManager _DownloadManager;
    private OnItemDownloadCompletion _OnCompletion;
    private OnFontUnlockClickListener _OnFontUnlock;
}
