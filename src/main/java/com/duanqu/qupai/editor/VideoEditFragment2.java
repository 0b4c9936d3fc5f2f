/*
 * Runs the video editor screen: it ties a player surface, a timeline bar, five tabbed effect lists
 * and the back, next and save buttons to an injected ProjectClient and EditorSession. onCreate
 * builds the Dagger component, injects the fields, and then either restores the saved page and MV
 * music map or replays the action strings from the Builder's arguments. onCreateView creates the
 * ProjectClientDelegate that the chooser mediators listen on and registers pages as EditorSession
 * parts, so it must run before onStart, which adds the timeline bar and this fragment to that
 * delegate. onResume forces a full onChange, which re-checks the tab for the active page and
 * restarts the player. Tab switches reach the session through EffectChooserModeBinding, and intent
 * actions reach it through EditorAction and its Executor.
 */
package com.duanqu.qupai.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.android.widget.AspectRatioLayout;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ToastUtils;
import com.duanqu.qupai.widget.control.TabGroup;
import com.duanqu.qupai.widget.control.TabbedViewStackBinding;
import com.duanqu.qupai.widget.control.ViewStack;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Serves as the editor page for the host VideoActivity and answers its callbacks for the active
 * tab, the font resolver and switching between the overlay and caption tabs.
 */
public class VideoEditFragment2 extends Fragment implements VideoSessionPage, ProjectClient.OnChangeListener, EditorTutorial.FetchCurrentActiveTab, TextDialog.IFetch, DIYOverlayMediator.DIYOverlayTabToggle {
    /**
     * Collects action strings and stores them in the fragment arguments; onCreate replays them
     * only when there is no saved instance state.
     */
    public static class Builder {
        public void addAction(String action) {
            _ActionList.add(action);
        }

        /**
         * Each call gives a new fragment with its own array copied from the list, so later
         * addAction calls do not change fragments that are already built.
         */
        public VideoEditFragment2 build() {
            VideoEditFragment2 frag = new VideoEditFragment2();
            Bundle argument = new Bundle();
            argument.putStringArray(KEY_ACTION_LIST, _ActionList.toArray(new String[0]));
            frag.setArguments(argument);
            return frag;
        }

        /**
         * Returns null for a null bundle, which covers fragments created without arguments, since
         * onCreate passes getArguments() here.
         */
        public static String[] getActionList(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                return null;
            }
            return savedInstanceState.getStringArray(KEY_ACTION_LIST);
        }

