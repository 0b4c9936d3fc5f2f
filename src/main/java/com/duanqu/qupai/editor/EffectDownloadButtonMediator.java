/*
 * Header row that leads from an asset list to the download page of its kind. Its view is inflated
 * with the app's font and its fields come from the editor component. A tap reports the click and
 * the row's kind to the tracker, then asks the editor session to open that kind's download page.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;

import javax.inject.Inject;

/**
 * The first row of an asset list: opens the download page of its kind.
 */
public class EffectDownloadButtonMediator extends RecyclerView.ViewHolder implements View.OnClickListener {

    @Inject
    EditorSession _Edit;
    @Inject
    Tracker _Tracker;

    public EffectDownloadButtonMediator(RecyclerView list_view, EditorComponent comp) {
        super(FontUtil.applyFontByInflate(list_view.getContext(), R.layout.item_qupai_editor_asset_more, list_view, false));
        // Injection has to happen here, before any tap, since onClick uses both injected fields.
        comp.inject(this);
        _Title = (TextView) itemView.findViewById(R.id.effect_chooser_item_text);
        itemView.setOnClickListener(this);
    }

    public void setCategory(AssetRepository.Kind kind) {
        _Category = kind;
    }

    public void setTitle(int text_res_id) {
        _Title.setText(text_res_id);
    }

    @Override
    public void onClick(View v) {
        // Until setCategory is called, the kind passed to both calls is null.
        _Tracker.onClick(v, _Category);
        _Edit.openDownloadPage(_Category);
    }

    private final TextView _Title;
    private AssetRepository.Kind _Category;
}
