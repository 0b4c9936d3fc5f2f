/*
 * Runs the editor's DIY overlay chooser, which has a horizontal category strip with a "more"
 * header at list position 0 and a horizontal list of the overlays in the checked category.
 * Categories come from the asset provider. Choosing one goes through setDIYOverlayResources, which
 * fills the overlay list and, after a short delay, sets the shared download bar from the checked
 * category's isLocal state. Category and font downloads run through the provider's
 * DownloadManager. Its callbacks save state through the provider, patch the in-memory category and
 * overlay beans, and redraw the bar only while the affected category is still checked. Overlay
 * clicks reach the caller's listener unless a category download or a special font must be offered
 * first. One-time tips, "new" markers and a refresh flag live in the "AppGlobalSetting"
 * preferences.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.asset.AssetRepositoryInternal;
import com.duanqu.qupai.asset.DownloadManager;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FileUtils;
import com.duanqu.qupai.utils.ToastUtils;
import com.duanqu.qupai.utils.ViewUtil;
import com.duanqu.qupai.widget.android.widget.AbsHListView;
import com.duanqu.qupai.widget.android.widget.HAdapterView;
import com.duanqu.qupai.widget.android.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class DIYOverlayChooserMediator2 implements AssetRepositoryClient.Listener {

    /**
     * Points the download manager's resource callbacks at resourceDownloadListener. The
     * constructor does this only when the manager is non-null, but this method calls it without a
     * check.
     */
    public void setResourcesListener() {
        pasterCategoryDownloadManager.setResourcesListener(resourceDownloadListener);
    }

    /**
     * View holder for one category cell. The constructor stores the holder as the view's tag,
     * which lets the category click listener get back to the bound category through getTag and
     * getData.
     */
    private final class CategoryItemMediator {
        private TextView _Name;
        View newTip;
        private final CategoryAdapter mAdapter;
        /**
         * Adapter index of the bound category. It is one less than the list position because of
         * the header view.
         */
        private int position;

        public CategoryItemMediator(View v, CategoryAdapter adapter) {
            _Name = (TextView) v.findViewById(R.id.effect_category_item_name);
            newTip = v.findViewById(R.id.effect_category_item_new);
            mAdapter = adapter;
            v.setTag(this);

            // The icon starts in the top slot. switchState later moves it between the top slot and
            // the bottom slot depending on whether the cell is selected.
            Drawable d = mAdapter.getCurrentOnUseRes();
            d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
            _Name.setCompoundDrawables(null, d, null, null);
        }

        public void setData(int index) {
            position = index;
            final DIYOverlayCategory data = mAdapter.getItem(index);
            _Name.setText(data.getTitle());
            boolean paster_category_new = false;
            // Category 200 shows its marker from the in-memory hasNewFont flag, which onDataChange
            // sets and the category click clears. Every other category reads a per-id counter from
            // preferences through getNews.
            if (data.categoryId == 200) {
                if (data.hasNewFont) {
                    paster_category_new = true;
                }
            } else {
                paster_category_new = mAdapter.getNews(data, root.getContext());
            }
            newTip.setVisibility(paster_category_new ? View.VISIBLE : View.GONE);
        }

        /**
         * The cell is highlighted when its category id equals the adapter's current-use category.
         * If there is no current category, every cell is drawn as not selected.
         */
        public void refresh() {
            DIYOverlayCategory current = mAdapter.getCurrentUse();
            DIYOverlayCategory data = mAdapter.getItem(position);
            boolean currentOnUse = current != null
                    && (data.getID() == current.getID());

            mAdapter.switchState(_Name, data, currentOnUse);
        }

        public DIYOverlayCategory getData(){
            return mAdapter.getItem(position);
        }

    }
    /**
     * Guide tip created by createTipAndShow. dismissTip closes it when it exists.
     */
    DynamicChangeBatchTip tip;
    private final Tracker _Tracker;
    private final View root;
    private final HListView _DIYOverlayListView;
    private HListView _DIYCategory;
    private final EffectChooserListAdapter _DIYOverlayAdatper;
    private CategoryAdapter _CategoryAdapter;
    /**
     * Shared download bar for whichever category is checked. Every download callback and the
     * delayed task in setDIYOverlayResources change this one view.
     */
    private final EffectChooserItemViewMediator categoryDownload;

    @Inject
    AssetRepositoryClient _Repo;

    private final HAdapterView.OnItemClickListener listener;
    /**
     * Told each time a category's overlays are loaded into the list.
     */
    private TimelineBar.CompletedEditBarDelay completedListener;
    private AssetRepositoryInternal provider;
    private DownloadManager pasterCategoryDownloadManager;
    /**
     * Last overlay that passed the click checks. It is set before the special-font dialog, so a
     * cancelled font download still leaves it set.
     */
    private VideoEditBean checkedValue;

    private final EditorSession mEdit;

    public DIYOverlayChooserMediator2(View v ,
                                      View _BottomBarMediator,
                                      HAdapterView.OnItemClickListener l,
                                      TimelineBar.CompletedEditBarDelay completed,
                                      Tracker tracker,
                                      EditorComponent comp) {
        // Injection must come first because _Repo is used further down to register listeners.
        comp.inject(this);
        _Tracker = tracker;
        // Start time for the load-time log line below.
        long begin = System.currentTimeMillis();
        root = v;
        listener = l;
        completedListener = completed;
        _DIYOverlayListView = (HListView) v.findViewById(R.id.effect_list_diyanimation_overlay);
        _DIYCategory = (HListView) v.findViewById(R.id.group);
        categoryDownload = new EffectChooserItemViewMediator(v.findViewById(R.id.change_diy_group));
        categoryDownload.setTitle(R.string.qupai_download_diyoverlay_group);
        ImageButton btn = (ImageButton) categoryDownload.getDownloadButton();
        TypedValue typedValue = new TypedValue();
        v.getContext().getTheme().resolveAttribute(R.attr.qupaiOverlayListDownload, typedValue, true);
        btn.setBackgroundResource(typedValue.resourceId);
        btn.setImageResource(R.drawable.edit_qupai_diy_download);
        categoryDownload.setDownloadable(true);
        categoryDownload.setDownloading(false);
        categoryDownload.setDownloadOnClickListener(downloadDIYCategoryListener);
        _DIYOverlayAdatper = new EffectChooserListAdapter(R.layout.item_qupai_diyeffect_chooser);
        // Runs when one overlay download finishes. The matching category's isNew counter drops by
        // one, and a recommend value of 0 is raised to 1 and reported to the provider. Example:
        // isNew 3 and recommend 0 become isNew 2 and recommend 1, followed by
        // updateDIYCategoryRecommendNews(id, 2, true). The loop does not break, so every entry
        // with that id is updated.
        _DIYOverlayAdatper.setOnCompletionListener(new AssetItemViewMediator.OnItemDownloadCompletion() {
            @Override
            public void onDownloadCompletion(int category_id) {
                for(DIYOverlayCategory category : _CategoryAdapter.getData()) {
                    if(category.categoryId == category_id){
                        category.isNew--;
                        boolean isRecommend = false;
                        if(category.recommend == 0){
                            category.recommend = 1;
                            isRecommend = true;
                        }
                        provider.updateDIYCategoryRecommendNews(category_id, category.isNew, isRecommend);
                    }
                }

                _CategoryAdapter.notifyDataSetChanged();
            }
        });
        // The adapter must exist before initDIYOverlayGroupViewWhenHeightEnough, which fills it.
        // The completion callback above uses it only later, when a download finishes.
        _CategoryAdapter = new CategoryAdapter(_DIYCategory);
        _DIYCategory.setAdapter(_CategoryAdapter);
        _DIYOverlayAdatper.setTitleVisible(false);

        mEdit = comp.getEditorSession();
        // provider has to be set before the download manager is read from it and before the
        // category list is loaded.
        provider = (AssetRepositoryInternal) mEdit.getAssetRepo();
        _Repo.addListener(AssetRepository.Kind.DIY,this);
        _Repo.addListener(AssetRepository.Kind.DIY_NEW,this);
        _Repo.addListener(AssetRepository.Kind.FONT_NEW,this);
        pasterCategoryDownloadManager = provider.getPasterCategoryDownload();
        _DIYOverlayListView.setAdapter(_DIYOverlayAdatper);
        _DIYOverlayListView.setOnItemClickListener(onItemClickListener);
        // Position 0 selects the first category, which is list position 1 because of the header.
        initDIYOverlayGroupViewWhenHeightEnough(v.getContext(),0);
        long end = System.currentTimeMillis();
        Log.d("TIMEEDIT", "加载diy动图耗时： " + (end - begin));

        this._DIYCategory.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // The listeners are attached only when the provider supplies a manager. Later methods such
        // as download and setDIYCategoryUse call the manager without checking for null.
        if(pasterCategoryDownloadManager != null) {
            pasterCategoryDownloadManager.setListener(downloadListener);
            pasterCategoryDownloadManager.setResourcesListener(resourceDownloadListener);
        }
    }

    private final View.OnClickListener downloadDIYCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             download(v);
        }
    };

    /**
     * Returns null when no unzip directory is available. Callers pass the result straight to the
     * download manager.
     */
    private String getDownloadDir() {
        File asset_root_dir = FileUtils.getResourcesUnzipPath(root.getContext());
        if (asset_root_dir == null) {
            return null;
        }
        return asset_root_dir.getAbsolutePath();
    }

    /**
     * Starts a whole-category download for the checked category. The resource list is built from
     * the overlays currently in the overlay adapter, so it is only correct while those overlays
     * belong to the checked category, which setDIYOverlayResources arranges. Nothing starts when
     * only the header is checked (position 0 or -1 gives an index below 0), when the category is
     * already downloaded (isLocal 1), or when recommend is 2. Example: checked list position 3
     * gives adapter index 2.
     */
    private void download(View v){
        // the category list has a header view at position 0
        int position = _DIYCategory.getCheckedItemPosition() - 1;
        if(position < 0)
            return;

        DIYOverlayCategory category = _CategoryAdapter.getItem(position);
        if(category.isLocal == 1 || category.recommend == 2) return;

        List<ResourceItem> list = new ArrayList<ResourceItem>();
        List<? extends AssetInfo> listAsset = _DIYOverlayAdatper.getData();

        // Each overlay becomes a ResourceItem that carries its id, group id, remote URL and
        // current content string as the local path.
        for(AssetInfo asset : listAsset){
            VideoEditBean veb = (VideoEditBean) asset;
            ResourceItem o = new ResourceItem();
            o.setId(asset.getID());
            o.setCategoryId(asset.getGroupID());
            o.setResourceUrl(veb.resourceUrl);
            o.setLocalPath(veb.getContentURIString());
            list.add(o);
        }

        DIYOverlaySpecies specie = new DIYOverlaySpecies(category.categoryId,0,category.categoryName,null,null,category.isLocal,category.isNewRecommend);

        // The category listener is re-bound before starting, so the start, complete and fail
        // callbacks for this download reach this mediator.
        pasterCategoryDownloadManager.setListener(downloadListener);
        pasterCategoryDownloadManager.downloadPasterCategory(list, specie, root.getContext(), getDownloadDir());

        // The click is tracked only when the view has the download bar's id. A download started
        // from the overlay dialog passes an overlay item view instead.
        if(v.getId() == R.id.change_diy_group)
            _Tracker.onClick(v,category);
    }

    /**
     * True only when something is checked and the row id at that list position equals id. Row ids
     * come from the adapter, so this depends on them matching category ids. The header offset is
     * already included because the list position is used directly.
     */
    private boolean isCurrentCategoryDownload(long id){
        int position = _DIYCategory.getCheckedItemPosition();
        if(position < 0){
            return false;
        }
        long checkId = _DIYCategory.getItemIdAtPosition(position);
        return checkId == id;
    }

    /**
     * Shows progress only for the checked category, and switches the bar to its downloading look
     * on each update. completedCount is set directly as the progress value.
     */
    private final DownloadManager.ProgressListener progressListener = new DownloadManager.ProgressListener() {
        @Override
        public void onProgressUpdate(int id, int completedCount) {
            long checkId = _DIYCategory.getItemIdAtPosition(_DIYCategory.getCheckedItemPosition());
            if(checkId == id){
                if(isCurrentCategoryDownload(id)) {

                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(false);
                    categoryDownload.setDownloading(true);
                    categoryDownload.getProgressBar().setProgress(completedCount);
                }
            }
        }
    };

    /**
     * When an overlay in the checked category downloads successfully, the first overlay bean with
     * that id is marked local and given its new path. A failed item changes no bean, but the list
     * is still redrawn.
     */
    private final DownloadManager.OnItemDownloadCompleted onItemDownloadCompleted = new DownloadManager.OnItemDownloadCompleted() {
        @Override
        public void onItemDownloadCompleted(ResourceItem overlay, int id, boolean success) {
            DIYOverlayCategory category = (DIYOverlayCategory) _DIYCategory.getItemAtPosition(_DIYCategory.getCheckedItemPosition());
            if(category.categoryId == id){
                if(isCurrentCategoryDownload(id)) {
                    List<? extends AssetInfo> list = _DIYOverlayAdatper.getData();
                    for (AssetInfo asset : list) {
                        VideoEditBean veb = (VideoEditBean) asset;
                        if (veb.getID() == overlay.getId() && success) {
                            veb.isLocal = true;
                            veb.setContentString(overlay.getLocalPath());
                            break;
                        }
                    }
                    _DIYOverlayAdatper.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Public, so another object can set it. While it is null, the font download callbacks below
     * only update data and show no loading UI.
     */
    public LoadingSpecialFontDialog.SpecialFontLoadingController loadingController;

    /**
     * Callbacks for single-resource downloads started by downloadSpecialFontResource. On
     * completion, every overlay whose fonttype equals the downloaded item's id gets
     * specialFontStatus 1. The click handler ignores overlays whose status is 2.
     */
    private final DownloadManager.ResourceDownloadListener resourceDownloadListener = new DownloadManager.ResourceDownloadListener() {
        @Override
        public void onDownloadStart(ResourceItem id) {
            if (loadingController != null) {
                loadingController.showFontloading();
            }
        }

        @Override
        public void onDownloadFailed(ResourceItem id) {
            if (loadingController != null) {
                loadingController.completedLoading();
            }
        }

        @Override
        public void onDownloadCompleted(ResourceItem id) {
            if(loadingController != null) {
                loadingController.completedLoading();
            }

            List<? extends AssetInfo> listAsset = _DIYOverlayAdatper.getData();
            for (AssetInfo asset : listAsset) {
                VideoEditBean veb = (VideoEditBean) asset;
                if (veb.fonttype == id.getId()) {
                    veb.specialFontStatus = 1;
                }
            }
            _DIYOverlayAdatper.notifyDataSetChanged();
        }
    };

    /**
     * Decompress callbacks are moved onto the UI thread with runOnUiThread. This needs the root
     * view's context to be a VideoActivity, and the cast fails otherwise. Only the start callback
     * changes anything on screen.
     */
    private DownloadManager.ResourceDecompressListener rdcl = new DownloadManager.ResourceDecompressListener() {
        @Override
        public void onResourceDecompressStart(long id) {
            if (root.getContext() != null) {
                ((VideoActivity)root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingController != null) {
                            loadingController.showFontDecompress();
                        }
                    }
                });
            }
        }

        @Override
        public void onResourceDecompressFailed(long id) {
            if (root.getContext() != null) {
                ((VideoActivity)root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void onResourceDecompressCompleted(long id) {
            if (root.getContext() != null) {
                ((VideoActivity)root.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    };

    /**
     * Shows the loading dialog before starting the download, which gives the resource callbacks
     * above a dialog to update. The item's id is the font bean's id, and that is the value
     * resourceDownloadListener later compares with each overlay's fonttype.
     */
    private void downloadSpecialFontResource(VideoEditBean resource) {
        LoadingSpecialFontDialog loading = LoadingSpecialFontDialog.newInstance();
        loading.setMediator2(this);
        loading.show(((VideoActivity) root.getContext()).getFragmentManager(), "loading");
        ResourceItem o = new ResourceItem();
        o.setName(resource.getTitle());
        o.setResourceType(5);
        o.setId(resource.getID());
        o.setCategoryId(resource.getGroupID());
        o.setResourceUrl(resource.resourceUrl);

        pasterCategoryDownloadManager.downloadResourcesItem(root.getContext(),
                o, root, getDownloadDir(), resourceDownloadListener, null, rdcl);
    }

    /**
     * Callbacks for whole-category downloads. Each one first saves the new isLocal state through
     * provider.updatePaster and only then touches the UI, so the stored state stays correct even
     * when another category is checked.
     */
    private final DownloadManager.DownloadCategoryListener downloadListener = new DownloadManager.DownloadCategoryListener() {
        @Override
        public void onDownloadStart(DIYOverlaySpecies specie) {
            // isLocal 2 is the downloading state. setDIYOverlayResources treats any value other
            // than 0, 1 or 3 the same way.
            specie.setIsLocal(2);
            provider.updatePaster(specie);
            DIYOverlayCategory category = (DIYOverlayCategory) _DIYCategory.getItemAtPosition(_DIYCategory.getCheckedItemPosition());
            if(category.categoryId == specie.getId()){
                if(isCurrentCategoryDownload(specie.getId())) {
                    category.isLocal = specie.getIsLocal();
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(false);
                    categoryDownload.setDownloading(true);
                    categoryDownload.setTitle(R.string.qupai_downloading);
                    categoryDownload.getProgressBar().setProgress(0);
                    Log.d("CATEGORY", "name : " + specie.getName() + " 下载开始 : " + specie.getId());
                    // Listeners are registered here only for the checked category. Downloads of
                    // other categories get them later, from setDIYCategoryDownload or from the
                    // downloading branch of setDIYOverlayResources.
                    pasterCategoryDownloadManager.registProgressListener(specie.getId(), progressListener);
                    pasterCategoryDownloadManager.registItemCompletedListener(specie.getId(), onItemDownloadCompleted);
                }
            }
        }

        @Override
        public void onDownloadCompleted(DIYOverlaySpecies specie, boolean success) {
            // No toast is shown once the manager reports it has stopped. The first success shows a
            // different message and clears the "first_download_completed_edit_tip" flag, so later
            // successes use the normal message.
            if(!pasterCategoryDownloadManager.isStopped()) {
                if (success) {
                    SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                    boolean first = sp.getBoolean("first_download_completed_edit_tip", true);
                    if (first) {
                        sp.edit().putBoolean("first_download_completed_edit_tip", false).commit();
                        ToastUtils.showToast(root.getContext(), R.string.qupai_paster_download_first_success, Gravity.CENTER, 0);
                    } else {
                        ToastUtils.showToast(root.getContext(), R.string.qupai_paster_download_success, Gravity.CENTER, 0);
                    }
                } else {
                    ToastUtils.showToast(root.getContext(), R.string.qupai_download_failed_goon, Gravity.CENTER, 0);
                }
            }
            // Listeners are removed first, then the result is stored: success gives isLocal 1, and
            // anything else gives 3, the partial state that offers "continue".
            pasterCategoryDownloadManager.unRegistProgressListener(specie.getId());
            pasterCategoryDownloadManager.unRegistItemCompletedListener(specie.getId());
            specie.setIsLocal(success ? 1 : 3);

            provider.updatePaster(specie);

            // Updates the first adapter entry with this id, copying isLocal and taking isNew from
            // the species' isNewRecommend value.
            for(DIYOverlayCategory category : _CategoryAdapter.getData()){
                if(category.categoryId == specie.getId()){
                    category.isLocal = specie.getIsLocal();
                    category.isNew = specie.getIsNewRecommend();
                    _CategoryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            DIYOverlayCategory dc = (DIYOverlayCategory)_DIYCategory.getItemAtPosition(_DIYCategory.getCheckedItemPosition());
            if(dc.categoryId == specie.getId()) {
                if( isCurrentCategoryDownload(specie.getId())) {
                    dc.isLocal = specie.getIsLocal();
                    if (specie.getIsLocal() == 1) {
                        Log.d("CATEGORY", "name : " + specie.getName() + " 下载完成 : " + specie.getId());
                        categoryDownload.setDownloadMask(false);
                        categoryDownload.setDownloadable(true);
                        categoryDownload.setDownloading(false);

                        // The bar is hidden 100 ms later. The overlays are then reloaded with
                        // first = false, which keeps the scroll position and recomputes
                        // isCategoryCouldUse so the newly downloaded items can be used.
                        categoryDownload.getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                categoryDownload.getView().setVisibility(View.GONE);
                            }
                        }, 100);

                        setDIYOverlayResources(dc,false);
                    } else {
                        categoryDownload.setDownloadMask(false);
                        categoryDownload.setDownloadable(true);
                        categoryDownload.setDownloading(false);
                        categoryDownload.setTitle(R.string.qupai_download_goon);
                        Log.d("CATEGORY", "name : " + specie.getName() + " 下载不完全 : " + specie.getId());
                    }
                }
            }
        }

        @Override
        public void onDownloadFailed(DIYOverlaySpecies specie) {
            // A failed download that was still in state 2 goes back to 0 (not downloaded). Any
            // other state stays as it is. Example: a category at 3 stays at 3, so the bar title
            // becomes "continue" instead of the first-download text.
            pasterCategoryDownloadManager.unRegistProgressListener(specie.getId());
            pasterCategoryDownloadManager.unRegistItemCompletedListener(specie.getId());
            if(specie.getIsLocal() == 2)
                specie.setIsLocal(0);
            provider.updatePaster(specie);

            DIYOverlayCategory category = (DIYOverlayCategory) _DIYCategory.getItemAtPosition(_DIYCategory.getCheckedItemPosition());
            if(category.categoryId == specie.getId()){
                if( isCurrentCategoryDownload(specie.getId())) {
                    category.isLocal = specie.getIsLocal();
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    categoryDownload.setDownloading(false);
                    int text = specie.getIsLocal() == 0 ? R.string.qupai_download_diyoverlay_group : R.string.qupai_download_goon;
                    categoryDownload.setTitle(text);
                    Log.d("CATEGORY", "name : " + specie.getName() + " 下载失败 : " + specie.getId());
                }
            }
        }
    };

    /**
     * "More" header, inflated once and added at list position 0. Clicking it opens the download
     * page and clears its marker.
     */
    View categoryHeader;

    public void dismissTip() {
        if(tip != null) {
            tip.dismiss();
        }
    }

    /**
     * Decides whether to show the guide tip over the header. "first_more_category" is 0 (show), 1
     * (shown) or 2 (header clicked). The first call records the current time. A later call made at
     * least 86,400,000 ms (one day) after the stored time records the new time and turns 1 back
     * into 0, so the tip can appear once a day. A value of 2 is never reset here.
     */
    public void showMorePasterGuide() {
        if(categoryHeader == null) return;
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        long time = sp.getLong("first_more_category_time", -1);
        long current = System.currentTimeMillis();
        if (time < 0) {
            edit.putLong("first_more_category_time", current);
        } else {
            long dalt = current - time;
            if (dalt >= 1000 * 60 * 60 * 24) {
                edit.putLong("first_more_category_time", current);

                int guide = sp.getInt("first_more_category", 0);
                if (guide == 1) {
                    edit.putInt("first_more_category", 0);
                }
            }
        }
        edit.commit();
        int  first = sp.getInt("first_more_category", 0);
        // A Y of 0 is treated as the header not yet placed on screen. The position is measured
        // once more after 2000 ms, and the tip is dropped if Y is still 0.
        if (first == 0) {
            ViewUtil.setLocationOnScreen(categoryHeader);
            if (ViewUtil.getY() == 0) {
                categoryHeader.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setLocationOnScreen(categoryHeader);
                        if (ViewUtil.getY() == 0) {
                            return;
                        } else {
                            createTipAndShow(sp);
                        }
                    }
                }, 2000);
            } else {
                createTipAndShow(sp);
            }
        }
    }

    /**
     * Uses the X and Y that ViewUtil saved during the most recent setLocationOnScreen call, so it
     * must run right after that measurement. Setting the flag to 1 stops showMorePasterGuide from
     * showing the tip again until the daily reset.
     */
    private void createTipAndShow(SharedPreferences sp) {
        tip = DynamicChangeBatchTip.newInstance(ViewUtil.getY(), ViewUtil.getX(), categoryHeader.getHeight());
        tip.show(((VideoActivity) root.getContext()).getFragmentManager(), "tip");
        Editor edit = sp.edit();
        edit.putInt("first_more_category", 1);
        edit.commit();
    }

    /**
     * Clears the refresh flag that refreshCategory reads, then loads the categories. The header is
     * created only on the first call, but the item click listener is replaced every time. When the
     * list is empty, the flag and the header are still handled before the early return.
     */
    private void initDIYOverlayGroupViewWhenHeightEnough(Context c, int position) {
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        sp.edit().putBoolean("paster_category_refreash",false).commit();
        List<DIYOverlayCategory> group = provider.getDIYOverlayCategoryList();

        if(categoryHeader == null) {
            categoryHeader = View.inflate(c, R.layout.item_header_qupai_editor_diyoverlay_category_more, null);
            categoryHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _Tracker.onClick(v);

                    SharedPreferences sp = v.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                    sp.edit().putInt("first_more_category", 2).putBoolean("paster_category_new",false).commit();
                    categoryHeader.findViewById(R.id.effect_category_item_new).setVisibility(View.GONE);
                    mEdit.openDownloadPage(AssetRepository.Kind.DIY);
                }
            });
            // The header marker comes from the "paster_category_new" preference, which the header
            // click sets to false.
            boolean isPasteHasNew = sp.getBoolean("paster_category_new",false);
            if (isPasteHasNew) {
                categoryHeader.findViewById(R.id.effect_category_item_new).setVisibility(View.VISIBLE);
            }
            _DIYCategory.addHeaderView(categoryHeader);
        }

        // Category clicks clear category 200's new-font flag, both in memory and in
        // "font_category_new". They then load the category's overlays with first = true, so the
        // overlay list scrolls back to its start.
        _DIYCategory.setOnItemClickListener(new HAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(HAdapterView<?> parent, View view, int position, long id) {
                if(view == null) return;
                CategoryItemMediator meditor = (CategoryItemMediator) view.getTag();
                DIYOverlayCategory g = meditor.getData();
                if(g.categoryId == 200 && g.hasNewFont == true) {
                    g.hasNewFont = false;
                    SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("font_category_new",false).commit();
                    _CategoryAdapter.notifyDataSetChanged();
                }
                setDIYOverlayResources(g, true);
                _Tracker.onClick(view,g);
            }
        });
        // With no categories the list data and overlays are left untouched.
        if(group.size() == 0) return;
        _CategoryAdapter.setData(group);
        _CategoryAdapter.notifyDataSetChanged();
        // The check is set after the overlays are loaded, and the delayed task in
        // setDIYOverlayResources reads it 200 ms later.
        setDIYOverlayResources(group.get(position), false);
        _DIYCategory.setItemChecked(position + 1, true);
    }

    /**
     * Reloads the categories but keeps the checked one. It finds the previously checked entry with
     * indexOf, which uses the category's equals. Unlike the overload above, it neither creates the
     * header nor sets the click listener.
     */
    private void initDIYOverlayGroupViewWhenHeightEnough(Context c) {
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        sp.edit().putBoolean("paster_category_refreash",false).commit();
        List<DIYOverlayCategory> group = provider.getDIYOverlayCategoryList();
        if(group.size() == 0) return;

        DIYOverlayCategory last = _CategoryAdapter.getCheckedItem();
        int lastCheckedIndex = group.indexOf(last);
        // If the previously checked category is no longer in the fresh list, this falls back to
        // adapter index 1 (list position 2), or to index 0 when the list holds a single entry.
        if(lastCheckedIndex == -1)
            lastCheckedIndex = group.size() > 1 ? 1 : 0;

        _CategoryAdapter.setData(group);
        _CategoryAdapter.notifyDataSetChanged();
        setDIYOverlayResources(group.get(lastCheckedIndex),false);
        _DIYCategory.setItemChecked(lastCheckedIndex + 1, true);
    }

    /**
     * Public entry for reloading the category list while keeping the current choice.
     */
    public void setDIYOverlayResources() {
        initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
    }

    /**
     * Loads the overlays of g into the list. Each overlay can be used when the category id is 80
     * or the category is downloaded (isLocal 1), and category 80 is also forced to isLocal 1.
     * Example: a category with isLocal 0 and id 57 leaves all its overlays unusable, so clicks on
     * them lead to the download dialog.
     */
    private void setDIYOverlayResources(DIYOverlayCategory g,boolean first) {
        int categoryId = g.categoryId;
        List<? extends AssetInfo> list = provider.getDIYOverlayListByCategory(categoryId);
        for(AssetInfo asset : list){
            VideoEditBean ves = (VideoEditBean) asset;
            ves.isCategoryCouldUse = (categoryId == 80 || g.isLocal == 1);
        }
        if(categoryId == 80)
            g.isLocal = 1;
        _DIYOverlayAdatper.setData(list);
        // With first set and a non-empty list, the overlay list scrolls back to its first item.
        if(first && list.size() > 0)
            _DIYOverlayListView.setSelection(0);

        completedListener.completedEditBar ();

        // The bar's count is cleared before the delayed task sets the bar up again for the new
        // category.
        categoryDownload.clearCount();

        // The 200 ms delay lets callers set the checked item after this method returns, because
        // the task reads the checked category and not g. setDIYCategoryUse posts its
        // setItemChecked after 100 ms, so the check is in place before this task runs.
        categoryDownload.getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // isLocal: 0 not downloaded, 1 downloaded, 3 partially downloaded, otherwise downloading
                DIYOverlayCategory category = (DIYOverlayCategory)_DIYCategory.getItemAtPosition(_DIYCategory.getCheckedItemPosition());
                if (category.isLocal == 0) {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    categoryDownload.setDownloading(false);
                    categoryDownload.setTitle(R.string.qupai_download_diyoverlay_group);
                    Log.d("CATEGORY", "name : " + category.categoryName + " 未下载 : " + category.categoryId);
                } else if (category.isLocal == 3) {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(true);
                    categoryDownload.setDownloading(false);
                    categoryDownload.setTitle(R.string.qupai_download_goon);
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载不完全: " + category.categoryId);
                } else if (category.isLocal == 1) {
                    _Tracker.track(R.id.qupai_event_gif_change);
                    categoryDownload.getView().setVisibility(View.GONE);
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载完成: " + category.categoryId);
                } else {
                    View v = categoryDownload.getView();
                    v.setVisibility(View.VISIBLE);
                    categoryDownload.setTitle(R.string.qupai_downloading);
                    categoryDownload.setDownloadMask(false);
                    categoryDownload.setDownloadable(false);
                    categoryDownload.setDownloading(true);
                    // The category may be marked as downloading from an earlier run even though
                    // the manager is not downloading it, and then the download is started again.
                    // Otherwise the progress and item listeners are attached to the download that
                    // is already running.
                    if (!pasterCategoryDownloadManager.isCategoryDownloading(category.categoryId)) {
                        download(v);
                    } else {
                        pasterCategoryDownloadManager.registProgressListener(category.categoryId, progressListener);
                        pasterCategoryDownloadManager.registItemCompletedListener(category.categoryId, onItemDownloadCompleted);
                    }
                    Log.d("CATEGORY", "name : " + category.categoryName + " 下载中: " + category.categoryId);
                }
            }
        },200);
    }

    /**
     * Handles a click on an overlay. Items that are downloading, or whose special font has status
     * 2, are ignored.
     */
    private final HAdapterView.OnItemClickListener onItemClickListener = new HAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final HAdapterView<?> parent, final View view, final int position, final long id) {
            final VideoEditBean value = (VideoEditBean) parent.getItemAtPosition(position);
            if(value._DownLoading || value.specialFontStatus == 2) return;

            // Remote items in a category that is not downloaded offer a whole-category download
            // instead, and the click goes no further.
            if(!value.isLocal) {
                if (!value.isCategoryCouldUse) {
                    if(pasterCategoryDownloadManager.isCategoryDownloading(value.categoryId)) {
                        ToastUtils.showToast(root.getContext(), R.string.qupai_downloading_waiting, Gravity.CENTER, 0);
                    } else {
                        DIYOverlayCategory category = _CategoryAdapter.getCheckedItem();
                        DownloadPasterDialog dialog;
                        // The dialog button reads "download immediately" for a category that was
                        // never downloaded (isLocal 0) and "continue" for any other state.
                        if (category.isLocal == 0) {
                            dialog =  DownloadPasterDialog.newInstance(category.getExampleUrl(),R.string.qupai_download_immediately);
                        } else {
                            dialog =  DownloadPasterDialog.newInstance(category.getExampleUrl(),R.string.qupai_download_goon);
                        }
                        dialog.setOnImmediatelyDownloadClickListener(new DownloadPasterDialog.OnImmediatelyDownloadClick() {
                            @Override
                            public void onImmediatelyDownloadClick() {
                                _Tracker.track(R.id.qupai_event_gif_completedownload_now);
                                // The view passed on is the overlay item view, so download skips
                                // its tracker call, which fires only for the bar's id.
                                download(view);
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _Tracker.track(R.id.qupai_event_gif_completedownload_close);
                            }
                        });
                        dialog.show(((VideoActivity) root.getContext()).getFragmentManager(), "dialog");
                    }
                    return;
                }
            }

            checkedValue = value;
            SharedPreferences sp = parent.getContext().getSharedPreferences("AppGlobalSetting",Context.MODE_PRIVATE);
            // "first_dyn" is only read here. While it is true, the guide tip is closed on every
            // overlay click.
            boolean first  = sp.getBoolean("first_dyn", true);
            if(first){
                dismissTip();
            }

            // A usable local overlay that needs a special font first shows the font dialog.
            // Downloading starts the font download, and cancelling goes on as a normal click with
            // the font missing.
            if (value.isCategoryCouldUse && value.isLocal
                    && value.isNeedSpecialFont()) {
                VideoEditBean font = (VideoEditBean) provider.find(AssetRepository.Kind.FONT, value.fonttype);
                final DownloadFontDialog dialog = DownloadFontDialog.newInstance(font);
                dialog.setOnImmediatelyDownloadClickListener(new DownloadFontDialog.OnDownloadClick() {
                    @Override
                    public void onDownloadClick(VideoEditBean font) {
                        _Tracker.track(R.id.qupai_event_download_special_font);
                        downloadSpecialFontResource(font);
                    }

                    @Override
                    public void onCancelClick() {
                        _Tracker.track(R.id.qupai_event_cancel_special_font);
                        listener.onItemClick(parent, view, position, id);
                        if(provider.onAssetUsed(value)){
                            _DIYOverlayAdatper.notifyDataSetChanged();
                        }
                    }
                });
                dialog.show(((VideoActivity) root.getContext()).getFragmentManager(), "dialog");
                return;
            }

            listener.onItemClick(parent, view, position, id);
            // The adapter is redrawn only when onAssetUsed reports a change.
            if(provider.onAssetUsed(value)){
                _DIYOverlayAdatper.notifyDataSetChanged();
            }
        }
    };

    public VideoEditBean getCheckedValue(){
        return checkedValue;
    }

    /**
     * Repository changes. DIY_NEW shows the header's new marker. FONT_NEW marks category 200 as
     * having a new font when another category is checked, or clears the stored flag and reloads
     * category 200's overlays when it is the one checked. Any other non-null kind, which is DIY
     * among the registered ones, reloads the category list and keeps the current choice.
     */
    @Override
    public void onDataChange(AssetRepositoryClient repo, AssetRepository.Kind cat) {
        if(cat == null)
            return;
        if(cat == AssetRepository.Kind.DIY_NEW) {
            if (categoryHeader != null) {
                categoryHeader.findViewById(R.id.effect_category_item_new).setVisibility(View.VISIBLE);
            }
        } else if (cat == AssetRepository.Kind.FONT_NEW) {
            DIYOverlayCategory checkItem = _CategoryAdapter.getCheckedItem();
            if (checkItem.categoryId != 200) {
                for(DIYOverlayCategory category : _CategoryAdapter.getData()){
                    if(category.categoryId == 200) {
                        category.hasNewFont = true;
                        break;
                    }
                }
                _CategoryAdapter.notifyDataSetChanged();
            } else {
                SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
                sp.edit().putBoolean("font_category_new",false).commit();
                setDIYOverlayResources(checkItem, false);
            }
        } else {
            initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
        }
    }

    /**
     * Reloads only when "paster_category_refreash" has been set to true elsewhere. Both reload
     * overloads set it back to false.
     */
    public void refreshCategory(){
        SharedPreferences sp = root.getContext().getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
        boolean isRefresh = sp.getBoolean("paster_category_refreash",false);
        if(isRefresh){
            initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
        }
    }

    /**
     * With downloading set, the progress and item listeners are re-attached to every category the
     * manager is still downloading, and the category list is then reloaded.
     */
    public void setDIYCategoryDownload(boolean downloading){
        if(downloading) {
            pasterCategoryDownloadManager.setListener(downloadListener);
            Set<Integer> ids = pasterCategoryDownloadManager.getDownloadCategoryIds();
            for(Integer id : ids){
                pasterCategoryDownloadManager.registProgressListener(id, progressListener);
                pasterCategoryDownloadManager.registItemCompletedListener(id, onItemDownloadCompleted);
            }
        }
        initDIYOverlayGroupViewWhenHeightEnough(root.getContext());
    }


    /**
     * Loads the categories and checks the one with the given id. The search runs from the end, so
     * the last entry with that id wins. Example: a match at adapter index 4 scrolls to list
     * position 5 and checks it after 100 ms. When no entry matches, the list is refreshed but the
     * overlays and the check stay as they were.
     */
    public void setDIYCategoryUse(final long id) {
        pasterCategoryDownloadManager.setListener(downloadListener);
        List<DIYOverlayCategory> list = provider.getDIYOverlayCategoryList();
        if(list.size() == 0) return;
        _CategoryAdapter.setData(list);
        _CategoryAdapter.notifyDataSetChanged();
        for(int i = list.size() - 1; i >= 0 ; i--){
            DIYOverlayCategory category = list.get(i);
            if(category.categoryId == id){
                _DIYCategory.setSelection(i + 1);
                setDIYOverlayResources(category,true);
                final int index = i + 1;
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _DIYCategory.setItemChecked(index,true);
                    }
                },100);
                break;
            }
        }
    }


    /**
     * Adapter for the category strip. Its indexes are one less than list positions because of the
     * header. Each bind sets a cell's text and marker and then its selected look.
     */
    public class CategoryAdapter extends BaseHAdapter<CategoryItemMediator> {

        final int itemLayoutId = R.layout.item_qupai_editor_diyoverlay_category;

        public CategoryAdapter(HListView _Effects) {

            super(new ArrayList2<Object>());

        }

        /**
         * Resolves the theme attribute and loads a new drawable on every call, so each cell gets
         * its own instance.
         */
        public Drawable getCurrentOnUseRes() {
            TypedValue tv = new TypedValue();
            root.getContext()
                    .getTheme()
                    .resolveAttribute(R.attr.qupaiEditEffectDiyOverlayGroupDownload, tv, true);
            Drawable d =  root.getContext().getResources().getDrawable(tv.resourceId);
            return d;
        }

        @Override
        public CategoryItemMediator onCreateViewHolder(View root, ViewGroup parent) {
            final CategoryItemMediator itemMediator = new CategoryItemMediator(root, this);

            return itemMediator;
        }

        @Override
        public int getLayoutId() {
            return itemLayoutId;
        }

        @Override
        public void onBindViewHolder(CategoryItemMediator holder, int position) {
            holder.setData(position);
            holder.refresh();
        }

        /**
         * Reads a counter stored under the category id as a string key. Example: id 57 reads key
         * "57", and any value above 0 counts as new.
         */
        public boolean getNews(AssetInfo value, Context context){
            SharedPreferences sp = context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE);
            int news = sp.getInt(String.valueOf(value.getID()),0);
            return news > 0;
        }

        /**
         * Draws a cell as selected or not. The text color comes from one of two theme attributes.
         * When that color is the white resource, the icon goes to the top slot when selected and
         * to the bottom slot otherwise, and the other slot is cleared. The compound drawable array
         * is ordered left, top, right, bottom.
         */
        public void switchState(TextView _Name, AssetInfo value, boolean onUseing) {
            final Drawable[] al = _Name.getCompoundDrawables();

            if (value == null) {
                _Name.setEnabled(true);
            } else {
                _Name.setEnabled(true);
            }

            TypedValue tv = new TypedValue();
            root.getContext()
                    .getTheme()
                    .resolveAttribute(onUseing ? R.attr.qupaiEffectChosen : R.attr.qupaiEditTextColor, tv, true);

            _Name.setTextColor(root.getContext().getResources().getColor(tv.resourceId));
            if(tv.resourceId == R.color.qupai_white) {
                TypedValue tv2 = new TypedValue();
                _Name.getContext().getTheme()
                        .resolveAttribute(onUseing ? R.attr.qupaiEffectDiyOverlayGroupDownload : R.attr.qupaiEditEffectDiyOverlayGroupDownload, tv2, true);
                Drawable d2 =  _Name.getContext().getResources().getDrawable(tv2.resourceId);
                al[onUseing ? 1 : 3] = d2;

                al[onUseing ? 3 : 1] = null;
            }

            TypedValue bg_value = new TypedValue();
            root.getContext().getTheme()
                    .resolveAttribute(onUseing ? R.attr.qupaiPreviewFilterListBackground : R.attr.qupaiPreviewFilterListItemBackground, bg_value, true);

            // The background comes from the selected or unselected list-background attribute and
            // is applied to the effect_category view found under the mediator's root view.
            root.findViewById(R.id.effect_category).setBackgroundResource(bg_value.resourceId);

            // setCompoundDrawables draws only drawables that have bounds, so every remaining
            // drawable gets its intrinsic size before the set.
            for(Drawable d : al){
                if(d != null)
                    d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
            }
            _Name.setCompoundDrawables(al[0],al[1],al[2],al[3]);
        }
    }
}
