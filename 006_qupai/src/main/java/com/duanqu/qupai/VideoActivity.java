/*
 * Hosts a video session that keeps one fragment in the view_root container and swaps it between a
 * recorder page and an editor page according to the current project. onCreate builds the
 * dependency component, binds the project connection to a URI from saved state or the launching
 * intent, and lets the project change listener pick the first page. onResume runs that listener
 * again. Moving on from the recorder opens the editor or launches a render activity, and render
 * and publish results come back through onActivityResult. There the output goes either to a
 * caller-supplied next activity or back as this activity's result. Back presses step from the
 * editor to the recorder, or leave the recorder after discarding an empty project or asking for
 * confirmation.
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
import com.duanqu.qupai.editor.VideoEditFragment2;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.recorder.RenderProgressActivity;
import com.duanqu.qupai.recorder.VideoRecordFragment;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.view.ImmersiveSupport;

import javax.inject.Inject;

/**
 * 录制Activity
 * <p><p>
 * 完成相机录制预览和调节<br>
 * 视频的基本编辑和特效制作
 */
public class VideoActivity extends Activity implements OnActivityResult {

    public static final String ACTION_COMPLETION = "com.duanqu.qupai.VideoActivity.ACTION_COMPLETION";


    /**
     * Builds the launch intent. Each setter returns the same Launcher so calls chain, and both
     * start methods use startActivityForResult, so the caller receives the finished output in its
     * own onActivityResult.
     */
    public static final class Launcher {
        private Intent _NextIntent;

        public Launcher setNextIntent(Intent intent) {
            this._NextIntent = intent;
            return this;
        }

        private int _NewUser;

        public Launcher setNewUser(int NewUser) {
            this._NewUser = NewUser;
            return this;
        }

        private boolean _ShowGuide = false;

        public Launcher setShowGuide(boolean showGuide) {
            this._ShowGuide = showGuide;
            return this;
        }

        private Uri _ProjectUri;

        public Launcher setProjectUri(Uri uri) {
            this._ProjectUri = uri;
            return this;
        }

        /**
         * -1 means no preset MV; setCurrent only adds MV actions for ids of zero or more.
         */
        private int _DefaultMV = -1;

        public Launcher setDefaultMV(int MVId) {
            this._DefaultMV = MVId;
            return this;
        }

        private int _DefaultDIYOverlayGroup = -1;

        public Launcher setDefaultDIYOverlayGroup(int id) {
            this._DefaultDIYOverlayGroup = id;
            return this;
        }

        private static final String KEY_DEFAULT_MV = "KEY_DEFAULT_MV";
        private static final String KEY_DEFAULT_DIY_OVERLAY_GROUP = "KEY_DEFAULT_DIY_OVERLAY_GROUP";

        /**
         * The project URI goes in as the intent data, which onCreate and onNewIntent read back
         * with getData(). The literal keys match KEY_IS_NEW_USER, KET_GUIDE_SHOW and KEY_NEXT in
         * the outer class, and onActivityResult reads the next intent back under KEY_NEXT.
         */
        private Intent build(Context context) {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.setData(_ProjectUri);
            intent.putExtra("IS_NEW_USER", _NewUser);
            intent.putExtra("IS_GUIDE_SHOW", _ShowGuide);
            intent.putExtra("KEY_NEXT", _NextIntent);
            intent.putExtra(KEY_DEFAULT_MV, _DefaultMV);
            intent.putExtra(KEY_DEFAULT_DIY_OVERLAY_GROUP, _DefaultDIYOverlayGroup);
            return intent;
        }

        /**
         * The fragment's host activity is the intent's context, but the request is started from
         * the fragment so the result reaches the fragment.
         */
        public void start(Fragment fragment, int request_code) {
            Intent intent = build(fragment.getActivity());
            fragment.startActivityForResult(intent, request_code);
        }

        public void start(Activity activity, int request_code) {
            Intent intent = build(activity);
            activity.startActivityForResult(intent, request_code);
        }

