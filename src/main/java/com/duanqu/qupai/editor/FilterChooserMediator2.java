/*
 * Keeps a horizontal RecyclerView of filter assets in step with the project's colour effect, held
 * by a ProjectClient. The constructor fills an AssetListAdapter from the repository's FILTER
 * assets and marks the effect already set. A click writes the chosen asset back to the client and
 * records a tracker event. onChange reacts only to the colour-effect bit and marks whatever the
 * client now reports. Both directions end in setCheckedItem, so the list also scrolls to the newly
 * active item.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.recorder.R;

/**
 * Binds the horizontal list of colour filters to the project's colour effect: a click sets the
 * filter (the "none" item clears it), and a change of the project's filter moves the selection.
 */
class FilterChooserMediator2 implements ProjectClient.OnChangeListener, AssetListAdapter.OnItemClickListener {

    private final RecyclerView _ListView;
    private final ProjectClient _Client;
    private final EditorTracker _Tracker;
    private final AssetListAdapter _Adapter;

    FilterChooserMediator2(RecyclerView list_view,
                           ProjectClient client,
                           EditorTracker tracker,
                           AssetRepository repo,
                           EditorComponent comp) {
        this(list_view, client, tracker, repo, comp, 0);
    }

    /**
     * @param type 1 selects the long item layout (photo editor), any other value the default one
     */
    FilterChooserMediator2(RecyclerView list_view,
                           ProjectClient client,
                           EditorTracker tracker,
                           AssetRepository repo,
                           EditorComponent comp,
                           int type) {
        _ListView = list_view;
        // With no item animator, moving the active mark redraws the rows at once, without a change
        // animation.
        _ListView.setItemAnimator(null);
        _ListView.setLayoutManager(new LinearLayoutManager(list_view.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        _Client = client;
        _Tracker = tracker;

        // The repository's download manager must be an AbstractDownloadManager; any other kind
        // makes this cast throw ClassCastException.
        AbstractDownloadManager download_manager = (AbstractDownloadManager) repo.getDownloadManager();
        if (type == 1) {
            _Adapter = new AssetListAdapter(null, download_manager,
                    R.layout.item_qupai_editor_asset_long, true);
        } else {
            _Adapter = new AssetListAdapter(download_manager, true);
        }
        _Adapter.setData(repo.find(AssetRepository.Kind.FILTER));
        _Adapter.setOnItemClickListener(this);
        _Adapter.setNullTitle(R.string.qupai_filter_effect_none);
        _ListView.setAdapter(_Adapter);

        // The constructor does not register itself with the client, so later filter changes only
        // arrive if the caller adds this object as a change listener.
        setCheckedItem(_Client.getColorEffect());
    }

    private void setCheckedItem(AssetID asset_id) {
        // A negative position means the id is not in the list, for example a filter that is not in
        // the repository, and the list keeps its scroll position.
        int pos = _Adapter.setActiveDataItem(asset_id);
        if (pos >= 0) {
            _ListView.scrollToPosition(pos);
        }
    }

    @Override
    public boolean onItemClick(AssetListAdapter adapter, int adapter_position) {
        // The "none" item gives null, which clears the filter.
        AssetInfo asset = _Adapter.getItem(adapter_position);
        _Client.setColorEffect(asset);
        _Tracker.track(R.id.qupai_event_use_filter, null);
        // Always true: the filter is applied to the client at once, with no confirmation step.
        return true;
    }

    @Override
    public void onChange(ProjectClient client, int bits) {
        // Bits for other kinds of change are ignored; only a set CHANGE_BIT_COLOR_EFFECT moves the
        // mark.
        if (0 == (bits & ProjectClient.CHANGE_BIT_COLOR_EFFECT)) {
            return;
        }
        setCheckedItem(client.getColorEffect());
    }
}
