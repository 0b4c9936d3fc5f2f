package com.duanqu.qupai.editor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.trim.VideoFileActivity;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * The video side of ImportVideoFragment: shows the current gallery video's picture and hands the
 * chosen video to the fragment, which opens the trimmer on it.
 */
class ImportVideoPresenterImpl implements ImportResPresenter {

    private final ImportVideoFragment mFragment;
    private final ImportEditor _importEditor;
    private final View mImageView;
    private final ImageView image;
    private final View _DeleteButton;
    private final View layout_no_video_data;

    ImportVideoPresenterImpl(ImportVideoFragment fragment, View root) {
        mFragment = fragment;
        layout_no_video_data = root.findViewById(R.id.layout_no_video_data);

        mImageView = FontUtil.applyFontByInflate(fragment.getActivity(), R.layout.import_photo_texture_view, (ViewGroup) root, false);
        ((ViewGroup) root.findViewById(R.id.import_layout)).addView(mImageView);
        mImageView.findViewById(R.id.drfat_system_camera_layout).setVisibility(View.GONE);
        image = (ImageView) mImageView.findViewById(R.id.import_surface);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchOnSelect();
            }
        });
        _DeleteButton = mImageView.findViewById(R.id.btn_delete);
        _DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment dlg = AlertDialogFragment.newInstance(
                        R.string.qupai_sure_delete_current_video,
                        R.string.qupai_dlg_button_yes, R.string.qupai_dlg_button_no);
                dlg.setTargetFragment(mFragment, ImportVideoFragment.RC_DELETE_CONFIRMATION_DIALOG);
                mFragment.getFragmentManager().beginTransaction().add(dlg, null).commit();
            }
        });

        _importEditor = new ImportEditor(root);
        _importEditor.setListener(importListener);
    }

    private final ImportEditor.ImportListener importListener = new ImportEditor.ImportListener() {
        @Override
        public void onCompelete(boolean hasVideo) {
            if (_importEditor.isTaskCancel()) {
                return;
            }
            if (!hasVideo) {
                showEmpty();
            }
            ((ImportVideoFragment.VideoListener) mFragment.getActivity()).onSortComplete(mFragment);
        }

        @Override
        public void onPlayCurrent(String path) {
            if (path != null) {
                showCurrent();
                return;
            }
            // the full list, by folder; its pick comes back to the fragment
            if (_importEditor.dataList != null && _importEditor.dirList != null) {
                Activity activity = mFragment.getActivity();
                Intent in = new VideoFileActivity.Request(((SessionPage) activity).getPageRequest())
                        .toIntent(activity);
                in.putExtra("video_list", _importEditor.dataList);
                in.putExtra("dir_list", _importEditor.dirList);
                mFragment.startActivityForResult(in, ImportVideoFragment.RC_PICK_FILE);
            }
        }

        @Override
        public void onVideoSort() {
            if (_importEditor.isTaskCancel()) {
                return;
            }
            ((ImportVideoFragment.VideoListener) mFragment.getActivity()).onSortStart(mFragment);
            showCurrent();
        }
    };

    /**
     * The picture of a video is its thumbnail, which the image loader makes for file URIs of
     * videos.
     */
    private void showCurrent() {
        _DeleteButton.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage("file://" + _importEditor.getCurrentPath(), image);
    }

    private void showEmpty() {
        _DeleteButton.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        layout_no_video_data.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (_importEditor.dataList != null && _importEditor.dataList.isEmpty()) {
            mImageView.setVisibility(View.INVISIBLE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        _importEditor.cancelTask();
    }

    @Override
    public void delete() {
        VideoInfoBean bean = _importEditor.getCurrentList();
        if (bean == null) {
            return;
        }
        _importEditor.removeVideo(bean);
        if (_importEditor.getCurrentList() != null) {
            showCurrent();
        } else {
            showEmpty();
        }
    }

    @Override
    public boolean isCurrentListEmpty() {
        return _importEditor.getCurrentList() == null;
    }

    @Override
    public void dispatchTouchEvent() {

    }

    @Override
    public long getLastModifiedTimestamp() {
        VideoInfoBean bean = _importEditor.getCurrentList();
        if (bean == null) {
            return -1L;
        }
        return new File(bean.getFilePath()).lastModified();
    }

    @Override
    public void dispatchOnSelect() {
        VideoInfoBean bean = _importEditor.getCurrentList();
        if (bean == null) {
            return;
        }
        mFragment.openTrimmer(bean.getFilePath());
    }
}
