/*
 * Runs the video recording screen as a fragment inside the host video activity. onCreate builds a
 * Dagger component from the host's component, injects the session, overlay, clip, tracker and
 * self-timer objects, and lets the session restore saved state. onCreateView then inflates the
 * layout, wraps it in one RecorderBinding and attaches every control binding, observer and
 * callback to that binding. Lifecycle calls are passed on to the injected objects, and the session
 * holds the binding while the view exists. Session events come back through the package-visible
 * client field, which shows toasts, opens the drafts picker or moves the host forward.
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
import com.duanqu.qupai.auth.AuthBinding;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

public class VideoRecordFragment extends Fragment implements VideoSessionPage {

    private static final String TAG = "RecordActivity";

    @Inject
    RecorderSession _Mediator;

    @Inject
    OverlayManager _OverlayManager;

    @Inject
    ClipManager _ClipManager;

    @Inject
    RecorderTracker _Tracker;

    @Inject
    SelfTimerModel _SelfTimer;

    /**
     * Created in onCreateView from the inflated layout and null before that, so methods that use
     * it must not run before the view is created.
     */
    private RecorderBinding binding;

    private AuthBinding authBinding;

    private CurtainMediator _CurtainMediator;

    /**
     * Owns the surface view that both the preview layout and the autofocus control use; it is
     * created in onCreateView and released in onDestroy.
     */
    private RecordBeautifySkin _BeautySkin;

    public static VideoRecordFragment newInstance() {
        return new VideoRecordFragment();
    }

    /**
     * The cast is unchecked, so the fragment must only be attached to a VideoActivity; getActivity
     * returns null before attach and after detach.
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
        // The component must be built before any injected field is used: the host activity's
        // component supplies the shared objects, and the RecorderModule receives this fragment.
        RecorderComponent component = DaggerRecorderComponent.builder()
                .videoActivityComponent(host.getComponent())
                .recorderModule(new RecorderModule(this))
                .build();
        component.inject(this);

        // Must come after component.inject, because _Mediator is null until then;
        // savedInstanceState is null on a first creation and is passed on as is.
        _Mediator.setMediaCodecSelected(true);
        _Mediator.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_video_recorder, container, false);
        final View record_container = root;

        binding = new RecorderBinding(_Mediator, _SelfTimer, _Tracker, record_container);

        _Mediator.setBinding(binding);
        binding.addListener(_ClipManagerListener);
        // each clip that stops recording goes to the host's face detection
        binding.addObserver(getHostActivity().getFaceClient());

        _Tracker.onCreateView(binding);

        _BeautySkin = new RecordBeautifySkin(record_container, _Mediator);
        _BeautySkin.onCreateView(binding, getHostActivity());

        _CurtainMediator = new CurtainMediator(record_container);

        // The preview layout and the autofocus control both work on the beauty-skin object's
        // surface view, so _BeautySkin has to be created before either of them.
        PreviewLayoutBinding preview_layout_binding = new PreviewLayoutBinding(binding, _BeautySkin.getSurfaceView());

        FocusAreaMediator focus_area = new FocusAreaMediator(record_container.findViewById(R.id.camera_focus_area));
        AutoFocusControl af_control = new AutoFocusControl(binding, _BeautySkin.getSurfaceView(), focus_area);
        preview_layout_binding.setAutoFocusControl(af_control);
        // The autofocus control is attached in two places: it is set on the preview layout and
        // added as a callback on the binding.
        binding.addCallback(af_control);

        View btn_del_last_clip = record_container.findViewById(R.id.btn_delete_last_clip);
        // Constructed only for its side effects and not kept, like the other bindings below that
        // are created with a bare new.
        new DeleteButtonBinding(btn_del_last_clip, binding, _Tracker, getHostActivity().getFaceClient());

        new ZoomIndicatorBinding(binding, (TextView)record_container.findViewById(R.id.camera_zoom_indicator));

        TimelineTimeLayout timeline_time = (TimelineTimeLayout)record_container.findViewById(R.id.timeline_time_layout);
        // A boolean resource switches the timeline time indicator on or off; when it is false the
        // layout is hidden and no binding is made for it.
        if (getResources().getBoolean(R.bool.qupai_recorder_timeline_time_indicator))
            new TimelineTimeBinding(timeline_time, binding);
        else {
            timeline_time.setVisibility(View.GONE);
        }


        new RecordButtonBinding(record_container.findViewById(R.id.btn_capture), binding, _Tracker);
        binding.addObserver(_BeautySkin);

        binding.addObserver(new FacingSwitcherBinding(binding, record_container.findViewById(R.id.btn_switch_camera), _BeautySkin));

        View btn_self_timer = record_container.findViewById(R.id.btn_self_timer);
        new SelfTimerButtonBinding(btn_self_timer, binding, _Tracker);
        new SelfTimerNotificationBinding(record_container, _SelfTimer);

        // Called only after all the wiring above is in place on the binding.
        _ClipManager.dispatchChange();

        // Created last; onStart reads it to show the authorisation result.
        authBinding = new AuthBinding(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        _Tracker.track(R.id.qupai_event_start, System.currentTimeMillis());
        _ClipManager.onStart();
        authBinding.showAuthResult(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume the session comes last, after the overlays and the curtain; onPause reverses
        // this and pauses the session first.
        _OverlayManager.onResume();
        _CurtainMediator.onResume();
        _Mediator.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        _Mediator.onPause();
        _OverlayManager.onPause();
        _CurtainMediator.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The binding holds views from the layout being torn down, so the session drops its
        // reference before the view goes away.
        _Mediator.setBinding(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {


        // Each injected object and the beauty-skin helper are shut down before the framework's
        // onDestroy runs.
        _Tracker.onDestroy();

        _Mediator.onDestroy();

        _ClipManager.onDestroy();
        _BeautySkin.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written here and read back through onRestoreInstanceState in onCreate.
        _Mediator.onSaveInstanceState(outState);

    }

    /**
     * Forwards the flag to the binding, which is assigned in onCreateView, so this must not be
     * called before the view exists.
     */
    public void onBackPressed(boolean isQuit) {
        binding.setQuitCheckable(isQuit);

    }

    /**
     * Reapplies the beauty settings on every clip-list change, whatever the event code. When
     * beauty is off, nothing is applied. The single progress value is turned into both a level and
     * a radius.
     */
    private final ClipManager.Listener _ClipManagerListener = new ClipManager.Listener() {
        @Override
        public void onClipListChange(ClipManager manager, int event) {
            if (_Mediator.getBeautyOn()) {
                int progress = _Mediator.getBeautyProgress();
                int level = BeautySkinTool.getBeautyLevel(progress);
                int radius = BeautySkinTool.getBeautyRadius(progress);
                manager.applySkinBeautifierConfig(level, radius);
            }
        }
    };

    /**
     * Request code shared by openGalleryPage and onActivityResult; results carrying any other code
     * fall through the switch and are ignored.
     */
    private static final int REQUEST_PICK_FROM_DRAFT = 306;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ClipManager cm = _ClipManager;
        switch (requestCode) {

            case REQUEST_PICK_FROM_DRAFT: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    if (null != uri)
                        cm.setProjectUri(uri);
                    else
                        Log.e(TAG, "invalid response from project picker activity: uri is null");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the draft picker shows the tracker's beauty skip tip instead of
                    // loading a project.
                    if (_Tracker != null)
                        _Tracker.showBeautySkipTip();
                }
                break;
            }
        }
    }

    /**
     * Callbacks the session uses to reach the screen. Each one looks up the activity at call time
     * through getActivity or getHostActivity instead of keeping a reference to it.
     */
    final RecorderSessionClient _SessionClient = new RecorderSessionClient() {
        @Override
        public VideoSessionCreateInfo getCreateInfo() {
            return getHostActivity().getComponent().getCreateInfo();
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void onFileCreationFailure() {
            Toast.makeText(getContext(),
                    R.string.qupai_no_sdcard_exit, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onRecorderStartFailure() {
            Toast toast = Toast.makeText(getContext(),
                    R.string.qupai_message_camera_acquisition_failure,
                    Toast.LENGTH_SHORT);
            // The three failure toasts share this layout: pinned to the top centre, with the
            // message text centred inside.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(
                    android.R.id.message);
            v.setGravity(Gravity.CENTER);
            toast.show();
        }

        @Override
        public void onRecorderNoMemory() {
            Toast toast = Toast.makeText(getContext(),
                    R.string.qupai_message_no_memory_failure,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(
                    android.R.id.message);
            v.setGravity(Gravity.CENTER);
            toast.show();

        }

        @Override
        public void onCameraError(int id) {
            Toast toast = Toast.makeText(getContext(),
                    R.string.qupai_message_camera_acquisition_failure,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            TextView tv = (TextView) toast.getView().findViewById(
                    android.R.id.message);
            tv.setGravity(Gravity.CENTER);
            toast.show();
        }

        @Override
        public void openGalleryPage() {
            // The drafts request is built from the host page's request, so the host activity must
            // also implement SessionPage.
            SessionPage page = (SessionPage)getActivity();
            Intent intent = new DraftsActivity.Request(page.getPageRequest()).toIntent(getActivity());
            intent.putExtra("project_type", 0);
            startActivityForResult(intent, REQUEST_PICK_FROM_DRAFT);
        }

        @Override
        public void cancelSession() {
            getActivity().onBackPressed();
        }

        @Override
        public void nextStep() {
            getHostActivity().onForward(VideoRecordFragment.this);
        }
    };

    @Override
    public UIMode getPageMode() {
        return UIMode.RECORDER;
    }
}