        private final ArrayList<String> _ActionList = new ArrayList<String>();
        private final static String KEY_ACTION_LIST = "ACTION_LIST";
    }

    private final static String TAG = "VideoEditor";
    /**
     * Bundle keys for the used MV music map and the active tab index, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_USED_MV_MUSIC_LIST = "com.duanqu.qupai.editor.VideoEditFragment2.SAVE_USED_MV_MUSIC_LIST";
    private static final String SAVE_UIEDITOR_PAGE_INDEX = "com.duanqu.qupai.editor.VideoEditFragment2.SAVE_UIEDITOR_PAGE_INDEX";
    private SurfaceView _SurfaceView;
    private DIYOverlayMediator diyOverlayMediator;
    private TimelineBar _Tbar;
    private TimelineData timelineData;
    /**
     * MV ids that the music picker result reports as deleted; doScrollTo consumes them once and
     * then resets the field to null.
     */
    private ArrayList<Integer> _Deleted_mv_lists;

    private VideoActivity getHostActivity() {
        return (VideoActivity) getActivity();
    }

    @Override
    public FontResolver getFontManager() {
        return _Edit.getAssetRepo().getFontResolver();
    }

    @Inject
    ProjectPlayerControl _Player;
    /**
     * Face detection client taken from the host activity; it fills face wrappers into the project
     * and drives the one-time face toast.
     */
    private FaceDetectClient _FaceClient;
    public static final String ACTOR_ID_ROOT = "root";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoActivity host = getHostActivity();
        // The component must exist before inject(), because every @Inject field (_Client, _Edit,
        // _Player, _Tracker and the rest) is null until then.
        _Component = DaggerEditorComponent.builder()
                .videoActivityComponent(host.getComponent())
                .editorModule(new EditorModule(this))
                .build();

        _Component.inject(this);
        // _ActionExecutor is a field initializer, so it already exists when the parser is built
        // here.
        _ActionParser = new EditorAction(_ActionExecutor);

        // On restore, the saved index is turned back into a page with UIEditorPage.get, and it
        // defaults to index 0 when the key is absent.
        if (savedInstanceState != null) {
            HashMap<AssetID, AssetID> mvMusicList = (HashMap<AssetID, AssetID>)
                    savedInstanceState.getSerializable(SAVE_USED_MV_MUSIC_LIST);
            if (mvMusicList != null) {
                _Client.setUsedMvMusicList(mvMusicList);
            }
            UIEditorPage uiEditorPage = UIEditorPage.get(savedInstanceState.getInt(SAVE_UIEDITOR_PAGE_INDEX, 0));
            _Client.setActiveEditorPage(uiEditorPage);
        } else {
            // On a fresh start, the Builder actions run against the executor below, for example to
            // select an asset or switch the page.
            String[] action_list = Builder.getActionList(getArguments());
            if (action_list != null) {
                _ActionParser.executeAction(action_list);
            }
        }
        _Tracker.onCreate(this);


        // A single TimelineData instance is shared by the timeline bar and the overlay mediator,
        // and onChange reads its progress to place the player.
        timelineData = new TimelineData();
        _Tbar = new TimelineBar(timelineData, _Tracker);
        _FaceClient = getHostActivity().getFaceClient();
        // Face wrappers are copied into the project only when detection has already finished.
        if (_FaceClient.finish()) {
            _FaceClient.fillFaceWrapperList(_Client);
        }
        // Arms the face tip so that it is shown at most once for each fragment creation.
        _HaveFace = true;
        firstIn = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map is stored only when it is non-null, which matches the null check when onCreate
        // reads it back.
        HashMap<AssetID, AssetID> usedMusicList = _Client.getUsedMvMusicList();
        if (usedMusicList != null) {
            outState.putSerializable(SAVE_USED_MV_MUSIC_LIST, usedMusicList);
        }

        // The tab index is saved, and onCreate maps it back through UIEditorPage.get, so the tab
        // order must match the UIEditorPage index order.
        int index = _ViewStackBinding.getActiveIndex();
        outState.putInt(SAVE_UIEDITOR_PAGE_INDEX, index);

        super.onSaveInstanceState(outState);
    }

    @Inject
    ProjectClient _Client;

    @Inject
    AssetRepositoryClient _RepoClient;


    @Inject
    EditorSession _Edit;
    EditorComponent _Component;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation makes a new delegate and sets it as the client's listener; the
        // mediators created below subscribe to it instead of to the client directly.
        _ClientDelegate = new ProjectClientDelegate(_Client);
        _Client.setOnChangeListener(_ClientDelegate);

        long s1=System.currentTimeMillis();
        int layout = R.layout.fragment_qupai_video_editor;

        View root = FontUtil.applyFontByInflate(getActivity(), layout, container, false);



        long s2=System.currentTimeMillis();


        final AspectRatioLayout video_frame = (AspectRatioLayout) root.findViewById(R.id.video);
        // The aspect frame takes the project's video width and height, so the preview keeps the
        // source proportions.
        video_frame.setOriginalSize(_Client.getVideoWidth(), _Client.getVideoHeight());

        _SurfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        SurfaceHolder holder = _SurfaceView.getHolder();
        // Surface lifecycle callbacks go to the player, which renders into this SurfaceView.
        holder.addCallback(_Player.getImpl().getSurface());
        _Tbar.onCreateView(root.findViewById(R.id.timelinebar));


        // A single mediator handles both the DIY animation and caption pages and is later
        // registered as the part for both.
        diyOverlayMediator = new DIYOverlayMediator(this, root, _Client, timelineData,
                _Player, _Tracker, _Component);
        diyOverlayMediator.setFacesDetection(_FaceClient);


        long s3=System.currentTimeMillis();
        _NextStepButton = root.findViewById(R.id.btn_next);
        _NextStepButton.setOnClickListener(_NextStepOnClickListener);

        root.findViewById(R.id.btn_back).setOnClickListener(_BackOnClickListener);

        RecyclerView overlay_list_view;

        overlay_list_view = (RecyclerView) root.findViewById(R.id.effect_list_mv);
        MVChooserMediator2 mv_page = new MVChooserMediator2(overlay_list_view, _Component, _ClientDelegate);
        _Edit.setPart(UIEditorPage.MV, mv_page);

        long s4=System.currentTimeMillis();

        // 滤镜
        RecyclerView filter_list_view = (RecyclerView) root.findViewById(R.id.effect_list_filter);
        // The filter mediator is only added as a change listener and is not set as a part through
        // _Edit.setPart.
        _ClientDelegate.addOnChangeListener(new FilterChooserMediator2(filter_list_view, _Client, _Tracker, _DataProvider,
                    _Component));

        long s5=System.currentTimeMillis();
        // 字幕
        RecyclerView caption_list_view = (RecyclerView) root.findViewById(R.id.effect_list_caption);
        // A caption list click sends the chosen item to the overlay mediator, so captions are
        // placed by the same overlay path as animations.
        new CaptionChooserMediator(caption_list_view, _Client, _Tracker, new AssetListAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(AssetListAdapter adapter, int position) {
                diyOverlayMediator.onItemClick(adapter.getItem(position));
                return false;
            }
        }, _DataProvider, _Component);



        RecyclerView audio_mix_list_view = (RecyclerView) root.findViewById(R.id.effect_list_audio_mix);
        FrameLayout audio_mix_tab = (FrameLayout) root.findViewById(R.id.tab_effect_audio_mix);
        TextView tab_effect_audio_mix_text = (TextView) root.findViewById(R.id.tab_effect_audio_mix_text);
        // The audio mix tab title follows project changes through the delegate.
        _ClientDelegate.addOnChangeListener(new MusicTabTitleBinding(tab_effect_audio_mix_text));

        View audio_mix_weight_control = root.findViewById(R.id.audio_mix_weight_control);
        // 混音tab 和混音列表
        AudioMixChooserMediator2 audio_page = new AudioMixChooserMediator2(audio_mix_list_view, audio_mix_weight_control, _Component, _ClientDelegate);
        _Edit.setPart(UIEditorPage.AUDIO_MIX, audio_page);
        new AudioMixWeightControl(audio_mix_weight_control, _Edit, _ClientDelegate, _Player);

        // Both pages map to the same participant, so getActivePart returns diyOverlayMediator on
        // either tab.
        _Edit.setPart(UIEditorPage.DIY_ANIMATION, diyOverlayMediator);
        _Edit.setPart(UIEditorPage.CAPTION, diyOverlayMediator);

        long s6=System.currentTimeMillis();




        // Views and tabs are added in matching order: checking tab i shows view i and sets
        // UIEditorPage.get(i), and index 1 is the DIY animation tab that the face toast tests for.
        ViewStack view_stack = new ViewStack(4);

        view_stack.addView(root.findViewById(R.id.effect_list_filter));
        view_stack.addView(root.findViewById(R.id.effect_list_diy_animation));
        view_stack.addView(root.findViewById(R.id.effect_list_caption));
        view_stack.addView(root.findViewById(R.id.effect_list_mv));
        view_stack.addView(root.findViewById(R.id.effect_list_audio_mix));


        tab_group = new TabGroup();

        tab_group.addView(root.findViewById(R.id.tab_effect_filter));
        tab_group.addView(root.findViewById(R.id.tab_effect_diy_animation));
        tab_group.addView(root.findViewById(R.id.tab_effect_caption));
        tab_group.addView(root.findViewById(R.id.tab_effect_mv));
        tab_group.addView(root.findViewById(R.id.tab_effect_audio_mix));


        _ViewStackBinding = new EffectChooserModeBinding();
        _ViewStackBinding.setViewStack(view_stack);
        // The binding receives tab check changes, which keeps the view stack, the editor session
        // and the tracker in step.
        tab_group.setOnCheckedChangeListener(_ViewStackBinding);

        long s7=System.currentTimeMillis();

        long s8=System.currentTimeMillis();

        // Debug timing log of each stage of view creation, taken from the timestamps recorded
        // above.
        Log.d("TIMEEDIT","layout : "+(s2-s1)+" \n加载动图资源 ："+(s3-s2)+" \n加载animation ： "+(s4-s3)+" \n加载滤镜 : "+(s5-s4)+" \n加载Participant : "+(s6-s5)+" " +
                "\n加载_ViewStack : "+(s7-s6)+" \n加载effect_class_chooser : "+(s8-s7)+" " +
                "\n oncreatView 总耗时 ： "+(s8-s1)
        );

        root.findViewById(R.id.btn_save).setOnClickListener(_SaveOnClickListener);

        // Clicks on the root view that no child handles go to the active editor part, if there is
        // one.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditParticipant part = _Edit.getActivePart();
                if (part != null) {
                    part.onClick(v);
                }
            }
        });


        return root;
    }


    /**
     * Turns a tab check into an editor page change, a view stack switch, the one-time face tip,
     * click tracking and dismissal of the guide tip.
     */
    private class EffectChooserModeBinding extends TabbedViewStackBinding {


        @Override
        public void onCheckedChanged(TabGroup group, int checkedIndex) {

            // The session's active page is updated before the superclass switches the visible
            // list.
            _Edit.setActiveEditorPage(UIEditorPage.get(checkedIndex));
            super.onCheckedChanged(group, checkedIndex);

            if (_HaveFace) {
                //第一次进入 视频编辑，这个tab时有人脸显示就toast提示
                if (checkedIndex == 1 && _FaceClient.haveFace()) {
                    ToastUtils.showToast(getHostActivity(), R.string.qupai_recorder_face_appear_tip, Gravity.CENTER, 0);
                    _HaveFace = false;
                }
            }
            _Tracker.onClick(tab_group.getView(checkedIndex));

            // Opening the tab that the guide points at hides its tip and blanks the stored tip
            // type in the resource tips preferences.
            if (_Tracker.getGuideTab() == checkedIndex) {
                if (_Tracker.isGuideTabTipVisiable()) {
                    _Tracker.dismissTabTip();
                    SharedPreferences sp = getHostActivity().getSharedPreferences
                            (VideoActivity.PREF_RES_TIPS_NAME, 0);
                    sp.edit().putString(EDIT_VIDEO_TIP_TYPE, "").apply();
                }
            }
        }

        public int getActiveIndex() {
            return getViewStack().getActiveIndex();
        }
    }

    private TabGroup tab_group;
    private EffectChooserModeBinding _ViewStackBinding;

    @Override
    public AssetRepository getAssetRepository() {
        return _Edit.getAssetRepo();
    }

    @Inject
    EditorTracker _Tracker;

    @Override
    public Tracker getEditorTracker() {
        return _Tracker;
    }

    /**
     * Forwarded to the overlay mediator; onStop calls stop() through this same path.
     */
    public void start() {

        diyOverlayMediator.start();
    }

    public void stop() {
        diyOverlayMediator.stop();
    }

    public void onTouch(MotionEvent ev) {
        _Tracker.trackTouch(ev);
    }
    private ProjectClientDelegate _ClientDelegate;

    private boolean _HaveFace;
    @Override
    public void onStart() {
        long s1=System.currentTimeMillis();
        super.onStart();
        // The Unique variant keeps repeated onStart calls from adding the timeline bar or this
        // fragment twice.
        _ClientDelegate.addOnChangeListenerUnique(_Tbar);
        _ClientDelegate.addOnChangeListenerUnique(this);
        _Client.onStart();
        Log.d("TIMEEDIT","_Client.onStart耗时 ："+(System.currentTimeMillis()-s1));
        // A project arriving in recorder mode gets random music and is saved back with RECORDER
        // mode before the session starts.
        if(_Client.getUIMode() != null && _Client.getUIMode() == UIMode.RECORDER){
            _Client.randMusic();
            _Edit.saveProject(UIMode.RECORDER);
        }
        Log.d("TIMEEDIT","randMusic saveProject耗时 ："+(System.currentTimeMillis()-s1));
        _Edit.onStart();
        Log.d("TIMEEDIT","onStart耗时 ："+(System.currentTimeMillis()-s1));
    }

    @Override
    public void onResume() {
        long s1=System.currentTimeMillis();
        super.onResume();
        _RepoClient.connect();
        _Edit.onResume();
        // Calls the one-argument onChange, which passes Integer.MAX_VALUE so that every change bit
        // counts as set.
        onChange(_Client);
        _Player.onStart();

        _Player.onResume();


        _ActionParser.onResume();
        _Tracker.onResume();

        // Re-enables the next button that the next-step click disables before forwarding.
        _NextStepButton.setEnabled(true);
        Log.d("TIMEEDIT","onResume耗时 ："+(System.currentTimeMillis()-s1));
    }

    @Override
    public int getCurrentActiveTab() {
        // Returns 0 before onCreateView has created the binding.
        if (_ViewStackBinding == null) {
            return 0;
        } else {
            return _ViewStackBinding.getActiveIndex();
        }
    }

    public View getCurrentActiveTabView(int index) {
        return tab_group.getView(index);
    }

    @Override
    public void onPause() {
        // Pause undoes onResume: actions, player, session and tracker are paused and the
        // repository client disconnects.
        _ActionParser.onPause();
        _Player.onPause();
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
        // The player and client are released here, after onStop has already stopped the overlay
        // mediator.
        _Player.onDestroy();
        _Client.onDestroy();
        diyOverlayMediator.onDestroy();
        super.onDestroy();
    }

    public ProjectClient getProjectClient() {
        return _Client;
    }

    private final View.OnClickListener _BackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getHostActivity().onBackPressed();
        }
    };

    private View _NextStepButton;
    private final View.OnClickListener _NextStepOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the session refuses export, the click does nothing and the button stays
            // enabled.
            if (!_Edit.requestExport())
                return;

            // Disabled to block repeated taps while forwarding; onResume enables it again.
            _NextStepButton.setEnabled(false);

            _Player.stop();

            _Edit.saveProject();

            _Tracker.track(R.id.qupai_event_edit_next, null);

            getHostActivity().onForward(VideoEditFragment2.this);
        }
    };


    /**
     * Request codes matched in onActivityResult; REQUEST_CODE_DUBBING has no case there and so
     * falls to the superclass.
     */
    static final int REQUEST_CODE_PICK_MUSIC = 2;

    static final int REQUEST_CODE_DUBBING = 4;
    static final int REQUEST_CODE_CONFIRM_ACTION = 5;
    @Inject
    AssetRepository _DataProvider;

    public void onChange(ProjectClient client) {
        Log.d("TIMEEDIT","onChange VideoEditFragment2");
        // Integer.MAX_VALUE has bits 0 to 30 set, so updatePlayer treats every change flag as
        // present.
        onChange(client, Integer.MAX_VALUE);

    }

    @Override
    public void onChange(@Nonnull ProjectClient client, int bits) {
        long s1=System.currentTimeMillis();

        // Change events are ignored until the client holds a project.
        if (!_Client.hasProject())
            return;

        final UIEditorPage page = _Client.getActiveEditorPage();

        // The tab is synced to the project's page even when not resumed; only the player work
        // below needs the resumed state.
        tab_group.setCheckedIndex(page.index());

        if (!isResumed()) {
            Log.w(TAG, "fragment is not resumed, ignoring project client change event");
            return;
        }
        _Edit.updatePlayer(bits);


        // On the overlay and caption pages the player starts and is stopped 100 ms later at the
        // timeline position, for example a progress of 2500 gives stopAt(2.5f).
        if (page == UIEditorPage.DIY_ANIMATION || page == UIEditorPage.CAPTION) {
            _Player.start();
            _SurfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _Player.stopAt(timelineData.getProgress() / 1000F);
                }
            }, 100);
        } else {
            // Every other page plays from the beginning.
            _Player.startAt(0);
        }

        Log.d("TIMEEDIT","notifyChange item VideoEditFragment2 : "+bits+" 耗时 ："+(System.currentTimeMillis()-s1));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_MUSIC: {
                // A picker result may carry no data; the deleted MV list is kept before the action
                // runs so that doScrollTo can apply it.
                if (data != null) {
                    Uri action_uri = data.getData();
                    _Deleted_mv_lists = data.getIntegerArrayListExtra("DELETED_MV_LIST");
                    if (action_uri != null) {
                        _ActionParser.executeAction(action_uri);
                    }
                }
                // The asset repository is refreshed after every picker return, whether or not an
                // action came back.
                _RepoClient.onDataChange(null);
            }
            break;
            case REQUEST_CODE_CONFIRM_ACTION: {
                // A confirmed action runs only on RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    _ActionParser.executeAction(uri);
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Player visibility follows the fragment's user visibility hint.
        _Player.setVisible(isVisibleToUser);
    }

    public AssetRepository getDataProvider() {
        return _DataProvider;
    }



    private final View.OnClickListener _SaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _Tracker.track(R.id.qupai_event_edit_save, null);
            Toast t = Toast.makeText(getActivity(), R.string.qupai_project_saved_toast, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

            // Shows the saved toast and then saves the project in its current mode, without
            // leaving the screen.
            _Edit.saveProject();
        }
    };

    private EditorAction _ActionParser;
    private final EditorAction.Executor _ActionExecutor = new EditorAction.Executor() {


        @Override
        public void doScrollToGroup(int category, int position) {
            // Only category 8 is handled, by selecting that DIY category position; other
            // categories are ignored.
            switch (category) {
                case 8:
                    diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(position);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void doScrollTo(AssetID asset_id) {
            UIEditorPage page;
            // Asset type 1 scrolls the audio mix page and type 7 the MV page; any other type
            // returns before the deleted MV list is checked.
            switch (asset_id.type) {
                case 1:
                    page = UIEditorPage.AUDIO_MIX;
                    break;
                case 7:
                    page = UIEditorPage.MV;
                    break;
                default:
                    return;
            }
            EditParticipant part = _Edit.getPart(page);
            if (part != null) {
                part.scrollTo(asset_id);
            }

            //可能在 mv 选择界面 设置了全部的mv删除了，应该设置当前的 mv 也为 null
            if(_Deleted_mv_lists != null){
                // Example: with a current MV id of 12 and a deleted list of [12, 15], the MV is
                // cleared and committed; the list is reset either way, so it applies only once.
                final AssetID mv = _Client.getVideoMV();
                if(mv != null ){
                    int currentId = (int) mv.id;
                    if(_Deleted_mv_lists.contains((currentId))){
                        _Client.setMV(null);
                        _Client.commit();
                    }
                }
                _Deleted_mv_lists = null;
            }
        }

        @Override
        public void doUseAsset(int category, int position, boolean confirm) {
            // A negative position is ignored and does not even commit.
            if (position < 0) return;
            AssetID asset_id = new AssetID(category, position);
            // Categories 1 and 9 pick music, 7 picks an MV and 8 selects a DIY category, each with
            // the given position as the asset id.
            switch (category) {
                case 1:
                case 9:
                    _Edit.useMusic(asset_id, confirm);
                    break;
                case 7:
                    _Edit.useMV(asset_id, confirm);
                    break;
                case 8:
                    diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(position);
                    break;
                default:
                    break;
            }
            // The commit runs for every non-negative position, including categories that changed
            // nothing.
            _Client.commit();
        }

        @Override
        public void doDownload(int category, int position) {
            switch (category) {
                case 8:
                    // The position works as a flag: 0 or less gives false and any positive value
                    // gives true.
                    diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryDownload(position>0);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void doSwitchPage(@Nonnull UIEditorPage page) {
            // Switching the tab goes through the same binding as a user tap.
            tab_group.setCheckedIndex(page.index());
        }

        @Override
        public void doStartDubbing(boolean confirm) {
            _Edit.startDubbing(confirm);
        }
    };

    @Override
    public UIMode getPageMode() {
        return UIMode.EDITOR;
    }

    /**
     * Going back tracks the event, picks random music and saves the project in recorder mode.
     */
    public void onBackPressed() {
        _Tracker.track(R.id.qupai_event_edit_back);
        _Client.randMusic();

        _Edit.saveProject(UIMode.RECORDER);
    }

    @Override
    public void toggleToOverlay() {
        // A no-op when the DIY animation tab is already checked, which avoids a repeated
        // check-change event.
        if (tab_group.getCheckedIndex() == UIEditorPage.DIY_ANIMATION.index()) {
            return;
        }
        tab_group.setCheckedIndex(UIEditorPage.DIY_ANIMATION.index());
    }

    @Override
    public void toggleToCaption() {
        if (tab_group.getCheckedIndex() == UIEditorPage.CAPTION.index()) {
            return;
        }
        tab_group.setCheckedIndex(UIEditorPage.CAPTION.index());
    }


    /**
     * Preference keys for the edit screen tip; this fragment only writes EDIT_VIDEO_TIP_TYPE,
     * which it blanks when the guide tip is dismissed.
     */
    public final static String EDIT_VIDEO_TIP_VERSION = "com.duanqu.qupai.editvideo_version";//动图版本
    public final static String EDIT_VIDEO_TIP_CONTENT = "com.duanqu.qupai.editvideo_content";//动图id
    public final static String EDIT_VIDEO_TIP_TYPE = "com.duanqu.qupai.editvideo_type";//动图分类
    public final static String EDIT_VIDEO_TIP_LIMIT = "com.duanqu.qupai.editvideo_limit";
    public final static String EDIT_VIDEO_TIP_TIME = "com.duanqu.qupai.editvideo_time";// 时间
    private boolean firstIn;


}
