/*
 * Holds the child views of one effect chooser list item and switches their visibility for the
 * mask, download, font, new and lock states. The inflating constructor hands the new view to the
 * view constructor. That constructor looks up every child, tags the item view with this holder,
 * and hides the new, download, progress and lock views until a setter shows them. setDownloadable
 * reads the mask's current visibility, so when both change, setDownloadMask should be called
 * first. Images come either from a resource id or through Universal Image Loader, and the last URI
 * is remembered so the same image is not loaded again.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public
class EffectChooserItemViewMediator extends RecyclerView.ViewHolder {

    /**
     * Inflates layout_id through FontUtil with the list as the parent, then passes the view on to
     * the view constructor.
     */
    public
    EffectChooserItemViewMediator(final ViewGroup list_view, final int layout_id) {
        this(FontUtil.applyFontByInflate(list_view.getContext(), layout_id, list_view, false));
    }

    /**
     * _Mask, _FontIndicator and _FontBar are checked for null in their setters, so a layout may
     * leave them out. The other views are used without a check.
     */
    protected final View _Mask;
    protected final View _FontIndicator;
    protected final TextView _Text;
    protected final ImageView _Image;
    protected final ImageView _NewIndicator;
    protected final ImageView _LockIndicator;
    protected final ImageButton _Download;
    protected final ProgressBar _Bar;
    protected final ProgressBar _FontBar;

    public
    EffectChooserItemViewMediator(final View view) {
        super(view);
        this._Mask = view.findViewById(R.id.effect_chooser_item_mask);
        this._FontIndicator = view.findViewById(R.id.effect_chooser_item_font);
        this._Text = (TextView) view.findViewById(R.id.effect_chooser_item_text);
        this._Image = (ImageView) view.findViewById(R.id.effect_chooser_item_image);
        this._NewIndicator = (ImageView) view.findViewById(R.id.effect_chooser_item_new);
        this._LockIndicator = (ImageView) view.findViewById(R.id.effect_chooser_item_lock);
        this._Download = (ImageButton) view.findViewById(R.id.effect_chooser_item_download);
        this._Bar = (ProgressBar) view.findViewById(R.id.effect_chooser_item_progress);
        this._FontBar = (ProgressBar) view.findViewById(R.id.effect_chooser_item_font_progress);
        // The tag lets code that holds only the view get back to this holder.
        view.setTag(this);
        this._NewIndicator.setVisibility(View.GONE);
        this._Download.setVisibility(View.GONE);
        this._Bar.setVisibility(View.GONE);
        this._LockIndicator.setVisibility(View.GONE);


    }

    protected
    ProgressBar getProgressBar() {
        return _Bar;
    }

    protected
    View getDownloadButton() {
        return _Download;
    }

    public
    Context getContext() {
        return this.itemView.getContext();
    }

    /**
     * A visible mask takes priority: the download button stays hidden whatever the value of
     * download.
     */
    public
    void setDownloadable(final boolean download) {
        if (_Mask != null && _Mask.getVisibility() == View.VISIBLE) {
            _Download.setVisibility(View.GONE);
        } else {
            _Download.setVisibility(download ? View.VISIBLE : View.GONE);
        }
    }

    public
    void setDownloadMask(final boolean mask) {
        if (_Mask != null) {
            _Mask.setVisibility(mask ? View.VISIBLE : View.GONE);
        }
    }

    /* 字体标识的显示 */
    public
    void setShowFontIndicator(final boolean value) {
        if (_FontIndicator != null) {
            _FontIndicator.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }
    public
    void setFontDownloading(final boolean downloading) {
        if (_FontBar != null) {
            _FontBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
    }

    public
    void setShowNewIndicator(final boolean value) {
        this._NewIndicator.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public
    void setShowLockIndicator(final boolean value){
        this._LockIndicator.setVisibility(value?View.VISIBLE:View.GONE);
    }
    /**
     * -1 means no count has been set yet; once the count reaches 0 it no longer changes.
     */
    private int count=-1;
    /**
     * The first call stores coun as the count, and later calls subtract coun unless the count is
     * 0. The badge shows while the count is positive. For example, 5 and then 3 leaves 2 and the
     * badge stays visible; a further 2 leaves 0, which hides the badge until clearCount is called.
     */
    public void setShowNewIndicator(int coun){
        if(this.count==-1){
            this.count=coun;
        }else if(this.count!=0){//不是无效flag
            this.count-=coun;
        }
        setShowNewIndicator(this.count>0);
    }

    /**
     * Returns the count to the unset state, so the next setShowNewIndicator(int) call starts a
     * fresh count.
     */
    public void clearCount(){
        count=-1;
    }

    public
    void setOnClickListener(final View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }

    public
    void setTitle(final int title) {
        this._Text.setText(title);
    }

    public
    void setTitle(final String title) {
        this._Text.setText(title);
    }

    /**
     * Forgets the URI, so a later setImageURI call with that URI loads the image again.
     */
    public
    void setImage(final int image_res) {
        this._Image.setImageResource(image_res);
        this._URI=null;
    }

    private String _URI;

    /**
     * Null clears the image. A URI equal to the last one returns early without a reload. Otherwise
     * the old image is cleared before the loader fills in the new one with the LOCAL options.
     */
    public
    void setImageURI(final String uri) {
        if (uri == null) {
            this._Image.setImageDrawable(null);
        } else {
            if(uri.equals(this._URI))return;
            this._Image.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(uri, _Image, UILOptions.LOCAL);
        }
        this._URI=uri;
    }

    public
    void setDownloadOnClickListener(final View.OnClickListener listener) {
        this._Download.setOnClickListener(listener);
    }

    public
    void setDownloading(final boolean downloading) {
        this._Bar.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    public
    void setDownloading(final boolean downloading, final Context context) {
        setDownloading(downloading);
    }


    public View getView(){
        return this.itemView;
    }

     public View getImage(){return _Image;}
}
