/*
 * Hosts a video session in which a recording fragment and an editing fragment take turns in
 * R.id.view_root, chosen from the state of the project held by the ProjectConnection. onCreate
 * reads the Request from the launching intent, builds the per-activity component from its session
 * client and injects the collaborators. The project change listener then picks the fragment, and
 * onResume runs it again each time. Forwarding from either fragment starts a render activity for a
 * result, and onActivityResult sends a finished render either to a next intent or back to the
 * caller. The current UI mode is kept across recreation, and so is the project URI when the
 * project is saved.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.duanqu.qupai.android.app.OnActivityResult;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.editor.EditorAction;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.VideoEditFragment2;
import com.duanqu.qupai.engine.session.PageRequest;
import com.duanqu.qupai.engine.session.SessionClientFactory;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.recorder.VideoRecordFragment;
import com.duanqu.qupai.ui.render.RenderProgressActivity;
import com.duanqu.qupai.ui.render.RenderRequest;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.view.ImmersiveSupport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class VideoActivity
        extends Activity
        implements
        OnActivityResult,
        SessionPage
{

    /**
     * Launch parameters for this activity. The next intent and project URI are transient and
     * travel in the intent's data and its KEY_NEXT extra through marshall and unmarshall. The
     * default MV and DIY overlay group start at -1, and any negative value means nothing is
     * preselected when the editor opens.
     */
    public static final class Request extends SessionPageRequest {

        public Request(SessionPageRequest origin) {
            super(origin);
        }

        /**
         * Each setter returns this, so calls can be chained.
         */
        public Request setNextIntent(Intent intent) { _NextIntent = intent; return this; }
        private transient Intent _NextIntent;

        public Request setProjectUri(Uri uri) { _ProjectUri = uri; return this; }
        private transient Uri _ProjectUri;

        int getDefaultMV() {
            return _DefaultMV;
        }
        private int _DefaultMV = -1;
        public Request setDefaultMV(int value) {
            _DefaultMV = value;

            return this;
        }

        int getDefaultDIYOverlayGroup() {
            return _DefaultDIYOverlayGroup;
        }
        private int _DefaultDIYOverlayGroup = -1;
        public Request setDefaultDIYOverlayGroup(int value) {
            _DefaultDIYOverlayGroup = value;

            return this;
        }

        @Override
        protected void marshall(Intent intent) {
            super.marshall(intent);

            // The project URI goes into the intent data, which onCreate reads with
            // getIntent().getData() on a fresh start and onNewIntent reads from the new intent.
            intent.setData(_ProjectUri);
            intent.putExtra(KEY_NEXT, _NextIntent);
        }

        @Override
        protected void unmarshall(Intent intent) {
            super.unmarshall(intent);

            _ProjectUri = intent.getData();
            // Mirrors marshall with the same keys, so a Request read back from an intent carries
            // the same URI and next intent.
            _NextIntent = intent.getParcelableExtra(KEY_NEXT);
        }

        public Request(SessionClientFactory origin, Serializable data) {
            super(origin, data);
        }

    }

    @Override
    public SessionPageRequest getPageRequest() { return _Request; }
    /**
     * Assigned first in onCreate and null before that. The session client, component and editor
     * defaults all come from it.
     */
    private Request _Request;

    @Inject
    VideoActivityTracker _Tracker;
    @Inject
    WorkspaceClient _PMClient;
    @Inject
    ProjectConnection _ClipManager;
    @Inject
    VideoSessionClient _SessionClient;
    @Inject
    UISettings _UISettings;

    /**
     * Built in onCreate, so getComponent returns null for any caller that runs before onCreate.
     */
    private VideoActivityComponent _Component;

    public VideoActivityComponent getComponent() {
        return _Component;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, because the session client and through it the whole component are taken
        // from this request.
        _Request = (Request)PageRequest.from(this);
        _SessionClient = _Request.getVideoSessionClient(this)  ;
        // The component is scoped to this activity: the session client is its dependency and the
        // module receives this activity.
        _Component  = DaggerVideoActivityComponent.builder()
                .videoSessionClient(_SessionClient)
                .videoActivityModule(new VideoActivityModule(this))
                .build();
        // Injection assigns every injected field, _SessionClient included, from the component's
        // providers.
        _Component.inject(this);
        _FaceClient = new FaceDetectClient();

        final UISettings ui_settings = _SessionClient.getUISettings();
        ui_settings.applyTheme(this);
        FontUtil.applyFontByContentView(this, R.layout.activity_qupai_video);
        // On recreation the project URI comes back only if it was saved, and the UI mode is
        // restored. With the mode matching, setCurrent returns early and keeps the fragment that
        // super.onCreate restores instead of replacing it.
        if(null != savedInstanceState){
            String uri = savedInstanceState.getString(INSTANCE_STATE_KEY_PROJECT_URI);
            if(uri != null){
                _ClipManager.setProjectUri(Uri.parse(uri));
            }

            _CurrentUIMode = (UIMode)savedInstanceState.getSerializable(UIMode.class.getName());
        }
        else {
            _ClipManager.setProjectUri(getIntent().getData());
        }
        // Called after the fields and the project URI are set up, because fragments restored here
        // may ask for the component or the project.
        super.onCreate(savedInstanceState);

        // The same listener is also called directly from onResume, so the fragment choice runs on
        // every resume and not only on project changes.
        _ClipManager.addOnChangeListener(_OnProjectChangeListener);

        _FaceClient.onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Switches to the project named by the new intent. setIntent is not called, so getIntent
        // (which onActivityResult reads for KEY_NEXT) still returns the original launch intent.
        _ClipManager.setProjectUri(intent.getData());
    }

    static private final String INSTANCE_STATE_KEY_PROJECT_URI = "KEY_PROJECT_URI";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URI of an unsaved project is not written, so after recreation the connection
        // receives no URI from the bundle.
        if(_ClipManager.isSaved()){
            Uri uri = _ClipManager.getProjectUri();
            if (uri != null) {
                outState.putString(INSTANCE_STATE_KEY_PROJECT_URI,
                        uri.toString());
            }
        }

        outState.putSerializable(UIMode.class.getName(), _CurrentUIMode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImmersiveSupport.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _Tracker.onResume();

        // Re-evaluates the fragment for the current project. A null project makes the listener
        // create a new one and show the recorder.
        _OnProjectChangeListener.onChange(_ClipManager,
                _ClipManager.getProject());
    }

    @Override
    protected void onPause() {
        _Tracker.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _PMClient.release();
        _FaceClient.onDestroy(this);
        super.onDestroy();
    }

    /**
     * The fragment in view_root must implement VideoSessionPage, because its page mode decides how
     * back is handled.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        Fragment old_fragment = fm.findFragmentById(R.id.view_root);
        switch (((VideoSessionPage) old_fragment).getPageMode()) {
            // Back from the editor hands back to the editor fragment first, then swaps to the
            // recorder.
            case EDITOR:
                if(old_fragment instanceof VideoEditFragment2) {
                    VideoEditFragment2 editor = (VideoEditFragment2) old_fragment;
                    editor.onBackPressed();
                    setCurrent(UIMode.RECORDER);
                } else {
                    super.onBackPressed();
                }
                break;
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                // With a ready, non-empty project, back does not leave. It asks through a dialog
                // instead, whose reply arrives in onActivityResult under
                // REQUEST_CODE_QUIT_CONFIRM. The break applies even when the fragment is not a
                // VideoRecordFragment.
                if (_ClipManager.isReady() && !_ClipManager.isEmpty()) {
                    if (old_fragment instanceof VideoRecordFragment) {
                        VideoRecordFragment editor = (VideoRecordFragment) old_fragment;
                        editor.onBackPressed(true);
                        showQuitConfirmDialogFragment();

                    }
                    break;
                }
                // For an empty or not-ready project, a saved one is abandoned and an unsaved one
                // is removed before leaving.
                if (_ClipManager.isSaved()) {
                    _ClipManager.abandonProject();
                } else {
                    _ClipManager.removeProject();
                }
                _Tracker.track(R.id.qupai_event_record_quit);
            // The RECORDER case has no break, so after tracking the quit it falls through to the
            // normal back handling.
            default:
                super.onBackPressed();
                break;
        }
    }

    public ProjectConnection getClipManager() { return _ClipManager; }

    public FaceDetectClient getFaceClient() {
        return _FaceClient;
    }

    private FaceDetectClient _FaceClient;

    public SharedPreferences getSharedPrefs() {
        return _Component.getSharedPreferences();
    }
    public static String PREF_RES_TIPS_NAME = "AppGlobalSetting";

    /**
     * Called by a fragment that wants to move on. From the recorder without an editor, it does a
     * full render (mode 0, REQUEST_CODE_RENDER). From the recorder with an editor, it either
     * switches straight to the editor when no preview is needed, or first renders thumbnails (mode
     * 1, REQUEST_CODE_RENDER_THUMBNAIL). From the editor, it does a full render. Other fragments
     * are ignored.
     */
    public void onForward(Fragment fragment) {
        final RenderRequest request = new RenderProgressActivity.Request(_Request).setProject(_ClipManager.getProjectUri());
        final int request_code;
        if(fragment instanceof VideoRecordFragment) {
            if (!_UISettings.hasEditor()) {
                request_code = REQUEST_CODE_RENDER;
                request.setRenderMode(0);
            } else {
                // Example: if getGeneratePreview() is false, the project is saved in editor mode
                // and the editor is shown with no render round trip.
                if (!_ClipManager.getProject().getGeneratePreview()) {
                    _ClipManager.saveProject(UIMode.EDITOR);
                    setCurrent(UIMode.EDITOR);
                    return;
                }
                request_code = REQUEST_CODE_RENDER_THUMBNAIL;
                request.setRenderMode(1);
            }
        } else if(fragment instanceof VideoEditFragment2) {
            request_code = REQUEST_CODE_RENDER;
            request.setRenderMode(0);
        } else {
            return;
        }

        request.startForResult(this, request_code);
    }

    public void setProjectUri(Uri uri) {
        _ClipManager.setProjectUri(uri);
    }

    /**
     * Null means this activity instance has not placed a fragment yet and no mode was restored.
     */
    private UIMode _CurrentUIMode = null;

    private void setCurrent(UIMode mode) { setCurrent(mode, false); }

    private void setCurrent(UIMode mode, boolean openDraft) {
        // Asking for the mode already shown does nothing, so the listener can call this repeatedly
        // without recreating fragments.
        if(mode == _CurrentUIMode) return;

        final FragmentManager fm = getFragmentManager();

        final Fragment new_fragment;

        switch (mode) {
            case EDITOR:
                _ClipManager.setUIMode(UIMode.EDITOR);

                final VideoEditFragment2.Builder builder = new VideoEditFragment2.Builder();

                // The startup actions from the Request are added only the first time this activity
                // instance opens the editor. The flag is not saved in the instance state, so after
                // recreation they apply again.
                if(! _EditorCreated) {
                    _EditorCreated = true;

                    final int mv_id = _Request.getDefaultMV();
                    // Use and scroll accept id 0, but the page switch below needs a positive id.
                    // Example: MV 0 gets use and scroll actions with no page switch, while MV 7
                    // also switches to the MV page.
                    if(mv_id >= 0) {
                        builder.addAction(EditorAction.useMVString(mv_id));
                        builder.addAction(EditorAction.scrollToMVString(mv_id));
                    }

                    final int diy_overlay_group_id = _Request.getDefaultDIYOverlayGroup();
                    if(diy_overlay_group_id >= 0) {
                        builder.addAction(EditorAction.scrollToDIYOverlayGroupString(diy_overlay_group_id));
                    }

                    final UIEditorPage page;
                    // MV wins when both ids are positive. Otherwise overlay group 200 opens the
                    // caption page, and any other positive group, say 5, opens the DIY animation
                    // page.
                    if(mv_id > 0) {
                        page = UIEditorPage.MV;
                    } else if(diy_overlay_group_id > 0) {
                        page = (diy_overlay_group_id == 200)
                                ? UIEditorPage.CAPTION : UIEditorPage.DIY_ANIMATION;
                    } else page = null;

                    if(page != null) {
                        builder.addAction(EditorAction.switchPageString(page));
                    }
                }

                new_fragment = builder.build();

                break;
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                new_fragment = new VideoRecordFragment();
                break;
            default:
                throw new IllegalArgumentException("invalid ui mode: " + mode);
        }
        // Recorded before the commit, so a repeat request for this mode returns early.
        _CurrentUIMode = mode;
        // commitAllowingStateLoss lets the swap happen even after the state was saved without
        // throwing. In that case the swap may be lost if the activity is recreated.
        fm.beginTransaction()
                .replace(R.id.view_root, new_fragment, null)
                .commitAllowingStateLoss();

    }

    private boolean _EditorCreated;

    /**
     * Runs the normal dispatch first and leaves its result unchanged, then tells the current
     * fragment about ACTION_DOWN events only.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        if(ev.getActionMasked() != MotionEvent.ACTION_DOWN)
            return result;

        final FragmentManager fm = getFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.view_root);

        if(fragment instanceof VideoRecordFragment) {
            final VideoRecordFragment record = (VideoRecordFragment)fragment;

            record.onTouch();
        } else if(fragment instanceof VideoEditFragment2) {
            final VideoEditFragment2 edit = (VideoEditFragment2)fragment;

            edit.onTouch(ev);
        }

        return result;
    }

    /**
     * If this activity was started for a result, it returns the result and finishes. Otherwise it
     * launches the declared parent activity with the intent, reusing a top instance and clearing
     * activities above it, so the intent must be non-null on that path. Without a declared parent
     * it only logs and stays open.
     */
    public void finishActivityWithResult(int resultCode, Intent intent) {
        final ComponentName parent = getCallingActivity();

        if(parent != null) {
            setResult(resultCode, intent);
            finish();
        } else {
            String target = NavUtils.getParentActivityName(this);

            if(target == null) {
                Log.w(VideoActivity.class.getSimpleName(), "parent activity not found, result will not be delivered.");
                return;
            }

            final ComponentName name = new ComponentName(this, target);

            intent.setComponent(name);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }
    }

    /**
     * Picks the fragment from the project. A null project creates a new one and shows the
     * recorder. A project neither in recorder mode nor waiting for a preview shows the editor.
     * Everything else shows the recorder.
     */
    private final ProjectConnection.OnChangeListener _OnProjectChangeListener = new ProjectConnection.OnChangeListener() {

        @Override
        public void onChange(ProjectConnection pc, Project p) {
            if(p == null) {
                pc.createNewProject();

                setCurrent(UIMode.RECORDER);
            } else if( ! p.getUIConfig().isRecorderMode() && ! p.getGeneratePreview()) {
                setCurrent(UIMode.EDITOR);
            } else {
                setCurrent(UIMode.RECORDER);
            }
        }
    };

    private static final String TAG = "VideoActivity";

    private static final String KEY_UID = "UID";

    public static final String KEY_NEXT = "KEY_NEXT";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes say which started activity or dialog is replying; unknown codes are
        // ignored.
        switch (requestCode) {
        case REQUEST_CODE_QUIT_CONFIRM:
            switch (resultCode) {
            // The quit button abandons the project and finishes. The neutral button, which resets,
            // abandons the project but stays. Cancel falls through both cases and changes nothing.
            case RESULT_OK:
                _Tracker.track(R.id.qupai_event_record_abandon);

                getClipManager().abandonProject();

                // finish() does not end this method, so the face data is still cleared afterwards.
                finish();

                //将face中的人脸数据清空
                _FaceClient.clearFacesWrapperList();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                _Tracker.track(R.id.qupai_event_record_retake);

                getClipManager().abandonProject();

                //将face中的人脸数据清空
                _FaceClient.clearFacesWrapperList();
                break;
            }
            break;
        case REQUEST_CODE_RENDER_THUMBNAIL:
            switch (resultCode) {
            // Thumbnails are done: the preview flag is cleared and the project is saved in editor
            // mode, so when the listener next runs it can choose the editor.
            case RESULT_OK: {
                final Project p = _ClipManager.getProject();
                p.setGeneratePreview(false);//生成标记
                _ClipManager.saveProject(UIMode.EDITOR);

                break;
            }
            } //switch
            break;
        case REQUEST_CODE_RENDER: {
            // A cancelled or failed render is ignored, and the current page stays.
            if (resultCode != RESULT_OK) return;

            final EditorResult result = new EditorResult(data);
            Map param = new HashMap<>();

            //任务结束 按钮点击
            param.put("duration", TimeUnit.NANOSECONDS.toMillis(result.getDuration()));
            param.put("maxDuration", result.getDurationLimit());
            _Tracker.track(R.id.qupai_event_record_finish, param);

            //编码 完成
            Map encode_param = new HashMap<>();
            encode_param.put("duration", TimeUnit.NANOSECONDS.toMillis(result.getRenderTimeNano()));
            // A null list gives "0" and any non-null list, even an empty one, gives "1".
            encode_param.put("filter", result.getUsedColorEffectList() == null ? "0" : "1");
            encode_param.put("music", result.getUsedMusicList() == null ? "0" : "1");
            _Tracker.track(R.id.qupai_event_encode_finish, encode_param);

            // The next intent is taken from the original launch intent under KEY_NEXT, where
            // Request.marshall put it.
            final Bundle extras = getIntent().getExtras();
            final Intent next = extras == null ? null : (Intent) extras.get(KEY_NEXT);

            if (next != null) {
                // The render result is sent on to the next intent's component, with that intent's
                // extras merged in. Its reply comes back under REQUEST_CODE_PUBLISH.
                data.setComponent(next.getComponent());
                data.putExtras(next);
                data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(data, REQUEST_CODE_PUBLISH);
            } else {
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        }
        case REQUEST_CODE_PUBLISH:
            // Only a successful publish closes this activity; anything else leaves the user here.
            if(resultCode == RESULT_OK) {
                finishActivityWithResult(RESULT_OK, data);
            }
            break;
        }
    }

    private void showQuitConfirmDialogFragment()
    {
        // Quit maps to the positive button and reset to the neutral one, the two results handled
        // under REQUEST_CODE_QUIT_CONFIRM.
        Fragment fragment = new AlertDialogFragment.Builder()
                .setMessage(R.string.qupai_dlg_record_abandon_message)
                .setPositive(R.string.qupai_dlg_record_abandon_quit)
                .setNegative(R.string.qupai_dlg_button_cancel)
                .setNeutral(R.string.qupai_dlg_record_abandon_reset)
                .get();

        // There is no target fragment. The request code alone marks the reply as the quit
        // confirmation.
        fragment.setTargetFragment(null,REQUEST_CODE_QUIT_CONFIRM);

        getFragmentManager()
                .beginTransaction()
                .add(fragment, null)
                .commit();
    }

    private void closeQuitStatus(boolean quitStatus){
        FragmentManager fm = getFragmentManager();
        Fragment old_fragment = fm.findFragmentById(R.id.view_root);
        if(old_fragment instanceof VideoRecordFragment) {
            VideoRecordFragment editor = (VideoRecordFragment) old_fragment;
            editor.onBackPressed(quitStatus);
        }
    }

    /**
     * Distinct codes keep the replies apart in onActivityResult.
     */
    private static final int REQUEST_CODE_QUIT_CONFIRM = 1;
    private static final int REQUEST_CODE_RENDER_THUMBNAIL = 2;
    private static final int REQUEST_CODE_RENDER = 3;
    private static final int REQUEST_CODE_PUBLISH = 4;
    private static final int REQUEST_CODE_START_CONFIRM = 5;

    /**
     * Prefixed with the class name so the action string is unique to this activity.
     */
    public static final String ACTION_COMPLETION = VideoActivity.class.getName() + ".ACTION_COMPLETION";

}
