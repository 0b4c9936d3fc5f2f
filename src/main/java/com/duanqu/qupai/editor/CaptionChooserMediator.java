/*
 * Drives a horizontal RecyclerView of font assets for the caption editor. The constructor injects
 * the repository client, subscribes to FONT changes, fills an AssetListAdapter from the
 * repository's font list and marks the project's current item as selected. Taps on an unlocked
 * font go to the outer listener and are then reported to the repository. Taps on a locked font
 * show an unlock dialog instead. The adapter's unlock callback opens the same dialog, tracks the
 * user's choice and shares the font's details when the user confirms.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class CaptionChooserMediator implements AssetListAdapter.OnItemClickListener, AssetRepositoryClient.Listener {

    private final AssetListAdapter _CaptionAdapter;

    private final RecyclerView _ListView;
    private final ProjectClient _Client;
    private final Tracker _Track;
    private final AssetRepository provider;
    private final AssetListAdapter.OnItemClickListener listener;
    /**
     * Filled by comp.inject at the start of the constructor; it is null until then.
     */
    @Inject
    AssetRepositoryClient _Repo;

    public CaptionChooserMediator(RecyclerView view,
                                  ProjectClient client,
                                  EditorTracker track,
                                  AssetListAdapter.OnItemClickListener l,
                                  AssetRepository repo,
                                  EditorComponent comp) {
        // Type 0 selects the adapter's default item layout.
        this(view, client, track, l, repo, comp, 0);
    }

    public CaptionChooserMediator(RecyclerView view,
                                  ProjectClient client,
                                  EditorTracker track,
                                  AssetListAdapter.OnItemClickListener l,
                                  AssetRepository repo,
                                  EditorComponent comp,
                                  int type

                                  ) {
        // Has to come first, because _Repo is used a few lines below to register for FONT changes.
        comp.inject(this);

        _ListView = view;
        // With no item animator, the rows refreshed by setData and notifyItemChanged update
        // without change animations.
        _ListView.setItemAnimator(null);
        _Client = client;
        _Track = track;
        this.provider = repo;
        this.listener = l;
        _Repo.addListener(AssetRepository.Kind.FONT, this);
        final Context context = view.getContext();
        RecyclerView.LayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        _ListView.setLayoutManager(lm);
        AbstractDownloadManager downloadManager =
                (AbstractDownloadManager) repo.getDownloadManager();
        // Type 1 uses the long item layout; any other value uses the adapter's default
        // constructor.
        if (type == 1) {
            _CaptionAdapter = new AssetListAdapter(null, downloadManager,
                    R.layout.item_qupai_editor_asset_long, false);
        } else {
            _CaptionAdapter = new AssetListAdapter(downloadManager, false);
        }
        _CaptionAdapter.setData(repo.find(AssetRepository.Kind.FONT));
        _CaptionAdapter.setOnItemClickListener(this);
        _CaptionAdapter.setOnFontUnlockClickListener(new AssetItemViewMediator
                .OnFontUnlockClickListener() {
            @Override
            public void onFontUnlockClickListener(final VideoEditBean veb) {
                final DownloadAndUnlockFontDialog dialog = DownloadAndUnlockFontDialog
                        .newInstance(veb.getBannerURIString(),
                                veb.getTitle(),
                                R.layout.qupai_layout_overlay_font_unlock, true, false);
                dialog.setOnImmediatelyDownloadClickListener(new DownloadAndUnlockFontDialog
                        .OnDialogOptionClick() {
                    @Override
                    public void onEnsureClick(boolean isLoacked) {
                        // Records the immediate-unlock choice, then shares using the font's share
                        // title, icon, URL and text together with its id.
                        _Track.track(R.id.qupai_event_unlock_immediately_font);

                        provider.shareToWX(_ListView.getContext(), veb.shareTitle,
                                veb.shareIcon, veb.shareUrl, veb.shareText,
                                5, veb.getID());
                    }

                    @Override
                    public void onCancelClick() {
                        //这里选择的直接跳过
                        _Track.track(R.id.qupai_event_unlock_temporarily_font);
                    }
                });
                // The RecyclerView's context is cast to Activity to get a FragmentManager, so the
                // list must sit directly in an Activity context.
                dialog.show(((Activity) _ListView.getContext()).getFragmentManager(), "dialog");
            }
        });
        _ListView.setAdapter(_CaptionAdapter);

        // The initial selection comes from the id the project client returns from getColorEffect.
        AssetID asset_id = _Client.getColorEffect();
        setCheckedItem(asset_id);
    }

    private void setCheckedItem(AssetID assset_id) {
        // setActiveDataItem returns the item's adapter position, and the list scrolls there so the
        // selected item is in view.
        int pos = _CaptionAdapter.setActiveDataItem(assset_id);
        _ListView.scrollToPosition(pos);
    }


    @Override
    public boolean onItemClick(AssetListAdapter adapter, int adapter_position) {
        VideoEditBean value = (VideoEditBean) _CaptionAdapter.getItem(adapter_position);
        if (value == null) {
            return false;
        }
        // locked fonts only show the unlock dialog and are not selected
        if (value.isLocked) {
            final DownloadAndUnlockFontDialog dialog = DownloadAndUnlockFontDialog
                    .newInstance(value.getBannerURIString(),
                            value.getTitle(),
                            R.layout.qupai_layout_overlay_font_unlock, true, false);
            dialog.setOnImmediatelyDownloadClickListener(new DownloadAndUnlockFontDialog
                    .OnDialogOptionClick() {
                @Override
                public void onEnsureClick(boolean isLoacked) {
                }

                @Override
                public void onCancelClick() {
                }
            });
            dialog.show(((Activity) _ListView.getContext()).getFragmentManager(), "dialog");
            // A locked font is reported as not handled, and the outer listener is not called.
            return false;
        }

        listener.onItemClick(_CaptionAdapter, adapter_position);

        // The row is redrawn only when the repository reports that using the asset changed it.
        if (provider.onAssetUsed(value)) {
            _CaptionAdapter.notifyItemChanged(adapter_position);
        }

        return true;
    }

    @Override
    public void onDataChange(@Nonnull AssetRepositoryClient repo,
                             @Nonnull AssetRepository.Kind cat) {
        // cat is not checked; every change this listener receives reloads the full FONT list.
        _CaptionAdapter.setData(repo.find(AssetRepository.Kind.FONT));
    }


}
