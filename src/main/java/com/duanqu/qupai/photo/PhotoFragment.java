/*
 * Hosts the photo-taking screen. onCreate builds the dependency component, the camera client and
 * the beauty renderer, and onCreateView wires every control to those shared objects. The flash,
 * switch-camera, surface and capture listeners all drive the same CameraClient; the capture
 * listener is reached by the countdown tips and the rotation observer. onResume and onPause start
 * and stop the rotation observer and the overlay manager. The gallery button, or a creation
 * argument, opens the drafts picker, whose result sets the project URI on the clip manager.
 */
package com.duanqu.qupai.photo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.PhotoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.widget.AspectRatioLayout;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.DisplayRotationObserver;
import com.duanqu.qupai.recorder.FocusAreaMediator;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.render.BeautyRenderer;
import com.duanqu.qupai.utils.DisplayUtil;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

/**
 * 拍照界面Fragment
 */

public class PhotoFragment extends Fragment implements VideoSessionPage, CameraClient.OnErrorListener{

    private static final String TAG = "PhotoFragment";
    private CameraClient mCameraClient;
    private BeautyRenderer mBeautyRenderer;
    private PhotoCreationInfo mCreationInfo;

    @Inject
    ClipManager clipManager;
    @Inject
    OverlayManager _OverlayManager;
    @Inject
    PhotoRecordTracker _Tracker;
    PhotoCaptureListener mPhotoCapture;
    PhotoBeautySkinListener beauty_skin;

