/*
 * Sends a click on the given back button to the host activity's back handling.
 */
package com.duanqu.qupai.photo;

import android.app.Fragment;
import android.view.View;

public class PhotoBackSpaceListener implements View.OnClickListener {

    private Fragment mFragment;
    PhotoBackSpaceListener(View backButton, Fragment fragment){
        backButton.setOnClickListener(this);
        this.mFragment = fragment;
    }
    @Override
    public void onClick(View v) {

        mFragment.getActivity().onBackPressed();

    }

}