        /**
         * Returns -1 when the extra is missing, the same as the Launcher default, so both cases
         * mean no preset.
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

    private final ProjectManagerClient _PMClient = new ProjectManagerClient();

    @Inject
    VideoActivityTracker _Tracker;
    /**
     * Package-visible because VideoActivityModule.provideProjectConnection returns this field, so
     * it must be assigned before the component is built.
     */
    ProjectConnection _ClipManager;
    private VideoActivityComponent _Component;
    /**
     * Set the first time an editor page is built, so the preset MV and overlay actions from the
     * launch intent are applied once per activity instance, not each time the user returns from
     * the recorder.
     */
    private boolean _EditorCreated;
    private FaceDetectClient _FaceClient;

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

        // The session client is fetched first because both the component and the theme below
        // depend on it.
        final VideoSessionClient comp = Bootstrap.getVideoSessionClient(this);

        _ClipManager = new ProjectConnection(this, _PMClient);

        _Component = DaggerVideoActivityComponent
                .builder()
                .videoSessionClient(comp)
                .videoActivityModule(new VideoActivityModule(this))
                .build();

        // Injection and the component are ready before super.onCreate, which restores any saved
        // fragments, so restored pages can already reach getComponent().
        _Component.inject(this);

        super.onCreate(savedInstanceState);

        // The theme is set before FontUtil inflates the content view, so the layout is built with
        // the session theme.
        setTheme(comp.getTheme());

        FontUtil.applyFontByContentView(
                this,
                R.layout.activity_qupai_video);

        _PMClient.onCreate(this);

        // After recreation only a URI saved by onSaveInstanceState is used; if none was saved, no
        // URI is set. A fresh start takes the URI from the launch intent.
        if (savedInstanceState != null) {
            final String uri = savedInstanceState.getString(INSTANCE_STATE_KEY_PROJECT_URI);
            if (uri != null) {
                _ClipManager.setProjectUri(Uri.parse(uri));
            }
        } else {
            _ClipManager.setProjectUri(getIntent().getData());
        }

        _ClipManager.addOnChangeListener(_OnProjectChangeListener);

        // Fire the listener once by hand with the current project so the first page is chosen right
        // away: without a project a new one is created and the recorder is shown.
        _OnProjectChangeListener.onChange(_ClipManager, _ClipManager.getProject());

        _FaceClient = new FaceDetectClient();
        _FaceClient.onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the project URI is rebound. setIntent is not called, so getIntent() still returns
        // the first intent and the Launcher presets keep coming from it.
        this._ClipManager.setProjectUri(intent.getData());
    }

    /*
     * 保存草稿箱ID
     */
    private static final String INSTANCE_STATE_KEY_PROJECT_URI = "KEY_PROJECT_URI";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a saved project's URI is stored, so an unsaved project is not reopened by URI after
        // recreation.
        if (_ClipManager.isSaved()) {
            final Uri uri = _ClipManager.getProjectUri();
            if (uri != null) {
                outState.putString(INSTANCE_STATE_KEY_PROJECT_URI, uri.toString());
            }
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

        // setCurrent returns early when the page on screen already has the chosen mode, so running
        // the listener on every resume does not rebuild the fragment.
        _OnProjectChangeListener.onChange(_ClipManager, _ClipManager.getProject());
    }

    @Override
    protected void onPause() {
        _Tracker.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        _PMClient.onDestroy(this);
        _FaceClient.onDestroy(this);

        super.onDestroy();
    }

    // 处理从返回键
    @Override
    public void onBackPressed() {

        final FragmentManager fm = getFragmentManager();
        final Fragment old_fragment = fm.findFragmentById(R.id.view_root);

        // The page in view_root is cast to VideoSessionPage; setCurrent only ever places a
        // VideoEditFragment2 or a VideoRecordFragment there.
        switch (((VideoSessionPage) old_fragment).getPageMode()) {
            case EDITOR:
                if (old_fragment instanceof VideoEditFragment2) {
                    _Tracker.track(R.id.qupai_event_edit_back);

                    final VideoEditFragment2 editor = (VideoEditFragment2) old_fragment;
                    // The project is saved in recorder mode before the switch, so the stored UI
                    // mode matches the page shown next.
                    editor.getProjectClient().randMusic();
                    editor.saveProject(UIMode.RECORDER);

                    setCurrent(UIMode.RECORDER);
                } else {
                    super.onBackPressed();
                }
                break;

            case RECORDER:
                // If the connection is not ready or has no clips, there is nothing to keep. A
                // saved project is abandoned, an unsaved one is removed, and the activity exits.
                // Otherwise the confirm dialog asks the user, and its answer is handled under
                // REQUEST_CODE_QUIT_CONFIRM.
                _ClipManager.setUIMode(UIMode.RECORDER);
                if (!_ClipManager.isReady() || _ClipManager.isEmpty()) {
                    if (_ClipManager.isSaved()) {
                        _ClipManager.abandonProject();
                    } else {
                        _ClipManager.removeProject();
                    }

                    _Tracker.track(R.id.qupai_event_record_quit);
                    super.onBackPressed();
                } else {
                    showQuitConfirmDialogFragment();
                }
                break;
            default:
                break;
        }
    }

