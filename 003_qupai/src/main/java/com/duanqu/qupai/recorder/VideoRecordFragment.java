/*
 * Hosts the recorder screen inside a VideoActivity. onCreate builds a Dagger component from the
 * host's component, injects the overlay manager, clip manager and tracker, and creates a
 * RecorderSession from the anonymous session client and the Recorder9 renderer. onCreateView
 * inflates the layout and wires one RecorderBinding to the preview, focus, zoom, flash, record,
 * delete and timeline controls. The lifecycle callbacks are passed to the session, overlay
 * manager, curtain, renderer and clip manager in fixed orders. The session client turns recorder
 * failures into toasts and navigation requests on the host.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.auth.AuthBinding;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.render.BeautySkinTool;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

public class VideoRecordFragment extends Fragment implements VideoSessionPage {
    public static VideoRecordFragment newInstance() {
        return new VideoRecordFragment();
    }
    private static final String TAG = "RecordActivity";
    /**
     * Shared with the session; onPause joins it and onDestroy tears it down.
     */
    final Recorder9 mRenderer = new Recorder9();
    private RecorderBinding binding;
    private RecorderSession _Mediator;
    private CurtainMediator _CurtainMediator;
    private RecordBeautifySkin _BeautySkin;
    private FlashLightBinding _FlashLight;
    @Inject
    OverlayManager _OverlayManager;
    @Inject
    ClipManager _ClipManager;
    @Inject
    RecorderTracker _Tracker;
    private RecorderComponent _Component;
    private AuthBinding authBinding;

    /**
     * Assumes the host is a VideoActivity; any other host throws ClassCastException.
     */
    VideoActivity getHostActivity() {
        return (VideoActivity) getActivity();
    }

    public void onTouch() {

        _Tracker.onTouch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoActivity host = getHostActivity();

        _Component = DaggerRecorderComponent.builder()
                .videoActivityComponent(host.getComponent())
                .recorderModule(new RecorderModule(this))
                .build();

        // Injection has to happen first, because the next line passes the injected _ClipManager to
        // the session.
        _Component.inject(VideoRecordFragment.this);

        // _SessionClient is declared further down, but it is a field initializer, so it is already
        // set when onCreate runs.
        _Mediator = new RecorderSession(_SessionClient, mRenderer, _ClipManager, getHostActivity().getSharedPrefs());

        _Mediator.setMediaCodecSelected(false);

        // Receives the state written by onSaveInstanceState, or null on a first creation.
        _Mediator.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = FontUtil.applyFontByInflate(getActivity(),R.layout.fragment_qupai_video_recorder,container,false);

        // Every control built below gets this binding, and the session gets it too, so the session
        // can reach the views.
        binding = new RecorderBinding(_Mediator, null, _Tracker, root);

        _Mediator.setBinding(binding);

        binding.addListener(_ClipManagerListener);

        _Tracker.onCreateView(binding);

        _BeautySkin = new RecordBeautifySkin(root, _Mediator);

        _BeautySkin.onCreateView(binding, getHostActivity());

        _FlashLight = new FlashLightBinding(binding, root.findViewById(R.id.flashLight));

        _CurtainMediator = new CurtainMediator(root);

        // The preview layout and autofocus both use the beauty-skin surface view, so _BeautySkin
        // has to be created first.
        PreviewLayoutBinding preview_layout_binding = new PreviewLayoutBinding(binding, _BeautySkin.getSurfaceView());

        FocusAreaMediator focus_area = new FocusAreaMediator(root.findViewById(R.id.camera_focus_area));

        AutoFocusControl af_control = new AutoFocusControl(binding,
                _BeautySkin.getSurfaceView(), focus_area);

        preview_layout_binding.setAutoFocusControl(af_control);

        // The autofocus control is held by the preview layout binding and is also registered for
        // binding callbacks.
        binding.addCallback(af_control);

        View btn_del_last_clip = root.findViewById(R.id.btn_delete_last_clip);

        new DeleteButtonBinding(btn_del_last_clip, binding, _Tracker);

        ZoomIndicatorBinding zoom_indicator = new ZoomIndicatorBinding(binding,
                (TextView) root.findViewById(R.id.camera_zoom_indicator));

        TimelineTimeLayout timeline_time = (TimelineTimeLayout)root.findViewById(R.id.timeline_time_layout);

        // When the create info turns the indicator off, GONE removes the view from the layout
        // instead of leaving empty space.
        if (_SessionClient.getCreateInfo().getTimelineTimeIndicator()) {
            TimelineTimeBinding timeline_time_binding = new TimelineTimeBinding(timeline_time, binding);
        } else {
            timeline_time.setVisibility(View.GONE);
        }

        RecordButtonBinding record_button = new RecordButtonBinding(root.findViewById(R.id.btn_capture), binding, _Tracker);

        // The capture area's height comes from the create info and is cast to whole pixels. Its
        // width fills the parent, and it sits at the bottom.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)_SessionClient.getCreateInfo().getCaptureHeight());
        layoutParams.gravity = Gravity.BOTTOM;
        RelativeLayout layout_capture = (RelativeLayout)root.findViewById(R.id.layout_capture);
        layout_capture.setLayoutParams(layoutParams);

        binding.addObserver(_BeautySkin);

        binding.addObserver(new FacingSwitcherBinding(binding,
                root.findViewById(R.id.btn_switch_camera), _BeautySkin, _FlashLight));

        binding.addObserver(_FlashLight);

        // Called only after every listener, callback and observer above is attached, so they are
        // registered when the dispatch runs.
        _ClipManager.dispatchChange();

        authBinding = new AuthBinding(root);

        return root;
    }

    @Override
    public void onStart() {

        super.onStart();

        _ClipManager.onStart();

        // Logs an SDK start event stamped with wall-clock milliseconds.
        _Tracker.track(R.id.qupai_event_sdk_start, System.currentTimeMillis());

        authBinding.showAuthResult(getActivity());
    }

    @Override
    public void onResume() {

        super.onResume();

        _OverlayManager.onResume();

        _CurtainMediator.onResume();

        _Mediator.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The session pauses before the overlay and curtain, and the renderer is joined last,
        // after the session has paused.
        _Mediator.onPause();

        _OverlayManager.onPause();

        _CurtainMediator.onPause();

        mRenderer.join();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // Detaches the binding, which holds views from the root, before the view hierarchy goes
        // away.
        _Mediator.setBinding(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        _Tracker.onDestroy();
        // The session is destroyed before the renderer and the clip manager it was built with.
        _Mediator.onDestroy();
        mRenderer.onDestroy();
        _ClipManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _Mediator.onSaveInstanceState(outState);
    }

    public void onBackPressed(boolean quitable) {
        // Only stores the flag on the binding; no navigation happens here.
        binding.setQuitCheckable(quitable);
    }

    /**
     * On each clip-list change with beauty on, turns the session's beauty progress into a level
     * and a radius and reapplies them to the clip manager. With beauty off, nothing is applied.
     */
    private final ClipManager.Listener _ClipManagerListener = new ClipManager.Listener(){

        @Override
        public void onClipListChange(ClipManager self, int changes) {
            if (_Mediator.getBeautyOn()) {
                int progress = _Mediator.getBeautyProgress();
                int beautyLevel = BeautySkinTool.getBeautyLevel(progress);
                int beautyRadius = BeautySkinTool.getBeautyRadius(progress);
                self.applySkinBeautifierConfig(beautyLevel, beautyRadius);
            }
        }
    };

    /**
     * The request code for the project picker
     */
    private static final int REQUEST_PICK_FROM_DRAFT = 0x132;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClipManager cm = _ClipManager;
        // Only the draft-picker request is handled. Other codes and non-OK results are ignored,
        // and an OK result without a URI is logged instead of applied.
        switch (requestCode) {
            case REQUEST_PICK_FROM_DRAFT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        cm.setProjectUri(uri);
                    } else {
                        Log.e(TAG, "invalid response from project picker activity: uri is null");
                    }
                }

                break;
        }
    }

    /**
     * Callbacks the RecorderSession uses to reach the host. Each one looks up the activity when it
     * is called, so it needs the fragment to be attached.
     */
    private final RecorderSessionClient _SessionClient = new RecorderSessionClient() {

        @Override
        VideoSessionCreateInfo getCreateInfo() {
            // Comes from the same host component that the Dagger component was built from.
            return getHostActivity().getComponent().getCreateInfo();
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void onFileCreationFailure() {
            Toast.makeText(getContext(),R.string.qupai_no_sdcard_exit,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRecorderStartFailure() {
            // Shown at the top centre with its text centred; onRecorderNoMemory and onCameraError
            // build the same toast with their own message.
            Toast toast = Toast.makeText(getContext(), R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
            view.setGravity(Gravity.CENTER);
            toast.show();
        }

        @Override
        void openGalleryPage() {}

        @Override
        void onRecorderNoMemory() {
            Toast toast = Toast.makeText(getContext(), R.string.qupai_message_no_memory_failure, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
            view.setGravity(Gravity.CENTER);
            toast.show();
        }

        @Override
        public void onCameraError(int error) {
            Toast toast = Toast.makeText(getContext(), R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
            view.setGravity(Gravity.CENTER);
            toast.show();
        }

        @Override
        void cancelSession() {

            // Cancelling goes through the activity's back handling instead of finishing it
            // directly.
            getActivity().onBackPressed();
        }

        @Override
        void nextStep() {
            getHostActivity().onForward(VideoRecordFragment.this);

        }
    };

    @Override
    public UIMode getPageMode() {
        return UIMode.RECORDER;
    }
}
