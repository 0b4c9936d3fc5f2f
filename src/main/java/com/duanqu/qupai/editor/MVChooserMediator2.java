/*
 * Connects an MV list to three sources. The asset repository client refills the adapter when the
 * MV themes change. The project change delegate re-marks the active item when the MV bit is set.
 * The EditorSession owns the active MV and decides whether a click takes effect. Every refresh
 * reads the active asset from the session, so all paths agree. As an EditParticipant, the class
 * scrolls the active item into view when its page becomes visible, and scrolls to a given uid on
 * request.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.recorder.R;

import javax.inject.Inject;

/**
 * The MV page: a horizontal list of MV themes. A click asks the session to use the MV (the
 * "none" item clears it), and a change of the project's MV moves the selection.
 */
public class MVChooserMediator2
        extends EditParticipant
        implements
        AssetRepositoryClient.Listener,
        ProjectClient.OnChangeListener,
        AssetListAdapter.OnItemClickListener {

    @Inject
    EditorSession _Session;
    @Inject
    AssetRepositoryClient provider;

    private final RecyclerView _ListView;
    private final AssetListAdapter _Adapter;
    private final LinearLayoutManager _LayoutManager;

    /**
     * Injection runs first, since _Session and provider are used below.
     */
    public MVChooserMediator2(RecyclerView list_view, EditorComponent comp, ProjectClientDelegate delegate) {
        comp.inject(this);

        _ListView = list_view;
        _ListView.setItemAnimator(null);
        _LayoutManager = new LinearLayoutManager(list_view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        _ListView.setLayoutManager(_LayoutManager);

        provider.addListener(AssetRepository.Kind.MV, this);

        // Stays null unless the session has an MV download page, in which case a download button
        // item is built for the adapter.
        EffectDownloadButtonMediator download_item = null;
        if (_Session.hasDownloadPage(AssetRepository.Kind.MV)) {
            download_item = new EffectDownloadButtonMediator(_ListView, comp);
            download_item.setCategory(AssetRepository.Kind.MV);
            download_item.setTitle(R.string.qupai_btn_text_download_mv);
        }
        _Adapter = new AssetListAdapter(download_item);
        _Adapter.setData(provider.find(AssetRepository.Kind.MV));
        _Adapter.setOnItemClickListener(this);
        _Adapter.setNullTitle(R.string.qupai_mv_effect_none);
        _ListView.setAdapter(_Adapter);
        delegate.addOnChangeListener(this);

        // This only marks the current MV. Scrolling waits for setActive, when the list can be laid
        // out.
        _Adapter.setActiveDataItem(_Session.getActiveMVAsset());
    }

    @Override
    public boolean onItemClick(AssetListAdapter adapter, int adapter_position) {
        AssetInfo asset = _Adapter.getItem(adapter_position);
        // false while the session waits for the user to confirm; the selection then stays.
        return _Session.useMV(asset == null ? null : new AssetID(asset), false);
    }

    @Override
    public void onDataChange(AssetRepositoryClient repo, AssetRepository.Kind cat) {
        // The category argument is not checked, since the listener is only registered for MV. The
        // active item is marked again after every refill.
        _Adapter.setData(repo.find(AssetRepository.Kind.MV));
        _Adapter.setActiveDataItem(_Session.getActiveMVAsset());
    }

    @Override
    public void onChange(ProjectClient client, int bits) {
        if (0 == (bits & ProjectClient.CHANGE_BIT_MV)) {
            return;
        }
        _Adapter.setActiveDataItem(_Session.getActiveMVAsset());
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            // Posted so that the list is laid out before it scrolls.
            _ListView.post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been hidden again before the posted task ran; a hidden
                    // list is not scrolled.
                    if (_ListView.getVisibility() == View.VISIBLE) {
                        onActive();
                    }
                }
            });
        }
    }

    private void onActive() {
        int active_pos = _Adapter.getActiveAdapterPosition();
        if (active_pos < 0) {
            return;
        }
        // Only completely visible items count, so a half-shown active item also causes a scroll.
        // Example: with items 3 to 6 fully visible, an active item 7 scrolls and an active item 5
        // does not.
        final int first = _LayoutManager.findFirstCompletelyVisibleItemPosition();
        final int last = _LayoutManager.findLastCompletelyVisibleItemPosition();
        if (active_pos < first || active_pos > last) {
            _LayoutManager.scrollToPosition(active_pos);
        }
    }

    @Override
    public void scrollTo(long uid) {
        // A uid that is not in the adapter gives a negative position, and the list does not
        // scroll.
        int position = _Adapter.findAdapterPosition(uid);
        if (position >= 0) {
            _ListView.scrollToPosition(position);
        }
    }
}