    public ProjectConnection getClipManager() {
        return _ClipManager;
    }

    public FaceDetectClient getFaceClient() {
        return _FaceClient;
    }

    public SharedPreferences getSharedPrefs() {
        return _Component.getSharedPreferences();
    }

    /**
     * Called by a page when the user moves on. From the recorder there are three cases. If the
     * session has no editor page, the final video is rendered right away (last argument 0). If the
     * project still needs a preview, a render runs under the thumbnail request code (argument 1).
     * Otherwise the editor is shown. From the editor, onForward always starts the final render.
     */
    public void onForward(Fragment fragment) {
        if (fragment instanceof VideoRecordFragment) {
            if (!_Component.getCreateInfo().hasEditorPage()) {
                RenderProgressActivity.launch(
                        this,
                        REQUEST_CODE_RENDER,
                        _ClipManager.getProjectUri(),
                        0);

            } else if (_ClipManager.getProject().getGeneratePreview()) {
                RenderProgressActivity.launch(
                        this,
                        REQUEST_CODE_RENDER_THUMBNAIL,
                        _ClipManager.getProjectUri(),
                        1);

            } else {
                setCurrent(UIMode.EDITOR);
            }
        } else if (fragment instanceof VideoEditFragment2) {
            RenderProgressActivity.launch(
                    this,
                    REQUEST_CODE_RENDER,
                    _ClipManager.getProjectUri(),
                    0);
        }
    }

