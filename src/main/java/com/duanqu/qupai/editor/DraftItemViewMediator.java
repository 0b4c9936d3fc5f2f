/*
 * Wraps one inflated draft list item and fills it from a ProjectInfo: a min:sec duration label and
 * a thumbnail loaded asynchronously through ImageLoader. The constructor stores the mediator as
 * the root view's tag, so a holder can be fetched back from a reused view and setData called again
 * for another draft. The thumbnail passes through a post-processor that applies the draft's
 * display matrix and then crops to a square.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DraftItemViewMediator {

    private Context context;
    /**
     * The layout given by id must contain draft_duration, draft_thumbnail and duration_layoput
     * views.
     */
    public DraftItemViewMediator(int id,ViewGroup parent){

        this.context=parent.getContext();
        _View=FontUtil.applyFontByInflate(context,id,parent,false);

        text=(TextView)_View.findViewById(R.id.draft_duration);
        image=(ImageView)_View.findViewById(R.id.draft_thumbnail);
        duration_layoput = _View.findViewById(R.id.duration_layoput);
        _View.setTag(this);
    }

    private final View _View;
    private final TextView text;
    private final ImageView image;
    private final View duration_layoput;

    public void setData(final ProjectInfo draft) {

        // A null draft changes nothing, so the views keep whatever the previous setData put there.
        if (draft == null) {
            return;
        }

        // type 1 drafts have no duration to show
        if(draft.getType() == 1){
            duration_layoput.setVisibility(View.GONE);
        }else{
            duration_layoput.setVisibility(View.VISIBLE);
            long duration_nano = draft.getDurationNano();
            // Seconds are truncated, e.g. 125.7 s becomes 125 and is shown as 2:05; minutes are
            // not wrapped at 60.
            int sec = (int)TimeUnit.NANOSECONDS.toSeconds(duration_nano);
            int min  = sec/60;
            sec = sec % 60;
            text.setText(String.format(String.format("%d:%02d",min,sec)));
        }

        File file=draft.getThumbnailFile();
        // Without a thumbnail file no load starts, so the image view keeps its current content.
        if(file!=null) {
            String thumbnailP=file.getAbsolutePath();

            // ImageLoader takes a URI, so the absolute path gets the file scheme in front.
            String path="file://"+thumbnailP;


            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .postProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            Matrix m = draft.getDisplayMatrix();
                            Bitmap result = bitmap;
                            // With no matrix or an identity matrix the decoded bitmap is returned
                            // as is, without the square crop.
                            if(m != null && !m.isIdentity()){
                                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                                // The source is recycled only when createBitmap handed back a
                                // different bitmap, so the bitmap passed on is not one that was
                                // just recycled.
                                if(!transformed.equals(bitmap)) {
                                    bitmap.recycle();
                                }
                                // The crop takes the shorter side for both sides, giving a square
                                // from the top left corner.
                                int side = Math.min(transformed.getWidth(), transformed.getHeight());
                                result = Bitmap.createBitmap(transformed, 0, 0, side, side);
                                if(!result.equals(transformed)) {
                                    transformed.recycle();
                                }
                            }

                            Log.d("BITMAP", "is recycled : " + result.isRecycled());
                            return result;
                        }
                    })
                    .build();

            ImageLoader.getInstance().displayImage(path,image,options);

        }
    }

    public View getView(){

        return this._View;
    }

}
