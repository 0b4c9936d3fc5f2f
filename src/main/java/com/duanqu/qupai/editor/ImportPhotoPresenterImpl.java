/*
 * Shows photos for import inside the fragment's import layout. An ImportPhotoEditor gathers the
 * items, and this presenter reacts to its callbacks by loading the current photo through Universal
 * Image Loader and sizing the view to fit the container. Tapping the photo, or dispatchOnSelect,
 * records whether the shown bitmap is square and turns it into a new project; square photos are
 * copied into the project and handed to the host activity at once. The editor's current item, read
 * through getCurrentList and getCurrentPath, is the state that every step consults.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.trim.VideoDirBean;
import com.duanqu.qupai.trim.VideoFileActivity;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.utils.FileUtils;
import com.duanqu.qupai.utils.FontUtil;
import com.google.common.io.Files;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImportPhotoPresenterImpl implements ImportResPresenter {
    private ImportVideoFragment mFragment;
    private FrameLayout sFLayout;
    private View root;
    private View mImageView;
    private ImportEditor _importEditor;
    private ImageView image;
    private LinearLayout systemCameraLayout;
    private LinearLayout layout_no_video_data;
    private View _DeleteButton;

    /**
     * The photo view is inflated before the editor is built and its listener set, so callbacks
     * that touch image, the delete button or the camera layout find them in place. The root must
     * contain import_layout and layout_no_video_data.
     */
    public ImportPhotoPresenterImpl(ImportVideoFragment fragment, View root) {
        mFragment = fragment;
        this.root = root;
        sFLayout = (FrameLayout) root.findViewById(R.id.import_layout);
        layout_no_video_data = (LinearLayout) root.findViewById(R.id.layout_no_video_data);
        initImageView();
        _importEditor = new ImportPhotoEditor(root);
        _importEditor.setListener(importListener);
    }

    private void initImageView() {
        // Inflated with attachToRoot false and then added to sFLayout, so the view lands in the
        // import layout rather than in root itself.
        mImageView = FontUtil.applyFontByInflate(mFragment.getActivity(), R.layout.import_photo_texture_view, (ViewGroup) root, false);
        sFLayout.addView(mImageView);
        systemCameraLayout = (LinearLayout) mImageView.findViewById(R.id.drfat_system_camera_layout);
        _DeleteButton = (View) mImageView.findViewById(R.id.btn_delete);
        _DeleteButton.setOnClickListener(_Delete_OnClickListener);

        image = (ImageView) mImageView.findViewById(R.id.import_surface);
        image.setOnClickListener(imageOnClickListener);
    }

    /**
     * The square flag comes from the bitmap currently shown, not from the file, e.g. 1080x1080
     * gives true and 1080x1920 gives false. A tap does nothing when there is no current item, or
     * when a failed load has left no BitmapDrawable.
     */
    private final View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoInfoBean bean = _importEditor.getCurrentList();
            if (bean == null) {
                return;
            }
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return;
            }
            Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            bean.setIsSquare(w == h);
            handlePhoto(bean);
        }
    };

    /**
     * A project already open is removed first; then a new project is created and saved in EDITOR
     * mode pointing at the chosen photo.
     */
    public void handlePhoto(VideoInfoBean bean) {
        ProjectConnection client = mFragment.getHostActivity().getClipManager();
        // The project is saved before the copy, so a failed copy removes it again rather than
        // leaving a project without its photo.
        if (client.getProjectUri() != null) {
            client.removeProject();
        }
        client.createNewProject(1);

        String path = bean.getFilePath();
        // The suffix keeps the dot: "/sdcard/a.jpg" gives ".jpg". A path with no dot makes
        // lastIndexOf return -1, and substring throws.
        String suffix = path.substring(path.lastIndexOf("."));
        File to = client.newFile("", suffix);
        // A null target returns before anything is set on or saved to the new project.
        if (to == null) {
            return;
        }
        File from = new File(path);
        to.getPath();
        // The project's photo file is the copy target, while the crop path keeps pointing at the
        // original file.
        client.getProject().setPhotoFile(to);
        client.setCouldCropPhoto(true);
        // 是否要预览的时候使用原图
        client.getProject().setCropPhotoPath(path);
        client.getProject().setGeneratePreview(false);
        client.saveProject(UIMode.EDITOR);

        // Only square photos are copied and passed to onSelect here; for any other photo the saved
        // project is left as it is, and nothing more happens in this method.
        if (bean.isSquare()) {
            // Guava's Files.copy rejects copying a file onto itself, so equal files skip the copy
            // and go straight to selection.
            if (!from.equals(to)) {
                try {
                    Files.copy(from, to);
                } catch (IOException e) {
                    e.printStackTrace();
                    client.removeProject();
                    return;
                }
            }
            mFragment.getHostActivity().onSelect(null, client.getProjectUri());
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // 如果是没有图片，隐藏图片容器
        if (_importEditor.dataList != null && _importEditor.dataList.size() <= 0) {
            mImageView.setVisibility(View.INVISIBLE);
        } else{
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener _Delete_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only opens a yes/no dialog targeted at the fragment with request code 2; this
            // listener removes nothing itself.
            AlertDialogFragment dlg = AlertDialogFragment
                    .newInstance(R.string.qupai_sure_delete_current_photo,
                            R.string.qupai_dlg_button_yes,
                            R.string.qupai_dlg_button_no);
            dlg.setTargetFragment(mFragment, 2);
            mFragment.getFragmentManager().beginTransaction().add(dlg, null)
                    .commit();
        }
    };

    private ImportEditor.ImportListener importListener = new ImportEditor.ImportListener() {

        @Override
        public void onCompelete(boolean hasVideo) {
            // After onStop has cancelled the task, late completions are ignored, so no views are
            // touched.
            if (_importEditor.isTaskCancel()) {
                return;
            }
            if (!hasVideo) {
                layout_no_video_data.setVisibility(View.VISIBLE);
            }
            ((ImportVideoFragment.VideoListener) mFragment.getActivity())
                    .onSortComplete(mFragment);
        }

        @Override
        public void onPlayCurrent(String path) {
            // A null path means the full list screen should open. Both lists go along as extras,
            // and the result comes back to the fragment under request code 5. If either list is
            // null, nothing happens.
            if (path == null) {
                // 进入视频列表界面
                if (_importEditor.dataList != null
                        && _importEditor.dirList != null) {
                    Activity activity = mFragment.getActivity();
                    ArrayList<VideoInfoBean> videoList = _importEditor.dataList;
                    ArrayList<VideoDirBean> dirList = _importEditor.dirList;
                    // The hosting activity must be a SessionPage, since its page request seeds the
                    // new screen's request.
                    Intent in = new VideoFileActivity.Request((
                            (SessionPage) activity).getPageRequest()).toIntent(mFragment
                            .getActivity());
                    in.putExtra("video_list", videoList);
                    in.putExtra("dir_list", dirList);
                    mFragment.startActivityForResult(in, 5);
                }
            } else {
                displayImage(path);
            }
        }

        @Override
        public void onVideoSort() {
            if (_importEditor.isTaskCancel()) {
                return;
            }
            ((ImportVideoFragment.VideoListener) mFragment.getActivity())
                    .onSortStart(mFragment);
            // Sorting start and showing the current photo happen together, and both are skipped
            // once the task is cancelled.
            displayImage(_importEditor.getCurrentPath());
        }
    };

    public void displayImage(String path) {
        File f = new File(path);
        // A missing file removes the current item, and deleteCurrentVideo then displays the next
        // one. This can repeat through several missing files until one exists or the list is
        // empty.
        if (!f.exists()) {
            deleteCurrentItem(path);
            return;
        }
        // The custom displayer resizes the view before the bitmap is set, so the layout params
        // always match the bitmap being shown.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new BitmapDisplayer() {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                resetImageSize(bitmap);
                imageAware.setImageBitmap(bitmap);
            }
        }).build();
        ImageLoader.getInstance().displayImage("file://" + path, image, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Every failure type shows the same message. The drawable is then cleared, so a
                // later tap fails the BitmapDrawable check and does nothing.
                if (FailReason.FailType.DECODING_ERROR == failReason.getType()) {
                    showUser(R.string.qupai_photo_decode_failed);
                } else if (FailReason.FailType.IO_ERROR == failReason.getType()) {
                    showUser(R.string.qupai_photo_decode_failed);
                } else if (FailReason.FailType.OUT_OF_MEMORY == failReason.getType()) {
                    showUser(R.string.qupai_photo_decode_failed);
                } else {
                    showUser(R.string.qupai_photo_decode_failed);
                }
                if (null != view) {
                    ((ImageView) view).setImageDrawable(null);
                }
            }
        });
    }

    private void resetImageSize(Bitmap bitmap) {
        // The delete button is shown whenever there is a current item, even when the container is
        // not yet measured.
        if (_importEditor.getCurrentList() != null) {
            _DeleteButton.setVisibility(View.VISIBLE);
        }
        int screenWidth = sFLayout.getWidth();
        int screenHeight = sFLayout.getHeight();
        // An unmeasured container returns here and keeps the earlier layout params. A null bitmap
        // leaves both sizes at 0 and falls into the square branch.
        if (screenWidth == 0 || screenHeight == 0) {
            return;
        }
        int image_width = 0;
        int image_height = 0;
        if (bitmap != null) {
            image_width = bitmap.getWidth();
            image_height = bitmap.getHeight();
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A tall image at least as wide as the container fills the width and keeps its ratio. For
        // example, a 1440x2560 image in a 1080-wide container becomes 1080x1920, which may
        // overflow the height and is centred.
        if (image_height > image_width && image_width >= screenWidth) {
            lp.gravity = Gravity.CENTER;
            lp.width = screenWidth;
            lp.height = lp.width * image_height / image_width;
            lp.setMargins(0, 0, 0, 0);
        } else if (image_height < image_width) {// 横向
            lp.gravity = Gravity.CENTER;

            float scale_x = (float) screenWidth / (float) image_width;
            float scale_y = (float) screenHeight / (float) image_height;

            float scale = scale_x > scale_y ? scale_y : scale_x;
            lp.gravity = Gravity.CENTER;
            lp.width = (int) ((float) image_width * scale);
            lp.height = (int) ((float) image_height * scale);
            lp.setMargins(0, 0, 0, 0);
        } else if (image_width == image_height) {
            lp.gravity = Gravity.CENTER;
            lp.width = screenWidth > screenHeight ? screenHeight
                    : screenWidth;
            lp.height = screenWidth > screenHeight ? screenHeight
                    : screenWidth;
            lp.setMargins(0, 0, 0, 0);
        } else if (image_width < screenWidth && image_height < screenHeight) {
            float scale_x = (float) screenWidth / (float) image_width;
            float scale_y = (float) screenHeight / (float) image_height;
            float scale = scale_x > scale_y ? scale_y : scale_x;
            lp.gravity = Gravity.CENTER;
            lp.width = (int) ((float) image_width * scale);
            lp.height = (int) ((float) image_height * scale);
            lp.setMargins(0, 0, 0, 0);
        } else {
            lp.gravity = Gravity.CENTER;
            lp.width = image_width;
            lp.height = image_height;
            lp.setMargins(0, 0, 0, 0);
        }

        Resources resources = mFragment.getResources();
        final int sysPadding = resources
                .getDimensionPixelOffset(R.dimen.qupai_sys_camera_margin);
        // delete icon
        FrameLayout.LayoutParams delParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The delete button sits at the bottom-right corner of the shown image, not of the
        // container.
        delParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        // For a square image, the button is raised by half the vertical gap: in a 1500-high
        // container with a 1080 view, that is 210 plus sysPadding. The camera entry is hidden.
        if (image_width == image_height) {// 1*1
            delParam.rightMargin = sysPadding;
            delParam.bottomMargin = (screenHeight - lp.height) / 2
                    + sysPadding;
            systemCameraLayout.setVisibility(View.GONE);
        } else {
            FrameLayout.LayoutParams sysParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            sysParam.gravity = Gravity.BOTTOM;
            // 竖屏竖图
            if (image_height > image_width) {
                sysParam.bottomMargin = sysPadding;
                sysParam.leftMargin = (screenWidth - lp.width) / 2 + sysPadding;

                delParam.bottomMargin = sysPadding;
                delParam.rightMargin = (screenWidth - lp.width) / 2
                        + sysPadding;
            } else {
                // For a wide image, both buttons sit at the image's lower edge, raised by half the
                // vertical gap.
                sysParam.leftMargin = sysPadding;
                sysParam.bottomMargin = (screenHeight - lp.height) / 2
                        + sysPadding;

                delParam.rightMargin = sysPadding;
                delParam.bottomMargin = (screenHeight - lp.height) / 2
                        + sysPadding;
            }
            systemCameraLayout.setLayoutParams(sysParam);
            systemCameraLayout.setVisibility(View.VISIBLE);
        }

        _DeleteButton.setLayoutParams(delParam);
        image.setLayoutParams(lp);
    }

    /**
     * The editor's current item is removed, rather than one looked up by path, before the missing
     * file is passed to FileUtils.scanFile and the toast is shown.
     */
    private void deleteCurrentItem(String path) {
        deleteCurrentVideo();
        FileUtils.scanFile(mFragment.getActivity(), new File(path));
        showUser(R.string.qupai_no_photo_file);
    }

    private void showUser(int text_id) {
        Toast toast = Toast.makeText(mFragment.getActivity(), mFragment
                .getResources().getText(text_id), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void deleteCurrentVideo() {
        VideoInfoBean bean = _importEditor.getCurrentList();
        if (bean == null) {
            return;
        }
        _importEditor.removeVideo(bean);
        // If another item remains it is displayed next. Otherwise the current path is cleared,
        // every photo widget is hidden and the empty-state layout is shown.
        if (_importEditor.getCurrentList() != null) {
            displayImage(_importEditor.getCurrentPath());
        } else {
            _importEditor.setCurrentPath(null);
            systemCameraLayout.setVisibility(View.GONE);
            _DeleteButton.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            layout_no_video_data.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancelling sets the flag that onCompelete and onVideoSort check through isTaskCancel.
        if(_importEditor != null){
            _importEditor.cancelTask();
        }
    }

    @Override
    public void delete() {
        deleteCurrentVideo();
    }

    @Override
    public boolean isCurrentListEmpty() {
        // "Empty" here means there is no current item; the list itself is not checked.
        return _importEditor.getCurrentList() == null;
    }

    @Override
    public void dispatchTouchEvent() {

    }

    @Override
    public long getLastModifiedTimestamp() {
        return getVideoLastModifiedTimestamp();
    }
    private long getVideoLastModifiedTimestamp(){
        // Returns -1 when there is no current item. For a path whose file is missing,
        // File.lastModified gives 0.
        VideoInfoBean bean = _importEditor.getCurrentList();
        if (bean == null) {
            return -1L;
        }

        return new File(bean.getFilePath()).lastModified();
    }

    @Override
    public void dispatchOnSelect() {
        // The listener ignores its View argument, so passing null acts exactly like a tap on the
        // photo.
        imageOnClickListener.onClick(null);
    }
}
