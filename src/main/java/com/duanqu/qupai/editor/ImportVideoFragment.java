package com.duanqu.qupai.editor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.trim.VideoFileActivity;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.trim.VideoTrimActivity;
import com.duanqu.qupai.utils.FontUtil;

import javax.inject.Inject;

/**
 * The drafts screen's page of gallery files: photos or videos, after the "project_type" extra the
 * screen was started with (Project.TYPE_PHOTO or TYPE_VIDEO). A chosen photo becomes a project at
 * once; a chosen video is trimmed and imported by VideoTrimActivity. The project goes to the host
 * through DraftsActivity.onSelect. The host also hears when the list is sorted (VideoListener).
 */
public class ImportVideoFragment extends Fragment {

    public interface VideoListener {
        void onSortStart(ImportVideoFragment fragment);

        void onSortComplete(ImportVideoFragment fragment);
    }

    static final int RC_DELETE_CONFIRMATION_DIALOG = 2;
    static final int RC_PICK_FILE = 5;
    private static final int RC_TRIM = 6;

    @Inject
    DraftTracker _Tracker;

    private ImportResPresenter _Presenter;
    private ImportPhotoPresenterImpl _PhotoPresenter;

    DraftsActivity getHostActivity() {
        return (DraftsActivity) getActivity();
    }

    private boolean isPhoto() {
        return getActivity().getIntent().getIntExtra("project_type", Project.TYPE_VIDEO) == Project.TYPE_PHOTO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerImportComponent.builder()
                .importVideoModules(new ImportVideoModules(this))
                .draftsActivityComponent(getHostActivity().getComponent())
                .build()
                .inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_import_video, container, false);
        if (isPhoto()) {
            _PhotoPresenter = new ImportPhotoPresenterImpl(this, root);
            _Presenter = _PhotoPresenter;
        } else {
            _Presenter = new ImportVideoPresenterImpl(this, root);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        _Presenter.onResume();
    }

    @Override
    public void onStop() {
        _Presenter.onStop();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the hint may come before the view exists
        if (_Presenter != null) {
            _Presenter.setUserVisibleHint(isVisibleToUser);
        }
    }

    void openTrimmer(String path) {
        _Tracker.track(R.id.qupai_event_import_select_ok);
        new VideoTrimActivity.Request(((SessionPage) getActivity()).getPageRequest())
                .setPath(path)
                .startForResult(this, RC_TRIM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RC_DELETE_CONFIRMATION_DIALOG:
                _Presenter.delete();
                break;
            case RC_PICK_FILE: {
                _Tracker.track(R.id.qupai_event_import_album);
                VideoInfoBean bean = (VideoInfoBean) data.getSerializableExtra(VideoFileActivity.KEY_FILE);
                if (_PhotoPresenter != null) {
                    // as a tap on the preview does, squareness comes from the picture's size
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(bean.getFilePath(), opts);
                    bean.setIsSquare(opts.outWidth == opts.outHeight);
                    _PhotoPresenter.handlePhoto(bean);
                } else {
                    openTrimmer(bean.getFilePath());
                }
                break;
            }
            case RC_TRIM:
                getHostActivity().onSelect(null, data.getData());
                break;
        }
    }

    public boolean isCurrentListEmpty() {
        return _Presenter.isCurrentListEmpty();
    }

    public long getLastModifiedTimestamp() {
        return _Presenter.getLastModifiedTimestamp();
    }

    public void dispatchOnSelect() {
        _Presenter.dispatchOnSelect();
    }

    public void dispatchTouchEvent() {
        _Presenter.dispatchTouchEvent();
    }
}
