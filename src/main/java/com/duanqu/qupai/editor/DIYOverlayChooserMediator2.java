/*
 * Drives the DIY animated overlay chooser. It has a horizontal strip of categories, a horizontal
 * list of the overlays in the active category, and a header view that shows whether that category
 * is not downloaded, locked, partly downloaded, downloading or ready. Groups and overlays are read
 * from the editor session's asset repository, and repository change events rebuild the strip.
 * Downloads of categories and special fonts go through the injected download manager. Most
 * callbacks act only when the event's category id matches the strip's active position, which
 * getItemAtActivePosition reads as shared state. A tapped overlay is passed to the outer click
 * listener only after download, unlock and font checks.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetGroup;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Registered with the repository client for three asset kinds, and handles their change events in
 * onDataChange.
 */
public class DIYOverlayChooserMediator2 implements AssetRepositoryClient.Listener{

    /**
     * Outer click listener that applies an overlay once onItemClickListener has approved the tap.
     */
    private final AssetListAdapter.OnItemClickListener listener;
    /**
     * Timeline callback that is notified after any overlay-list scroll and after each reload of
     * the overlay list. It may be null; both call sites check for that.
     */
    private TimelineBar.CompletedEditBarDelay completedListener;

    private final View root;

    private final AssetListAdapter _DIYOverlayAdatper;

    private final RecyclerView _DIYOverlayListView;

    private final RecyclerView _DIYCategory;

    private final LinearLayoutManager layoutManager;

    private CategoryAdapter _CategoryAdapter;

    /**
     * Header view for the active category. It holds the download or unlock button, its title and a
     * progress bar, and is hidden once the category is fully local.
     */
    private final EffectChooserItemViewMediator categoryDownload;

    private final EditorSession mEdit;

    /**
     * Download manager shared with the overlay adapter. It handles both whole-category downloads
     * and single special-font resources.
     */
    private AbstractDownloadManager pasterCategoryDownloadManager;

    /**
     * Asset repository taken from the editor session. It supplies the groups and overlays and
     * records when an asset is used.
     */
    private AssetRepository provider;

    /**
     * Filled by comp.inject in the constructor. It must be set before the addListener calls that
     * follow.
     */
    @Inject
    AssetRepositoryClient _Repo;

