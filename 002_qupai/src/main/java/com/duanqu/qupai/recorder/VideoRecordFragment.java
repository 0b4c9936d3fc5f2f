/*
 * Hosts the video recording screen as a page of a VideoActivity. onCreate builds a Dagger
 * component on top of the host's component and injects the clip manager, tracker and overlay
 * manager. It then creates the RecorderSession, which ties the session client, the Recorder9
 * renderer and the clip manager together. onCreateView creates one RecorderBinding and hangs every
 * button, timeline, focus and beauty widget off it, so UI events and session state flow through
 * that binding. Lifecycle callbacks are forwarded to the session, overlay, curtain and beauty-skin
 * helpers, and the anonymous session client turns session events into toasts, navigation and the
 * draft picker.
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
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

public class VideoRecordFragment extends Fragment
        implements VideoSessionPage {

    public static VideoRecordFragment newInstance(){ return new VideoRecordFragment(); }

    private static final String             TAG = "RecordActivity";

    private CurtainMediator                 _CurtainMediator;

    /**
     * The renderer is created together with the fragment and shared with RecorderSession. onPause
     * joins it and onDestroy releases it.
     */
    final Recorder9                         mRenderer = new Recorder9();

    private RecorderSession                 _Mediator;

    @Inject
    OverlayManager _OverlayManager;

    private RecordBeautifySkin  _BeautySkin;

    @Inject
    ClipManager                             _ClipManager;
    @Inject
    RecorderTracker                         _Tracker;

    private RecorderComponent               _Component;
    private SelfTimerModel                  _SelfTimer;

    private FaceDetectClient _FaceClient;

    private static final String KEY_BEAUTY_ON = "KEY_BEAUTY_ON";
    private static final String KEY_REALTED_BEAUTY_ON = "KEY_RELATED_BEAUTY_ON";

    /**
     * The cast is unchecked, so the fragment must be attached to a VideoActivity or this throws
     * ClassCastException.
     */
    VideoActivity getHostActivity() {
        return (VideoActivity)getActivity();
    }

    public void onTouch(){
        _Tracker.onTouch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoActivity host = getHostActivity();
        // The component depends on the host's component, so the host must have built its own
        // component before this fragment's onCreate runs.
        _Component = DaggerRecorderComponent
            .builder()
            .videoActivityComponent(host.getComponent())
            .recorderModule(new RecorderModule(this))
            .build();

        // Injection must come before the RecorderSession construction below, which reads
        // _ClipManager. _SessionClient is a field initializer and is already set at that point.
        _Component.inject(this);

        _Mediator = new RecorderSession(_SessionClient, mRenderer, _ClipManager, getHostActivity().getSharedPrefs());

        // Reads back the state that onSaveInstanceState wrote through
        // _Mediator.onSaveInstanceState.
        _Mediator.onRestoreInstanceState(savedInstanceState);

        _SelfTimer = new SelfTimerModel(_Mediator, _Component.getRecorderPrefs());
        _FaceClient = getHostActivity().getFaceClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new binding is made for each view creation. Everything below registers with this one
        // instance as observer, listener or callback.
        RecorderBinding binding = new RecorderBinding(_Mediator, _SelfTimer, _Tracker);

        // The session keeps the binding only while a view exists; onDestroyView clears it again.
        _Mediator.setBinding(binding);

        binding.addObserver(_FaceClient);

        // Registered before the first dispatchChange at the end, so the beauty config is applied
        // to the initial clip list.
        binding.addListener(_ClipManagerListener);

        _Tracker.onCreateView(binding);

        final View root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_video_recorder, container, false);

        // Must be created before the preview and autofocus bindings, which both use its surface
        // view.
        _BeautySkin = new RecordBeautifySkin(root,_Mediator);
        _BeautySkin.onCreateView(binding, getHostActivity());

        final View closeBtn =root.findViewById(R.id.closeBtn);
        final CancelButtonBinding cancelButtonBinding =new CancelButtonBinding(closeBtn, _Tracker, binding);

        final View nextBtn=root.findViewById(R.id.nextBtn);
        final NextStepButtonBinding nextStepButtonBinding=new NextStepButtonBinding(nextBtn,_Tracker,binding);

        _CurtainMediator = new CurtainMediator(root);

        final PreviewLayoutBinding previewLayoutBinding=new PreviewLayoutBinding(binding,_BeautySkin.getSurfaceView());

        final FocusAreaMediator focusAreaMediator=new FocusAreaMediator(root.findViewById(R.id.camera_focus_area));

        final AutoFocusControl autoFocusControl=new AutoFocusControl(binding,_BeautySkin.getSurfaceView(),focusAreaMediator);

        previewLayoutBinding.setAutoFocusControl(autoFocusControl);

        binding.addCallback(autoFocusControl);

        final RecorderTimeline timeline=new RecorderTimeline(root.findViewById(R.id.record_timeline),_ClipManager);

        binding.addClipChangeListener(timeline);
        binding.addListener(timeline);

        final View deleteButton=root.findViewById(R.id.btn_delete_last_clip);

        final DeleteButtonBinding deleteButtonBinding=new DeleteButtonBinding(deleteButton,binding,_Tracker,_FaceClient);

        final View btnGallery=root.findViewById(R.id.btn_gallery);

        final GalleryButtonBinding galleryButtonBinding=new GalleryButtonBinding(btnGallery,_Tracker,binding);

        final ZoomIndicatorBinding zoomIndicatorBinding=new ZoomIndicatorBinding(binding,(TextView)root.findViewById(R.id.camera_zoom_indicator));

        final TimelineTimeLayout timeLayout=(TimelineTimeLayout)root.findViewById(R.id.timeline_time_layout);

        // A boolean resource decides whether the timeline time labels get a binding or the layout
        // is hidden.
        if(getResources().getBoolean(R.bool.qupai_recorder_timeline_time_indicator)) {
            final TimelineTimeBinding timelineTimeBinding = new TimelineTimeBinding(timeLayout, binding);
        }else {
            timeLayout.setVisibility(View.GONE);
        }

        final SaveButtonBinding saveButtonBinding=new SaveButtonBinding(root.findViewById(R.id.btn_save),binding,_Tracker);

        final RecordButtonBinding recordButtonBinding=new RecordButtonBinding(root.findViewById(R.id.btn_capture),binding,_Tracker);

        binding.addObserver(_BeautySkin);

        final FacingSwitcherBinding facingSwitcherBinding
                =new FacingSwitcherBinding(binding, root.findViewById(R.id.btn_switch_camera), _BeautySkin);

        binding.addObserver(facingSwitcherBinding);

        final View btnSelfTimer=root.findViewById(R.id.btn_self_timer);

        final SelfTimerButtonBinding selfTimerButtonBinding=new SelfTimerButtonBinding(btnSelfTimer,binding, _Tracker);

        final SelfTimerNotificationBinding selfTimerNotificationBinding =new SelfTimerNotificationBinding(root, _SelfTimer);

        // Notifies the listeners registered above (the timeline and _ClipManagerListener) once, so
        // the fresh views show the current clips.
        _ClipManager.dispatchChange();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records the start event with wall-clock milliseconds.
        _Tracker.track(R.id.qupai_event_start, System.currentTimeMillis());

        _ClipManager.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        _OverlayManager.onResume();

        _CurtainMediator.onResume();

        _Mediator.onResume();

        _BeautySkin.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause order: session, overlay, curtain, beauty skin. The renderer is joined last, after
        // everything that feeds it has paused.
        _Mediator.onPause();

        _OverlayManager.onPause();

        _CurtainMediator.onPause();

        _BeautySkin.onPause();

        mRenderer.join();
    }

    @Override
    public void onStop() {
        super.onStop();
        _BeautySkin.onStop();

    }

    @Override
    public void onDestroyView() {

        // Drops the binding before the views go away, so the session holds no reference to
        // destroyed views until onCreateView sets a new one.
        _Mediator.setBinding(null);

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {

        // Teardown order: tracker, session, renderer, clip manager, then the framework.
        _Tracker.onDestroy();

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

    /**
     * On every clip list change, if beauty is on, converts the session's beauty progress into a
     * level and a radius with BeautySkinTool and pushes both to the clip manager. If beauty is
     * off, nothing is applied.
     */
    private final ClipManager.Listener _ClipManagerListener = new ClipManager.Listener() {
        @Override
        public void onClipListChange(ClipManager mgr, int changes) {
            if(_Mediator.getBeautyOn()){

                final int p = _Mediator.getBeautyProgress();

                final int level = BeautySkinTool.getBeautyLevel(p);
                final int radius= BeautySkinTool.getBeautyRadius(p);

                mgr.applySkinBeautifierConfig(level, radius);

            }
        }

    };

    /**
     * Shared by openGalleryPage, which starts the picker, and onActivityResult, which handles its
     * answer.
     */
    private static final int REQUEST_PICK_FROM_DRAFT = 306;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        final ClipManager cm = _ClipManager;

        switch (requestCode){

            case REQUEST_PICK_FROM_DRAFT:
                // The do/while(false) lets the inner breaks skip to the end on a non-OK result or
                // a null URI. The outer break then leaves the switch.
                do{

                    if(resultCode != Activity.RESULT_OK) break;

                    final Uri uri = data.getData();

                    if(uri == null){
                        Log.e(TAG, "invalid response from project picker activity: uri is null");
                        break;
                    }

                    // Only a successful pick with a non-null URI reaches this line.
                    cm.setProjectUri(uri);

                }while(false);
                break;

        }

    }


    /**
     * Receives callbacks from RecorderSession. It reaches the activity through getActivity, so it
     * depends on the fragment being attached.
     */
    private final RecorderSessionClient _SessionClient = new RecorderSessionClient() {
        @Override
        VideoSessionCreateInfo getCreateInfo() {
            return getHostActivity().getComponent().getCreateInfo();
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void onFileCreationFailure() {
            Toast.makeText(getContext(), R.string.qupai_no_sdcard_exit, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRecorderStartFailure() {

            Toast toast = Toast.makeText(getContext(), R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

            // Centers the message text inside the toast's default layout, in addition to placing
            // the toast at the top.
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setGravity(Gravity.CENTER);

            toast.show();
        }

        @Override
        public void onCameraError(int i) {

            Toast toast = Toast.makeText(getContext(), R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setGravity(Gravity.CENTER);

            toast.show();

        }

        @Override
        public void openGalleryPage() {

            final Intent intent=new Intent(getActivity(), DraftsActivity.class);

            // The result arrives in onActivityResult under REQUEST_PICK_FROM_DRAFT.
            startActivityForResult(intent, REQUEST_PICK_FROM_DRAFT);

        }

        @Override
        void cancelSession() {
            // Cancelling is handled as a back press on the host activity.
            getActivity().onBackPressed();
        }

        @Override
        void nextStep() {

            // Queues face detection for clips not yet processed before handing control to the
            // host's next page.
            _FaceClient.addRemainingFaceDetectTasks(_ClipManager);

            getHostActivity().onForward(VideoRecordFragment.this);

        }
    };

    @Override
    public UIMode getPageMode() {
        return UIMode.RECORDER;
    }
}