    /**
     * Replaces the page in view_root unless the current page already shows the requested mode. The
     * UI mode is written to the connection before the new fragment is built.
     */
    private void setCurrent(UIMode mode) {

        FragmentManager fm = getFragmentManager();

        Fragment old_fragment = fm.findFragmentById(R.id.view_root);

        if (old_fragment != null && ((VideoSessionPage) old_fragment).getPageMode() == mode)
            return;

        final Fragment new_fragment;
        switch (mode) {
            case EDITOR:
                _ClipManager.setUIMode(UIMode.EDITOR);
                VideoEditFragment2.Builder builder = new VideoEditFragment2.Builder();
                if (!_EditorCreated) {
                    _EditorCreated = true;

                    // Example: mv_id 0 passes the >= 0 test, so the use and scroll actions are
                    // added, but the page switch below needs > 0, so the MV page is not opened.
                    // With mv_id 5 all three actions are added and the MV page wins over any
                    // overlay group.
                    int mv_id = Launcher.getDefaultMV(getIntent());
                    if (mv_id >= 0) {
                        builder.addAction(EditorAction.useMVString(mv_id));
                        builder.addAction(EditorAction.scrollToMVString(mv_id));
                    }
                    int diy_overlay_group_id = Launcher.getDefaultDIYOverlayGroup(getIntent());
                    if (diy_overlay_group_id >= 0) {
                        builder.addAction(EditorAction.scrollToDIYOverlayGroupString(diy_overlay_group_id));
                    }

                    UIEditorPage page = null;
                    if (mv_id > 0) {
                        page = UIEditorPage.MV;
                    } else if (diy_overlay_group_id > 0) {
                        page = UIEditorPage.DIY_ANIMATION;
                    }
                    if (page != null) {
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

        // Allowing state loss means a switch asked for after onSaveInstanceState does not throw.
        // The page is chosen again when onResume runs the listener.
        fm.beginTransaction()
                .replace(R.id.view_root, new_fragment, null)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events are dispatched normally first. The current page is then told about the
        // touch, and the dispatch result is returned unchanged.
        final boolean result = super.dispatchTouchEvent(ev);
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.view_root);
        if (fragment instanceof VideoRecordFragment) {
            ((VideoRecordFragment) fragment).onTouch();
        } else if (fragment instanceof VideoEditFragment2) {
            ((VideoEditFragment2) fragment).onTouch(ev);
        }

        return result;
    }

    /**
     * If a caller started this activity for a result, the result is set and the activity finishes.
     * Otherwise the intent is sent to the parent activity named in the manifest with CLEAR_TOP and
     * SINGLE_TOP, so an existing parent instance is reused. That branch uses the intent as is and
     * does not finish this activity.
     */
    public void finishActivityWithResult(int resultCode, Intent intent) {
        if (getCallingActivity() != null) {
            setResult(resultCode, intent);
            finish();
            return;
        }

        final String parent_activity_name = NavUtils.getParentActivityName(this);
        if (parent_activity_name == null) {
            Log.w(TAG, "parent activity not found, result will not be delivered.");
            return;
        }

        final ComponentName name = new ComponentName(this, parent_activity_name);

        intent.setComponent(name);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Picks the page from the project. With no project, a new one is created and the recorder is
     * shown. A recorder-mode UI config or a pending preview also keeps the recorder. Otherwise the
     * editor is shown.
     */
    private final ProjectConnection.OnChangeListener _OnProjectChangeListener = new ProjectConnection.OnChangeListener() {

        @Override
        public void onChange(ProjectConnection pc, Project p) {
            if (p == null) {
                pc.createNewProject();
                setCurrent(UIMode.RECORDER);
            } else if (p.getUIConfig().isRecorderMode()
                    || p.getGeneratePreview()) {
                setCurrent(UIMode.RECORDER);
            } else {
                setCurrent(UIMode.EDITOR);
            }
        }

    };

    private void showQuitConfirmDialogFragment() {
        Fragment fragment = new AlertDialogFragment.Builder()
                .setMessage(R.string.qupai_dlg_record_abandon_message)
                .setPositive(R.string.qupai_dlg_record_abandon_quit)
                .setNegative(R.string.qupai_dlg_button_cancel)
                .setNeutral(R.string.qupai_dlg_record_abandon_reset)
                .get();
        // The dialog has no target fragment; REQUEST_CODE_QUIT_CONFIRM is the code that
        // onActivityResult uses to recognise the dialog's answer.
        fragment.setTargetFragment(null, REQUEST_CODE_QUIT_CONFIRM);
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(fragment, null).commit();
    }

    private static final int REQUEST_CODE_QUIT_CONFIRM = 1;
    private static final int REQUEST_CODE_RENDER_THUMBNAIL = 2;
    private static final int REQUEST_CODE_RENDER = 3;
    private static final int REQUEST_CODE_PUBLISH = 4;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_QUIT_CONFIRM:
                switch (resultCode) {
                    // Quit abandons the project and finishes. The neutral button also abandons it
                    // but stays on the recorder for a retake. Cancel changes nothing.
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
                        break;
                }
                break;
            case REQUEST_CODE_RENDER_THUMBNAIL:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A successful preview render clears the generate-preview flag and saves
                        // in editor mode, so the change listener no longer keeps the recorder for
                        // a preview.
                        final Project project = _ClipManager.getProject();
                        project.setGeneratePreview(false);
                        _ClipManager.saveProject(UIMode.EDITOR);
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_CODE_RENDER:
                if (resultCode == Activity.RESULT_OK) {
                    // When the launcher supplied a next intent, only its component is taken. The
                    // render output is retargeted to that component and started for
                    // REQUEST_CODE_PUBLISH. Without a next intent, the output becomes this
                    // activity's result.
                    final Bundle b = getIntent().getExtras();
                    final Intent i = b == null ? null : (Intent) b.get(KEY_NEXT);
                    if (i != null) {
                        data.setComponent(i.getComponent());
                        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(data, REQUEST_CODE_PUBLISH);
                    } else {
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
                break;
            case REQUEST_CODE_PUBLISH:
                if (resultCode == Activity.RESULT_OK) {
                    finishActivityWithResult(Activity.RESULT_OK, data);
                }
                break;
            default:
                break;
        }
    }
}
