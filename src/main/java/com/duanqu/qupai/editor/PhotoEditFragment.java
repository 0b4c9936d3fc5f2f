/*
 * Runs the photo editor screen inside a host PhotoActivity. onCreate builds a Dagger component
 * from the host's component and injects the project client, editor session, player, asset
 * repository and tracker. It then either restores the active editor page from saved state or
 * replays action strings passed through Builder arguments. onCreateView connects the surface view
 * to the player and sets up the overlay mediator, with face detection on the photo, plus filter
 * and caption lists and a three-tab group bound to a view stack. Project changes reach onChange
 * through a delegate listener, and the lifecycle callbacks forward start, resume, pause, stop and
 * destroy to the collaborators in a fixed order.
 */
package com.duanqu.qupai.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.duanqu.qupai.PhotoActivity;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.android.widget.AspectRatioLayout;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.face.faceplusplus.ImageFaceDetect;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.control.TabGroup;
import com.duanqu.qupai.widget.control.TabbedViewStackBinding;
import com.duanqu.qupai.widget.control.ViewStack;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class PhotoEditFragment extends Fragment
        implements VideoSessionPage,
        ProjectClient.OnChangeListener,
        EditorTutorial.FetchCurrentActiveTab,
        TextDialog.IFetch,
        DIYOverlayMediator.DIYOverlayTabToggle {
    public static final String ACTOR_ID_ROOT = "root";

    private static final String TAG       = "PhotoEditor";
    /**
     * Bundle key for the active tab index; written in onSaveInstanceState and read back in
     * onCreate, defaulting to page 0.
     */
    private static final String SAVE_UIEDITOR_PAGE_INDEX = "com.duanqu.qupai.editor.VideoEditFragment2.SAVE_UIEDITOR_PAGE_INDEX";
    public static final String EDIT_VIDEO_TIP_VERSION = "com.duanqu.qupai.editvideo_version"; //缓存的贴纸版本
    public static final String EDIT_VIDEO_TIP_CONTENT = "com.duanqu.qupai.editvideo_content";
    /**
     * The only tip key this fragment touches: it is reset when the guide tab's tip is dismissed in
     * EffectChooserModeBinding.
     */
    public static final String EDIT_VIDEO_TIP_TYPE = "com.duanqu.qupai.editvideo_type";
    public static final String EDIT_VIDEO_TIP_LIMIT = "com.duanqu.qupai.editvideo_limit";
    public static final String EDIT_VIDEO_TIP_TIME = "com.duanqu.qupai.editvideo_time";
    @Inject
    ProjectClient _Client;
    @Inject
    AssetRepositoryClient _RepoClient;
    @Inject
    EditorSession _Edit;
    @Inject
    ProjectPlayerControl _Player;

    /**
     * Kept after injection because the overlay and chooser mediators built in onCreateView receive
     * it as well.
     */
    EditorComponent _Component;
    /**
     * Created at the end of onCreate, so onCreateView, which sets its duration and hands it to the
     * overlay mediator, depends on onCreate running first.
     */
    private TimelineData timelineData ;
    private DIYOverlayMediator diyOverlayMediator;
    /**
     * Built in onCreateView; onChange, the action executor and the toggle methods all dereference
     * it.
     */
    private TabGroup tab_group;


    /**
     * Collects action strings into the fragment's argument bundle; onCreate replays them only on a
     * fresh start, never on recreation from saved state.
     */
    public static class Builder {
        private static final String KEY_ACTION_LIST = "ACTION_LIST";

        private final ArrayList<String> _ActionList = new ArrayList<String>();

        public void addAction(String action) {
            _ActionList.add(action);
        }

        public PhotoEditFragment build() {
            PhotoEditFragment fragment = new PhotoEditFragment();
            Bundle args = new Bundle();
            args.putStringArray(KEY_ACTION_LIST, _ActionList.toArray(new String[0]));
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Returns null both for a null bundle and for a bundle without the action key, and callers
         * skip execution in either case.
         */
        public static String[] getActionList(Bundle args) {
            if(args == null) return null;

            return args.getStringArray(KEY_ACTION_LIST);
        }
    }

    /**
     * The cast throws ClassCastException if the fragment is attached to any activity other than
     * PhotoActivity.
     */
    private PhotoActivity getHostActivity(){
        return (PhotoActivity)getActivity();
    }

    @Override
    public FontResolver getFontManager() {
        return _Edit.getAssetRepo().getFontResolver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PhotoActivity host = getHostActivity();

        // The host's component must already exist; the editor module receives this fragment, and
        // injection must finish before _ActionParser or any injected field is used.
        _Component = DaggerEditorComponent.builder()
                .videoActivityComponent(host.getComponent())
                .editorModule(new EditorModule(this))
                .build();

        _Component.inject(this);
        _ActionParser = new EditorAction(_ActionExecutor);


        // On recreation only the page index is restored; the Builder actions are not replayed, so
        // they take effect once.
        if(savedInstanceState != null) {
            _Client.setActiveEditorPage(UIEditorPage.get(
                    savedInstanceState.getInt(SAVE_UIEDITOR_PAGE_INDEX, 0) ));
        } else {
            String[] action_list = Builder.getActionList(getArguments());
            if(action_list != null) {
                _ActionParser.executeAction(action_list);
            }
        }


            _Tracker.onCreate(this);
            timelineData = new TimelineData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int index = _ViewStackBinding.getActiveIndex();
        outState.putInt(SAVE_UIEDITOR_PAGE_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The delegate becomes the client's listener, and other listeners (the filter mediator,
        // and this fragment in onStart) register on the delegate instead of on the client.
        _ClientDelegate = new ProjectClientDelegate(_Client);
        _Client.setOnChangeListener(_ClientDelegate);
        long s1 = System.currentTimeMillis();

        View root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_photo_editor, container, false);
        long s2 = System.currentTimeMillis();
        AspectRatioLayout video_frame = (AspectRatioLayout)root.findViewById(R.id.video);
        // Equal width and height fix the preview frame to a square aspect ratio.
        video_frame.setOriginalSize(960 , 960);

        _SurfaceView = (SurfaceView)root.findViewById(R.id.surface_view);
        SurfaceHolder holder = _SurfaceView.getHolder();
        // The player's surface receives the holder callbacks, so rendering follows the surface's
        // create and destroy events.
        holder.addCallback(_Player.getImpl().getSurface());
        //单独对动图进行设定系统时间
        timelineData.setDuration(-1);
        diyOverlayMediator = new DIYOverlayMediator(this, root, _Client, timelineData, _Player, _Tracker , _Component);
        //开始人脸识别
        diyOverlayMediator.setFacesDetection(new ImageFaceDetect(getHostActivity().getFaceClient(),
                _Client.getProject().getPrimaryTrack().getClip(0).src));
        long s3 = System.currentTimeMillis();
        _NextStepButton = root.findViewById(R.id.btn_next);
        _NextStepButton.setOnClickListener(_NextStepOnClickListener);
        root.findViewById(R.id.btn_back).setOnClickListener(_BackOnClickListener);
        long s4 = System.currentTimeMillis();
        RecyclerView filter_list_view = (RecyclerView)root.findViewById(R.id.effect_list_filter);
        // Registering on the delegate lets the filter list refresh on every project change.
        _ClientDelegate.addOnChangeListener(new FilterChooserMediator2(filter_list_view, _Client, _Tracker, _DataProvider , _Component , 1));
        long s5 = System.currentTimeMillis();
        RecyclerView caption_list_view = (RecyclerView)root.findViewById(R.id.effect_list_caption);
        // Caption item clicks go to the overlay mediator, which owns both the overlay and caption
        // pages; the click handler returns false.
        new CaptionChooserMediator(caption_list_view, _Client, _Tracker ,
                new AssetListAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(AssetListAdapter adapter, int position) {
                        diyOverlayMediator.onItemClick(adapter.getItem(position));
                        return false;
                    }
                }, _DataProvider , _Component , 1);
        // Both pages map to the same participant, so _Edit.getActivePart returns the overlay
        // mediator on either tab.
        _Edit.setPart(UIEditorPage.DIY_ANIMATION , diyOverlayMediator);
        _Edit.setPart(UIEditorPage.CAPTION, diyOverlayMediator);
        long s6 = System.currentTimeMillis();
        ViewStack view_stack = new ViewStack(4);

        // Views are added in the same order as the tabs below, so tab index i shows view i and
        // UIEditorPage.get(i) names the same page.
        view_stack.addView(root.findViewById(R.id.effect_list_filter));
        view_stack.addView(root.findViewById(R.id.effect_list_diy_animation));
        view_stack.addView(root.findViewById(R.id.effect_list_caption));

        tab_group = new TabGroup();
        tab_group.addView(root.findViewById(R.id.tab_effect_filter));
        tab_group.addView(root.findViewById(R.id.tab_effect_diy_animation));
        tab_group.addView(root.findViewById(R.id.tab_effect_caption));


        _ViewStackBinding = new EffectChooserModeBinding();
        _ViewStackBinding.setViewStack(view_stack);
        // Checking a tab drives page switching; doSwitchPage, the toggle methods and onChange all
        // go through setCheckedIndex and this binding.
        tab_group.setOnCheckedChangeListener(_ViewStackBinding);
        long s7 = System.currentTimeMillis();
        Log.d("TIMEEDIT" , "layout : " +(s2 - s1 ) + " \n加载动图资源 ："+(s3-s2) +" \n加载animation ： "+
                (s4- s3) + " \n加载滤镜 : " + (s5 - s4) + " \n加载Participant : " + (s6 - s5)
                + " \n加载_ViewStack : " + (s7 - s6) + " \n oncreatView 总耗时 ： " +(s7 - s1));
        root.findViewById(R.id.btn_save).setOnClickListener(_SaveOnClickListener);
        // Taps on the root view go to whichever participant is active, and nothing happens when
        // none is.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditParticipant part = _Edit.getActivePart();
                if(part!=null){
                    part.onClick(v);
                }
            }
        });

        return root;
    }

    /**
     * Tab binding that first sets the session's page, then lets the base class switch the visible
     * view, then records the click.
     */
    private class EffectChooserModeBinding extends TabbedViewStackBinding{

        @Override
        public void onCheckedChanged(TabGroup group, int checkedIndex) {
            _Edit.setActiveEditorPage(UIEditorPage.get(checkedIndex));
            super.onCheckedChanged(group, checkedIndex);

            _Tracker.onClick(tab_group.getView(checkedIndex));

            // Only when the checked tab is the guide tab and its tip is showing: the tip is
            // dismissed and the stored tip type is reset in the preferences.
            if(_Tracker.getGuideTab() == checkedIndex && _Tracker.isGuideTabTipVisiable()){
                _Tracker.dismissTabTip();
                SharedPreferences sp = getHostActivity().getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME
                        , Context.MODE_PRIVATE);
                sp.edit().putString(EDIT_VIDEO_TIP_TYPE , "").apply();
            }
        }


        public int getActiveIndex(){
            return getViewStack().getActiveIndex();
        }
    }
    private EffectChooserModeBinding _ViewStackBinding;

    @Inject
    EditorTracker _Tracker;
    private ProjectClientDelegate _ClientDelegate;
    @Override
    public AssetRepository getAssetRepository(){
        return _Edit.getAssetRepo();
    }

    @Override
    public Tracker getEditorTracker()
    {
        return _Tracker;
    }

    /**
     * start and stop only forward to the overlay mediator; onStop calls stop before the session
     * stops.
     */
    public void start(){
        diyOverlayMediator.start();
    }

    public void stop(){
        diyOverlayMediator.stop();
    }

    public void onTouch(MotionEvent ev){
        _Tracker.trackTouch(ev);
    }

    @Override
    public void onStart() {
        long s1 = System.currentTimeMillis();
        super.onStart();

        // The unique variant keeps repeated onStart calls from registering this fragment more than
        // once.
        _ClientDelegate.addOnChangeListenerUnique(this);
        _Client.onStart();
        Log.d("TIMEEDIT" , "_Client.onStart耗时 ："+ (System.currentTimeMillis()-s1));
        Log.d("TIMEEDIT" , "randMusic saveProject耗时 ："+ (System.currentTimeMillis()-s1) );

        _Edit.onStart();
        Log.d("TIMEEDIT" , "onStart耗时 ："+ (System.currentTimeMillis()-s1));

    }

    /**
     * Order matters: the repository connects and the session resumes before the forced UI refresh,
     * and the player starts only after that refresh.
     */
    @Override
    public void onResume() {
        long s1 = System.currentTimeMillis();
        super.onResume();
        _RepoClient.connect();

        _Edit.onResume();    //包含 start , 自动提交等操作

        // Passing the client directly runs onChange with every change bit set.
        onChange(_Client);  // 强制刷新UI显示

        _Player.onStart();
        _Player.onResume();   //启动播放
        _ActionParser.onResume();
        _Tracker.onResume();

        // Re-enables the Next button that _NextStepOnClickListener disables before leaving.
        _NextStepButton.setEnabled(true);
        Log.d("TIMEEDIT" , "onResume耗时 ："+ (System.currentTimeMillis()-s1));
    }

    @Override
    public int getCurrentActiveTab() {
        // Returns tab 0 while the view, and with it the binding, has not been created yet.
        if(_ViewStackBinding == null)
            return 0;
        return _ViewStackBinding.getActiveIndex();
    }

    public View getCurrentActiveTabView(int index) {

        return tab_group.getView(index);

    }

    /**
     * Roughly the reverse of onResume: actions pause first, then the player pauses and stops, and
     * the repository disconnects last.
     */
    @Override
    public void onPause() {
        _ActionParser.onPause();

        _Player.onPause(); // 暂停播放
        _Player.onStop();

        _Edit.onPause();
        _Tracker.onPause();

        _RepoClient.disconnect();
        super.onPause();
    }

    @Override
    public void onStop() {
        stop();

        _Edit.onStop();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The player and client are torn down before the overlay mediator releases its resources.
        _Player.onDestroy();
        _Client.onDestroy();
        diyOverlayMediator.onDestroy();
        super.onDestroy();
    }

    public ProjectClient getProjectClient(){

        return _Client;
    }

    /**
     * Back copies the project's photo to temp_photo.jpg in the external storage root, but only
     * when that file does not exist yet; a failed copy is printed and navigation back still
     * happens.
     */
    private final View.OnClickListener _BackOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            File f = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
            if(!f.exists()){
                try {
                    Files.copy(_Client.getProject().getPhotoFile(), f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            getHostActivity().onBackPressed();
        }
    };

    private SurfaceView _SurfaceView;
    private View _NextStepButton;
    private final View.OnClickListener _NextStepOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A refused export request leaves the screen unchanged; otherwise the project is
            // saved, and the button is disabled so repeated taps cannot forward twice.
            if(!_Edit.requestExport()){
                return;
            }

            _Edit.saveProject();

            _NextStepButton.setEnabled(false);

            _Player.stop();
            getHostActivity().onForward(PhotoEditFragment.this);
        }
    };

    /**
     * Request codes handled in onActivityResult; any other code goes to the superclass.
     */
    final static int REQUEST_CODE_PICK_MUSIC = 2;
    final static int REQUEST_CODE_CONFIRM_ACTION = 5;
    public static final int REQUEST_CODE_CROP = 8;

    @Inject
    AssetRepository _DataProvider;

    public void onChange(ProjectClient client) {
        Log.d("TIMEEDIT" ,"onChange VideoEditFragment2" );
        // Integer.MAX_VALUE has every bit from 0 to 30 set, so updatePlayer treats all change
        // flags as set.
        onChange(client, Integer.MAX_VALUE);
    }


    @Override
    public void onChange(ProjectClient client, int bits) {
        long s1 = System.currentTimeMillis();
        if(!_Client.hasProject()) return;
        UIEditorPage page = _Client.getActiveEditorPage();
        tab_group.setCheckedIndex(page.index());
        if (!isResumed()) {
            Log.w(TAG, "fragment is not resumed, ignoring project client change event");
            return;
        }

        _Edit.updatePlayer(bits);
        // The overlay and caption pages restart at the timeline progress divided by 1000 (for
        // example, 2500 becomes 2.5); every other page restarts at 0.
        if(page == UIEditorPage.DIY_ANIMATION
                || page == UIEditorPage.CAPTION){
            _Player.startAt(timelineData.getProgress() /1000f);
        } else {
            _Player.startAt(0.f);}
        Log.d("TIMEEDIT" , "notifyChange item VideoEditFragment2 : " + bits + " 耗时 ：" + (System.currentTimeMillis() - s1));
    }


    /**
     * Translates parsed actions into UI changes; only asset type 8 is acted on, and that always
     * goes through the overlay mediator's inner mediator.
     */
    private final EditorAction.Executor _ActionExecutor = new EditorAction.Executor() {
        @Override
        public void doScrollTo(AssetID asset_id) {
        }

        @Override
        public void doUseAsset(int asset_type, int asset_id, boolean merge) {

            // A negative id is ignored; any other id commits the project, even when the type is
            // not 8.
            if(asset_id<0)
                return;

            switch (asset_type) {
                case 8:
                    diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(asset_id);
                    break;
            }

            _Client.commit();
        }

        @Override
        public void doDownload(int type, int id) {
            // The download flag is true only for a positive id, so an id of 0 or below passes
            // false.
            if(type == 8){
                diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryDownload(id > 0);
            }
        }

        @Override
        public void doScrollToGroup(int asset_type, int asset_group) {

            switch (asset_type) {
                case 8:
                diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(asset_group);
                    break;
            }
        }


        @Override
        public void doSwitchPage(@Nonnull UIEditorPage page) {

            // Checking the tab, rather than setting the page directly, makes the binding update
            // both the session page and the visible list.
            tab_group.setCheckedIndex(page.index());
        }

        @Override
        public void doStartDubbing(boolean confirm) {

            _Edit.startDubbing(confirm);
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Any non-null result URI is run as an action, whatever the result code, and the
            // repository is told its data changed in every case.
            case REQUEST_CODE_PICK_MUSIC:
                if(data != null) {
                    Uri action_uri = data.getData();
                    if (action_uri != null) {
                        _ActionParser.executeAction(action_uri);
                    }
                }
                _RepoClient.onDataChange(null);
                break;

            case REQUEST_CODE_CONFIRM_ACTION:
                // Runs the returned URI only on RESULT_OK, reading it from the result intent.
                if(resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    _ActionParser.executeAction(uri);
                }
                break;

            case REQUEST_CODE_CROP:
                // Cancelling the crop turns off cropping for the photo and leaves this screen.
                if(resultCode == Activity.RESULT_CANCELED){
                    getHostActivity().getClipManager().setCouldCropPhoto(false);
                    getHostActivity().onBackPressed();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Playback visibility follows the fragment's user-visible hint.
        _Player.setVisible(isVisibleToUser);
    }


    public AssetRepository getDataProvider() {
        return _DataProvider;
    }

    private final View.OnClickListener _SaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Toast toast = Toast.makeText(getActivity(), R.string.qupai_project_saved_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            _Edit.saveProject();
        }
    };

    @Override
    public UIMode getPageMode() {
        return UIMode.EDITOR;
    }

    private EditorAction _ActionParser;

    public void onBackPressed() {
        // Records the back event, then saves the project with the recorder mode as its target.
        _Tracker.track(R.id.qupai_event_edit_back);
        //返回到对应的model层级
        _Edit.saveProject(UIMode.RECORDER);
    }

    @Override
    public void toggleToOverlay() {
        // Returns early when the tab is already checked; otherwise the binding performs the page
        // switch.
        if(tab_group.getCheckedIndex() == UIEditorPage.DIY_ANIMATION.index())
            return;

        tab_group.setCheckedIndex(UIEditorPage.DIY_ANIMATION.index());

    }

    @Override
    public void toggleToCaption() {
        if(tab_group.getCheckedIndex() == UIEditorPage.CAPTION.index())
            return;

        tab_group.setCheckedIndex(UIEditorPage.CAPTION.index());

    }
}
