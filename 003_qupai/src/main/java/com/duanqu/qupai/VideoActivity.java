/*
 * Hosts the video recording session. onCreate obtains the shared session client, builds a
 * VideoActivityComponent around it, injects the tracker, workspace, project connection and editor
 * info, and binds the project connection to a project URI taken from saved state or the launching
 * intent. A project-change listener picks the page and swaps in a recorder fragment when needed.
 * onForward launches the render screen. onActivityResult sends the render result either to a
 * follow-up screen supplied through Launcher or back to the caller, and it also handles the quit
 * dialog's answers.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.duanqu.qupai.recorder.VideoRecordFragment;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.ui.render.RenderProgressActivity;
import com.duanqu.qupai.ui.render.RenderRequest;
import com.duanqu.qupai.ui.render.RenderRequestUtil;
import com.duanqu.qupai.view.ImmersiveSupport;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class VideoActivity extends Activity implements OnActivityResult {

    public static final String ACTION_COMPLETION = "com.duanqu.qupai.VideoActivity.ACTION_COMPLETION";

    /**
     * Fluent builder for the launch intent; every setter returns this so calls chain before
     * start(). Unset options keep their defaults: no next intent or project URI, new-user flag 0,
     * guide hidden, and -1 for the default MV and overlay group.
     */
    public final static class Launcher {
        private Intent _NextIntent;

        public Launcher setNextIntent(Intent intent) {
            _NextIntent = intent;

            return this;
        }

        private int _NewUser;
        public Launcher setNewUser(int value) {
            _NewUser = value;
            return this;
        }

        private boolean _ShowGuide = false;
        public Launcher setShowGuide(boolean value) {
            _ShowGuide = value;
            return this;
        }

        private Uri _ProjectUri;
        public Launcher setProjectUri(Uri uri) {
            this._ProjectUri = uri;
            return this;
        }

        private int _DefaultMV = -1;
        public Launcher setDefaultMV(int id) {
            _DefaultMV = id;
            return this;
        }

        private int _DefaultDIYOverlayGroup = -1;

        public Launcher setDefaultDIYOverlayGroup(int id) {
            _DefaultDIYOverlayGroup = id;
            return this;
        }

        private static final String KEY_DEFAULT_MV = "KEY_DEFAULT_MV";
        private static final String KEY_DEFAULT_DIY_OVERLAY_GROUP = "KEY_DEFAULT_DIY_OVERLAY_GROUP";

        /**
         * Packs each option into an extra of an explicit intent for VideoActivity; the project URI
         * travels as the intent data, which onCreate passes to the project connection.
         */
        private Intent build(Context context) {
            Intent intent = new Intent(context, VideoActivity.class);

            intent.setData(_ProjectUri);
            intent.putExtra(KEY_IS_NEW_USER, _NewUser);
            intent.putExtra(KET_GUIDE_SHOW, _ShowGuide);
            intent.putExtra(KEY_NEXT, _NextIntent);
            intent.putExtra(KEY_DEFAULT_MV, _DefaultMV);
            intent.putExtra(KEY_DEFAULT_DIY_OVERLAY_GROUP, _DefaultDIYOverlayGroup);

            return intent;
        }

        /**
         * The fragment must be attached so getActivity() yields a context; the result comes back
         * to that fragment's onActivityResult under request_code.
         */
        public void start (Fragment fragment, int request_code) {
            Intent intent = build(fragment.getActivity());

            fragment.startActivityForResult(intent, request_code);
        }

        public void start (Activity activity, int request_code) {
            Intent intent = build(activity);

            activity.startActivityForResult(intent, request_code);
        }

        /**
         * -1 comes back both when the launcher kept its default and when the extra is absent, for
         * example in an intent not built by Launcher.
         */
        static int getDefaultMV(Intent intent) {
            return intent.getIntExtra(KEY_DEFAULT_MV, -1);
        }

        static int getDefaultDIYOverlayGroup(Intent intent) {
            return intent.getIntExtra(KEY_DEFAULT_DIY_OVERLAY_GROUP, -1);
        }
    }
    public static String PREF_RES_TIPS_NAME = "AppGlobalSetting";
    private static final String TAG = "VideoActivity";

    private static final String KEY_UID = "UID";

    private static final String KEY_IS_NEW_USER = "IS_NEW_USER";
    public static final String KET_GUIDE_SHOW = "IS_GUIDE_SHOW";
    public static final String KEY_NEXT = "KEY_NEXT";
    @Inject VideoActivityTracker            _Tracker;
    @Inject WorkspaceClient                 _PMClient;
    @Inject ProjectConnection               _ClipManager;
    @Inject VideoSessionClient              _SessionClient;
    @Inject
    public EditorCreateInfo                 _CreateInfo;
    private VideoActivityComponent          _Component;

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
        // Without a session client nothing can be injected, so the activity closes right after
        // super.onCreate.
        _SessionClient = VideoSessionClient.getInstance(this, null);

        if (_SessionClient == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Only the activity module and session client are supplied; the builder creates the
        // tracker module itself.
        _Component = DaggerVideoActivityComponent.builder()
                .videoSessionClient(_SessionClient)
                .videoActivityModule(new VideoActivityModule(this))
                .build();

        // Injection runs before super.onCreate, so the fields and getComponent() are already set
        // when super.onCreate restores any saved fragments.
        _Component.inject(this);

        super.onCreate(savedInstanceState);
        // The session's theme must be applied before setContentView inflates the layout.
        setTheme(_SessionClient.getTheme());
        setContentView(R.layout.activity_qupai_video);

        // On recreation the URI saved by onSaveInstanceState takes precedence over the intent
        // data; if none was saved, no URI is set here at all.
        if(savedInstanceState != null) {

            String uri = savedInstanceState.getString(INSTANCE_STATE_KEY_PROJECT_URI);

            if (uri != null) _ClipManager.setProjectUri(Uri.parse(uri));

        } else {
            _ClipManager.setProjectUri(getIntent().getData());

        }

        // The listener is registered and then called once by hand, so the first page is chosen now
        // from the current project instead of waiting for a change.
        _ClipManager.addOnChangeListener(_OnProjectChangeListener);

        _OnProjectChangeListener.onChange(_ClipManager, _ClipManager.getProject());

    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Only the project URI is taken from the new intent; without setIntent, getIntent() still
        // returns the launching intent, whose KEY_NEXT extra is read after rendering.
        _ClipManager.setProjectUri(intent.getData());
    }

    private static final String INSTANCE_STATE_KEY_PROJECT_URI = "KEY_PROJECT_URI";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URI is kept only for a saved project, so an unsaved one is not reopened after
        // recreation.
        if(_ClipManager.isSaved()) {

            Uri uri = _ClipManager.getProjectUri();

            if (uri != null) outState.putString(INSTANCE_STATE_KEY_PROJECT_URI, uri.toString());
        }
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
        // Re-evaluates the project on each resume so the page matches any change made while
        // paused.
        _OnProjectChangeListener.onChange(_ClipManager, _ClipManager.getProject());
    }

    @Override
    protected void onPause() {
        _Tracker.onPause();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // The null check covers the early return in onCreate, where no session client was found
        // and nothing was injected.
        if (_PMClient != null) {
            _PMClient.release();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // The root fragment is cast to VideoSessionPage, so a page must be present in view_root;
        // only recorder mode reacts, and in any other mode the back press is consumed without
        // effect.
        FragmentManager fm = getFragmentManager();
        Fragment old_fragment = fm.findFragmentById(R.id.view_root);
        switch (((VideoSessionPage)old_fragment).getPageMode()) {
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                // With ready, non-empty content the activity stays open: the recorder is told
                // about the back press and the quit dialog asks what to do. Otherwise a saved
                // project is abandoned, an unsaved one removed, and the activity closes through
                // super.onBackPressed().
                if (_ClipManager.isReady() && !_ClipManager.isEmpty()) {
                    if (old_fragment instanceof VideoRecordFragment) {
                        VideoRecordFragment editor = (VideoRecordFragment) old_fragment;
                        editor.onBackPressed(true);
                        showQuitConfirmDialogFragment();
                    }
                    break;
                } else if (_ClipManager.isSaved()) {
                    _ClipManager.abandonProject();

                } else {
                    _ClipManager.removeProject();
                }
                _Tracker.track(R.id.qupai_event_record_quit);
                super.onBackPressed();
                break;
            default:
                // do nothing
        }
    }

    public ProjectConnection getClipManager() {
        return _ClipManager;
    }

    public SharedPreferences getSharedPrefs () {
        return _Component.getSharedPreferences();
    }

    public void onForward(final Fragment from) {

        // Creates the output file's folder first: for "/sdcard/out/v.mp4" the substring before the
        // last slash is "/sdcard/out". A path with no slash gives lastIndexOf -1, so substring
        // throws; the exception is only printed, and rendering goes ahead.
        if (_CreateInfo.get_OutputVideoPath() != null) {
            try {
                File file = new File(_CreateInfo.get_OutputVideoPath().substring(0, _CreateInfo.get_OutputVideoPath().lastIndexOf("/")));
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

        // The render screen gets the project URI and the output settings read from the launching
        // intent; its result comes back to onActivityResult under REQUEST_CODE_RENDER.
        RenderRequest renderRequest = new RenderRequest()
                .setProject(_ClipManager.getProjectUri())
                .setSessionClient(_SessionClient)
                .setOutputVideoPath(_CreateInfo.get_OutputVideoPath())
                .setOutputThumbnailPath(_CreateInfo.get_OutputThumbnailPath())
                .setOutputThumbnailSize(_CreateInfo._OutputThumbnailWidth, _CreateInfo._OutputThumbnailHeight)
                .setRenderMode(0)
                ;

        RenderRequestUtil.launch(this, RenderProgressActivity.class, renderRequest, REQUEST_CODE_RENDER);
    }

    private UIMode _CurrentUIMode = null;

    private void setCurrent(UIMode mode) {
        final FragmentManager fm = getFragmentManager();

        // On first use the mode is read from a fragment already in view_root, such as one restored
        // after recreation, so the same page is not replaced by a fresh instance.
        if (null == _CurrentUIMode) {

            Fragment old_fragment = fm.findFragmentById(R.id.view_root);
            if (old_fragment != null)    _CurrentUIMode = ((VideoSessionPage)old_fragment).getPageMode();
        }

        // Same mode means no transaction, which keeps the listener calls from onResume from
        // rebuilding the recorder.
        if(mode == _CurrentUIMode) {
            return;
        }

        Fragment new_fragment = null;

        switch (mode) {
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                new_fragment = new VideoRecordFragment();
                break;
            // EDITOR leaves new_fragment null, so no replace is done below.
            case EDITOR:

                break;
            default:
                throw new IllegalArgumentException("invalid ui mode: " + mode);
        }

        if (new_fragment == null) {
            return;
        }

        // Set only when a fragment is actually swapped in, so EDITOR never becomes the current
        // mode here.
        _CurrentUIMode = mode;

        // commitAllowingStateLoss lets the swap happen even when the listener fires after
        // onSaveInstanceState, where commit() would throw; the swap may then be missing from
        // restored state.
        fm.beginTransaction()
                .replace(R.id.view_root, new_fragment, null)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The event is dispatched normally and its result returned unchanged; the recorder is only
        // notified of each first touch down, whichever view handled it.
        boolean result = super.dispatchTouchEvent(ev);

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                Fragment fragment = getFragmentManager().findFragmentById(R.id.view_root);
                if (fragment instanceof VideoRecordFragment) {
                    ((VideoRecordFragment) fragment).onTouch();
                }
                break;

            default:
                break;
        }

        return result;
    }

    public void finishActivityWithResult(int resultCode, Intent intent) {

        // if activity is started by StartActivityForResult
        // we return result and finish self.
        if(getCallingActivity() != null) {
            setResult(resultCode, intent);
            finish();

            return;
        }

        // we need start a activity by intent for delivery result.
        String parentActivityName = NavUtils.getParentActivityName(this);

        if(parentActivityName == null) {

            Log.w(TAG, "parent activity not found, result will not be delivered.");
            return;
        }

        // The result intent itself is retargeted at the parent and must be non-null here;
        // CLEAR_TOP with SINGLE_TOP makes a running parent receive it in onNewIntent and removes
        // the activities above it, this one included.
        ComponentName component = new ComponentName(this, parentActivityName);
        intent.setComponent(component);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * No project yet means a new one is created and the recorder shown; a project in recorder mode
     * or still needing its preview also gets the recorder, and any other project the editor.
     */
    private final ProjectConnection.OnChangeListener _OnProjectChangeListener = new ProjectConnection.OnChangeListener() {
        public void onChange(ProjectConnection pc, Project p) {
            if(p == null) {
                pc.createNewProject();
                setCurrent(UIMode.RECORDER);
            } else {
                if (p.getUIConfig().isRecorderMode() || p.getGeneratePreview()) {
                    setCurrent(UIMode.RECORDER);
                } else {
                    setCurrent(UIMode.EDITOR);
                }
            }

        }
    };

    /**
     * Request codes keep results apart in onActivityResult; dialog answers arrive through the same
     * callback with DialogInterface button values as result codes.
     */
    private static final int REQUEST_CODE_QUIT_CONFIRM      = 1;
    private static final int REQUEST_CODE_RENDER_THUMBNAIL  = 2;
    private static final int REQUEST_CODE_RENDER            = 3;
    private static final int REQUEST_CODE_PUBLISH           = 4;

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        switch(request_code) {
            case REQUEST_CODE_QUIT_CONFIRM:
                switch (result_code) {
                    // Quit abandons the project and closes; reset abandons it but stays open;
                    // cancel does nothing.
                    case DialogInterface.BUTTON_POSITIVE:
                        _Tracker.track(R.id.qupai_event_record_abandon);
                        getClipManager().abandonProject();
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        _Tracker.track(R.id.qupai_event_record_retake);
                        getClipManager().abandonProject();
                        break;
                    default:
                }
                break;
            case REQUEST_CODE_RENDER_THUMBNAIL:
                switch (result_code) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Project project = _ClipManager.getProject();
                        project.setGeneratePreview(false);
                        _ClipManager.saveProject(UIMode.EDITOR);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                    default:
                        break;
                }
                break;
            case REQUEST_CODE_RENDER: {
                // Only a successful render goes on; any other result leaves the user on the
                // current page.
                if (result_code != RESULT_OK) {
                    break;
                }
                EditorResult result = new EditorResult(data);

                // Durations come in nanoseconds and are tracked in milliseconds, e.g.
                // 2,500,000,000 ns becomes 2500 ms.
                _Tracker.track(R.id.qupai_event_sdk_record_finish,
                        TimeUnit.NANOSECONDS.toMillis(result.getDuration()));

                _Tracker.track(R.id.qupai_event_sdk_encode_finish,
                        TimeUnit.NANOSECONDS.toMillis(result.getRenderTimeNano()));

                Bundle extras = getIntent().getExtras();

                Intent next = (Intent) (extras == null ? null : extras.get(KEY_NEXT));

                // With a follow-up intent from Launcher.setNextIntent, the render result is
                // retargeted at that intent's component, gets its extras merged in, and is opened
                // for REQUEST_CODE_PUBLISH; without one it goes straight back to the caller.
                if (next != null) {
                    data.setComponent(next.getComponent());
                    data.putExtras(next);
                    data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(data, REQUEST_CODE_PUBLISH);
                } else {
                    setResult(Activity.RESULT_OK,data);
                    finish();
                }
                break;
            }

            case REQUEST_CODE_PUBLISH:
                // Only a successful publish ends the flow through finishActivityWithResult;
                // otherwise the activity stays where it is.
                if (result_code == RESULT_OK) {
                    finishActivityWithResult(RESULT_OK, data);
                }
                break;
            default:
        }
    }
    private void showQuitConfirmDialogFragment() {
        Fragment dialog = new AlertDialogFragment.Builder()
                .setMessage(R.string.qupai_dlg_record_abandon_message)
                .setPositive(R.string.qupai_dlg_record_abandon_quit)
                .setNegative(R.string.qupai_dlg_button_cancel)
                .setNeutral(R.string.qupai_dlg_record_abandon_reset)
                .get();

        // No target fragment is set, so the request code alone marks the dialog's answer as
        // REQUEST_CODE_QUIT_CONFIRM for onActivityResult.
        dialog.setTargetFragment(null, REQUEST_CODE_QUIT_CONFIRM);

        FragmentManager fm  = this.getFragmentManager();

        FragmentTransaction  tx  = fm.beginTransaction();

        tx.add(dialog, null);
        tx.commit();

    }


}