    /**
     * The cast requires that this fragment is attached to a PhotoActivity.
     */
    PhotoActivity getHostActivity(){return (PhotoActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PhotoActivity host = getHostActivity();
        // The component is built from the host's component, and inject fills clipManager,
        // _OverlayManager and _Tracker before anything below uses them.
        component = DaggerPhotoComponent.builder()
                .videoActivityComponent(host.getComponent())
                .photoModule(new PhotoModule(this))
                .build();
        component.inject(this);

        // An empty builder gives the defaults: a 720 by 720 surface and the back camera.
        mCreationInfo = new PhotoCreationInfo.Builder().build();
        mCameraClient = new CameraClient();
        mCameraClient.setCameraFacing(mCreationInfo.getCameraFacing());
        mCameraClient.setContentSize(mCreationInfo.getSurfaceWidth(), mCreationInfo.getSurfaceHeight());
        mCameraClient.setDisplayRotation(DisplayUtil.getDisplayRotation(getActivity()));
        mCameraClient.setOnErrorListener(this);
        mBeautyRenderer = new BeautyRenderer(getActivity().getAssets());
        mCameraClient.setRendererCallback(mBeautyRenderer);
        mCameraClient.setMode(2);
        // getArguments() must be non-null here, and the flag opens the drafts picker as soon as
        // the fragment is created.
        if(getArguments().getBoolean("isOpenGallery")){
            openGalleryPage();
        }
    }

    public void onTouch() {
        _Tracker.onTouch();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = FontUtil.applyFontByInflate(
                getActivity(), R.layout.fragment_qupai_photo, container, false);

        new PhotoBackSpaceListener(root.findViewById(R.id.photo_close),this);

        // Beauty tip listeners are registered on beauty_skin in order: the text tip, then the web
        // tip, then the indicator.
        BeautySkinTips_TextView beautySkinTips_textView = new BeautySkinTips_TextView((TextView)root
                .findViewById(R.id.photo_beautyTips),getHostActivity().getSharedPrefs());

        beauty_skin = new PhotoBeautySkinListener(root.findViewById(R.id.photo_beautyBtn), mBeautyRenderer);
        beauty_skin.addOnBeautyEnabledListener(beautySkinTips_textView);

        // Creating a WebView can throw on devices without web view support; the web tip is then
        // skipped and the rest of the screen still gets wired.
        try{
            ViewGroup view_group = (ViewGroup) root.findViewById(R.id.photo_camera_frame);
            WebView webView = (WebView)inflater.inflate(R.layout.fragment_qupai_video_recorder_webview,view_group,false);
            view_group.addView(webView);
            webView.setVisibility(View.GONE);

            BeautySkinTips_WebView beautyTips_webView = new BeautySkinTips_WebView(webView,getActivity().getResources().getColor(R.color.qupai_transparent));
            beauty_skin.addOnBeautyEnabledListener(beautyTips_webView);
        }catch (Exception e){
            Log.w(TAG,"Web view is not supported! Disable beauty skin animation!");
        }
        BeautySkinIndicator beautySkinIndicator = new BeautySkinIndicator(root.findViewById(R.id.photo_skinProcess),beauty_skin);
        beauty_skin.addOnBeautyEnabledListener(beautySkinIndicator);
        // Starts with beauty skin disabled, which all the listeners registered above are told
        // about.
        beauty_skin.enableBeautySkin(false);


        ImageView flash = (ImageView) root.findViewById(R.id.photo_btn_flash);
        // Without flash hardware the button is hidden, but its listener is still created and still
        // listens for camera switches.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            flash.setVisibility(View.GONE);
        }
        PhotoFlashListener flash_listener = new PhotoFlashListener(flash, mCameraClient);

        View switch_camera = root.findViewById(R.id.photo_btn_switch_camera);
        // The switch button is shown only when the device has more than one camera.
        switch_camera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        PhotoSwitchCameraListener switch_camera_listener = new PhotoSwitchCameraListener(switch_camera,mCameraClient);
        switch_camera_listener.addOnCameraSwitchListener(beauty_skin);
        switch_camera_listener.addOnCameraSwitchListener(flash_listener);

        AspectRatioLayout camera_frame = (AspectRatioLayout) root.findViewById(R.id.photo_camera_frame);
        // The frame keeps the aspect ratio of the surface size from mCreationInfo.
        camera_frame.setOriginalSize(mCreationInfo.getSurfaceWidth(), mCreationInfo.getSurfaceHeight());

        ZoomIndicator zoom_indicator = new ZoomIndicator((TextView) root.findViewById(R.id.photo_zoom_indicator));

        FocusAreaMediator focus_area = new FocusAreaMediator(
                root.findViewById(R.id.photo_focus_area));

        PhotoSurfaceListener surface_listener =new PhotoSurfaceListener((SurfaceView) root.findViewById(R.id.photo_surface), mCreationInfo.getSurfaceWidth(),
                mCreationInfo.getSurfaceHeight(), mCameraClient, getHostActivity().getSharedPrefs());
        surface_listener.setZoomIndicator(zoom_indicator);
        surface_listener.setFocusAreaMediator(focus_area);

        // The observer is created here, so onResume depends on onCreateView having run first.
        mRotationObserver = new RotationObserver(getActivity());

        // The capture listener is built before the countdown tips because the tips call it when
        // the timer reaches zero.
        mPhotoCapture = new PhotoCaptureListener(root.findViewById(R.id.photo_btn_capture), mCameraClient, this, clipManager, beauty_skin);

        PhotoCountDownTipsListener countdown_tips =
                new PhotoCountDownTipsListener(root, this, mPhotoCapture);
        new PhotoCountDownListener(
                root.findViewById(R.id.photo_btn_self_timer), countdown_tips);

        View gallery = root.findViewById(R.id.photo_btn_gallery);
        gallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                openGalleryPage();
            }
        });
        return root;
    }

    /**
     * Forwards each display rotation change to the capture listener so the photo follows the
     * phone's orientation.
     */
    private class RotationObserver extends DisplayRotationObserver {

        public RotationObserver(Context context) {
            super(context);
        }

        @Override
        protected void onRotationChange(int rotation) {
            mPhotoCapture.setPhoneRotation(rotation);
        }
    }
    private RotationObserver mRotationObserver;
    private PhotoComponent component;

    @Override
    public void onResume(){
        super.onResume();
        // The observer runs only between onResume and onPause.
        mRotationObserver.start();
        _OverlayManager.onResume();
        _Tracker.showBeautySkipTip();
    }

    @Override
    public void onPause(){
        super.onPause();
        mRotationObserver.stop();
        _OverlayManager.onPause();
    }

    private void openGalleryPage() {
        PhotoActivity activity = getHostActivity();
        // Flags the host before launching the drafts picker; the request code lets
        // onActivityResult recognize the reply.
        activity.setIsPhotoFromDraft(true);
        Intent intent = new DraftsActivity.Request(activity.getPageRequest())
                .toIntent(getActivity());
        intent.putExtra("project_type", 1);

        startActivityForResult(intent, REQUEST_PICK_FROM_DRAFT);
    }

    private static final int
            REQUEST_PICK_FROM_DRAFT = 306;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_FROM_DRAFT:
                // On cancel or a null URI the clip manager is left unchanged; with RESULT_OK, data
                // is expected to be non-null.
                if (Activity.RESULT_OK != resultCode)
                    break;
                Uri uri = data.getData();
                if (null == uri) {
                    android.util.Log.e(TAG,
                            "invalid response from project picker activity: uri is null");
                    break;
                }
                clipManager.setProjectUri(uri);
                break;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public UIMode getPageMode() {
        return UIMode.Photo;
    }

    /**
     * Shows the same short toast, placed top-centre with centred text, for any camera error id.
     */
    @Override
    public void onError(CameraClient client, int id) {
        Toast toast = Toast.makeText(getActivity(),R.string.qupai_message_camera_acquisition_failure,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        toast.show();
    }
}
