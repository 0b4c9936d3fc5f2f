/*
 * Runs a photo flow that swaps between a capture fragment and an editor fragment in
 * R.id.view_root, based on the UI mode of the current project. onCreate reads the page request
 * from the intent and builds the Dagger component from the session client it yields. It then
 * points the ProjectConnection at a project and registers a change listener. onResume calls that
 * listener directly, and setCurrent builds and commits the matching fragment. onForward moves from
 * capture to the editor or starts a render activity. onActivityResult sends a successful render on
 * to a follow-up intent, or finishes with the result.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.duanqu.qupai.android.app.OnActivityResult;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.editor.EditorAction;
import com.duanqu.qupai.editor.PhotoEditFragment;
import com.duanqu.qupai.engine.session.SessionClientFactory;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.face.faceplusplus.ImageFaceDetectTask;
import com.duanqu.qupai.photo.PhotoFragment;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.ui.render.RenderProgressActivity;
import com.duanqu.qupai.ui.render.RenderRequest;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.view.ImmersiveSupport;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

public class PhotoActivity extends Activity
        implements OnActivityResult,SessionPage {

    public static String PREF_RES_TIPS_NAME = "AppGlobalSetting";
    private static final String TAG = "VideoActivity";

    private static final String KEY_UID = "UID";
    /**
     * Extra key for the follow-up intent; marshall writes it, and onActivityResult reads it back
     * from this activity's launching intent after a successful render.
     */
    public static final String KEY_NEXT = "KEY_NEXT";

    public static final String ACTION_COMPLETION = "com.duanqu.qupai.VideoActivity.ACTION_COMPLETION";

    /**
     * Parsed from the launching intent at the very start of onCreate; getPageRequest and onForward
     * hand it on, and setCurrent reads its default DIY overlay group.
     */
    Request                     _Request;


    @Inject
    VideoActivityTracker        _Tracker;
    @Inject
    WorkspaceClient             _PMClient;
    @Inject
    ProjectConnection           _ClipManager;
    @Inject
    VideoSessionClient          _SessionClient;

    @Inject
    UISettings                  _UISettings;

    /**
     * Created in onCreate after super.onCreate and disposed in onDestroy; the editor's image
     * post-processor hands it the final bitmap for face detection.
     */
    private ImageFaceDetectTask _FaceClient;

    private VideoActivityComponent _Component;
    /**
     * Set the first time the editor is built, so the request's scroll-to-group and page-switch
     * actions are added once per activity instance, not on every return to the editor.
     */
    private boolean                _EditorCreated;
    /**
     * Steers back in the editor: when false the project is abandoned; when true and the project
     * cannot be cropped, capture reopens with its gallery flag set.
     */
    private boolean isPhotoFromDraft = false;
    public VideoActivityComponent getComponent() {
        return _Component;
    }
    @Override
    public SessionPageRequest getPageRequest() {
        return _Request;
    }
    public boolean isPhotoFromDraft() {
        return isPhotoFromDraft;
    }

    public void setIsPhotoFromDraft(boolean isPhotoFromDraft) {
        this.isPhotoFromDraft = isPhotoFromDraft;
    }
    public ImageFaceDetectTask getFaceClient(){
        return _FaceClient;
    }

    /**
     * Page request that also carries the project URI, a follow-up intent and a default DIY overlay
     * group. The first two are transient, so they travel only through marshall and unmarshall, in
     * the intent data and the KEY_NEXT extra.
     */
    public static final class Request extends SessionPageRequest {

        public Request(SessionPageRequest original) {

            super(original);
        }

        public Request(SessionClientFactory factory, Serializable copier) {
            super(factory, copier);
        }

        private transient Intent _NextIntent;
        private transient Uri    _ProjectUri;

        public Request setNextIntent(Intent nextIntent) {
            this._NextIntent = nextIntent;
            return this;
        }

        public Request setProjectUri(Uri uri){

            this._ProjectUri = uri;
            return this;
        }

        /**
         * -1 means no default group. Negative values add no editor actions, 0 only scrolls to the
         * group, and positive values also switch the editor page.
         */
        private int _DefaultDIYOverlayGroup = -1;
        int getDefaultDIYOverlayGroup() {
            return _DefaultDIYOverlayGroup;
        }
        public Request setDefaultDIYOverlayGroup(int dog){

            this._DefaultDIYOverlayGroup = dog;
            return this;
        }

        @Override
        protected void marshall(Intent intent) {
            // super runs first, then the URI goes into the intent data and the follow-up intent
            // into KEY_NEXT; unmarshall reads both from the same places, so the two methods must
            // stay in step.
            super.marshall(intent);
            intent.setData(this._ProjectUri);
            intent.putExtra(KEY_NEXT, _NextIntent);
        }

        @Override
        protected void unmarshall(Intent intent) {
            super.unmarshall(intent);
            this._ProjectUri = intent.getData();
            this._NextIntent = intent.getParcelableExtra(KEY_NEXT);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The request has to be read first, because the session client it yields is what the
        // Dagger component is built from.
        this._Request = (Request)SessionPageRequest.from(this);
        this._SessionClient = this._Request.getVideoSessionClient(this);

        this._Component = DaggerVideoActivityComponent.builder()
                .videoSessionClient(this._SessionClient)
                .videoActivityModule(new VideoActivityModule(this))
                .build();

        // Injection fills the tracker, workspace client, project connection and UI settings that
        // the rest of onCreate and every later callback use.
        this._Component.inject(this);

        this._SessionClient.getUISettings().applyTheme(this);

        FontUtil.applyFontByContentView(this,R.layout.activity_qupai_video);



        // After a restart, a URI exists only if onSaveInstanceState found the project saved, and
        // it reopens in EDITOR mode; a fresh start uses the intent data instead.
        if (savedInstanceState != null) {
            String uri = savedInstanceState.getString(INSTANCE_STATE_KEY_PROJECT_URI);
            if (uri != null) {
                _ClipManager.setProjectUri(Uri.parse(uri),UIMode.EDITOR);
            }
        } else {
            _ClipManager.setProjectUri(getIntent().getData());
        }

        // super.onCreate, which restores any saved fragments, runs only after the project URI has
        // been set.
        super.onCreate(savedInstanceState);
        this._FaceClient = new ImageFaceDetectTask();
        // The listener is only registered here; the first fragment is chosen when onResume calls
        // it with the current project.
        _ClipManager.addOnChangeListener(_OnProjectChangeListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reopens the project from its data in EDITOR mode. getIntent is not
        // replaced, so onActivityResult still reads KEY_NEXT from the original intent.
        _ClipManager.setProjectUri(intent.getData(), UIMode.EDITOR);
    }

    private static final String INSTANCE_STATE_KEY_PROJECT_URI = "KEY_PROJECT_URI";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a saved project's URI is kept, so an unsaved project is not reopened when the
        // activity is recreated.
        if (_ClipManager.isSaved()) {
            Uri uri = _ClipManager.getProjectUri();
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

        // Picks the fragment on every resume; because setCurrent returns early for an unchanged
        // mode, repeated resumes do not replace the fragment.
        _OnProjectChangeListener.onChange(_ClipManager, _ClipManager.getProject());
    }

    @Override
    protected void onPause() {
        _Tracker.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the workspace client and the face detector that this activity holds.
        _PMClient.release();
        _FaceClient.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getFragmentManager();
        final Fragment old_fragment = fm.findFragmentById(R.id.view_root);

        // The fragment in view_root must implement VideoSessionPage, or this cast throws; its page
        // mode picks the branch.
        switch (((VideoSessionPage)old_fragment).getPageMode()){
            case EDITOR:
                if (old_fragment instanceof PhotoEditFragment) {
                    PhotoEditFragment editor = (PhotoEditFragment) old_fragment;
                    // From a fresh capture, back drops the project and returns to capture;
                    // setCurrent then replaces the editor with a new PhotoFragment.
                    if(!isPhotoFromDraft()){
                        editor.onBackPressed();
                        _ClipManager.abandonProject();
                        setCurrent(UIMode.RECORDER);
                    }else {
                        if (_ClipManager.isCouldCrop()) {
                            _ClipManager.getProject().getCropPhotoPath();
                            _ClipManager.getProject().getPhotoFile().getPath();

                        }else{

                            editor.onBackPressed();

                            // Passing true puts isOpenGallery=true into the new PhotoFragment's
                            // arguments.
                            setCurrent(UIMode.RECORDER, true);
                        }
                    }
                }
                break;


            case Photo:
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);

                // With a ready, non-empty project, back on the capture fragment asks for
                // confirmation instead of leaving; reset or quit is then handled under
                // REQUEST_CODE_QUIT_CONFIRM.
                if (_ClipManager.isReady() && !_ClipManager.isEmpty()) {

                    if(old_fragment instanceof PhotoFragment ) {

                        showQuitConfirmDialogFragment();
                    }

                } else {
                    // A saved project is only abandoned and an unsaved one is removed, before the
                    // default back handling runs.
                    if (_ClipManager.isSaved()) {
                        _ClipManager.abandonProject();
                    } else {
                        _ClipManager.removeProject();
                    }

                    _Tracker.track(R.id.qupai_event_record_quit);
                    super.onBackPressed();
                }

                break;

            default:
                super.onBackPressed();
                break;
        }



    }

    public ProjectConnection getClipManager() {
        return _ClipManager;
    }

    public SharedPreferences getSharedPrefs() {
        return _Component.getSharedPreferences();
    }

    /**
     * The capture fragment goes to the editor when the UI settings enable it, saving in EDITOR
     * mode first; otherwise it renders with mode 0. The editor always renders with a mode taken
     * from its overlays. Any other fragment is ignored.
     */
    public void onForward(Fragment fragment) {
        int request_code;
        // Built before the branch from the session request and the current project URI; the
        // capture-to-editor path returns without using it.
        RenderRequest request = new RenderProgressActivity.Request(_Request).setProject(_ClipManager.getProjectUri());

        if (fragment instanceof PhotoFragment) {

            if ( _UISettings.hasEditor()) {

                _ClipManager.saveProject(UIMode.EDITOR);

                setCurrent(UIMode.EDITOR);

                return;

            } else {

                request_code = REQUEST_CODE_RENDER;
                request.setRenderMode(0);
            }

        }
        else if(fragment instanceof PhotoEditFragment) {

            request_code = REQUEST_CODE_RENDER;
            request.setRenderMode(generateRenderMode(_ClipManager.getProject().getDIYOverlays()));


        }
        else return;

        request.startForResult(this, request_code);
    }

    // Mode 3 when there are no overlays or all are text-only, otherwise mode 0.
    private int generateRenderMode(List<DIYOverlayDescriptor> overlays) {
        // An empty list gives 3 at once. For [text-only, text-only] the loop finds nothing else
        // and falls through to 3, while [text-only, animated] returns 0 at the second item.
        if (overlays .size() == 0) return 3;

        for (DIYOverlayDescriptor dd : overlays ) {
            if (!dd.isTextOnly) return 0;
        }

        return 3;
    }

    /**
     * Null until the first setCurrent, so the first call always builds a fragment; after that, a
     * request for the same mode is ignored.
     */
    private UIMode  _CurrentUIMode = null;

    private void setCurrent(UIMode uiMode) {
        setCurrent(uiMode, false);
    }

    /**
     * Builds the fragment for the mode, records the mode, then replaces whatever is in view_root.
     * EDITOR also starts a photo load whose post-processor runs face detection. Any other mode
     * throws before the mode is recorded.
     */
    private void setCurrent(UIMode uiMode, boolean openDraft) {
        Fragment new_fragment;
        if (uiMode == _CurrentUIMode) return;

        FragmentManager fm = getFragmentManager();
        switch (uiMode) {
            case RECORDER:

                // The project's UI mode is kept in step with the fragment about to be shown.
                _ClipManager.setUIMode(UIMode.RECORDER);

                Fragment fragment = new PhotoFragment();

                Bundle b = new Bundle();
                b.putBoolean("isOpenGallery", openDraft);

                fragment.setArguments(b);
                new_fragment = fragment;
                break;

            case EDITOR:

                _ClipManager.setUIMode(UIMode.EDITOR);

                PhotoEditFragment.Builder builder = new PhotoEditFragment.Builder();

                if (!_EditorCreated) {
                    _EditorCreated = true;

                    int diy_overlay_group_id = _Request.getDefaultDIYOverlayGroup();

                    if(diy_overlay_group_id >= 0) {
                        builder.addAction(EditorAction.scrollToDIYOverlayGroupString(diy_overlay_group_id));
                    }

                    // group 200 is the caption group
                    UIEditorPage jumpPage = null;
                    // Group 0 scrolls but opens no page; any positive id other than 200 opens the
                    // DIY animation page.
                    if(diy_overlay_group_id > 0){
                        jumpPage = diy_overlay_group_id == 200 ?
                                UIEditorPage.CAPTION : UIEditorPage.DIY_ANIMATION;
                    }
                    if(jumpPage != null) {
                        builder.addAction(EditorAction.switchPageString(jumpPage));
                    }

                }

                // The photo path also names the face detection output, written next to it with a
                // .facePP suffix.
                final File photo = _ClipManager.getProject().getPhotoFile();

                // ImageScaleType.NONE keeps the decoded bitmap unscaled, so the display matrix and
                // the canvas crop work in the photo's own pixels.
                DisplayImageOptions options = new  DisplayImageOptions.Builder().
                        imageScaleType(ImageScaleType.NONE).
                        postProcessor(new BitmapProcessor() {
                            @Override
                            public Bitmap process(Bitmap bitmap) {
                                Bitmap result = bitmap;

                                Matrix m = _ClipManager.getProject().getPrimaryTrack().getClip(0)
                                        .getDisplayMatrix();
                                int cw = _ClipManager.getProject().getCanvasWidth();
                                int ch = _ClipManager.getProject().getCanvasHeight();

                                // A missing or identity matrix lets the bitmap through unchanged.
                                // Otherwise it is transformed, then cropped from the top-left to
                                // the canvas size, which must fit or createBitmap throws. Example:
                                // a 1000x800 photo turned 90 degrees becomes 800x1000, and a
                                // 720x720 canvas keeps its top-left 720x720.
                                if (m != null && !m.isIdentity()) {
                                    Bitmap zb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                                    // createBitmap can return its source unchanged, so the source
                                    // is recycled only when a new bitmap was made.
                                    if (!zb.equals(bitmap)) {
                                        bitmap.recycle();
                                    }

                                    RectF t = new RectF(0f, 0f, cw, ch);

                                    m.mapRect(t);
                                    result = Bitmap.createBitmap(zb, 0, 0, cw, ch);

                                    if (!result.equals(zb)) {
                                        zb.recycle();
                                    }
                                }
                                _FaceClient.setOutputUrl(photo+".facePP");
                                _FaceClient.detect(result);

                                return result;
                            }
                        }).build();
                // The load's target size comes from the last clip's width and height.
                int width = _ClipManager.getProject().getPrimaryTrack().getLastClip().width;
                int height = _ClipManager.getProject().getPrimaryTrack().getLastClip().height;
                // Loads asynchronously through the ImageLoader singleton with an empty listener,
                // so the editor fragment below is built without waiting, and the bitmap is used
                // only for face detection.
                ImageLoader.getInstance()
                        .loadImage(ImageDownloader.Scheme.FILE.wrap(photo.getPath()), new ImageSize(width,height), options, new SimpleImageLoadingListener());



                new_fragment = builder.build();
                break;

            default: throw new IllegalArgumentException("invalid ui mode: " + uiMode);
        }

        _CurrentUIMode = uiMode;

        // commitAllowingStateLoss lets the replacement go through even after the activity's state
        // has been saved.
        fm.beginTransaction().replace(R.id.view_root, new_fragment, null).commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched normally first; afterwards a finger-down is forwarded to
        // whichever fragment is current, and the returned value is never changed.
        boolean result = super.dispatchTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final FragmentManager fm = getFragmentManager();
            final Fragment fragment = fm.findFragmentById(R.id.view_root);

            if(fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).onTouch();
            }
            if(fragment instanceof PhotoEditFragment){
                ((PhotoEditFragment)fragment).onTouch(event);
            }

            return result;
        }

        return result;
    }

    /**
     * If this activity was started for a result, the result goes back and the activity finishes.
     * Otherwise data, which must then be non-null, goes to the parent activity named in the
     * manifest, with CLEAR_TOP and SINGLE_TOP. With no parent, only a warning is logged.
     */
    public void finishActivityWithResult(int result, Intent data) {
        if (getCallingActivity() != null) {
            setResult(result, data);
            finish();
            return;
        }

        String parent_activity_name = NavUtils.getParentActivityName(this);
        if (parent_activity_name == null) {
            Log.w(TAG, "parent activity not found, result will not be delivered.");
            return;
        }

        ComponentName name = new ComponentName(this, parent_activity_name);
        data.setComponent(name);
        data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(data);
    }

    private final ProjectConnection.OnChangeListener _OnProjectChangeListener = new ProjectConnection.OnChangeListener() {
        @Override
        public void onChange(ProjectConnection pc, Project p) {
            // A missing project is created and shown in capture; otherwise the project's UI config
            // picks capture or editor, and only a change of mode swaps fragments.
            if (p == null) {
                pc.createNewProject(1);
                setCurrent(UIMode.RECORDER);
            } else if (p.getUIConfig().isRecorderMode()) {
                setCurrent(UIMode.RECORDER);
            } else {
                setCurrent(UIMode.EDITOR);
            }
        }
    };

    private static final int REQUEST_CODE_QUIT_CONFIRM     = 1;
    private static final int REQUEST_CODE_RENDER_THUMBNAIL = 2;
    private static final int REQUEST_CODE_RENDER           = 3;
    private static final int REQUEST_CODE_PUBLISH          = 4;
    private static final int REQUEST_CODE_START_CONFIRM    = 5;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_QUIT_CONFIRM:
                switch (resultCode) {
                    // positive button: quit
                    case -1:
                        _Tracker.track(R.id.qupai_event_record_abandon);
                        getClipManager().abandonProject();
                        finish();
                        break;

                    // neutral button: reset
                    case -3:
                        _Tracker.track(R.id.qupai_event_record_retake);
                        getClipManager().abandonProject();
                        break;
                }
                break;

            case REQUEST_CODE_RENDER_THUMBNAIL:
                switch (resultCode) {
                    case -1:
                        // A successful thumbnail render turns off preview generation and saves the
                        // project again in EDITOR mode.
                        Project project = _ClipManager.getProject();
                        project.setGeneratePreview(false);
                        _ClipManager.saveProject(UIMode.EDITOR);
                        break;
                }
                break;

            case REQUEST_CODE_RENDER:
                if(resultCode == RESULT_OK) {
                    // The follow-up intent is read from the launching intent's extras rather than
                    // from _Request, so the caller must have put it under KEY_NEXT.
                    Intent nextIntent = (Intent) (getIntent().getExtras() == null ? null: getIntent().getExtras().get(KEY_NEXT));
                    if(nextIntent != null) {
                        // The render result is redirected to the follow-up component, with the
                        // follow-up's extras added, and started for publish; with no follow-up the
                        // render result is returned and the activity finishes.
                        data.setComponent(nextIntent.getComponent());

                        data.putExtras(nextIntent);

                        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivityForResult(data, REQUEST_CODE_PUBLISH);
                    } else {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }

                break;

            case REQUEST_CODE_PUBLISH:

                if(resultCode == RESULT_OK) {
                    // Only a successful publish ends the flow; any other result leaves this
                    // activity open.
                    finishActivityWithResult(RESULT_OK, data);
                }

                break;

        }
    }

    private void showQuitConfirmDialogFragment() {
        Fragment fragment = new AlertDialogFragment.Builder()
                .setMessage(R.string.qupai_dlg_record_abandon_message)
                .setPositive(R.string.qupai_dlg_record_abandon_quit)
                .setNegative(R.string.qupai_dlg_button_cancel)
                .setNeutral(R.string.qupai_dlg_record_abandon_reset)
                .get();
        // With no target fragment, the request code is what marks this dialog as the quit
        // confirmation.
        fragment.setTargetFragment(null, REQUEST_CODE_QUIT_CONFIRM);
        // Plain commit, unlike the swap in setCurrent, throws if it runs after the activity's
        // state has been saved.
        getFragmentManager().beginTransaction().add(fragment, null).commit();
    }

}
