/*
 * Fills a row with eight square, center-cropped preview thumbnails of equal width, each loaded
 * asynchronously from a local file through Universal Image Loader.
 */
package com.duanqu.qupai.editor.dubbing;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.widget.astickyheader.ui.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

class TimelineBackgroundBinding {

    public TimelineBackgroundBinding(LinearLayout linearLayout, ProjectClient client) {

        final String path_pattern=client.getPreviewThumbnailPath();

        for(int i=0 ; i<8 ; ++i) {
            // The pattern takes a 1-based index, so i=0 loads thumbnail 1 and i=7 thumbnail 8.
            String uri=String.format(path_pattern,i+1);
            ImageView view =new SquareImageView(linearLayout.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage("file://"+uri, view);

            // Zero width with weight 1 makes the eight views share the row width equally.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            linearLayout.addView(view, lp);
        }
    }
}
