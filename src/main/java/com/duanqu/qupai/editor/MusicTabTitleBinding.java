/*
 * Listens for audio-mix changes and sets the tab label from the resolved music asset. The label
 * text present at construction is saved as the fallback, so the TextView must already hold the
 * tab's own text by then.
 */
package com.duanqu.qupai.editor;

import android.widget.TextView;

import com.duanqu.qupai.asset.AssetInfo;

/**
 * Shows the title of the project's music on the music tab, or the tab's own text when the
 * project has no music.
 */
class MusicTabTitleBinding implements ProjectClient.OnChangeListener {

    private final TextView _TitleView;
    private final CharSequence _DefaultTitle;

    MusicTabTitleBinding(TextView title_view) {
        _TitleView = title_view;
        _DefaultTitle = title_view.getText();
    }

    @Override
    public void onChange(ProjectClient client, int bits) {
        if (0 == (bits & ProjectClient.CHANGE_BIT_AUDIO_MIX)) {
            return;
        }

        AssetInfo music = client.getResolvedAudioMix();
        _TitleView.setText(music == null ? _DefaultTitle : music.getTitle());
    }
}
