package com.duanqu.qupai.editor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.trim.VideoFileActivity;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.trim.VideoTrimActivity;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import javax.inject.Inject;

/**
 * The drafts screen's page of gallery files: photos or videos, after the "project_type" extra the
 * screen was started with (Project.TYPE_PHOTO or TYPE_VIDEO). Photos go through
 * ImportPhotoPresenterImpl. Videos are listed by an ImportEditor here: a tap on the newest one (in
 * R.id.video), or a pick from the full list (VideoFileActivity), opens VideoTrimActivity, which
 * imports the trimmed range into a new project. The project goes to the host through
 * DraftsActivity.onSelect; the host also hears when the list is sorted (VideoListener).
 */
public class ImportVideoFragment extends Fragment implements ImportEditor.ImportListener {

    public interface VideoListener {
        void onSortStart(ImportVideoFragment fragment);

        void onSortComplete(ImportVideoFragment fragment);
    }

    // the request codes ImportPhotoPresenterImpl uses
    private static final int RC_DELETE_CONFIRMATION_DIALOG = 2;
    private static final int RC_PICK_FILE = 5;
    private static final int RC_TRIM = 6;

    @Inject
    DraftTracker _Tracker;

    /**
     * One of the two is set, after the project type.
     */
    private ImportPhotoPresenterImpl _PhotoPresenter;
    private ImportEditor _VideoEditor;

    private View _Root;

    DraftsActivity getHostActivity() {
        return (DraftsActivity) getActivity();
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
        _Root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_import_video, container, false);
        if (getActivity().getIntent().getIntExtra("project_type", Project.TYPE_VIDEO) == Project.TYPE_PHOTO) {
            _PhotoPresenter = new ImportPhotoPresenterImpl(this, _Root);
        } else {
            _Root.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTrimmer(_VideoEditor.getCurrentPath());
                }
            });
            _VideoEditor = new ImportEditor(_Root);
            _VideoEditor.setListener(this);
        }
        return _Root;
    }

    /**
     * The gallery is read once; a read still running when the page goes is dropped.
     */
    @Override
    public void onDestroy() {
        if (_PhotoPresenter != null) {
            _PhotoPresenter.onStop();
        } else if (_VideoEditor != null) {
            _VideoEditor.cancelTask();
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the hint may come before the view exists
        if (_PhotoPresenter != null) {
            _PhotoPresenter.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onCompelete(boolean hasVideo) {
        if (_VideoEditor.isTaskCancel()) {
            return;
        }
        if (!hasVideo) {
            _Root.findViewById(R.id.layout_no_video_data).setVisibility(View.VISIBLE);
        }
        ((VideoListener) getActivity()).onSortComplete(this);
    }

    /**
     * Only asked for the full list (a null path): its pick comes back with RC_PICK_FILE.
     */
    @Override
    public void onPlayCurrent(String path) {
        if (path == null && _VideoEditor.dataList != null && _VideoEditor.dirList != null) {
            Intent in = new VideoFileActivity.Request(((SessionPage) getActivity()).getPageRequest())
                    .toIntent(getActivity());
            in.putExtra("video_list", _VideoEditor.dataList);
            in.putExtra("dir_list", _VideoEditor.dirList);
            startActivityForResult(in, RC_PICK_FILE);
        }
    }

    @Override
    public void onVideoSort() {
        if (_VideoEditor.isTaskCancel()) {
            return;
        }
        ((VideoListener) getActivity()).onSortStart(this);
        ImageView video = (ImageView) _Root.findViewById(R.id.video);
        video.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage("file://" + _VideoEditor.getCurrentPath(), video);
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
                _PhotoPresenter.delete();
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
}
