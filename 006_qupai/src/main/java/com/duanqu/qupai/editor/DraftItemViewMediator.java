/*
 * Binds one draft project to an inflated list item. The constructor inflates the layout, finds the
 * duration label and thumbnail, and stores itself as the view's tag so a recycled view can return
 * its mediator. setData then fills those widgets, showing the duration as minutes and zero-padded
 * seconds.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DraftItemViewMediator {

    private final View _View;
    private final TextView text;
    private final ImageView image;
    private Context context;

    public DraftItemViewMediator(int id, ViewGroup parent) {
        context = parent.getContext();
        _View = FontUtil.applyFontByInflate(context, id, parent, false);
        text = (TextView) _View.findViewById(R.id.draft_duration);
        image = (ImageView) _View.findViewById(R.id.draft_thumbnail);

        _View.setTag(this);
    }

    public void setData(ProjectInfo draft) {
        if (draft == null) return;

        // Nanoseconds are truncated to whole seconds and then split, so 125,000,000,000 ns gives
        // 125 s, shown as "2:05"; minutes are never wrapped into hours.
        long duration_nano = draft.getDurationNano();
        int sec = (int) TimeUnit.NANOSECONDS.toSeconds(duration_nano);
        int min = sec / 60;
        sec = sec % 60;
        text.setText(String.format(String.format("%d:%02d", min, sec)));
        File thumbnail = draft.getThumbnailFile();
        if(null != thumbnail){
            String path =  "file://" + thumbnail.getAbsolutePath();
            ImageLoader.getInstance().displayImage(path, image);
        }
    }

    public View getView() {
        return _View;
    }
}
