/*
 * Drives the editor's horizontal list of music for mixing. The constructor fills the adapter with
 * the repository's sound assets, adds a download entry when the session has a sound download page,
 * and registers for repository and project changes. Repository changes reload the list, and
 * project changes with bit 2 set move the active item to the project's resolved audio mix. Clicks
 * hand the chosen asset to the session, and activation shows the weight control and scrolls the
 * active item into view.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.recorder.R;

import javax.inject.Inject;

public class AudioMixChooserMediator2
        extends EditParticipant
        implements
        AssetRepositoryClient.Listener,
        ProjectClient.OnChangeListener,
        AssetListAdapter.OnItemClickListener {
    @Inject
    EditorSession _Session;
    @Inject
    AssetRepositoryClient _Repo;
    private final RecyclerView _ListView;
    private final View         _WeightControlView;
    private final AssetListAdapter  _Adapter;
    private final LinearLayoutManager _LayoutManager;

    public AudioMixChooserMediator2(RecyclerView list_view, View weight_control, EditorComponent comp
            , ProjectClientDelegate delegate) {

        // Injection must come first so _Session and _Repo are set before the constructor uses
        // them.
        comp.inject(this);

        _ListView = list_view;
        _ListView.setItemAnimator(null);
        _LayoutManager = new LinearLayoutManager(list_view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        _ListView.setLayoutManager(_LayoutManager);
        _WeightControlView = weight_control;

        _Repo.addListener(AssetRepository.Kind.SOUND, this);
        EffectDownloadButtonMediator download_item = null;
        if (comp.getEditorSession().hasDownloadPage(AssetRepository.Kind.SOUND)) {
            download_item = new EffectDownloadButtonMediator(_ListView, comp);
            download_item.setCategory(AssetRepository.Kind.SOUND);
            download_item.setTitle(R.string.qupai_btn_text_download_music);
        }
        _Adapter = new AssetListAdapter(download_item);
        _Adapter.setData(_Repo.find(AssetRepository.Kind.SOUND));
        _Adapter.setOnItemClickListener(this);
        _Adapter.setNullTitle(R.string.qupai_sound_mixer_effect_none);
        _ListView.setAdapter(_Adapter);
        delegate.addOnChangeListener(this);

        // The list starts with the session's current audio asset marked active.
        AssetInfo activeAsset = _Session.getActiveAudioAsset();
        _Adapter.setActiveDataItem(activeAsset);
    }

    @Override
    public boolean onItemClick(AssetListAdapter adapter, int adapter_position) {
        AssetInfo asset = _Adapter.getItem(adapter_position);
        // A null item (the "none" entry) clears the mixed music.
        return _Session.useMusic(asset,false);
    }

    @Override
    public void onDataChange(AssetRepositoryClient repo, AssetRepository.Kind cat) {
        // Whatever category is reported, the whole sound list is reloaded.
        _Adapter.setData(repo.find(AssetRepository.Kind.SOUND));
    }

    @Override
    public void setActive(boolean active) {
        _WeightControlView.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            // Posting defers the scroll to a later turn of the UI thread, and the visibility check
            // skips it if the list was hidden meanwhile.
            _ListView.post(new Runnable() {
                @Override
                public void run() {
                    if (_ListView.getVisibility() == View.VISIBLE) {
                        onActive();
                    }
                }
            });
        }
    }

    private void onActive() {
        int active_pos = _Adapter.getActiveAdapterPosition();
        // Scroll to the active item if it is not fully visible
        final int first = _LayoutManager.findFirstCompletelyVisibleItemPosition();
        final int last = _LayoutManager.findLastCompletelyVisibleItemPosition();
        // E.g. with items 3 to 7 fully shown, an active position of 9 scrolls to 9, while 5 leaves
        // the list where it is.
        if (active_pos < first || active_pos > last) {
            _LayoutManager.scrollToPosition(active_pos);
        }
    }

    @Override
    public void onChange(ProjectClient client, int bits) {

        long startTime = System.currentTimeMillis();
        // Changes without bit 2 set are ignored; with it, the active item follows the project's
        // resolved audio mix.
        if (0 == (bits & 2)) {
            return;
        }

        AssetInfo item = client.getResolvedAudioMix();
        _Adapter.setActiveDataItem(item);

        Log.d("TIMEEDIT", "notifyChange item AudioMixChooserMediator2 : " + bits + " 耗时 ：" + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void scrollTo(long uid) {
        int position = _Adapter.findAdapterPosition(uid);
        // Negative positions are skipped, leaving the scroll unchanged.
        if (position >= 0) {
            _ListView.scrollToPosition(position);
        }
    }

}
