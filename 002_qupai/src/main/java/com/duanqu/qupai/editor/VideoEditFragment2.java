/*
 * Runs the video editing screen as an Android fragment. It builds a Dagger editor component and
 * injects the project client, the asset repositories, the tracker and the font manager. It wires
 * four tab pages (filter, DIY animation, MV and audio mix) to mediators, which sit in an array
 * indexed by UIEditorPage. Project changes reach this fragment through a ProjectClientDelegate;
 * the fragment then rewrites the scene and sound files and reloads the preview player. Lifecycle
 * callbacks are passed in a fixed order to each non-null participant, the player, the action
 * parser and the tracker. Action strings come from the fragment arguments or from other
 * activities' results, and an EditorAction executor runs them to switch pages, apply assets or
 * scroll lists.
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
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectUtil;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ToastUtils;
import com.duanqu.qupai.widget.control.TabGroup;
import com.duanqu.qupai.widget.control.TabbedViewStackBinding;
import com.duanqu.qupai.widget.control.ViewStack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Implements OnChangeListener so that onStart can register the fragment with the client delegate
 * next to the DIY timeline bar.
 */
public class VideoEditFragment2 extends Fragment implements
        VideoSessionPage, ProjectClient.OnChangeListener{

    /**
     * The cast assumes the host is a VideoActivity; any other host throws ClassCastException here.
     */
    private VideoActivity getHostActivity () {
        return (VideoActivity) getActivity();
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    /**
     * Stays null until _Component.inject runs in onCreate.
     */
    @Inject
    FontManager fontManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final VideoActivity host = this.getHostActivity();

        // The component combines the host activity's component with an EditorModule bound to this
        // fragment, and it must exist before inject fills every @Inject field used below.
        _Component = DaggerEditorComponent.builder()
                .videoActivityComponent(host.getComponent())
                .editorModule(new EditorModule (this))
                .build();

        _Component.inject(this);

        // Created here, before onCreateView, because onCreateView registers this player's surface
        // with the SurfaceView holder.
        _Player = new ProjectPlayerControl();//create the local player using the local surface
        // _ActionExecutor is assigned during construction, so it is already non-null when the
        // parser receives it.
        _ActionParser = new EditorAction (_ActionExecutor);

        // Saved state takes priority: the Builder's actions run only on first creation and are not
        // replayed when the fragment is recreated.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            final HashMap<String, String> _Deleted_Music_List =
                    (HashMap<String, String>) savedInstanceState.getSerializable(SAVE_USED_MV_MUSIC_LIST);
            if (_Deleted_Music_List != null) {
                _Client.setUsedMvMusicList(_Deleted_Music_List);
            }
            // Falls back to index 0 when no page index was saved.
            _Client.setActiveEditorPage(UIEditorPage.get(
                    savedInstanceState.getInt(SAVE_UIEDITOR_PAGE_INDEX, 0))
            );
        } else {
            // Null when the fragment has no arguments or no action list, and in that case nothing
            // is executed.
            final String[] action_list = Builder.getActionList(getArguments());

            if (action_list != null) {
                _ActionParser.executeAction(action_list);
            }
        }
        _Tracker.onCreate(this);

        _FaceClient = ((VideoActivity)getHostActivity()).getFaceClient();

        // True means the face tip has not yet been shown by this instance; the tab binding clears
        // it after the first toast.
        _HaveFace = true;
    }



    /**
     * Reads the active tab from _ViewStackBinding, which exists only after onCreateView has run.
     */
    public void onSaveInstanceState(Bundle outState) {
        final HashMap<String, String> _Deleted_Music_List = _Client.getUsedMvMusicList();
        if (_Deleted_Music_List != null) {
            outState.putSerializable(SAVE_USED_MV_MUSIC_LIST, _Deleted_Music_List);
        }

        int index = _ViewStackBinding.getActiveIndex();
        outState.putInt(SAVE_UIEDITOR_PAGE_INDEX, index);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup sub_container, Bundle savedInstanceState) {
        // A new delegate is made for each view; the client notifies the delegate, and the delegate
        // passes the change to each listener added below.
        _ClientDelegate = new ProjectClientDelegate(this._Client);
        _Client.setOnChangeListener(_ClientDelegate);

		
        // The time1 to time8 stamps only feed the timing log further down.
        long time1 = System.currentTimeMillis();
        final View root = FontUtil.applyFontByInflate(
                getActivity(), R.layout.fragment_qupai_video_editor, sub_container, false
        );
      	long time2 = System.currentTimeMillis();
      	
		_SurfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        
		final SurfaceHolder holder = _SurfaceView.getHolder();
        // Registers the player's surface object as the holder callback, so the player learns when
        // the preview surface is created or destroyed.
        holder.addCallback(_Player.getImpl().getSurface());
        // Holds the surface buffer at 480x480 whatever size the view has; the system scales it to
        // fit.
        holder.setFixedSize(480, 480);
        // The DIY mediator shares the same client, player, tracker, component and font manager as
        // the rest of the screen.
        diyOverlayMediator = new DIYOverlayMediator(VideoEditFragment2.this, root, _Client, _Player, _Tracker, _Component, fontManager);
        diyOverlayMediator.setFacesDetection(_FaceClient);
        
      	long time3 = System.currentTimeMillis();
        
        this._NextStepButton = root.findViewById(R.id.btn_next);
        this._NextStepButton.setOnClickListener(_NextStepOnClickListener);

        root.findViewById(R.id.btn_back).setOnClickListener( _BackOnClickListener );
       
        final RecyclerView overlay_list_view = (RecyclerView) root.findViewById(R.id.effect_list_mv);
        // Placing the MV mediator in its page's slot means it receives lifecycle calls and the
        // export check in the next-step handler.
        _ParticipantList[UIEditorPage.MV.index()] = new MVChooserMediator2(overlay_list_view, _Component, _ClientDelegate);

      	long time4 = System.currentTimeMillis();
      	
        final RecyclerView filter_list_view = (RecyclerView) root.findViewById(R.id.effect_list_filter);
        // The filter mediator is only a change listener and has no participant slot, so it gets no
        // lifecycle, activation or requestExport calls.
        _ClientDelegate.addOnChangeListener(new FilterChooserMediator2(filter_list_view, _Client, _DataProvider));

      	long time5 = System.currentTimeMillis();
      	
        final RecyclerView audio_mix_list_view = (RecyclerView) root.findViewById(R.id.effect_list_audio_mix);     
        final TextView audio_mix_tab = (TextView) root.findViewById(R.id.tab_effect_audio_mix);
        // The binding receives project changes together with the audio-mix tab's title view.
        _ClientDelegate.addOnChangeListener(new MusicTabTitleBinding(audio_mix_tab));

        final View audio_mix_weight_control = root.findViewById(R.id.audio_mix_weight_control);
       
        _ParticipantList[UIEditorPage.AUDIO_MIX.index()] = new AudioMixChooserMediator2 (
                audio_mix_list_view, audio_mix_weight_control, _Component, _ClientDelegate
        );
        
        // Built for its effect on the weight control view; this fragment keeps no reference to the
        // instance.
        new AudioMixWeightControl(audio_mix_weight_control, _Edit, _ClientDelegate, _Player);

        _ParticipantList[UIEditorPage.DIY_ANIMATION.index()] = diyOverlayMediator;

        // Every participant starts inactive; the tab binding activates the one for the checked
        // page.
        for(EditParticipant part:_ParticipantList) {
            if(part!=null) part.setActive(false);
        }

      	long time6 = System.currentTimeMillis();
      	
        // Insertion order sets view-stack indices 0 to 3 (filter, DIY, MV, audio mix). The same
        // index is used to read _ParticipantList and UIEditorPage.get, so this order must match
        // UIEditorPage.index().
        final ViewStack view_stack = new ViewStack(4);//控制4个Tab切换的类
        view_stack.addView(root.findViewById(R.id.effect_list_filter));
        view_stack.addView(root.findViewById(R.id.effect_list_diy_animation));
        view_stack.addView(root.findViewById(R.id.effect_list_mv));
        view_stack.addView(root.findViewById(R.id.effect_list_audio_mix));

        // Tabs are added in the same order as the view stack, so a tab index and a page index
        // refer to the same page.
        tab_group = new TabGroup();
        tab_group.addView(root.findViewById(R.id.tab_effect_filter));
        tab_group.addView(root.findViewById(R.id.tab_effect_diy_animation));
        tab_group.addView(root.findViewById(R.id.tab_effect_mv));
        tab_group.addView(root.findViewById(R.id.tab_effect_audio_mix));
        _ViewStackBinding = new EffectChooserModeBinding();
        _ViewStackBinding.setViewStack(view_stack);
        tab_group.setOnCheckedChangeListener(_ViewStackBinding);
      	
      	long time7 = System.currentTimeMillis();
      	
      	long time8 = System.currentTimeMillis();
    	
      	// time7 and time8 are taken back to back, so the effect_class_chooser figure is close to
      	// zero.
      	Log.d("TIMEEDIT","layout : "+(time2 - time1)+" \n加载动图资源 ："+(time3 - time2)+" \n加载animation ： "+
        (time4 - time3)+" \n加载滤镜 : "+(time5 - time4)+" \n加载Participant : "+(time6 - time5)+" \n加载_ViewStack : "+(time7 - time6)+" \n加载effect_class_chooser : "+(time8 - time7)+" \n oncreatView 总耗时 ： "+(time8 - time1));

        root.findViewById(R.id.btn_save).setOnClickListener(_SaveOnClickListener);
        // Clicks on the root view go to whichever participant owns the active page.
        root.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditParticipant part = getActivePart();
                if(part!=null)
                    part.onClick(v);
            }
        });

        return root;
    }

    /**
     * On each tab change the binding deactivates the old page's participant before the view stack
     * switches, then records the new page in the client and activates the new participant.
     */
    private class EffectChooserModeBinding extends TabbedViewStackBinding {

        @Override
        public void onCheckedChanged(
        		final TabGroup checkongroup,
        		final int checkedid) {

            final ViewStack vs = this.getViewStack();

            // A negative index means no page is active yet, for example on the first check, so
            // there is nothing to deactivate.
            int curr_index =vs.getActiveIndex();
            if(curr_index>=0) {
                EditParticipant curr_part =_ParticipantList[curr_index];
                if(curr_part!=null) curr_part.setActive(false);
            }
            super.onCheckedChanged(checkongroup, checkedid);
            updateActiveEditorPage();
            int index=vs.getActiveIndex();
            // Index 1 is the DIY animation page; the face tip is shown at most once per fragment
            // instance, and only while the face client reports a face.
            if(_HaveFace&&(index==1)){
            	if(_FaceClient.haveFace()){
                    ToastUtils.showToast(getHostActivity(), R.string.qupai_recorder_face_appear_tip, Gravity.CENTER, Toast.LENGTH_SHORT);
                    _HaveFace=false;
            	}
            }

            EditParticipant part =_ParticipantList[vs.getActiveIndex()];
            if(part!=null) part.setActive(true);
            
            // Checking the tab that carries the guide tip dismisses the tip and stores an empty
            // tip type; commit writes synchronously.
            if (_Tracker.getGuideTab() == checkedid && _Tracker.isGuideTabTipVisiable()) {
			    _Tracker.dismissTabTip();
			    SharedPreferences sp = getHostActivity().getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, Context.MODE_PRIVATE);
		        sp.edit().putString(EDIT_VIDEO_TIP_TYPE, "").commit();
			}
        }

        public int getActiveIndex() {
            return getViewStack().getActiveIndex();
        }
    }


    /**
     * Sized to the number of UIEditorPage values; pages without a participant, such as filter,
     * keep a null slot, which is why each loop checks for null.
     */
    private final EditParticipant []_ParticipantList = new EditParticipant[UIEditorPage.values().length];

    private EditParticipant getActivePart() {
        int ix = _ViewStackBinding.getActiveIndex();
        return _ParticipantList[ix];
    }

    public AssetRepository getAssetRepository () {
        return this._Edit.getAssetRepo();
    }

    /**
     * start and stop only drive the DIY mediator; onStop calls stop before the participants stop.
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

    public static final String ACTOR_ID_ROOT = "root";

	/**
	 * The unique variant stops a repeated onStart from registering the timeline bar or this
	 * fragment a second time.
	 */
	public void onStart() {
		long time1 = System.currentTimeMillis();
		super.onStart();
		_ClientDelegate.addOnChangeListenerUnique(diyOverlayMediator.getTimelineBar());
		_ClientDelegate.addOnChangeListenerUnique(this);
		_Client.onStart();
		long time2 = System.currentTimeMillis();
		
		// A project that arrives in recorder mode gets random music and is saved once as RECORDER.
		if (_Client.getUIMode() != null &&_Client.getUIMode() == UIMode.RECORDER) {
			_Client.randMusic();
			saveProject(UIMode.RECORDER);
        } 
		
		long time3 = System.currentTimeMillis();
		for(EditParticipant part:_ParticipantList) {
            if(part!=null)
            part.onStart();
        }
		
		long time4 = System.currentTimeMillis();

		Log.d("TIMEEDIT","_Client.onStart耗时 ："+(time2 - time1));
		// This line and the next both measure from time1, so the randMusic figure also includes
		// _Client.onStart.
		Log.d("TIMEEDIT","randMusic saveProject耗时 ："+(time3 - time1));
		Log.d("TIMEEDIT","onStart耗时 ："+(time4 - time1));
	}

	@Override
	public void onResume() {
		long time1 = System.currentTimeMillis();
		super.onResume();

		// The repository connects before the participants resume and disconnects after they pause.
		_RepoClient.connect();
		
        for(EditParticipant part:_ParticipantList) {
            if(part!=null)
                part.onResume();
        }

        // The bits-free overload passes Integer.MAX_VALUE, which has all mask bits set, so
        // resuming always regenerates the preview when a project exists.
        this.onChange(_Client);

        // At this point onChange has already given the player its new files, and the player is
        // started and resumed afterwards.
        _Player.onStart();
        _Player.onResume();

        _ActionParser.onResume();
        _Tracker.onResume();
        
        // Re-enables the button that the next-step click disabled before leaving.
        _NextStepButton.setEnabled(true);
        
        long time2 = System.currentTimeMillis();
        Log.d("TIMEEDIT","onResume耗时 ："+(time2 - time1));
    }
    
    public int getCurrentActiveTab(){
      	return _ViewStackBinding.getActiveIndex();
    }
    
    /**
     * The index follows the order in which tabs were added to tab_group.
     */
    public View getCurrentActiveTabView(int index){
    	return tab_group.getView(index);

    }

    @Override
    public UIMode getPageMode() {
        return UIMode.EDITOR;
    }
    
    /**
     * Pauses in roughly the reverse order of onResume: parser, player, participants, tracker, then
     * the repository.
     */
    @Override
    public void onPause() {
        _ActionParser.onPause();
        _Player.onPause();
        _Player.onStop();

        for (EditParticipant part : _ParticipantList) {
            if(part!=null)part.onPause();
        }

        _Tracker.onPause();
        _RepoClient.disconnect();

        super.onPause();
    }

    @Override
    public void onStop() {
    	
    	stop();
    	
        for (EditParticipant part : _ParticipantList) {
            if(part!=null)
            part.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroy () {
        // Releases the player and the client, and dismisses any tracker tip still on screen.
        _Player.onDestroy();
        _Client.onDestroy();
        _Tracker.dismissTip();
        super.onDestroy();
    }

    public ProjectClient getProjectClient() {
        return _Client;
    }

    /**
     * Records the click, then leaves back navigation to the host activity.
     */
    private final View.OnClickListener _BackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _Tracker.trackBackClick();

            getHostActivity().onBackPressed();
        }
    };

    private View _NextStepButton;

    /**
     * Collects action strings into the fragment arguments; onCreate runs them only when there is
     * no saved state.
     */
    public static class Builder {

        public void addAction(String action) {
            _ActionList.add(action);
        }

        public VideoEditFragment2 build() {
            final VideoEditFragment2 fm = new VideoEditFragment2();
            final Bundle args = new Bundle();
            // toArray copies the list, so addAction calls made after build do not change a
            // fragment already built.
            args.putStringArray(KEY_ACTION_LIST, _ActionList.toArray(new String[0]));
            fm.setArguments(args);
            return fm;
        }

        private final ArrayList<String> _ActionList = new ArrayList<String>();
        private static final String KEY_ACTION_LIST = "ACTION_LIST";

        public static String[] getActionList(Bundle args) {
            if(args == null) return null;
            return args.getStringArray(KEY_ACTION_LIST);
        }
    }

    private void updateActiveEditorPage() {
        final UIEditorPage page = UIEditorPage.get(_ViewStackBinding.getActiveIndex());

        _Client.setActiveEditorPage(page);
    }


    /**
     * Asks each participant in array order whether export may proceed; the first refusal ends the
     * click before later participants are asked and before anything is saved.
     */
    private final View.OnClickListener _NextStepOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for (EditParticipant part : _ParticipantList) {
                if (part != null && ! part.requestExport()) {
                    return;
                }
            }
            //禁用下一步按钮，onResume中重新启用
            _NextStepButton.setEnabled(false);

            // Stops playback and saves as EDITOR before tracking the event and handing control
            // forward to the host.
            _Player.stop();
            saveProject();
            _Tracker.track(R.id.qupai_event_edit_next, null);

            getHostActivity().onForward(VideoEditFragment2.this);
        }
    };

    private SurfaceView _SurfaceView;
    private DIYOverlayMediator diyOverlayMediator;
    private EffectChooserModeBinding _ViewStackBinding;
    
    @Inject
    EditorSession _Edit;

    private ProjectPlayerControl _Player; //preview effect on the _SurfaceView

    @Inject
    ProjectClient _Client;

    @Inject
    AssetRepositoryClient _RepoClient;
    
    @Inject
    EditorTracker _Tracker;
    
    @Inject
    AssetRepository _DataProvider;
    
    
    /**
     * 30 is binary 11110, so only bits 1 to 4 trigger regeneration: bits=1 gives 1&30=0 and is
     * ignored, while bits=2 regenerates.
     */
    public static final int REGEN_CHANGE_MASK = 30;

    /**
     * PICK_MUSIC and CONFIRM_ACTION are handled in onActivityResult; DUBBING has no case there and
     * falls to the default branch.
     */
    static final int REQUEST_CODE_PICK_MUSIC = 2;
    static final int REQUEST_CODE_DUBBING = 4;
    static final int REQUEST_CODE_CONFIRM_ACTION = 5;

    private EditorAction _ActionParser;
    /**
     * Asset types are matched as plain numbers: 7 goes to the MV page, 1 and 9 to music, and 8 to
     * the DIY category.
     */
    private final EditorAction.Executor  _ActionExecutor = new EditorAction.Executor() {

        @Override
        public void doScrollToGroup(int type, int id) {
            if(type==8) {
				diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(id);
            }
        }

        @Override
        public void doScrollTo(int type, int id) {
            EditParticipant part=null;
            switch (type){
                case 7 :
                    part = _ParticipantList[UIEditorPage.MV.index()];
                    break;
                case 1 :
                    part = _ParticipantList[UIEditorPage.AUDIO_MIX.index()];
                    break;
            }
            if(part!=null)
            part.scrollTo(ProjectUtil.makeUID(type, id));

            // _Deleted_mv_lists comes from a music-picker result; if it contains the current MV's
            // id, the MV is cleared and committed, and the list is used only once.
            if (_Deleted_mv_lists != null) {
                String mv = _Client.getVideoMV();
                if (mv != null) {
                    // The asset UID is cast to int before the lookup in the Integer list.
                    int currentId = (int) ProjectUtil.getAssetUID(mv);
                    if (_Deleted_mv_lists.contains(currentId)) {
                        _Client.setMV(null);
                        _Client.commit();
                    }
                }
                _Deleted_mv_lists = null;
            }
        }

        @Override
        public void doUseAsset(int type, int id, boolean confirmed) {

            // A negative id returns early, so no asset is applied and nothing is committed.
            if(id < 0) return;
            final String uri = ProjectUtil.formatAssetURI(type, id);
            switch (type){
                case 7 :
                    _Edit.useMV(uri, confirmed);
                    break;
                case 1 :// fall through
                case 9 :
                    _Edit.useMusic(uri, confirmed);
                    break;
                case 8 :
					diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryUse(id);
                    break;
            }

            // Commits after any type, including types that matched no case.
            _Client.commit();
        }

        @Override
        public void doDownload(int type, int id) {

			// The download flag is id > 0, so an id of 0 counts as not downloaded.
			if(type == 8) {
                diyOverlayMediator.getDIYOverlayMediator().setDIYCategoryDownload(id>0);
            }

        }

        @Override
        public void doSwitchPage (@Nonnull UIEditorPage page) {
            tab_group.setCheckedIndex(page.index());
        }

        @Override
        public void doStartDubbing(boolean confirmed){
            _Edit.startDubbing(confirmed);
        }
    };

    /**
     * Overload used by onResume; it forwards with every bit set.
     */
    public void onChange(ProjectClient client) {
		Log.d("TIMEEDIT","onChange VideoEditFragment2");
        this.onChange(client, Integer.MAX_VALUE);
    }

    @Override
    public void onChange(ProjectClient client, int bits) {
      long time1 = System.currentTimeMillis();
        // The tab is synced to the client's page even when the fragment is not resumed, but the
        // files are rewritten only while it is resumed.
        if((bits & REGEN_CHANGE_MASK) !=0 && client.hasProject()){
            UIEditorPage page = this._Client.getActiveEditorPage();
            tab_group.setCheckedIndex(page.index());
            
            if (!this.isResumed()) {
                Log.w(TAG, "fragment is not resumed, ignoring project client change event");
                
                return;
            }

            long seek_pos;
            // The DIY page builds its scene with flags 4, and every other page uses 7.
            int flags = (page == UIEditorPage.DIY_ANIMATION) ? 4 : 7;
            SceneFactory.SceneOptions scene_opt = this._Client.newSceneOptions();
            scene_opt.flags = flags;

            SoundProjectFactory.SoundOptions sound_opt = this._Client.newSoundOptions();
            // Writes to the fixed name scene-editor.json, so each change replaces the previous
            // scene file.
            File video = this._Client.writeScene(scene_opt, "scene-editor.json");
            File audio = this._Client.writeSound(sound_opt);
            _Player.update(video, audio);

            // Pages other than DIY restart playback from 0. The DIY page seeks to the timeline
            // progress divided by 1000 with long division, so a progress of 2500 seeks to 2.
            if (this._ViewStackBinding.getActiveIndex() != UIEditorPage.DIY_ANIMATION.index()) {
                seek_pos = 0;
                _Player.startAt(seek_pos);
            } else {
                seek_pos = diyOverlayMediator.getTimelineBar().getProgress();
                _Player.seek(seek_pos / 1000);
            }
            Log.d("TIMEEDIT","notifyChange item VideoEditFragment2 : "+bits+" 耗时 ："+(System.currentTimeMillis() - time1));
        }
    }

    private static final String SAVE_USED_MV_MUSIC_LIST = "com.duanqu.qupai.editor.VideoEditFragment2.SAVE_USED_MV_MUSIC_LIST";
    private static final String SAVE_UIEDITOR_PAGE_INDEX = "com.duanqu.qupai.editor.VideoEditFragment2.SAVE_UIEDITOR_PAGE_INDEX";
    /**
     * Set from the music picker's result and read and cleared by doScrollTo.
     */
    private ArrayList<Integer> _Deleted_mv_lists;

    @Override
    public void onActivityResult (int request_code, int result_code, Intent data) {

        switch (request_code) {
            case REQUEST_CODE_PICK_MUSIC: {
                if (data != null) {
                    Uri action_uri = data.getData();
                    // Stored before the action runs so that the scroll action it triggers can
                    // check the current MV against the deleted list.
                    _Deleted_mv_lists = data.getIntegerArrayListExtra("DELETED_MV_LIST");
                    if (action_uri != null) {
                        _ActionParser.executeAction(action_uri);
                    }
                }

                // The repository is told about a data change whatever the result code, even when
                // the intent is null.
                _RepoClient.onDataChange(null);

            } break;
            case REQUEST_CODE_CONFIRM_ACTION: {
                // The confirmed action runs only on RESULT_OK.
                if (result_code == Activity.RESULT_OK) {
                    final Uri uri = data.getData();
                    _ActionParser.executeAction(uri);
                }
            } break;
            default:
                super.onActivityResult(request_code, result_code, data);
        }
    }

    private void saveProject() {
        saveProject (UIMode.EDITOR);
    }

    /**
     * Flushes the DIY overlay and records the active page in the client before the host's
     * ProjectConnection saves, so the saved project holds both.
     */
    public void saveProject(UIMode mode) {
        diyOverlayMediator.updateDIYOverlay();

        updateActiveEditorPage();

        VideoActivity activity = getHostActivity();

        ProjectConnection cm = activity.getClipManager();

        cm.saveProject(mode);
    }

    @SuppressLint("NewApi")
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The player's visibility follows the user-visible hint.
        _Player.setVisible(isVisibleToUser);
    }

    public AssetRepository getDataProvider() {
        return _DataProvider;
    }


    /**
     * Tracks the event, shows a centred toast and saves as EDITOR, but stays on this page.
     */
    private final View.OnClickListener _SaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            _Tracker.track(R.id.qupai_event_edit_save, null);

            Toast toast = Toast.makeText(getActivity(), R.string.qupai_project_saved_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            saveProject();
        }
    };

    private static final String TAG = "VideoEditor";

    /**
     * Of these tip keys, only EDIT_VIDEO_TIP_TYPE is written here, when a guide tip is dismissed.
     */
    public static final String EDIT_VIDEO_TIP_VERSION = "com.duanqu.qupai.editvideo_version";
    public static final String EDIT_VIDEO_TIP_CONTENT = "com.duanqu.qupai.editvideo_content";
    public static final String EDIT_VIDEO_TIP_TYPE= "com.duanqu.qupai.editvideo_type";
    public static final String EDIT_VIDEO_TIP_LIMIT= "com.duanqu.qupai.editvideo_limit";
    public static final String EDIT_VIDEO_TIP_TIME= "com.duanqu.qupai.editvideo_time";
    
    /**
     * Built in onCreate and passed to the mediators in onCreateView.
     */
    EditorComponent _Component;
    
    private FaceDetectClient _FaceClient;

    private boolean _HaveFace;

    private ProjectClientDelegate _ClientDelegate;

    private TabGroup tab_group;

}