    public DIYOverlayChooserMediator2(View view, View top, AssetListAdapter.OnItemClickListener l, TimelineBar.CompletedEditBarDelay completed, Tracker tracker, EditorComponent comp) {
        // Injection runs first so that _Repo is ready for the listener registration further down.
        comp.inject(this);
        // _Tracker is final and declared near the end of the class, so it must be assigned here in
        // the constructor.
        _Tracker = tracker;
        // Start time used only for the debug log that reports how long construction took.
        long start = System.currentTimeMillis();
        root = view;
        listener = l;
        completedListener = completed;
        // Kept as a field because it belongs to the category strip, while the overlay list gets
        // its own manager below.
        layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        _DIYOverlayListView = view.findViewById(R.id.effect_list_diyanimation_overlay);
        _DIYCategory = view.findViewById(R.id.group);

        _DIYCategory.setLayoutManager(layoutManager);

        _DIYOverlayListView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));


        categoryDownload = new EffectChooserItemViewMediator(view.findViewById(R.id.change_diy_group));
        categoryDownload.setTitle(R.string.qupai_download_diyoverlay_group);
        // The header starts in the unlocked download look. setDIYOverlayResources switches it
        // later to match the real state of the active category.
        setCategoryHeadBg(false);
        categoryDownload.setDownloadable(true);
        categoryDownload.setDownloading(false, view.getContext());
        categoryDownload.setDownloadOnClickListener(downloadDIYCategoryListener);

        // The cast assumes the component's downloader is an AbstractDownloadManager. The same
        // reference is handed to the overlay adapter.
        pasterCategoryDownloadManager = (AbstractDownloadManager) comp.getDownloader();
        _DIYOverlayAdatper = new AssetListAdapter(R.layout.item_qupai_diyeffect_chooser, pasterCategoryDownloadManager);

        _DIYOverlayAdatper.setOnCompletionListener(new AssetItemViewMediator.OnItemDownloadCompletion() {
            @Override
            public void onDownloadCompletion(int categoryId) {
                // Runs when one overlay finishes downloading. For the matching category it lowers
                // the isNew count by one. It raises recommend from 0 to 1 and persists both
                // values, passing move as true only when that raise happened. Example: isNew 3 and
                // recommend 0 become isNew 2 and recommend 1, with move true. _CategoryAdapter and
                // provider are read here at call time, so assigning them later in the constructor
                // is fine.
                for (AssetGroup group : _CategoryAdapter.getData()) {
                    DIYOverlayCategory category = (DIYOverlayCategory) group;
                    if (category.id == categoryId) {

                        category.isNew--;
                        boolean move = false;
                        if (category.recommend == 0) {
                            category.recommend = 1;
                            move = true;
                        }
                        provider.getEditor().updateDIYCategoryRecommendNews(categoryId, category.isNew, move);
                    }
                }
                _CategoryAdapter.notifyDataSetChanged();
            }
        });
        _CategoryAdapter = new CategoryAdapter();
        _DIYCategory.setAdapter(_CategoryAdapter);
        _DIYOverlayAdatper.setTitleVisible(false);

        mEdit = comp.getEditorSession();
        provider = mEdit.getAssetRepo();

        // The DIY kind rebuilds the strip, DIY_NEW is ignored and FONT_NEW marks the font
        // category. All three are handled in onDataChange.
        _Repo.addListener(AssetRepository.Kind.DIY, this);
        _Repo.addListener(AssetRepository.Kind.DIY_NEW, this);
        _Repo.addListener(AssetRepository.Kind.FONT_NEW, this);

        _DIYOverlayListView.setAdapter(_DIYOverlayAdatper);
        _DIYOverlayAdatper.setOnItemClickListener(onItemClickListener);

        // Passes 0, so the overlay list loads the group at list index 0, while the strip activates
        // adapter position 1.
        initDIYOverlayGroupViewWhenHeightEnough(view.getContext(), 0);
        long end = System.currentTimeMillis();
        Log.d("TIMEEDIT", "加载diy动图耗时： " + (end - start));
        // Removed again in onDestroy.
        _DIYOverlayListView.addOnScrollListener(diyOnScrollListener);
        if (pasterCategoryDownloadManager != null) {
            // Attached only when a downloader exists. download() and the public setters attach
            // downloadListener again before they use it.
            pasterCategoryDownloadManager.setListener(downloadListener);
            pasterCategoryDownloadManager.setResourcesListener(resourceDownloadListener);
        }
    }
    /**
     * Detaches only the scroll listener added in the constructor.
     */
    public void	onDestroy(){
        _DIYOverlayListView.removeOnScrollListener(diyOnScrollListener);
    }
    /**
     * Tells the timeline bar on every scroll callback, including calls where dx and dy are both
     * zero.
     */
    RecyclerView.OnScrollListener diyOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(null != completedListener){
                completedListener.completedEditBar();
            }

        }
    };
    /**
     * A locked category shows the unlock icon on a transparent background. Otherwise the
     * background is resolved from the theme attribute qupaiOverlayListDownload, so it follows the
     * current theme.
     */
    private void setCategoryHeadBg(boolean isLock) {
        ImageButton button = (ImageButton) categoryDownload.getDownloadButton();
        if (isLock) {
            button.setImageResource(R.drawable.unlock_friend_drawable);
            button.setBackgroundResource(android.R.color.transparent);
        } else {
            TypedValue value = new TypedValue();
            root.getContext().getTheme().resolveAttribute(R.attr.qupaiOverlayListDownload, value, true);
            button.setBackgroundResource(value.resourceId);
            button.setImageResource(R.drawable.edit_qupai_diy_download);
        }
    }
    /**
     * The header button is tracked as an unlock event, but download() decides whether to share or
     * to start a download.
     */
    private final View.OnClickListener downloadDIYCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _Tracker.track(R.id.qupai_event_unlock_paster);
            download();
        }
    };

    /**
     * Returns null when the unzip path is not available, and that null is passed on unchanged to
     * the download manager.
     */
    private String getDownloadDir() {
        File asset_root_dir = AssetDownloadManagerImpl.getResourcesUnzipPath(root.getContext());
        if (asset_root_dir == null) {
            return null;
        }
        return asset_root_dir.getAbsolutePath();
    }

    /**
     * Does nothing when no category is active, when the category is already local (isLocal 1), or
     * when recommend is 2. A locked category opens the share flow instead of downloading.
     * Otherwise one ResourceItem is built for each overlay the list currently holds. This relies
     * on setDIYOverlayResources having loaded the active category into the overlay adapter.
     */
    private void download() {
        int position = _CategoryAdapter.getActiveAdapterPosition();
        if (position < 0) {
            return;
        }
        DIYOverlayCategory category = _CategoryAdapter.getItem(position);
        if(category.isLocal == 1 || category.recommend == 2) {
            return;
        }else {

            if (category.isLocked) {
                provider.shareToWX(
                        root.getContext(),
                        category.shareTitle, category.shareIcon,
                        category.shareUrl, category.shareText, 8, category.id);
            } else {
                List<ResourceItem> list = new ArrayList<>();
                // Each item in the overlay adapter must be a VideoEditBean, or the cast fails.
                for (int i = 0; i < _DIYOverlayAdatper.getItemCount(); i++) {
                    VideoEditBean veb = (VideoEditBean) _DIYOverlayAdatper.getItem(i);
                    ResourceItem o = new ResourceItem();
                    o.setId(veb.getID());
                    o.setRecommend(veb.recommend);
                    o.setCategoryId(veb.getGroupID());
                    o.setResourceUrl(veb.resourceUrl);
                    o.setLocalPath(veb.getContentURIString());
                    list.add(o);
                }
                // The listener is attached again before each start, so start, completion and
                // failure events always reach this mediator.
                pasterCategoryDownloadManager.setListener(downloadListener);
                pasterCategoryDownloadManager.downloadPasterCategory(list, category, root.getContext(), getDownloadDir());
            }
        }
    }

    /**
     * Returns false when nothing is active. Otherwise it compares the adapter's item id at the
     * active position with the given id, after the int argument is widened to long.
     */
    private boolean isCurrentCategoryDownload(long id) {
        int position = _CategoryAdapter.getActiveAdapterPosition();
        if (position < 0) {
            return false;
        }
        long checkId = _CategoryAdapter.getItemId(position);
        return checkId == id;
    }

    /**
     * Registered per category id. Each update for the active category switches the header into its
     * downloading state and sets the bar, so progress shows even if the start event was missed.
     */
    private final AbstractDownloadManager.ProgressListener progressListener = new AbstractDownloadManager.ProgressListener() {
        @Override
        public void onProgressUpdate(int id, int progress) {

            long checkId = _CategoryAdapter.getItemId(_CategoryAdapter.getActiveAdapterPosition());
            if (checkId == id && isCurrentCategoryDownload(id)) {
                categoryDownload.setDownloadMask(false);
                categoryDownload.setDownloadable(false);
                categoryDownload.setDownloading(true, root.getContext());
                categoryDownload.getProgressBar().setProgress(progress);
            }
        }
    };
    /**
     * Passes the active position straight to getItem. Every caller in this class checks the result
     * for null before using it.
     */
    private DIYOverlayCategory getItemAtActivePosition() {
        return _CategoryAdapter.getItem(_CategoryAdapter.getActiveAdapterPosition());
    }

    /**
     * Registered per category id. When the active category matches, the overlay is looked up by
     * AssetID type 8 and its id cast to int. On success it is marked local and pointed at the
     * downloaded path. The list is refreshed whether or not the download succeeded.
     */
    private final AbstractDownloadManager.OnItemDownloadCompleted onItemDownloadCompleted = new AbstractDownloadManager.OnItemDownloadCompleted() {
        @Override
        public void onItemDownloadCompleted(ResourceItem overlay, int id, boolean success) {

            DIYOverlayCategory category = getItemAtActivePosition();
            if (category == null) return;
            if (category.id == id && isCurrentCategoryDownload(id)) {
                int pos = _DIYOverlayAdatper.findAdapterPosition(new AssetID(8, (int) overlay.getId()));
                VideoEditBean veb = (VideoEditBean) _DIYOverlayAdatper.getItem(pos);
                if(veb != null) {
                    if(success) {
                        veb.isLocal = true;
                        veb.setContentString(overlay.getLocalPath());
                    }
                }
                _DIYOverlayAdatper.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles special-font downloads. Start shows the font loading state of loadingController, and
     * failure or completion closes it. loadingController is a public field and may be unset, so
     * each call checks it.
     */
    private final AbstractDownloadManager.ResourceDownloadListener resourceDownloadListener = new AbstractDownloadManager.ResourceDownloadListener() {
        @Override
        public void onDownloadStart(ResourceItem id) {
            if(loadingController != null) {
                loadingController.showFontloading();
            }
        }

        @Override
        public void onDownloadFailed(ResourceItem id) {
            if(loadingController != null) {
                loadingController.completedLoading();
            }
        }

        @Override
        public void onDownloadCompleted(ResourceItem id) {
            if(loadingController != null) {
                loadingController.completedLoading();
            }
            // On completion, every overlay whose fonttype equals the downloaded resource id gets
            // specialFontStatus 1. Taps are blocked only while the status is 2.
            for (int i = 0; i < _DIYOverlayAdatper.getItemCount(); i++) {
                VideoEditBean veb = (VideoEditBean) _DIYOverlayAdatper.getItem(i);
                if (veb.fonttype == id.getId()) {
                    veb.specialFontStatus = 1;
                }
            }
            _DIYOverlayAdatper.notifyDataSetChanged();
        }
    };

    /**
     * Decompress callbacks switch to the UI thread through runOnUiThread, which assumes the view's
     * context is an Activity. Only the start callback changes any UI.
     */
    private AbstractDownloadManager.ResourceDecompressListener rdcl = new AbstractDownloadManager.ResourceDecompressListener() {
        @Override
        public void onResourceDecompressStart(long id) {
            if(root.getContext() != null) {
                ((Activity) root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingController != null) {
                            loadingController.showFontDecompress();
                        }
                    }
                });
            }
        }

        @Override
        public void onResourceDecompressFailed(long id) {
            if(root.getContext() != null) {
                ((Activity) root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }

        @Override
        public void onResourceDecompressCompleted(long id) {
            if(root.getContext() != null) {
                ((Activity) root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    };

    /**
     * Public so the manager's resource listener can be attached to this mediator again.
     */
    public void setResourcesListener() {
        pasterCategoryDownloadManager.setResourcesListener(resourceDownloadListener);
    }
    /**
     * Shows the loading dialog and links it to this mediator before the download starts. It then
     * builds a ResourceItem of type 5 from the font bean and starts it with the font download and
     * decompress listeners.
     */
    private void downloadSpecialFontResource(VideoEditBean resource) {
        LoadingSpecialFontDialog loading = LoadingSpecialFontDialog.newInstance();
        loading.setMediator2(this);
        loading.show(((Activity) root.getContext()).getFragmentManager(), "loading");
        ResourceItem o = new ResourceItem();
        o.setName(resource.getTitle());
        o.setResourceType(5);
        o.setId(resource.getID());
        o.setRecommend(resource.recommend);
        o.setCategoryId(resource.getGroupID());
        o.setResourceUrl(resource.resourceUrl);
        pasterCategoryDownloadManager.downloadResourcesItem(root.getContext(), o, root, getDownloadDir(), resourceDownloadListener, null, rdcl);
    }

    /**
     * Category-level events. Each handler reads the active category at the moment the event
     * arrives, so a user who switches categories mid-download stops seeing header updates for the
     * old one.
     */
    private final AbstractDownloadManager.DownloadCategoryListener downloadListener = new AbstractDownloadManager.DownloadCategoryListener() {

        // Registers the per-id progress and item listeners only when the started category is the
        // active one. If it is not, setDIYOverlayResources registers them later, once the user
        // selects that category while it is still downloading.
        @Override
        public void onDownloadStart(DIYOverlayCategory specie) {

            DIYOverlayCategory category = getItemAtActivePosition();
            if (category == null) return;
            if (category.id == specie.id && isCurrentCategoryDownload(specie.id)) {
                category.isLocal = specie.isLocal;
                categoryDownload.setDownloadMask(false);
                categoryDownload.setDownloadable(false);
                categoryDownload.setDownloading(true, root.getContext());
                categoryDownload.setTitle(R.string.qupai_downloading);
                categoryDownload.getProgressBar().setProgress(0);
                Log.d("CATEGORY", "name : " + specie.name + " 下载开始 : " + specie.id);
                pasterCategoryDownloadManager.registProgressListener(specie.id, progressListener);
                pasterCategoryDownloadManager.registItemCompletedListener(specie.id, onItemDownloadCompleted);
            }

        }

        @Override
        public void onDownloadCompleted(final DIYOverlayCategory specie, boolean success) {
            // Toasts are skipped when the manager reports it is stopped. The first success shows a
            // special message once, and the flag is written with commit, so it is stored before
            // the method goes on.
            if (! pasterCategoryDownloadManager.isStopped()) {
                if(success){
                    SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                    boolean first = sp.getBoolean("first_download_completed_edit_tip", true);
                    if (first) {
                        sp.edit().putBoolean("first_download_completed_edit_tip", false).commit();
                        ToastUtils.showToast(root.getContext(), R.string.qupai_paster_download_first_success, Gravity.CENTER, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToast(root.getContext(), R.string.qupai_paster_download_success, Gravity.CENTER, Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(root.getContext(), R.string.qupai_download_failed_goon, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }
            // The per-id listeners are removed whether the download succeeded or failed.
            pasterCategoryDownloadManager.unRegistProgressListener(specie.id);
            pasterCategoryDownloadManager.unRegistItemCompletedListener(specie.id);

            // Updates the matching strip entry even when it is not active, so the strip shows the
            // new local and new-recommend state. It stops at the first match.
            for (AssetGroup group : _CategoryAdapter.getData()) {

                DIYOverlayCategory category = (DIYOverlayCategory) group;
                if (category.id == specie.id) {
                    category.isLocal = specie.isLocal;
                    category.isNew = specie.isNewRecommend;
                    _CategoryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            // The header and overlay list change only for the active category.
            final DIYOverlayCategory dc = getItemAtActivePosition();
            if (dc == null) return;
            if (dc.id == specie.id && isCurrentCategoryDownload(specie.id)) {
                dc.isLocal = specie.isLocal;

                // isLocal 1 means the category is complete. The header is hidden after 100 ms and
                // the overlay list is reloaded, which recomputes isCategoryCouldUse as true for
                // each overlay. Any other value leaves the header offering to continue.
                if (specie.isLocal == 1) {
                    Log.d("CATEGORY", "name : " + specie.name + " 下载完成 : " + specie.id);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    categoryDownload.setDownloading(false, root.getContext());
                    categoryDownload.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            categoryDownload.getView().setVisibility(View.GONE);
                        }
                    }, 100);
                    setDIYOverlayResources(dc, false);
                } else {
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    categoryDownload.setDownloading(false, root.getContext());
                    categoryDownload.setTitle(R.string.qupai_download_goon);
                    Log.d("CATEGORY", "name : " + specie.name + " 下载不完全 : " + specie.id);

                }
            }
        }

        // Failure removes the listeners. The header then offers a fresh download when nothing is
        // local yet (isLocal 0), and offers to continue otherwise.
        @Override
        public void onDownloadFailed(DIYOverlayCategory specie) {
            pasterCategoryDownloadManager.unRegistProgressListener(specie.id);
            pasterCategoryDownloadManager.unRegistItemCompletedListener(specie.id);

            DIYOverlayCategory category = getItemAtActivePosition();
            if (category == null) return;
            if (category.id == specie.id && isCurrentCategoryDownload(specie.id)) {
                category.isLocal = specie.isLocal;
                categoryDownload.setDownloadMask(false);
                categoryDownload.setDownloadable(true);
                categoryDownload.setDownloading(false, root.getContext());
                int text = specie.isLocal == 0 ? R.string.qupai_download_diyoverlay_group : R.string.qupai_download_goon;
                categoryDownload.setTitle(text);
                Log.d("CATEGORY", "name : " + specie.name + " 下载失败 : " + specie.id);
            }
        }
    };

    /**
     * Builds the strip on first load. It clears the paster_category_refreash flag so
     * refreshCategory will not rebuild again until something sets the flag. On an empty group list
     * it returns before installing the click listener or any data. The parameter c is not read.
     */
    private void initDIYOverlayGroupViewWhenHeightEnough(Context c, final int position) {
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        sp.edit().putBoolean("paster_category_refreash", false).apply();
        final List<? extends AssetGroup> group = provider.getGroupList(AssetRepository.Kind.DIY);
        if (group.size() == 0) {
            return;
        }

        _CategoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(CategoryAdapter adapter, int position) {
                // Adapter position 0 is the entry that opens the download page. It stores
                // first_more_category as 2 and clears paster_category_new before opening the page.
                if (position == 0) { // 更多动图素材
                    SharedPreferences sp = _DIYCategory.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                    sp.edit().putInt("first_more_category", 2).putBoolean("paster_category_new", false).apply();
                    mEdit.openDownloadPage(AssetRepository.Kind.DIY);
                } else {
                    DIYOverlayCategory g = _CategoryAdapter.getItem(position);
                    _CategoryAdapter.setActiveDataItem(g);
                    // For category 200, the new-font badge set by onDataChange is cleared both in
                    // memory and in the font_category_new preference.
                    if(g.id == 200 && g.hasNewFont) {
                        g.hasNewFont = false;
                        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                        sp.edit().putBoolean("font_category_new", false).apply();
                        _CategoryAdapter.notifyDataSetChanged();
                    }
                    setDIYOverlayResources(g, true);
                }
                // Always returns false; the click handler itself sets the active item.
                return false;
            }
        });

        _CategoryAdapter.setData(group);
        _CategoryAdapter.setActiveAdapterItem(1);
        setDIYOverlayResources((DIYOverlayCategory) group.get(position), false);

    }

    /**
     * Rebuild after the data changes. It keeps the previously active category when it is still in
     * the new list, and otherwise falls back to index 1, or to index 0 when the list holds only
     * one group.
     */
    private void initDIYOverlayGroupViewWhenHeightEnough(Context c) {

        // Same preference reset and empty-list exit as the first-load variant.
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        sp.edit().putBoolean("paster_category_refreash", false).apply();
        final List<? extends AssetGroup> group = provider.getGroupList(AssetRepository.Kind.DIY);
        if (group.size() == 0) {
            return;
        }

        // Read before setData, so it returns the category that was active in the old data. indexOf
        // then looks for it in the new list with equals. Example: if it is missing from a 5-entry
        // list, index 1 is chosen; with a 1-entry list, index 0.
        DIYOverlayCategory last = getItemAtActivePosition();
        int lastCheckedIndex = group.indexOf(last);
        if (lastCheckedIndex == -1) lastCheckedIndex = group.size() > 1 ? 1 : 0;

        _CategoryAdapter.setData(group);

        _CategoryAdapter.notifyDataSetChanged();

        DIYOverlayCategory category = (DIYOverlayCategory) group.get(lastCheckedIndex);
        setDIYOverlayResources(category, false);
        // Set after the overlays load. The header check queued there runs 200 ms later, and by
        // then it reads this newly active category.
        _CategoryAdapter.setActiveDataItem(category);

    }

    /**
     * Public entry that rebuilds the strip while keeping the current selection where possible.
     */
    public void setDIYOverlayResources() {
        initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
    }

    /**
     * Loads group g into the overlay list. Each overlay is usable when the category id is 80 or
     * the category is fully local, and id 80 is also forced to isLocal 1. Example: g.id 80 with
     * isLocal 0 makes every overlay usable, and the header then hides. The first flag scrolls the
     * list back to the start.
     */
    private void setDIYOverlayResources(final DIYOverlayCategory g, final boolean first) {
        final int categoryId = g.id;
        List<? extends AssetInfo> list = provider.findGroup(AssetRepository.Kind.DIY, categoryId);
        for (AssetInfo asset : list) {
            VideoEditBean ves = (VideoEditBean) asset;
            ves.isCategoryCouldUse = categoryId == 80 || g.isLocal == 1;
        }
        if (categoryId == 80) {
            g.isLocal = 1;
        }
        _DIYOverlayAdatper.setData(list);
        if (first && list.size() > 0) {
            _DIYOverlayListView.scrollToPosition(0);
        }
        if (completedListener != null) {
            completedListener.completedEditBar();
        }
        categoryDownload.clearCount();
        // The header is resolved after 200 ms from whichever category is active then, not from g.
        // isLocal 0 means not downloaded or locked, 3 means incomplete, and 1 means ready. Any
        // other value is treated as downloading.
        categoryDownload.getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                DIYOverlayCategory category = getItemAtActivePosition();
                if (category == null) return;

                if (category.isLocal == 0) {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    if (category.isLocked) {
                        categoryDownload.setDownloadMask(false);
                        categoryDownload.setDownloadable(true);
                        categoryDownload.setDownloading(false, root.getContext());
                        setCategoryHeadBg(true);
                        categoryDownload.setTitle(R.string.qupai_unlock_diyoverlay_group);
                    } else {
                        categoryDownload.setDownloadMask(false);
                        categoryDownload.setDownloadable(true);
                        categoryDownload.setDownloading(false, root.getContext());
                        setCategoryHeadBg(false);
                        categoryDownload.setTitle(R.string.qupai_download_diyoverlay_group);
                    }
                    Log.d("CATEGORY", "name : " + category.categoryName + " 未下载 : " + category.id);
                } else if (category.isLocal == 3) {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    setCategoryHeadBg(false);
                    categoryDownload.setDownloading(false, root.getContext());
                    categoryDownload.setTitle(R.string.qupai_download_goon);
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载不完全: " + category.id);
                } else if (category.isLocal == 1) {
                    _Tracker.track(R.id.qupai_event_gif_change);
                    categoryDownload.getView().setVisibility(View.GONE);
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载完成: " + category.id);
                } else {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    categoryDownload.setTitle(R.string.qupai_downloading);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(false);
                    categoryDownload.setDownloading(true, root.getContext());
                    // A category marked as downloading that the manager is not working on is
                    // restarted through download(). If the manager is working on it, only the
                    // per-id listeners are attached again.
                    if (! pasterCategoryDownloadManager.isCategoryDownloading(category.id)) {
                        download();
                    } else {
                        pasterCategoryDownloadManager.registProgressListener(category.id, progressListener);
                        pasterCategoryDownloadManager.registItemCompletedListener(category.id, onItemDownloadCompleted);
                    }
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载中: " + category.id);
                }
            }
        }, 200);
    }
    /**
     * Overlay tap. Taps on items that are downloading or whose font is downloading (status 2) are
     * ignored. Items in a category not yet downloaded prompt to download or unlock, and are not
     * selected. Items that need a special font prompt for the font before being applied.
     */
    private final AssetListAdapter.OnItemClickListener onItemClickListener = new AssetListAdapter.OnItemClickListener() {
        @Override
        public boolean onItemClick(final AssetListAdapter adapter, final int position) {
            // The bean at the tapped position must be a VideoEditBean.
            final VideoEditBean value = (VideoEditBean) adapter.getItem(position);

            if(value._DownLoading) {
                return false;
            }

            if (value.specialFontStatus == 2) return false;

            if (!value.isLocal && !value.isCategoryCouldUse) {
                if (pasterCategoryDownloadManager.isCategoryDownloading(value.categoryId)) {
                    ToastUtils.showToast(root.getContext(), R.string.qupai_downloading_waiting, Gravity.CENTER, Toast.LENGTH_SHORT);
                } else {

                    final DIYOverlayCategory category = getItemAtActivePosition();
                    DownloadAndUnlockPasterDialog dialog;

                    // When nothing of the category is local, a locked category gets the unlock
                    // layout with -1 as its button text, and an unlocked one gets "download
                    // immediately". A partly local category gets "continue". The confirm button
                    // shares when the category is locked and calls download() otherwise.
                    if (category.isLocal == 0) {
                        if (category.isLocked) {
                            dialog = DownloadAndUnlockPasterDialog.newInstance(category.getExampleUrl(), -1, R.layout.qupai_layout_overlay_unlock, true, false);

                        } else {

                            dialog = DownloadAndUnlockPasterDialog.newInstance(category.getExampleUrl(), R.string.qupai_download_immediately, R.layout.qupai_layout_overlay_example, false, true);
                        }
                    } else {
                        dialog = DownloadAndUnlockPasterDialog.newInstance(category.getExampleUrl(), R.string.qupai_download_goon, R.layout.qupai_layout_overlay_example, false, true);
                    }

                    dialog.setOnImmediatelyDownloadClickListener(new DownloadAndUnlockPasterDialog.OnDialogOptionClick() {
                        @Override
                        public void onEnsureButtonClick(boolean isLocked) {
                            if(isLocked) {
                                _Tracker.track(R.id.qupai_event_unlock_immediately);
                                provider.shareToWX(
                                        root.getContext(),
                                        category.shareTitle, category.shareIcon,
                                        category.shareUrl, category.shareText, 8, category.id);
                            } else {
                                _Tracker.track(R.id.qupai_event_gif_completedownload_now);
                                download();
                            }
                        }

                        @Override
                        public void onCancelButtonClick(boolean isLocked) {
                            if(isLocked) {
                                _Tracker.track(R.id.qupai_event_unlock_temporarily);
                            }
                        }
                    });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            _Tracker.track(R.id.qupai_event_gif_completedownload_close);
                        }
                    });
                    dialog.show(((Activity) root.getContext()).getFragmentManager(), "dialog");
                }
                // Returns false so the overlay is not selected while a download or unlock is still
                // needed.
                return false;
            }

            // Recorded before the font check, so getCheckedValue already returns this overlay
            // while the font dialog is open.
            checkedValue = value;

            // Applies the overlay at once unless all three hold: its category is usable, it is
            // local and it needs a special font. Example: a local overlay in a ready category with
            // no special font is applied here.
            if(!value.isCategoryCouldUse || !value.isLocal ||
                    !value.isNeedSpecialFont()) {

                listener.onItemClick(_DIYOverlayAdatper, position);
                if (provider.onAssetUsed(value)) {
                    _DIYOverlayAdatper.notifyDataSetChanged();
                }
                return true;
            }
            // The font is looked up among FONT assets by the overlay's fonttype. Confirming starts
            // the font download without applying the overlay. Cancelling applies the overlay
            // without the font.
            final VideoEditBean font = (VideoEditBean) provider.find(AssetRepository.Kind.FONT, value.fonttype);
            DownloadAndUnlockFontDialog dialog = DownloadAndUnlockFontDialog.newInstance(font.getBannerURIString(), font.getTitle(), R.layout.qupai_layout_overlay_font_download, false, true);

            dialog.setOnImmediatelyDownloadClickListener(new DownloadAndUnlockFontDialog.OnDialogOptionClick() {
                @Override
                public void onEnsureClick(boolean isLoacked) {
                    _Tracker.track(R.id.qupai_event_download_special_font);
                    downloadSpecialFontResource(font);
                }

                @Override
                public void onCancelClick() {
                    _Tracker.track(R.id.qupai_event_cancel_special_font);
                    listener.onItemClick(_DIYOverlayAdatper, position);
                    if (provider.onAssetUsed(value)) {
                        _DIYOverlayAdatper.notifyDataSetChanged();
                    }
                }
            });

            dialog.show(((Activity) root.getContext()).getFragmentManager(), "dialog");
            return false;
        }
    };

    /**
     * Last overlay that passed the download checks. It is read through getCheckedValue.
     */
    private VideoEditBean checkedValue;

    private final Tracker _Tracker;

    /**
     * Public and assigned from outside this class. Every use in this class checks it for null.
     */
    public LoadingSpecialFontDialog.SpecialFontLoadingController loadingController;

    public VideoEditBean getCheckedValue() {
        return checkedValue;
    }

    /**
     * A null kind and DIY_NEW are ignored. FONT_NEW badges category 200 when it is not active.
     * When 200 is active, FONT_NEW clears the preference and reloads its overlays instead. Any
     * other kind rebuilds the strip and keeps the selection.
     */
    @Override
    public void onDataChange(AssetRepositoryClient repo, AssetRepository.Kind cat) {
        if (cat == null) return;

        if (cat == AssetRepository.Kind.DIY_NEW) {
            return;
        }
        else if(cat == AssetRepository.Kind.FONT_NEW) {
            DIYOverlayCategory checkItem = getItemAtActivePosition();
            // Reads the active category without a null check, so this branch expects a category to
            // be active.
            if(checkItem.id != 200) {
                for (AssetGroup group : _CategoryAdapter.getData()) {
                    DIYOverlayCategory category = (DIYOverlayCategory)group;
                    if(category.id == 200) {
                        category.hasNewFont = true;
                        break;
                    }
                }
                _CategoryAdapter.notifyDataSetChanged();
            } else {
                SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                sp.edit().putBoolean("font_category_new", false).apply();
                setDIYOverlayResources(checkItem, false);
            }

        }
        else {
            initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
        }
    }
    /**
     * Rebuilds only when the paster_category_refreash preference is true. Both build methods reset
     * it to false.
     */
    public void refreshCategory(){
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        boolean isRefresh = sp.getBoolean("paster_category_refreash", false);
        if(isRefresh) {
            initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
        }
    }

    /**
     * When downloads are in progress, it reattaches the category listener and registers the per-id
     * listeners for every category id the manager reports. It then rebuilds the strip in either
     * case.
     */
    public void setDIYCategoryDownload(boolean downloading) {
        if (downloading) {
            pasterCategoryDownloadManager.setListener(downloadListener);
            Set<Integer> ids = pasterCategoryDownloadManager.getDownloadCategoryIds();
            for (Integer id : ids) {
                pasterCategoryDownloadManager.registProgressListener(id, progressListener);
                pasterCategoryDownloadManager.registItemCompletedListener(id, onItemDownloadCompleted);
            }
        }
        initDIYOverlayGroupViewWhenHeightEnough(root.getContext());

    }

    /**
     * Reloads the groups and jumps to the category with the given id. It loads that category's
     * overlays scrolled to the start, and activates it in the strip after 100 ms. That is earlier
     * than the 200 ms header check, so the header reflects this category.
     */
    public void setDIYCategoryUse(long id) {
        pasterCategoryDownloadManager.setListener(downloadListener);
        final List<? extends AssetGroup> list = provider.getGroupList(AssetRepository.Kind.DIY);
        if (list.size() == 0) {
            return;
        }
        _CategoryAdapter.setData(list);
        _CategoryAdapter.notifyDataSetChanged();
        // The id is narrowed to int for the lookup. The category stays unchanged when getItem
        // returns null for that position.
        final int position = _CategoryAdapter.findAdapterPosition((int)id);
        DIYOverlayCategory category = _CategoryAdapter.getItem(position);
        if (category != null) {
            _DIYCategory.scrollToPosition(position);
            setDIYOverlayResources(category, true);
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _CategoryAdapter.setActiveAdapterItem(position);
                }
            }, 100);
        }
    }


}
