/*
 * Runs a recording and editing session in one activity by swapping a recorder fragment and an
 * editor fragment in the view_root container, based on the state of the current project. onCreate
 * builds the Dagger component and points a ProjectConnection at the project URI, taken from saved
 * state or the launch intent. A single listener then chooses the page whenever the project
 * changes. Moving forward from a page launches RenderProgressActivity. onActivityResult handles
 * that result, the quit-confirm dialog and an optional publish step, and either returns the
 * rendered output to the caller or hands it to the launcher's next intent.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class VideoActivity
        extends Activity
        implements OnActivityResult {

    public static final String     ACTION_COMPLETION
            ="com.duanqu.qupai.VideoActivity.ACTION_COMPLETION";

    /**
     * Fluent builder that packs launch options into an Intent for VideoActivity and starts it for
     * a result. The package-private static getters read the same extras back inside the activity.
     */
    public static final class Launcher{

        private Intent _NextIntent;

        public Launcher setNextIntent(Intent value) {
            _NextIntent = value;
            return this;
        }

        private int _NewUser;

        public Launcher setNewUser(int value){
            _NewUser = value;
            return this;
        }

        private boolean _ShowGuide = false;

        public Launcher setShowGuide(boolean value){
            _ShowGuide = value;
            return this;
        }

        private Uri _ProjectUri;

        public Launcher setProjectUri(Uri value){
            _ProjectUri = value;
            return this;
        }

        /**
         * -1 means no default MV. setCurrent applies an MV only when the value is zero or more.
         */
        private int _DefaultMV = -1;

        /**
         * @param id {@link com.duanqu.qupai.editor.EditorAction}
         */
        public Launcher setDefaultMV(int id){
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
         * The project URI becomes the intent data, which onCreate passes to the ProjectConnection.
         * Unset ints keep their -1 and unset objects go in as null extras.
         */
        private Intent build(Context context){
            Intent intent=new Intent(context, VideoActivity.class);

            intent.setData(_ProjectUri);
            intent.putExtra(KEY_IS_NEW_USER,_NewUser);

            intent.putExtra(KET_GUIDE_SHOW,_ShowGuide);
            intent.putExtra(KEY_NEXT,_NextIntent);

            intent.putExtra(KEY_DEFAULT_MV,_DefaultMV);
            intent.putExtra(KEY_DEFAULT_DIY_OVERLAY_GROUP,_DefaultDIYOverlayGroup);

            return intent;
        }

        /**
         * The fragment's host activity is the context for the intent, but the result is delivered
         * to the fragment itself.
         */
        public void start(Fragment fragment,int request_code){
            Intent i = build(fragment.getActivity());

            fragment.startActivityForResult(i,request_code);
        }

        public void start(Activity activity, int request_code){
            Intent i = build(activity);

            activity.startActivityForResult(i,request_code);
        }

        /**
         * Both getters return -1 when the extra is absent, matching the builder's "not set" value.
         */
        static int getDefaultMV(Intent intent){
           return intent.getIntExtra(KEY_DEFAULT_MV,-1);
        }

        static int getDefaultDIYOverlayGroup(Intent intent) {
            return intent.getIntExtra(KEY_DEFAULT_DIY_OVERLAY_GROUP,-1);
        }

    }

    public static String PREF_RES_TIPS_NAME = "AppGlobalSetting";
    private static final String TAG
            ="VideoActivity";
    private static final String KEY_UID
            ="UID";

    private static final String KEY_IS_NEW_USER
            = "IS_NEW_USER";
    public static final String KET_GUIDE_SHOW
            ="IS_GUIDE_SHOW";
    /**
     * Extra holding an Intent whose component receives the render result in place of the caller;
     * see the REQUEST_CODE_RENDER branch of onActivityResult.
     */
    public static final String KEY_NEXT
            = "KEY_NEXT";

    /**
     * Filled by _Component.inject in onCreate and null before that call.
     */
    @Inject VideoActivityTracker _Tracker;
    private final ProjectManagerClient   _PMClient=new ProjectManagerClient();

    /**
     * Package-private so VideoActivityModule can return it. It is assigned in onCreate before the
     * component is built.
     */
    ProjectConnection         _ClipManager;

    private VideoActivityComponent _Component;

    /**
     * Ensures the launch intent's default MV and overlay actions are applied only to the first
     * editor fragment this activity instance creates.
     */
    private boolean _EditorCreated;

    private FaceDetectClient _FaceClient;

    public VideoActivityComponent getComponent(){
        return _Component;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The component is built and injected before super.onCreate, so fragments restored by
        // super.onCreate can already reach getComponent() and the injected tracker. _ClipManager
        // must exist first because the module hands it out.
        final VideoSessionClient comp
                = Bootstrap.getVideoSessionClient(this);

        _ClipManager =new ProjectConnection(this,_PMClient);

        _Component =DaggerVideoActivityComponent.builder()
                .videoSessionClient(comp)
                .videoActivityModule(new VideoActivityModule(this))
                .build();
        _Component.inject(this);

        _FaceClient = new FaceDetectClient();

        super.onCreate(savedInstanceState);

        setTheme(comp.getTheme());

        FontUtil.applyFontByContentView(this, R.layout.activity_qupai_video);

        _PMClient.onCreate(this);
        
        // After recreation, the URI is used only if onSaveInstanceState wrote one, which it does
        // only for saved projects. Otherwise the connection gets no URI from saved state. A fresh
        // start uses the launch intent's data.
        if(savedInstanceState!=null){
            final String uri=savedInstanceState.getString(INSTANCE_STATE_KEY_PROJECT_URI);
            if(uri!=null)
                _ClipManager.setProjectUri(Uri.parse(uri));
        }else{
            _ClipManager.setProjectUri(getIntent().getData());
        }
        _ClipManager.addOnChangeListener(_OnProjectChangeListener);
        // Called directly with a null project, which takes the p == null branch: it calls
        // createNewProject and shows the recorder page.
        _OnProjectChangeListener.onChange(_ClipManager,null);

        _FaceClient.onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the project URI changes. getIntent() still returns the first intent, so Launcher
        // defaults and KEY_NEXT keep coming from it.
        _ClipManager.setProjectUri(intent.getData());
    }

    private static final String INSTANCE_STATE_KEY_PROJECT_URI="KEY_PROJECT_URI";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unsaved project's URI is not kept, so recreation does not reopen it.
        if(_ClipManager.isSaved()){
            final Uri uri=_ClipManager.getProjectUri();
            if(uri!=null)
                outState.putString(INSTANCE_STATE_KEY_PROJECT_URI,uri.toString());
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

        // Re-derives the page from the current project. setCurrent returns early when the page
        // already matches, so this swaps fragments only when the mode changed.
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

    @Override
    public void onBackPressed() {

        final FragmentManager fm=getFragmentManager();
        Fragment old_fragment=fm.findFragmentById(R.id.view_root);

        // Assumes the fragment in view_root implements VideoSessionPage. A page mode other than
        // EDITOR or RECORDER leaves the back press unhandled.
        switch(((VideoSessionPage) old_fragment).getPageMode()){
            case EDITOR:
                if (old_fragment instanceof VideoEditFragment2) {
                    _Tracker.track(R.id.qupai_event_edit_back);
                    VideoEditFragment2 editor=(VideoEditFragment2) old_fragment;
                    editor.getProjectClient().randMusic();
                    // The project is saved in recorder mode before the recorder fragment replaces
                    // the editor, so the recorder reopens the same project.
                    editor.saveProject(UIMode.RECORDER);

                    setCurrent(UIMode.RECORDER);
                }
                else {
                    super.onBackPressed();
                }
                break;
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                // Once clips exist, the user is asked before anything is discarded. Otherwise a
                // saved project is abandoned, an unsaved one is removed, and the activity closes.
                if(_ClipManager.isReady()&&!(_ClipManager.isEmpty())){
                    showQuitConfirmDialogFragment();
                }else{
                    if(_ClipManager.isSaved()){
                        _ClipManager.abandonProject();
                    }else{
                        _ClipManager.removeProject();
                    }
                    _Tracker.track(R.id.qupai_event_record_quit);
                    super.onBackPressed();
                }
        }
    }

    public ProjectConnection getClipManager(){
        return _ClipManager;
    }

    public FaceDetectClient getFaceClient(){
        return _FaceClient;
    }

    public SharedPreferences getSharedPrefs(){
        return _Component.getSharedPreferences();
    }

    /**
     * Called by a page to move on. From the recorder with no editor page configured, the full
     * render starts at once (request RENDER, last argument 0). With an editor page, a project
     * still needing a preview renders thumbnails first (request RENDER_THUMBNAIL, argument 1);
     * otherwise the editor opens directly. From the editor, the full render starts.
     */
    public void onForward(final Fragment fragment) {
        if(fragment instanceof VideoRecordFragment){
            if(!_Component.getCreateInfo().hasEditorPage()){
                RenderProgressActivity.launch(this,
                        REQUEST_CODE_RENDER,
                        _ClipManager.getProjectUri(),
                        0);

            }else {
                if(_ClipManager.getProject().getGeneratePreview()) {
                    RenderProgressActivity.launch(this,
                            REQUEST_CODE_RENDER_THUMBNAIL,
                            _ClipManager.getProjectUri(),
                            1
                    );
                }else {
                    setCurrent(UIMode.EDITOR);
                }
            }
        }else if(fragment instanceof VideoEditFragment2){
            RenderProgressActivity.launch(this,
                    REQUEST_CODE_RENDER,
                    _ClipManager.getProjectUri(),
                    0);
        }
    }

    /**
     * Does nothing when the page in view_root already has the requested mode. Otherwise it records
     * the mode on the connection and replaces the fragment.
     */
    private void setCurrent(final UIMode ui_mode){
        final FragmentManager fm=getFragmentManager();
        Fragment old_fragment=fm.findFragmentById(R.id.view_root);
        if(old_fragment!=null&&
                ((VideoSessionPage) old_fragment).getPageMode()==ui_mode)
            return;

        final Fragment new_fragment;
        switch(ui_mode){
            case EDITOR:
            {
                _ClipManager.setUIMode(UIMode.EDITOR);
                VideoEditFragment2.Builder builder =new VideoEditFragment2.Builder();

                // Example: launched with setDefaultMV(3) and no overlay group, the first editor
                // gets use and scroll actions for MV 3 and opens on the MV page. With MV 0, the
                // use and scroll actions are still added, because the test is >= 0, but no page
                // switch is added, because the page test is > 0. A positive MV wins over an
                // overlay group when choosing the page.
                if(!_EditorCreated){

                    _EditorCreated =true;

                    int mv_id = Launcher.getDefaultMV(getIntent());
                    if(mv_id>=0) {
                        builder.addAction(EditorAction.useMVString(mv_id));
                        builder.addAction(EditorAction.scrollToMVString(mv_id));
                    }

                    int diy_overlay_group_id = Launcher.getDefaultDIYOverlayGroup(getIntent());
                    if(diy_overlay_group_id >= 0) {
                        builder.addAction(EditorAction.scrollToDIYOverlayGroupString(diy_overlay_group_id));
                    }

                    UIEditorPage page = null;
                    if(mv_id > 0){
                        page = UIEditorPage.MV;
                    }else if(diy_overlay_group_id > 0) {
                        page = UIEditorPage.DIY_ANIMATION;
                    }

                    if(page != null){
                        builder.addAction(EditorAction.switchPageString(page));
                    }
                }

                new_fragment= builder.build();
            }
            break;
            case RECORDER:
                _ClipManager.setUIMode(UIMode.RECORDER);
                new_fragment=new VideoRecordFragment();

                break;
            default:
                throw new IllegalArgumentException("invalid ui mode: "+ui_mode);
        }

        // commitAllowingStateLoss lets the swap happen even after onSaveInstanceState, where
        // commit() would throw. This can occur when a project change arrives from
        // onActivityResult.
        fm.beginTransaction()
            .replace(R.id.view_root,new_fragment,null)
            .commitAllowingStateLoss();
    }

    /**
     * Picks the page from the project. With no project, it creates one and shows the recorder.
     * Recorder mode, or a pending preview, also shows the recorder. Every other case shows the
     * editor.
     */
    private final ProjectConnection.OnChangeListener _OnProjectChangeListener=
    new ProjectConnection.OnChangeListener(){

        @Override
        public void onChange(ProjectConnection pc, Project p) {
            if(p==null){
                pc.createNewProject();
                setCurrent(UIMode.RECORDER);
            }else if(p.getUIConfig().isRecorderMode()||p.getGeneratePreview()){
                setCurrent(UIMode.RECORDER);
            }else{
                setCurrent(UIMode.EDITOR);
            }
        }
    };

    /**
     * Each code routes a result to its own branch of onActivityResult. QUIT_CONFIRM travels as the
     * dialog's target request code.
     */
    private static final int REQUEST_CODE_QUIT_CONFIRM=1;
    private static final int REQUEST_CODE_RENDER_THUMBNAIL = 2;
    private static final int REQUEST_CODE_RENDER = 3;
    private static final int REQUEST_CODE_PUBLISH = 4;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first and its result is returned unchanged. The current page is
        // only notified of the touch afterwards.
        boolean result = super.dispatchTouchEvent(ev);
        Fragment fragment=getFragmentManager().
                findFragmentById(R.id.view_root);
        if(fragment instanceof VideoRecordFragment){
            ((VideoRecordFragment)fragment).onTouch();
        }else  if(fragment instanceof VideoEditFragment2){
            ((VideoEditFragment2)fragment).onTouch(ev);
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case REQUEST_CODE_QUIT_CONFIRM:

                // Neutral means retake: the project is abandoned and the faces are cleared, but
                // the activity stays open. Positive also abandons the project, then finishes. Any
                // other button does nothing.
                switch(resultCode){
                    case DialogInterface.BUTTON_NEUTRAL:
                        _Tracker.track(R.id.qupai_event_record_retake);
                        getClipManager().abandonProject();
                        _FaceClient.clearFacesWrapperList();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        _Tracker.track(R.id.qupai_event_record_abandon);
                        getClipManager().abandonProject();
                        finish();
                        _FaceClient.clearFacesWrapperList();
                        break;
                }
                break;
            case REQUEST_CODE_RENDER_THUMBNAIL:
                switch(resultCode){
                    // After thumbnails render, the preview flag is cleared and the project is
                    // saved in editor mode. onResume, which runs after this, re-reads the project
                    // and can then switch to the editor. A non-OK result leaves the flag set.
                    case RESULT_OK:
                        Project project = _ClipManager.getProject();
                        project.setGeneratePreview(false);
                        _ClipManager.saveProject(UIMode.EDITOR);
                        break;
                }
                break;
            case REQUEST_CODE_RENDER:
                if(resultCode == RESULT_OK){
                    final EditorResult result=new EditorResult(data);
                    Map map = new HashMap();
                    // The result's durations are in nanoseconds, so they are converted to
                    // milliseconds for tracking. For example, 5,000,000,000 ns is sent as 5000.
                    map.put("duration", TimeUnit.NANOSECONDS.toMillis(result.getDuration()));
                    map.put("maxDuration", result.getDurationLimit());
                    _Tracker.track(R.id.qupai_event_record_finish, map);
                    Map map2 = new HashMap();
                    map2.put("duration", TimeUnit.NANOSECONDS.toMillis(result.getRenderTimeNano()));
                    // "1" means a list of used effects or music exists, even if it is empty; "0"
                    // means the list is null.
                    map2.put("filter", result.getUsedColorEffectList() == null ? "0" : "1");
                    map2.put("music", result.getUsedMusicList() == null ? "0" : "1");
                    _Tracker.track(R.id.qupai_event_encode_finish, map2);
                    final Bundle extras = getIntent().getExtras();
                    // With a next intent, the render output is redirected to that intent's
                    // component with CLEAR_TOP and SINGLE_TOP, and its OK result comes back as
                    // REQUEST_CODE_PUBLISH. Without one, the output is returned directly to the
                    // caller.
                    Intent next = extras == null? null : (Intent)extras.get(KEY_NEXT);
                    if(next != null){
                        data.setComponent(next.getComponent());
                        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(data,REQUEST_CODE_PUBLISH);
                    }else{
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                break;
            case REQUEST_CODE_PUBLISH:
                // A non-OK publish result leaves this activity open.
                if(resultCode == RESULT_OK){
                    finishActivityWithResult(RESULT_OK, data);
                }
                break;
        }
    }

    /**
     * Delivers the result to the calling activity, or to the parent activity when there is no caller.
     */
    public void finishActivityWithResult(int resultCode, Intent intent){
        // If there is no calling activity and no parent is declared in the manifest, the method
        // only logs and the activity stays open. The parent branch writes into intent, so it must
        // not be null there.
        if(getCallingActivity() != null){
            setResult(resultCode, intent);
            finish();
        }else{
            final String parent_activity_name = NavUtils.getParentActivityName(this);
            if(parent_activity_name == null){
                Log.w(TAG, "parent activity not found, result will not be delivered.");
                return;
            }
            final ComponentName name = new ComponentName(this, parent_activity_name);
            intent.setComponent(name);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void showQuitConfirmDialogFragment(){

        final Fragment f = new AlertDialogFragment.Builder()
                .setMessage(R.string.qupai_dlg_record_abandon_message)
                .setPositive(R.string.qupai_dlg_record_abandon_quit)
                .setNegative(R.string.qupai_dlg_button_cancel)
                .setNeutral(R.string.qupai_dlg_record_abandon_reset)
                .get();
        // With no target fragment, only the request code identifies this dialog's result as the
        // quit confirmation.
        f.setTargetFragment(null,REQUEST_CODE_QUIT_CONFIRM);
        getFragmentManager()
                .beginTransaction()
                .add(f, null)
                .commit();
    }

}
