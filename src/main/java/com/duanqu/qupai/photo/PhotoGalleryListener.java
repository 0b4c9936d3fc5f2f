/*
 * Registers itself as the click listener of the given view and keeps the view and the fragment it
 * was given.
 */
package com.duanqu.qupai.photo;

import android.app.Fragment;
import android.view.View;

/**
 * 相册
 */

public class PhotoGalleryListener implements View.OnClickListener{
    private View mView;
    private Fragment mFragment;

    PhotoGalleryListener(View view, Fragment fragment){
        view.setOnClickListener(this);
        mView = view;
        mFragment = fragment;
    }

    @Override
    public void onClick(View v){
    }
}
