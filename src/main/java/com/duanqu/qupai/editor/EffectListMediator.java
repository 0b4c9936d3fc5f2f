/*
 * Inflates the row shown for an empty choice in an asset list, with the app font applied, and sets
 * its label from a string resource id.
 */
package com.duanqu.qupai.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class EffectListMediator{

    public static View getNullItemView(ViewGroup vg, int text_res_id) {
        // The view is inflated with vg as parent but not attached to it, so it gets vg's layout
        // params and the caller adds it where needed.
        View view = FontUtil.applyFontByInflate(vg.getContext(),
                R.layout.item_header_qupai_editor_asset_null, vg,false);

        TextView text = (TextView) view.findViewById(R.id.effect_chooser_item_text);
        text.setText(text_res_id);
        return view;
    }
}
