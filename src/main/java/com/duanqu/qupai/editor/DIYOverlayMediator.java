/*
 * Lets the user place animated stickers and text captions over the video being edited, and ties
 * each one to a playback time span. Each overlay is a DynamicImageController. It builds its view
 * from a config read through the scene factory, adds that view to the dynamic_image layout and
 * registers an edit bar on the shared TimelineData. Controllers are kept in a map keyed by view
 * id. Player progress callbacks and timeline cursor events both update currentPosition and then
 * call onVisiable on the controllers to show or hide them. Saved overlays are rebuilt from
 * DIYOverlayDescriptor objects the first time the mediator becomes active, and turned back into
 * descriptors on save or deactivation; the fields pause, currentEdit and isShowTextDialog decide
 * which timer, gesture and dialog callbacks may act.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.faceplusplus.FaceDetect;
import com.duanqu.qupai.media.TimeUnitUtil;
import com.duanqu.qupai.media.android.ProjectPlayer;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.player.play.AnimPlayerView;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.player.play.AnimationPlayer;
import com.duanqu.qupai.player.play.Clock;
import com.duanqu.qupai.player.play.ClockImpl;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.JChineseConvertor;
import com.duanqu.qupai.utils.ViewUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Mediator for the overlay editing tab. The fragment passed in as root is cast to
 * DIYOverlayTabToggle when an overlay enters edit mode, so that fragment must implement it.
 */
public class DIYOverlayMediator extends EditParticipant
{

    /**
     * Switches the tab group to match the kind of overlay being edited: captions for text-only
     * overlays, overlays for the rest.
     */
    public interface DIYOverlayTabToggle
    {
        public void toggleToOverlay();

        public void toggleToCaption();
    }

    final EditorTracker _Tracker;
    /**
     * Sorted longest first and created only when the layout has no preview button. While it is
     * non-null, each add or remove resets every overlay's span to 0 up to the longest config
     * duration.
     */
    private List<Float> currentOverlayDuration;

    /**
     * Mirrors the last setActive value; onResume does nothing while it is false.
     */
    private boolean activited;

    private FrameLayout video;

    private DIYOverlayChooserMediator2 diyChosserMediator;
    private TimelineData timelineData;

    private ProjectClient _Client;
    private ProjectPlayerControl _Player;

    private Fragment root;
    private FrameLayout dynamicLayout;
    /**
     * Keyed by the view id that setData assigns from order, so removeDIYOverlay can find a
     * controller from its view.
     */
    private HashMap<Integer, DynamicImageController> controllers = new HashMap<Integer, DynamicImageController>();

    ImageView preview;
    /**
     * True while playback is stopped. Cursor drags move the player only while it is true, and
     * player callbacks move the cursor only while it is false.
     */
    private boolean pause = true;
    /**
     * External clock handed to each animation view; it is created only together with
     * currentOverlayDuration.
     */
    private Clock  photoClock;

    public DIYOverlayMediator(Fragment fragment,
                              View rootView, ProjectClient client,

                              TimelineData timelinebar,
                              ProjectPlayerControl player,

                              EditorTracker tracker,
                              EditorComponent env) {
        this.root = fragment;

        this._Tracker = tracker;
        // The tracker receives the root view before any listener here is wired, since the
        // listeners below call into it.
        this._Tracker.onCreateView(rootView, this);

        this.dynamicLayout = (FrameLayout) rootView.findViewById(R.id.dynamic);
        video = (FrameLayout) rootView.findViewById(R.id.dynamic_image);

        preview = (ImageView) rootView.findViewById(R.id.preview);
        this.timelineData = timelinebar;
        if (preview != null) {
            preview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _Tracker.onClick(v);
                    startPreview(v);
                }
            });
            // Dragging the timeline cursor only has an effect while paused. The millisecond value
            // becomes the new position, the player is parked at it in seconds (e.g. 2500 becomes
            // 2.5), and overlays are refreshed without disturbing the one being edited.
            PropertyChangeListener progressChangeListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (pause) {
                        Long value = (Long) evt.getNewValue();
                        DIYOverlayMediator.this.currentPosition = value.longValue();
                        _Player.stopAt(value.longValue()/1000f);
                        preview.setActivated(false);
                        playDynamicImageOnEdit();
                    }
                }
            };
            timelinebar.addPropertyChangeListener("cursor_progress",
                    progressChangeListener);
        }else{
            // Without a preview button the overlay spans are tied to config durations and the
            // animations follow a separate clock, so both helpers are created only here.
            currentOverlayDuration=new ArrayList<Float>();
            photoClock=new ClockImpl();
        }
        AssetListAdapter.OnItemClickListener _OnDIYItemClickListener = new AssetListAdapter.OnItemClickListener() {

            @Override
            public boolean onItemClick(AssetListAdapter list, int index) {
                AssetInfo asset=list.getItem(index);
                DIYOverlayMediator.this.onItemClick(asset);
                return true;
            }
        };
        // The chooser's delay callback restarts the auto-complete timer unless the tracker is
        // showing its guide.
        this.diyChosserMediator = new DIYOverlayChooserMediator2(
                rootView.findViewById(R.id.effect_list_diy_animation),
                rootView.findViewById(R.id.tab_group_effect_chooser),
                _OnDIYItemClickListener,
                new TimelineBar.CompletedEditBarDelay() {

                    @Override
                    public void completedEditBar() {
                        if(_Tracker.isInGuide()){
                            return;
                        }
                        resetEditCompleted();
                    }
                },
                _Tracker,env);

        this._Client = client;
        this._Player = player;
        fontManager = env.getEditorSession().getAssetRepo().getFontResolver();
        // Color and stroke choices are loaded once here and reused for new overlays and for the
        // text dialog.
        textColorAndStrokeManager = new TextColorAndStrokeManager(root.getActivity());
        textColorAndStrokeManager.init();

        // The player reports time in nanoseconds, which is stored as milliseconds (e.g. 1500000000
        // ns becomes 1500). Only while playing is it pushed to the timeline and used to refresh
        // overlay visibility.
        ProjectPlayer.OnProgressCallback progressListener = new ProjectPlayer.OnProgressCallback() {

            @Override
            public void onProgress(ProjectPlayer stage,
                                   long time_nano) {

                currentPosition = TimeUnitUtil.nanosToMilliseconds(time_nano);
                if (!pause) {
                    timelineData.setProgress((long)currentPosition);
                    playDynamicImage();
                }
            }
        };
        _Player.setOnProgressCallback(progressListener);
    }

    private FaceDetect _FDClient;
    public void setFacesDetection(FaceDetect fc){
        this._FDClient=fc;
    }

    public DIYOverlayChooserMediator2 getDIYOverlayMediator() {
        return diyChosserMediator;
    }


    public boolean isEditbarGuide() {
        return timelineData.isInGuide();
    }

    /**
     * Playback position in milliseconds, shared by the player callback, cursor drags, seeks and
     * each animation's time source.
     */
    private float currentPosition;

    private void playDynamicImageOnEdit() {
        playDynamicImageOnEdit(currentPosition);
    }

    /**
     * Refreshes visibility at the given time. Every overlay other than currentEdit is taken out of
     * edit mode first. currentEdit keeps its state and is not refreshed while the text dialog is
     * open.
     */
    private void playDynamicImageOnEdit(float time) {
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            if (c == currentEdit) {
                if(!isShowTextDialog){
                    c.onVisiable(time);
                }
                continue;
            }
            if (!c.isEditCompleted()) {
                c.editTimeCompleted();
            }
            c.onVisiable(time);
        }

    }

    private void playDynamicImage() {
        playDynamicImage(currentPosition);
    }

    /**
     * Refreshes every overlay during playback; unlike the edit variant, it also takes currentEdit
     * out of edit mode.
     */
    private void playDynamicImage(float time) {
        Log.d("FACETEST", "playDynamicImage time " + time);
        time=time / 60f * 60;
        Log.i("FACETEST", "playDynamicImage after time " + time);
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            if (!c.isEditCompleted()) {
                c.editTimeCompleted();
            }
            c.onVisiable(time);
        }
    }

    /**
     * Switches every animation between preview playback and edit display.
     */
    private void isPreviewDIYAnimation(boolean preview) {
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            c.setAnimationPreview(preview);
        }
    }

    /**
     * Set once initDIYAnimation has loaded the saved overlays; it guards both the reload and the
     * writes back to the project.
     */
    private boolean isResoreDiyAnimation;

    /**
     * Shows or pauses every overlay in layout child order. Hiding also builds one descriptor per
     * overlay and stores the list on the client in place of the saved overlays. Each child's tag
     * must be its controller, as set in setData.
     */
    private void changeAllDynamicImage(boolean visible) {
        ArrayList<DIYOverlayDescriptor> diyOverlays = new ArrayList<DIYOverlayDescriptor>();
        DynamicImageController c;
        final int count = video.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = video.getChildAt(i);
            c = (DynamicImageController) child.getTag();
            c.onCheckedChange(visible);
            if (!visible) {
                Log.d("TRANSFORM", "save transform : " + c.getTransform().toString());
                diyOverlays.add(generateDynamicImageDescriptor(c));
            }
        }
        if (!visible) {
            _Client.setDIYOverlays(diyOverlays);
        }
    }

    /**
     * Builds the saved form of one overlay from the controller's current state: text, colors,
     * font, time span and the several transform matrices.
     */
    private DIYOverlayDescriptor generateDynamicImageDescriptor(DynamicImageController c) {
        String path = c.getContentUri();
        // The content path ends with the file name that the restore constructor appends again
        // ("/content.mkv"), so only the directory part is stored. A non-empty path without any
        // slash makes substring throw.
        if (!TextUtils.isEmpty(path)) {
            path = path.substring(0, path.lastIndexOf("/"));
        }
        Log.d("TRANSFORM", "startAnimation : " + c.getStartTime() + " end : "
                + c.getEndTime());
       DIYOverlayDescriptor dod=new DIYOverlayDescriptor(path, c.getTransform(), c.getText()
                .toString(),
                c.getTextColor(), c.getStartTime(), c.getEndTime(), c.getTextFontId(),c.getTrackId(),c.isTextOnly(),c.getMirror());
        dod.textStrokeColor=c.getTextStrokeColor();
        dod.textWidth=c.getContentWidth();
        dod.textHeight=c.getContentHeight();
        dod.id=c.getId();
        dod.maxTextSize=c.getMaxTextSize();
        dod.mirror=c.getMirror();
        dod.isTrack=c.isTracked();
        dod.dotteMatrix=c.getDotteMatrix();
        dod.dragTransform=c.getFaceTransform();
        dod.transformFromFinger=c.getFingerTransform();
        dod.showDotteWhenArrivedMin=c.getShowDotteWhenArrivedMin();
        return dod;
    }

    /**
     * Activation prepares the timeline for editing, loads saved overlays once, syncs overlays to
     * the cursor and starts the auto-complete timer. Deactivation saves the overlays, stops
     * playback and pauses every animation before hiding the layout.
     */
    @Override
    public void setActive(boolean value)
    {
        activited = value;
        if (value) {
            Log.d("DiyAnimation","size:"+controllers.size());
            pause=true;
            dynamicLayout.setVisibility(FrameLayout.VISIBLE);
            if (preview != null) {
                preview.setActivated(false);
                preview.setVisibility(View.VISIBLE);
            }
            timelineData.setIsEnable(true);
            timelineData.setIsOnEditing(true);
            if (!isResoreDiyAnimation) {// saved overlays not restored yet
                initDIYAnimation();
            }

            // Overlay visibility must start from the cursor position, not from the last player
            // callback.
            float current = timelineData.getProgress();
            currentPosition = current;
            playDynamicImage();
            changeAllDynamicImage(true);
            if (!_Tracker.isInGuide()) {
                postEditCallBack();
            }
            diyChosserMediator.refreshCategory();
        }else{
            pause=true;
            if (preview != null) {
                preview.setActivated(true);
                preview.setVisibility(View.GONE);
            }
            timelineData.setIsEnable(false);
            timelineData.setIsOnEditing(false);
            // Skipping the save when nothing was restored keeps the project's stored overlays from
            // being overwritten with an empty list.
            if (isResoreDiyAnimation) {
                changeAllDynamicImage(false);
            }
            stop();
            pauseDIYOverlay();
            dynamicLayout.setVisibility(FrameLayout.GONE);
            removeEditCallBack();
        }
    }

    /**
     * A tap on the background ends edit-time selection of the current overlay unless the guide or
     * the text dialog is showing; the timer is then restarted.
     */
    @Override
    public void onClick(View v) {
        if(_Tracker.isInGuide()){
            return ;
        }
        if (currentEdit != null && !currentEdit.isEditCompleted()&&!isShowTextDialog) {
            currentEdit.editTimeCompleted();
        }
        if(isShowTextDialog){
            return;
        }
        resetEditCompleted();
    }

    /**
     * Removing before posting leaves a single pending completedEditImage, so each interaction
     * pushes the auto-complete another 3000 ms out.
     */
    private void resetEditCompleted() {
        if(isShowTextDialog){
            return;
        }
        removeEditCallBack();
        postEditCallBack();
    }

    private void postEditCallBack() {
        if(root.getView()==null){
            return ;
        }
        // Three seconds after the last interaction, completedEditImage takes the current overlay
        // out of edit mode. Both post and remove are skipped when the fragment has no view.
        root.getView().postDelayed(completedEditImage, 3000);
    }

    private void removeEditCallBack() {
        if(root.getView()==null){
            return ;
        }
        root.getView().removeCallbacks(completedEditImage);
    }

    /**
     * Timer body: ends editing of currentEdit unless the guide is running, the text dialog is open
     * or editing has already finished.
     */
    private final Runnable completedEditImage = new Runnable() {

        @Override
        public void run() {
            if(_Tracker.isInGuide()){
                return ;
            }
            if (!isShowTextDialog && currentEdit != null && !currentEdit.isEditCompleted()) {
                currentEdit.editTimeCompleted();
            }
        }
    };

    /**
     * Play/pause toggle. An overlay still in edit mode is completed first so playback does not
     * start with a locked timeline; the pause flag then chooses between start and stop.
     */
    public void startPreview(View v)
    {
        if (currentEdit != null && !currentEdit.isEditCompleted()) {
            currentEdit.editTimeCompleted();
        }
        if (pause) {
            start();
        }else {
            stop();
            timelineData.setIsCursorVisible(true);
        }
    }
    /**
     * The player starts first, then animations switch to preview; clearing pause lets progress
     * callbacks drive the timeline.
     */
    public void start()
    {
        _Player.start();
        isPreviewDIYAnimation(true);
        pause = false;
        if (preview != null) {
            preview.setActivated(true);
        }
    }

    /**
     * pause is set before the player stops, so a progress callback arriving in between no longer
     * moves the timeline.
     */
    public void stop()
    {
        pause = true;
        _Player.stop();
        isPreviewDIYAnimation(false);
        if (preview != null) {
            preview.setActivated(false);
        }
    }

    public void onTouch(MotionEvent ev)
    {
        _Tracker.trackTouch(ev);
    }

    @Override
    public void onStart() {
        postEditCallBack();
        refreshOverlay();
    }

    /**
     * Drops overlays whose file URI points to a file that no longer exists and reapplies fonts on
     * the rest. Removals are collected first because removeDynamicImage removes entries from the
     * controllers map being iterated.
     */
    private void refreshOverlay(){
        List<DynamicImageController> dels = new ArrayList<DynamicImageController>();
        for (DynamicImageController c : controllers.values()) {
            Uri parsed_uri = Uri.parse(c.getContentUri());
            // Host and path are joined so the checked file path contains everything after the
            // scheme.
            String path=parsed_uri.getHost()+parsed_uri.getPath();
            if ("file".equals(parsed_uri.getScheme())) {
                File overlay = new File(path);
                if (!overlay.exists()) {
                    // overlay file is gone
                    dels.add(c);
                }else{
                    c.refreshTypeface();
                }
            }else{
                c.refreshTypeface();
            }
        }
        for (DynamicImageController c : dels) {
            c.removeDynamicImage();
        }
    }

    /**
     * Only a mediator that is active and playing restarts the animations; visibility is refreshed
     * unless the guide or the text dialog is showing.
     */
    @Override
    public void onResume() {
        if(!activited){
            return ;
        }
        if (!pause) {
            startDIYOverlay();
            if (!_Tracker.isInGuide()) {
                if (!isShowTextDialog) {
                    playDynamicImage();
                }
            }
        }
    }

    /**
     * The restore flag is set before the loop, so later saves write back even if no saved overlay
     * loads. Entries whose config cannot be read are skipped and are therefore missing from the
     * next save.
     */
    private void initDIYAnimation() {
        this.isResoreDiyAnimation = true;
        DynamicImageController c;

        SceneFactory.Client scene_client = _Client.getSceneFactory().getClient();
        DynamicImage conf;
        for (DIYOverlayDescriptor dod:_Client.getDIYOverlays()
             ) {
            String configPath = null;
            // Text-only overlays share one built-in config; their own uri is not used to load it.
            if (dod.isTextOnly) {
                configPath = "assets://Qupai/paster/text_sample";
            } else {
                configPath = dod.uri;
            }

            conf = scene_client.readDIYAnimation(configPath);

            Log.d("TRANSFORM", "resore transform : " + dod.transform.toString());

            if (conf == null) {
                continue;
            }
            c = new DynamicImageController(_FDClient, conf, dod);
            addOverlayDuration(conf.du);
            // The view id is valid here because setData assigned it before the constructor
            // returned.
            controllers.put(c.getView().getId(), c);
        }
    }


    /**
     * Incremented for every overlay built. The new value becomes both the view id and the id of
     * its timeline edit bar, which addEditbar2Timeline and resoreTimeline read after setData's
     * increment.
     */
    private int order;

    /**
     * Called when an edit bar's position changes. The millisecond time is stored, the player seeks
     * in seconds (e.g. 4200 becomes 4.2) and overlays refresh in edit mode.
     */
    public void onSeekToNextPosition(float time) {
        currentPosition = time;
        _Player.seek(time / 1000.0f);
        playDynamicImageOnEdit();
    }

    /**
     * Removes the view and its controller, drops its duration from the sorted list, clears
     * currentEdit if it was this overlay and saves the remaining overlays at once. The timeline is
     * then unlocked with its cursor shown, because the removed overlay may have been the one
     * locking it.
     */
    public void removeDIYOverlay(View view) {
        video.removeView(view);
        DynamicImageController c = controllers.remove(view.getId());
        // Passing a float boxes it to Float and removes one equal entry, so a duplicate duration
        // belonging to another overlay stays in the list.
        removeOverlayDuration(c.data.du);
        if (c == currentEdit) {
            currentEdit = null;
        }
        updateDIYOverlay();

        timelineData.setIsEnable(true);
        timelineData.setIsCursorVisible(true);
    }



    private void pauseDIYOverlay(){
        for (DynamicImageController c:controllers.values()
             ) {
            c.pauseAnimation();
        }
    }
    private void startDIYOverlay(){
        for (DynamicImageController c:controllers.values()
                ) {
            c.startAnimation();
        }
    }

    @Override
    public void onPause() {
        pauseDIYOverlay();
    }

    @Override
    public void onStop() {
        removeEditCallBack();
    }

    public void onDestroy() {
        // Releases the chooser and detaches every property listener from the shared timeline.
        diyChosserMediator.onDestroy();
        timelineData.clearPropertyListener();
    }

    DynamicImageController currentEdit;
    FontResolver fontManager;
    TextColorAndStrokeManager textColorAndStrokeManager;
    /**
     * Handles a pick from the overlay chooser, stopping playback first in both cases. A locked
     * asset opens a dialog. Otherwise a new overlay is built from the asset's config and becomes
     * currentEdit.
     */
    public void onItemClick(AssetInfo asset) {
        if (asset == null) {
            return;
        }
        stop();
        if (asset.isLocked()) {
            DIYShowDialog diydialog = DIYShowDialog.newInstance(asset.getID(),asset.getContent().getMediaURIString());
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any dialog left under the same tag is removed in the same transaction, so only one
            // is shown.
            Fragment prev = fm.findFragmentByTag("showdialog");
            if (prev != null) {
                ft.remove(prev);
            }
            if (!diydialog.isAdded()) {
                ft.addToBackStack(null);
                diydialog.setTargetFragment(root, 0);
                diydialog.show(ft, "showdialog");
            }

        } else {
            if (asset.getContentURIString() != null) {
                String str=null;
                // An overlay still in edit mode is replaced rather than kept: its text, if any, is
                // carried into the new overlay and the old one is removed.
                if (currentEdit != null && !currentEdit.isEditCompleted()) {
                    CharSequence strCS = currentEdit.getText();
                    if (!TextUtils.isEmpty(strCS)) {
                        str = strCS.toString();
                    }
                    currentEdit.editTimeCompleted();
                    currentEdit.removeDynamicImage();
                }

                String configPath = null;
                // Group 200 is handled as a text-only caption and loads the shared text config;
                // other groups load their own content URI.
                if (asset.getGroupID() == 200) {
                    configPath = "assets://Qupai/paster/text_sample";
                } else {
                    configPath = asset.getContentURIString();
                }

                SceneFactory.Client scene_client = _Client.getSceneFactory().getClient();
                DynamicImage data=scene_client.readDIYAnimation(configPath);
                Log.d("DIYOVERLAY",asset.getContentURIString()+" data : "+(data == null));
                // When the config cannot be read nothing is added, although an overlay replaced
                // above has already been removed.
                if(data==null){

                    return ;
                }
                // The asset is cast to VideoEditBean to read its font type; an asset of another
                // type throws here.
                DynamicImageController controller = new DynamicImageController(_FDClient,data,asset.getID(),((VideoEditBean)asset).fonttype,str,asset.getContent().getMediaURIString(),asset.getGroupID() == 200);
                controllers.put(controller.getView().getId(), controller);
                currentEdit = controller;
                addOverlayDuration(data.du);
               
                // Captions send the add event later, when their text dialog is dismissed with text
                // in it.
                if(asset.getGroupID()!=200){
                    _Tracker.sendEventForAddOverlay();
                }
                if (!_Tracker.isInGuide()) {
                    resetEditCompleted();
                }
                
            }
        }
    }

    /**
     * Keeps the list sorted longest first and stretches every overlay to 0 up to the longest
     * duration in milliseconds; durations 2.5 and 4.0 give each overlay the span 0..4000. Does
     * nothing when the list was never created.
     */
    private void addOverlayDuration(float duration) {
        if(currentOverlayDuration==null){
            return;
        }
        currentOverlayDuration.add(duration);
        Collections.sort(currentOverlayDuration, new Comparator<Float>() {

            @Override
            public int compare(Float lhs, Float rhs) {
                return rhs.compareTo(lhs);
            }
        });
        updateOverlayDuration(currentOverlayDuration.get(0));
    }

    /**
     * After removal the spans are recomputed from the new longest entry; when the list becomes
     * empty the spans are left as they were.
     */
    private void removeOverlayDuration(float duration) {
        if(currentOverlayDuration==null){
            return;
        }
        currentOverlayDuration.remove(duration);
        if(currentOverlayDuration.isEmpty()){
            return;
        }
        updateOverlayDuration(currentOverlayDuration.get(0));
    }

    /**
     * The value is in seconds and becomes the end in milliseconds, e.g. 4.0 gives an end of 4000.
     */
    private void updateOverlayDuration(float parseFloat) {
        for( DynamicImageController c:controllers.values()){
            c.setStartAndEnd(0,(long)(parseFloat*1000));
        }
    }

    /**
     * Ends edit mode of currentEdit, then rebuilds the whole descriptor list from the layout's
     * children and stores it on the client.
     */
    public void updateDIYOverlay() {
        if (currentEdit != null && !currentEdit.isEditCompleted()) {
            currentEdit.editTimeCompleted();
        }
        ArrayList<DIYOverlayDescriptor> diyOverlays=new ArrayList<DIYOverlayDescriptor>();
        DIYOverlayDescriptor data;
        // With no overlays, an empty list is stored only once restoring has happened, so saved
        // overlays are not cleared before they were ever loaded.
        if(controllers.size()==0){
            if(isResoreDiyAnimation){
                _Client.setDIYOverlays(diyOverlays);
            }
            return;
        }
        // Descriptors follow the child order of the layout, not the map order.
        final int count=video.getChildCount();
        for(int i=0;i<count;i++){
            View child = video.getChildAt(i);
            DynamicImageController c = (DynamicImageController) child.getTag();
            data = generateDynamicImageDescriptor(c);
            diyOverlays.add(data);
        }
        _Client.setDIYOverlays(diyOverlays);
    }

    @Override
    public void onSave() {
        updateDIYOverlay();
    }

    TextDialog dialog;

    /**
     * Opens the caption editor for currentEdit. Until the dialog is dismissed, isShowTextDialog
     * blocks the auto-complete timer, visibility updates of the edited overlay and tap handling.
     */
    public void showInputTextDialog(Bundle bundle) {
        isShowTextDialog = true;
        dialog = TextDialog.newInstance();
        dialog.setTextColorAndStrokeManager(textColorAndStrokeManager);
        dialog.setTargetFragment(root, TEXT_EDIT_DIALOG);
        // On dismiss, isTextOnlyEmpty removes a caption left empty. An overlay that still has text
        // has its text editing closed, and the add event is sent, each after 500 ms.
        dialog.setmOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowTextDialog = false;
                if (currentEdit != null && !currentEdit.isTextOnlyEmpty()) {
                    currentEdit.getView().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (currentEdit != null) {
                                currentEdit.setTextEditCompleted(true);
                            }
                        }
                    }, 500);
                    currentEdit.getView().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            _Tracker.sendEventForAddOverlay();
                        }
                    }, 500);
                }
                diyChosserMediator.setResourcesListener();
            }
        });
        dialog.setOnStateChangeListener(new TextDialog.OnStateChangeListener() {

            @Override
            public void onSendButtonClick(String text, int color, int strokecolor, Typeface typeFace) {
                if (currentEdit != null) {
                    currentEdit.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(text) && currentEdit.isTextOnly()) {
                        currentEdit.removeDynamicImage();
                    } else {
                        currentEdit.setText(text);
                        currentEdit.setTextColor(color);
                        currentEdit.setTextStrokeColor(strokecolor);
                        currentEdit.setTypeface(typeFace);
                    }
                }
            }

            // Same as the send case, except that a kept overlay also restarts the auto-complete
            // timer.
            public void onDismiss(String text, int color, int strokecolor, Typeface typeFace) {
                if (currentEdit != null) {
                    currentEdit.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(text) && currentEdit.isTextOnly()) {
                        currentEdit.removeDynamicImage();
                    } else {
                        currentEdit.setText(text);
                        currentEdit.setTextColor(color);
                        currentEdit.setTextStrokeColor(strokecolor);
                        currentEdit.setTypeface(typeFace);
                        postEditCallBack();
                    }
                }
            }

            @Override
            public void onCancel() {
                if (currentEdit != null) {
                    currentEdit.removeDynamicImage();
                }
                dismissActionDialog();
            }
        });
        dialog.setArguments(bundle);
        dialog.show(root.getFragmentManager(), "dialog");
        removeEditCallBack();
        _Tracker.setCancelTabGuide();
    }

    public void dismissActionDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static final int TEXT_EDIT_DIALOG = 1;
    private boolean isShowTextDialog;

    /**
     * One overlay, made of an edit view with cancel, transform, text and mirror buttons, an
     * optional text layout, an optional animation and a timeline edit bar. The edit bar's interval
     * sets when the overlay is visible.
     */
    class DynamicImageController {

        private long startTime;
        private long endTime;

        private long textBegin;
        private long textEnd;

        private FaceDetect _FDClient;
        /**
         * New overlay. Font id -1 asks setData to resolve the font, colors come from saved
         * choices, and resore false makes setData add a new edit bar at the cursor.
         */
        public DynamicImageController(FaceDetect client, DynamicImage data, long id, int fonttype, String lastText,String path,boolean isTextOnly) {
            _FDClient=client;
            setData(data, id, -1, path, null, null,lastText, 0, fonttype, 0, 0, 0, 0, 0, 0,isTextOnly,false);
        }
        /**
         * Restores an overlay from a descriptor; a stored uri containing "text_sample" also marks
         * it as text-only. Without a finger transform the plain transform is used and the dot
         * matrix is dropped. The content file name is appended back to the stored directory.
         */
        public DynamicImageController(FaceDetect client, DynamicImage data, DIYOverlayDescriptor dod) {
            _FDClient=client;
            this.isMirror =dod.mirror;
            this.isTrack=dod.isTrack;
            if (!dod.isTextOnly&&!TextUtils.isEmpty(dod.uri)) {
                dod.isTextOnly=dod.uri.contains("text_sample");
            }
            Matrix resoreTransform;
            if(dod.transformFromFinger==null){
                resoreTransform=dod.transform;
                dod.dotteMatrix=null;
            }else{
                resoreTransform=dod.transformFromFinger;
            }
            setData(data, dod.id, dod.fontId, dod.uri+"/"+"content.mkv", dod.dotteMatrix, resoreTransform,dod.text, dod.textColor, 1,
                    dod.textStrokeColor, dod.start, dod.end, dod.textWidth, dod.textHeight, dod.showDotteWhenArrivedMin,dod.isTextOnly,true);
        }

        /**
         * Screen width in pixels. Config positions and sizes are multiplied by width/640, so 640
         * config units span the full width.
         */
        int width = root.getResources().getDisplayMetrics().widthPixels;
        private int tipTop, tipleft;
        private View trans;
        private View cancel;
        private View textEdit;
        private View mirror;
        private AbstractEditOverlay view;
        private TextDynamicLayout text;
        private AnimPlayerView animation;
        private EditBarData bar;
        private String uri;
        private DynamicImage data;
        private long fontId;
        private boolean isTextOnly;
        private boolean isMirror;
        private boolean isTrack;
        private boolean isOutofTrack;
        private int trackId=-1;
        private long id_2;

        /**
         * Builds the overlay view and wires it up. Order matters: the view id from ++order must
         * exist before the edit bar is created from order, and startTime/endTime must be set by
         * initAnimationTime before the animation reads them. resore chooses between saved values
         * and fresh defaults for colors, sizes, transform and timeline entry.
         */
        public void setData(final DynamicImage data, final long id, long typefaceId, String path,Matrix dotte,Matrix transform,
                            String lastText, int color, int fonttype, int strokecolor, long start, long end, int textWidth, int textHeight,float dotteMin,
                            boolean isTextOnly,boolean resore) {
            this.isTextOnly=isTextOnly;
            if(isTextOnly){
                view = (TextOnlyEditOverlay) FontUtil.applyFontByInflate(root.getActivity(), R.layout.qupai_text_edit_overlay,null,false);
            }else{
                view = (EditImageWithPlay) FontUtil.applyFontByInflate(root.getActivity(), R.layout.qupai_edit_overlay,null,false);
            }
            
            id_2=id;
            this.fontId=typefaceId;
            cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
            trans = view.findViewById(R.id.btn_edit_overlay_transform);

            textEdit = view.findViewById(R.id.btn_edit_overlay_text);
            mirror=view.findViewById(R.id.btn_edit_overlay_mirror);
            // Mirroring is offered only for non-text overlays.
            mirror.setVisibility(isTextOnly?View.GONE:View.VISIBLE);
            view.new RotationScaleBinding(trans);
            cancel.setOnClickListener(_CancelOnClickListener);
            mirror.setOnClickListener(new View.OnClickListener() {
 
                @Override
                public void onClick(View v) {
                    _Tracker.onClick(v);
                    resetEditCompleted();
                    if(animation!=null){
                        animation.setMirror(!isMirror);
                    }
                    if(text!=null){
                        text.setMirror(!isMirror);
                    }
                    isMirror=!isMirror;
                }
            });
            // Only type 0 configs carry text, so only they offer the text button.
            textEdit.setVisibility(data.type == 0 ? View.VISIBLE : View.GONE);
            this.data = data;
            this.uri=path;
            this.data.path = path;
            view.setTag(this);
            
            // e.g. data.w 320 on a 1080-pixel screen gives dw 540.
            int dw = (int) (data.w / 640f * width);
            int dh = (int) (data.h / 640f * width);

            view.getContentView().setRotation(data.a);
            if (data.type == 0) {
                // Font lookup for new overlays: first the font saved for this overlay id. If there
                // is none, a caption uses its own id as font id and records it, and a sticker uses
                // the config's font.
                if(fontId==-1){
                    fontId=fontManager.getFontIdValue(id_2);
                    if(fontId<0){
                        if(isTextOnly()){
                            fontId=id;
                            fontManager.saveFontString(id, id, fonttype);
                        }else{
                            fontId=data.fontId;
                        }
                    }
                }
               Typeface typeface = fontManager.getTypefaceByFont(fontId);
               // A font that cannot be loaded falls back to the default typeface and font id 1.
               if(typeface==null){
                   typeface=Typeface.DEFAULT;
                   fontId =1;
               }
                TextView v = (TextView) view.findViewById(R.id.content_text);
                float strokeWidth = data.strokeWidth / 640f * width;
                // A config with zero stroke width gets no default stroke color.
                int dStrokeColor=strokeWidth==0?0:data.getTextStrokeColor();
                // Saved choices apply only to new overlays; restored ones keep the colors passed
                // in from the descriptor.
                if(!resore){
                    Integer cColor = textColorAndStrokeManager.getTextColor(id_2);
                    if(cColor!=null){
                        color=cColor;
                    }else{
                        color = data.getTextColor();
                    }
                    Integer cStroke = textColorAndStrokeManager.getStrokeColor(id_2);
                    if(cStroke!=null){
                        strokecolor=cStroke;
                    }else{
                        strokecolor=dStrokeColor;
                    }
                }
                text = new TextDynamicLayout(v, typeface, 

                        data.getTextColor(), color,
                        dStrokeColor, strokecolor,
                        strokeWidth, data.tAngle, data.tSize,isTextOnly);
                text.setVisibility(View.VISIBLE);

                // Without carried-over text, a sticker shows the config's placeholder text and a
                // caption starts empty. If conversion throws, the unconverted text is shown.
                if(TextUtils.isEmpty(lastText)){
                    if(!isTextOnly){
                        try {
                            setTextOnDIYOverlay(data.pText);
                        } catch (IOException e) {
                            text.setText(data.pText);
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        setTextOnDIYOverlay(lastText);
                    } catch (IOException e) {
                        text.setText(lastText);
                        e.printStackTrace();
                    }
                }
                if (!isTextOnly) {

                    // Margins of the text box inside the content: dw 540, tw 200 and tl 270 give
                    // left 270 - 100 = 170 and right 540 - 370 = 170.
                    float tw = data.tWidth / 640f * width;
                    float th = data.tHeight / 640f * width;
                    float tl = data.tLeft / 640f * width;
                    float tt = data.tTop / 640f * width;

                    int left = (int) (tl - tw / 2);
                    int top = (int) (tt - th / 2);
                    int right = (int) (dw - (tl + tw / 2));
                    int bottom = (int) (dh - (tt + th / 2));
                   
                    text.setTextWidth((int) tw);
                    text.setTextHeight((int) th);
                    text.setTextTop(top);
                    text.setTextLeft(left);
                    text.setTextRight(right);
                    text.setTextBottom(bottom);
                    text.setEditCompleted(true);
                }
            } else if (data.type == 1) {
                view.setFaceCenterX(data.x / 640f * width);
                view.setFaceCenterY(data.y / 640f * width);

            } else if (data.type == 2) {
            }
            

            AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();
            // Centers the content on the scaled config point: data.x 320 on a 1080-pixel screen
            // with dw 540 gives a left margin of 540 - 270 = 270.
            int leftMargin = (int) (data.x / 640f * width - dw / 2);
            int topmargin = (int) (data.y / 640f * width - dh / 2);
            tipTop = dh + topmargin + view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_top);
            tipleft = (width - view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_left)) / 2;
            if(!isTextOnly){
                view.setContentWidth(dw);
                view.setContentHeight(dh);
                // The view's minimum for showing the dotted frame is lowered to the shorter
                // content side when that side is smaller.
                float showDotteWidth=view.getShowDotteWhenArrivedMin();
                int min=Math.min(dw, dh);
                if(min<showDotteWidth){
                    view.setShowDotteWhenArrivedMin(min);
                }
                if(resore&&data.type == 0){
                    text.resore(dw, dh);
                }
            }else{
                if(resore){
                    setTextEditCompleted(true);
                    // A saved caption with zero size falls back to the config size.
                    textWidth=textWidth==0?dw:textWidth;
                    textHeight=textHeight==0?dh:textHeight;
                    view.setContentWidth(textWidth);
                    view.setContentHeight(textHeight);
                    text.resore(textWidth, textHeight);
                }
               
            }
           
            lp.leftMargin = leftMargin;
            lp.topMargin = topmargin;
            view.reset();
            // A restored transform replaces the reset state; new overlays keep the reset state.
            if(transform!=null){
                view.setTransform(transform);
                view.setDotteMatrixAndMin(dotte, dotteMin);
            }
            // The incremented order gives the view its map key and, read again in the timeline
            // helpers, the edit bar id.
            view.setId(++order);
            video.addView(view);
            final GestureDetector gesture = new GestureDetector(root.getActivity(), gestureListener);
            // All touches on the overlay are consumed and fed to the gesture detector.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gesture.onTouchEvent(event);
                    return true;
                }
            });
            view.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {

                @Override
                public void completedEditBar() {
                    resetEditCompleted();
                }
            });
            textEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("SHOWTEXT", "show text dialog : " + v.isEnabled());
                    // The button stays disabled until setTextEditEnable runs, so a second tap
                    // cannot open another dialog.
                    v.setEnabled(false);
                    _Tracker.onClick(v);
                    showInputText();

                }
            });
            // Config times are in seconds; e.g. tBegin 0.5 becomes 500 ms.
            textBegin = (long) (data.tBegin * 1000);
            textEnd = (long) (data.tEnd * 1000);

            // Restored overlays recreate their edit bar at the saved span, leave edit mode and
            // sync to the cursor. New ones get a bar at the cursor and enter edit mode.
            if(resore){
                initAnimationTime(start, end);
                resoreTimeline();
                onVisiable(timelineData.getProgress());
            }else{
                addEditbar2Timeline();
            }


            // A new caption opens the text dialog straight away.
            if(isTextOnly){
                if(!resore){
                    showInputText();
                }
       
            }else{
                animation=new AnimPlayerView((TextureView) view.getContentView().findViewById(R.id.content_animation));
                ArrayList<AnimationBlock> blocks = new ArrayList<AnimationBlock>();
                // Each frame-time block is converted from seconds to milliseconds, e.g. 1.25
                // becomes 1250.
                for (FrameTime time : data.timeArry) {
                    AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000.0), (long) (time.endTime * 1000.0),  
                            (long) (time.minTime * 1000.0), (long) (time.maxTime * 1000.0), time.shrink);
                    blocks.add(block);
                }
                Log.d("DURATION", "init duration : " + (long) (data.du * 1000.0f));
                animation.setAnimationBlocks(blocks);
                animation.setDefaltDuration((long) (data.du * 1000.0f));
                animation.setPlayTime(startTime, endTime);
                animation.setAnimationPath(path);
                animation.setPreview(false);
                animation.setExternalClock(photoClock);
                animation.setOnVideoPlayListener(new AnimationPlayer.VideoPlay() {
                    
                    @Override
                    public long getTime() {
                        // The animation takes its time from the mediator's shared position in
                        // milliseconds.
                        return (long)currentPosition;
                    }
                });
            }
            startTextAnimation();
            if(animation!=null){
                animation.setMirror(isMirror);
            }
            if(text!=null){
                text.setMirror(isMirror);
            }
            // Face-bound overlays try to attach to a face at the cursor right away.
            if (data.type == 1) {
                trackFace(timelineData.getProgress());
            }

        }
        /**
         * Hidden while the guide plays and shown again when it is dismissed.
         */
        public void playDIYOverlayTutorial(){
            setVisibility(View.GONE);
        }
        public void dismissOverlayGuide(){
            setVisibility(View.VISIBLE);
        }

        private void setTextOnDIYOverlay(String str) throws IOException{
            if (TextUtils.isEmpty(str)) {
                return;
            }
            int fonttype = fontManager.getFontType(id_2);
            // 3: convert to traditional, 2: convert to simplified
            if (fonttype == 3) {
                str = JChineseConvertor.getInstance(view.getContext()).s2t(str);
            } else if (fonttype == 2) {
                str = JChineseConvertor.getInstance(view.getContext()).t2s(str);
            }
            text.setText(str);
        }

        public boolean getMirror() {
            return isMirror;
        }

        public float getMaxTextSize() {
            if(text!=null){
                return text.getMaxTextSize();
            }
            return 0;
        }

        public boolean isTracked() {
            return isTrack;
        }

        public int getTrackId() {
            return trackId;
        }

        public long getId() {
            return id_2;
        }

        public DynamicImage getData() {
            return data;
        }

        /**
         * Runs face detection at a millisecond time converted to nanoseconds. Once found, a face
         * id is kept and passed to later detectors so the same face is followed. On a hit the
         * overlay is shown and moved onto the face; on a miss a tracked overlay is hidden, but
         * only during playback.
         */
        public boolean trackFace(long timestamp){
            if(_FDClient==null){
                return false;
            }
            TrackDetector3 detector=null;
            if(trackId!=-1){
               detector = new TrackDetector3(_FDClient, 480, width,trackId);
            }else{
               detector = new TrackDetector3(_FDClient, 480, width);
            }
            if(detector.detectFace(data, TimeUnit.MILLISECONDS.toNanos(timestamp))){
                if (detector.faceId != -1) {
                    trackId = detector.faceId;
                }
                setVisibility(View.VISIBLE);
                view.trackFace2(detector);
                return true;
            }else if (isTrack&&!pause) {
                setVisibility(View.GONE);
            }
            return false;
        }

        /**
         * Asks the detection client whether any face exists at the time; false when there is no
         * client.
         */
        private boolean hasFace(long timestamp){
            if(_FDClient==null){
                return false;
            }
            return _FDClient.haveFace(TimeUnit.MILLISECONDS.toNanos(timestamp));
        }

        // samples nine points over the 500 ms after start
        private boolean trackFaceIfNeed(long start){
            // e.g. start 1000 checks 1000, 1062, 1125, 1187, and so on up to 1500, since 500*i/8
            // uses integer division.
            for(int i=0;i<9;i++){
                if(hasFace(start+500*i/8 )){
                    return true;
                }
            }
            return false;
        }


        public boolean isTextOnly() {
            return isTextOnly;
        }

        public void setText(String s) {
            if(text==null)return;
            text.setText(s);
        }

        public void setTextColor(int color) {
            if(text==null)return;
            text.setCurrentColor(color);
        }

        public void setTextStrokeColor(int color) {
            if(text==null)return;
            text.setTextStrokeColor(color);
        }

        /**
         * After applying the typeface, the font id is refreshed from the value saved for this
         * overlay, if there is one.
         */
        public void setTypeface(Typeface typeface) {
            if(text!=null){
                text.setTypeface(typeface);
                long fd = fontManager.getFontIdValue(id_2);
                if(fd!=-1){
                    fontId=fd;
                }
            }
        }
        /**
         * When the current font is missing, captions fall back to font id 2. Stickers fall back to
         * the config font, or to font id 2 if that one is missing too.
         */
        public void refreshTypeface(){
            if(text!=null){
                boolean isFontExit = fontManager.isFontExit(fontId);
                if(!isFontExit){
                    if(isTextOnly()){
                        fontId= 2;
                    }else{
                        if(fontManager.isFontExit(data.fontId)){
                            fontId=data.fontId;
                        }else{
                            fontId= 2;
                        }
                    }
                    text.setTypeface(fontManager.getTypefaceByFont(fontId));
                }
            }
        }

        public void setTextEditEnable(){
            textEdit.setEnabled(true);
        }

        public void resore() {
            view.resore();
            trans.setVisibility(View.VISIBLE);
            textEdit.setVisibility(View.VISIBLE);
        }

        public String getContentUri() {
            return uri;
        }

        public boolean contentContains(float left, float top) {
            return view.contentContains(left, top);
        }

        /**
         * Editing state lives on the edit bar; an overlay counts as completed when its bar is not
         * in start/end editing.
         */
        public boolean isEditCompleted() {
            return !bar.isStartOrEndEditing();
        }

        public void setActivated(boolean b) {
            view.setActivated(b);
        }

        /**
         * Empty text reads as "" for captions but as the config placeholder for stickers, so saved
         * stickers keep a label.
         */
        public CharSequence getText() {
            if (text == null) {
                return "";
            }
            if (isTextOnly) {
                if(TextUtils.isEmpty(text.getText())){
                    return "";
                }
                return text.getText();
            } else {
                if(TextUtils.isEmpty(text.getText())){
                    return data.pText;
                }
                return text.getText();
            }
        }

        public long getTextFontId() {
            return fontId;
        }

        public int getTextColor() {
            if(text==null)return 0;
            return text.getTextColor();
        }

        public int getTextStrokeColor() {
            if(text==null)return 0;
            return text.getTextStrokeColor();
        }

        public float getTextStrokeWidth() {
            if(text==null)return 0;
            return text.getTextStrokeWidth();
        }


        public int getContentWidth() {
            return view.getContentWidth();
        }
        public int getContentHeight() {
            return view.getContentHeight();
        }
        public float getTextSize() {
            if(text==null)return 0;
            return text.getTextSize();
        }

        /**
         * Returns a new Matrix filled by the view, so callers may keep it.
         */
        public Matrix getTransform(){
            Matrix m=new Matrix();
            view.getTransform(m);
            return m;
        }
        public Matrix getDotteMatrix(){
            return view.getDotteMatrix();
        }
        public Matrix getFaceTransform(){
            return view.getFaceTransform();
        }
        public Matrix getFingerTransform(){
            Matrix m=new Matrix();
            view.getDragTransformFromFinger(m);
            return m;
        }
        public float getShowDotteWhenArrivedMin(){
            return view.getShowDotteWhenArrivedMin();
        }
        public void moveContent2Bottom() {
            view.moveToBottom();
        }
        public void moveContent2Top(){
            view.moveToTop();
        }

        /**
         * Packs the overlay's text, colors, default colors, config and ids into the dialog
         * arguments. It then hides the overlay and marks caption editing open before showing the
         * dialog.
         */
        private void showInputText() {
            if(text==null){
                return ;
            }
            _Tracker.onPause();

            Bundle bundle = new Bundle();
            bundle.putString("hint", getText().toString());
            bundle.putInt("color", text.getTextColor());
            bundle.putInt("strokecolor", text.getTextStrokeColor());
            bundle.putInt("d_color",text.getDefaultColor());
            bundle.putInt("d_strokecolor",text.getDefaulStrokeColor());
            bundle.putSerializable("config", data);
            // Stickers pass their animation path; captions have no animation and pass null.
            String path = animation == null ? null : animation.getAnimationPath();
            bundle.putString("uri", path);
            bundle.putLong("overlayId", id_2);
            bundle.putBoolean("mirror", isMirror);
            bundle.putBoolean("isTextOnly", isTextOnly);
            bundle.putLong("fontId", fontId);

            setTextEditCompleted(false);
            setVisibility(View.GONE);

            showInputTextDialog(bundle);
        }

        /**
         * Handles taps and drags on one overlay view. shouldDrag is decided on each down event and
         * chooses between moving this overlay and selecting among all overlays.
         */
        private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

            float mPosX;
            float mPosY;
            boolean shouldDrag = true;

            boolean shouldDrag() {
                return shouldDrag;
            }

            public void allowDrag(boolean allow) {
                shouldDrag = allow;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("MOVE", "onDoubleTap");
                // A double tap while dragging is allowed opens the text dialog for this overlay.
                if (shouldDrag()) {
                    _Tracker.onDoubleTap(view);
                    showInputText();
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.d("MOVE", "onDoubleTapEvent");
                return super.onDoubleTapEvent(e);
            }

            /**
             * Ignored while the text dialog is open. When dragging is not allowed, children are
             * searched from the last index down, and the first visible one under the tap becomes
             * currentEdit; it enters edit mode if it was completed, and a tap on nothing ends
             * editing. Otherwise the tap either hands edit mode to another overlay under it or, if
             * this overlay is completed, starts editing it.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("MOVE", "onSingleTapConfirmed");
                Log.d("MOVE", "onSingleTapUp");
                if (isShowTextDialog) {
                    return super.onSingleTapConfirmed(e);
                }
                if (!shouldDrag) {
                    DynamicImageController c;
                    boolean outside = true;
                    final int count = video.getChildCount();
                    for (int i = count - 1; i >= 0; i--) {
                        final View child = video.getChildAt(i);
                        c = (DynamicImageController) child.getTag();
                        if (!c.isVisible()) {
                            continue;
                        }
                        if (c.contentContains(e.getX(), e.getY())) {
                            outside = false;
                            if (currentEdit != null && currentEdit != c && !currentEdit.isEditCompleted()) {
                                currentEdit.editTimeCompleted();
                            }
                            currentEdit = c;
                            if (c.isEditCompleted()) {
                                stop();
                                c.editTimeStart();
                            }
                            break;
                        }
                    }
                    if (outside) {
                        if (currentEdit != null && !currentEdit.isEditCompleted()) {
                            if(!_Tracker.isInGuide()){
                                currentEdit.editTimeCompleted();
                            }
                        }
                    }
                } else {
                    if (!isEditCompleted()) {
                        DynamicImageController c;
                        // Searches the map rather than the layout, so when overlays overlap the
                        // one chosen depends on map order, not on stacking.
                        for (Iterator iterator = controllers.values().iterator(); iterator.hasNext(); ) {
                            c = (DynamicImageController) iterator.next();
                            if (!c.isVisible()) {
                                continue;
                            }
                            if (c.contentContains(e.getX(), e.getY())) {
                                if (c == DynamicImageController.this) {
                                    continue;
                                }
                                editTimeCompleted();
                                currentEdit = c;
                                if (c.isEditCompleted()) {
                                    stop();
                                    c.editTimeStart();
                                }
                                break;
                            }
                        }
                    } else {
                        stop();
                        editTimeStart();
                    }
                }

                resetEditCompleted();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d("MOVE", "onShowPress");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (shouldDrag()) {
                    // Zero positions, set in onDown, mark the first scroll of a gesture, so the
                    // anchor is taken from the down event.
                    if (mPosX == 0 || mPosY == 0) {
                        mPosX = e1.getX();
                        mPosY = e1.getY();
                    }
                    float x = e2.getX();
                    float y = e2.getY();
                    view.moveContent(x - mPosX, y - mPosY);
                    // After each move, records whether the overlay center still lies over a face;
                    // editTimeCompleted uses this to decide whether face tracking stays on.
                    int trackId = findFaceIdWhenImageMoved();
                    if (trackId < 0) {
                        isOutofTrack = true;
                    } else {
                        isOutofTrack = false;
                    }
                    mPosX = x;
                    mPosY = y;

                }
                Log.d("MOVE", "onScroll shouldDrag : " + shouldDrag + " x : " + mPosX + " y : " + mPosY
                        + " dx : " + distanceX + " dy : " + distanceY);
                resetEditCompleted();
                return false;
            }

            /**
             * Returns the id of the first face at the cursor time whose tracked region contains
             * the overlay center. Returns -1 when there is no detection client, no face or no
             * match.
             */
            private int findFaceIdWhenImageMoved() {
                if (_FDClient == null) {
                    return -1;
                }
                FaceSet faceFrame = _FDClient.getFrontFaceSet(TimeUnit.MILLISECONDS.toNanos(timelineData.getProgress()));
                if (faceFrame == null || faceFrame.faces == null || faceFrame.faces.length == 0) {
                    return -1;
                }
                float[] center = view.getCenter();
                for (Face f : faceFrame.faces) {
                    // Created lazily from the first face's width and reused for later faces and
                    // moves.
                    if (faceDetector == null) {
                        faceDetector = new TrackDetector2(f.width, width);
                    }
                    faceDetector.detectFace(data, f.keyPoint);
                    if (!faceDetector.isOutofTrack(center[0], center[1])) {
                        return f.id;
                    }
                }
                return -1;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d("MOVE", "onLongPress");
                resetEditCompleted();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d("MOVE", "onFling");
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Log.d("MOVE", "onDown (" + e.getX() + " : " + e.getY() + ")");

                // Dragging is allowed only when this overlay is in edit mode and the touch starts
                // inside its content.
                if(!isEditCompleted() && view.contentContains(e.getX(), e.getY())) {
                    shouldDrag = true;
                } else {
                    shouldDrag = false;
                }

                mPosX = 0;
                mPosY = 0;
                return false;
            }
        }
        private final MyOnGestureListener gestureListener = new MyOnGestureListener();
        Detector faceDetector;

        private final View.OnClickListener _CancelOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _Tracker.onClick(v);
                removeDynamicImage();
            }
        };

        /**
         * Pauses the animation, removes the view and the controller, then removes the bar from the
         * timeline by its id.
         */
        public void removeDynamicImage() {
            pauseAnimation();
            removeDIYOverlay(view);
            timelineData.removeEditbarFromTimeline(bar.getId());
        }

        public View getView() {
            return view;
        }

        public int getTipTop() {
            return tipTop;
        }

        /**
         * Sums the blocks' maximum times in seconds, but returns 0 as soon as any block has a zero
         * maximum.
         */
        private float getMaxTime() {
            float maxtime = 0;
            for (FrameTime time : data.timeArry) {
                if (time.maxTime == 0.0) {
                    return 0f;
                }
                maxtime += time.maxTime;
            }
            return maxtime;
        }

        private float getMinTime() {
            float mintime = 0;
            for (FrameTime time : data.timeArry) {
                mintime += time.minTime;
            }
            return mintime;
        }

        /**
         * Creates this overlay's bar starting at the cursor and lasting the config duration;
         * cursor 2000 and du 3.5 give 2000..5500. The bar's listeners connect timeline edits back
         * to this controller, and then the overlay enters edit mode.
         */
        private void addEditbar2Timeline() {
            EditBarData ebd = new EditBarData();
            long start = timelineData.getProgress();
            long end = start + (long) (data.du * 1000);
            ebd.setId(order);
            ebd.setStartAndEnd(start, end);
            ebd.setExpand(data.pExtend);
            ebd.setMaxTime(getMaxTime() * 1000);
            ebd.setMinTime(getMinTime() * 1000);
            timelineData.addEditbar2Timeline(ebd);
            bar = ebd;
            bar.addPropertyChangeListener("edit_duration_change", editTimeChangeListener);
            bar.addPropertyChangeListener("edit_guide", editGuideChangeListener);
            bar.addPropertyChangeListener("edit_position_change", editPositionChangeListener);
            bar.addPropertyChangeListener("edit_reset", editResetChangeListener);

            initAnimationTime(start, end);

            editTimeStart();
        }

        private final PropertyChangeListener editTimeChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                EditBarData.Interval in = (EditBarData.Interval) evt.getNewValue();
                // Face detection is rerun only when the start has moved.
                if (in.start != startTime) {
                    if (data.type == 1) {
                        trackFace(in.start);
                    }
                }
                initAnimationTime(in.start, in.end);
            }
        };
        private final PropertyChangeListener editPositionChangeListener = new PropertyChangeListener() {
           
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Long time = (Long) evt.getNewValue();
                onSeekToNextPosition(time);
            }
        };
        private final PropertyChangeListener editResetChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (_Tracker.isInGuide()) {
                    return;
                }
                if (isShowTextDialog) {
                    return;
                }
                // True, sent while the bar is being touched, stops the auto-complete timer; false
                // re-arms it.
                boolean isReset = (Boolean) evt.getNewValue();
                if (isReset) {
                    removeEditCallBack();
                } else {
                    postEditCallBack();
                }
            }
        };
        private final PropertyChangeListener editGuideChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {

                boolean isCompleted = (Boolean) evt.getNewValue();
                // Forwards the bar's guide flag to the shared timeline.
                timelineData.setIsInGuide(isCompleted);

            }
        };

        /**
         * Restore counterpart of addEditbar2Timeline. The bar uses the saved span, and the overlay
         * leaves edit mode at once with dragging disabled.
         */
        public void resoreTimeline() {
            EditBarData ebd = new EditBarData();
            ebd.setId(order);
            ebd.setStartAndEnd(startTime, endTime);
            ebd.setExpand(data.pExtend);
            ebd.setMaxTime(getMaxTime() * 1000);
            ebd.setMinTime(getMinTime() * 1000);
            bar = ebd;
            bar.addPropertyChangeListener("edit_duration_change", editTimeChangeListener);
            bar.addPropertyChangeListener("edit_guide", editGuideChangeListener);
            bar.addPropertyChangeListener("edit_position_change", editPositionChangeListener);
            bar.addPropertyChangeListener("edit_reset", editResetChangeListener);
            timelineData.addEditbar2Timeline(ebd);
            timelineData.setIsEnable(true);
            gestureListener.allowDrag(false);
            editTimeCompleted();
        }

        public EditBarData getEditData() {
            return bar;
        }

        /**
         * Enters edit mode. It switches the tab group, marks the bar as editing and, for type 1,
         * re-checks faces over the first 500 ms. It then enables the buttons and the dotted frame,
         * brings the view to the front and locks the timeline with the cursor at the bar start.
         */
        public void editTimeStart() {
            if (isTextOnly()) {
                ((DIYOverlayTabToggle) root).toggleToCaption(); // change tab GROUP
            } else {
                ((DIYOverlayTabToggle) root).toggleToOverlay(); // change tab GROUP
            }
            bar.setStartOrEndEditing(true);
            long start = bar.getInterval().start;
            if (data.type == 1) {
                isTrack=trackFaceIfNeed(start);
            }
            setActivated(false);
            cancel.setEnabled(true);
            trans.setEnabled(true);
            textEdit.setEnabled(true);
            mirror.setEnabled(true);
            view.setDottedFrameActivied(true);
            ViewUtil.bringToFront(view);
            timelineData.setIsEnable(false);
            timelineData.setIsCursorVisible(false);
            timelineData.setProgress(start);
            gestureListener.allowDrag(true);
        }

        /**
         * Leaves edit mode and fixes the span. Face tracking stays on only if the overlay was not
         * dragged off a face and a face appears near the start. Animation timing is recomputed
         * from the bar interval, and the buttons are disabled.
         */
        public void editTimeCompleted() {
            timelineData.setIsEnable(true);
            bar.setStartOrEndEditing(false);
            long start = bar.getInterval().start;
            long end = bar.getInterval().end;
            if (data.type == 1) {
                isTrack=!isOutofTrack&&trackFaceIfNeed(start);
            }
            timelineData.setIsCursorVisible(true);
            timelineData.setProgress(start);
            initAnimationTime(start, end);

            setActivated(true);
            cancel.setEnabled(false);
            trans.setEnabled(false);
            textEdit.setEnabled(false);
            mirror.setEnabled(false);
            view.setDottedFrameActivied(false);
            gestureListener.allowDrag(false);
            _Tracker.sendEventForComfirmOverlay();
        }

        public void setStartAndEnd(long start,long end) {
            bar.setStartAndEnd(start, end);
        }

        /**
         * Recomputes the text window relative to the overlay start; captions show text for the
         * whole span. For stickers spanning at least duration - 100 ms, the head tBegin and the
         * tail duration - tEnd stay fixed and the middle stretches: du 3, tBegin 0.5, tEnd 2.5 and
         * a 5000 ms span give 500..4500. Shorter spans show text over the whole span, e.g.
         * 0..2000.
         */
        private void initAnimationTime(long start, long end) {

            if (animation != null) {
                animation.setPlayTime(start, end);
            }
            startTime = start;
            endTime = end;
            long delta = endTime - startTime;
            long duration = (long) (data.du * 1000);
            if (isTextOnly) {
                textBegin = 0;
                textEnd = delta;
            } else {
                if (delta >= duration - 100) {
                    long tBegin = (long) (data.tBegin * 1000);
                    long tEnd = (long) (duration - data.tEnd * 1000);
                    textBegin = (long) (data.tBegin * 1000);
                    textEnd = textBegin + (delta - tBegin - tEnd);
                } else {
                    textBegin = 0;
                    textEnd = delta;
                }
            } 
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getTextBegin() {
            return textBegin;
        }

        public long getTextEnd() {
            return textEnd;
        }

        public void setAnimationPreview(boolean preview) {
            if (animation != null) {
                animation.setPreview(preview);
            }
        }

        /**
         * Stops rather than pauses the animation; both variants also stop the text polling loop.
         */
        public void stopAniamtiom() {
            if (animation != null) {
                animation.stop();
            }
            stopTextAnimation();
        }

        public void pauseAnimation() {
            if (animation != null) {
                animation.pause();
            }
            stopTextAnimation();
        }

        public void startAnimation() {
            if (animation != null) {
                animation.start();
            }
            startTextAnimation();
        }

        /**
         * Showing restarts the animation and, for an overlay still in edit mode, shows its bar and
         * locks the timeline again. Hiding pauses it and hides the bar unless that bar is being
         * edited.
         */
        public void onCheckedChange(boolean isChecked) {
            if (isChecked) {
                startAnimation();
                if (bar.isStartOrEndEditing()) {
                    bar.setIsVisible(true);
                    timelineData.setIsEnable(false);
                    timelineData.setIsCursorVisible(false);
                }
            } else {
                pauseAnimation();

                if (!bar.isStartOrEndEditing()) {
                    bar.setIsVisible(false);
                }
            }
        }

        public boolean isVisible() {
            return view.getVisibility() == View.VISIBLE
                    ? true
                    : false;
        }

        public void setVisibility(int visible) {
            view.setVisibility(visible);
        }

        public void setEnabled(boolean b) {
            view.setEnabled(b);
        }

        /**
         * Shows the overlay and runs its animation when the time lies within its span plus 10 ms
         * on either side; otherwise it hides and pauses it. With span 1000..4000 it shows at 995
         * and hides at 989. Skipped for the overlay whose text dialog is open.
         */
        public void onVisiable(float time) {
            if (currentEdit == this && isShowTextDialog) {
                return;
            }
            if (time < startTime - 10 || time > endTime + 10) {
                setVisibility(View.GONE);
                pauseAnimation();
            } else {
                setVisibility(View.VISIBLE);

                // A tracked face overlay is placed by detection, which can hide it again.
                if (data.type == 1 && isTrack) {
                    trackFace((long) time);
                }else{
                    setVisibility(View.VISIBLE);
                }
                startAnimation();
            }
        }

        /**
         * isTextStop keeps a second start from posting a second loop.
         */
        public void startTextAnimation() {
            if (text == null || isTextOnly || !isTextStop) {
                return;
            }
            isTextStop = false;
            view.removeCallbacks(textAnimation);
            view.post(textAnimation);
        }

        public void stopTextAnimation() {
            if (isTextOnly) {
                return;
            }
            isTextStop = true;
            view.removeCallbacks(textAnimation);
        }

        private boolean isTextStop = true;
        /**
         * Polls every 100 ms and shows the text only while the animation position lies in
         * textBegin..textEnd. Without an animation the position is -1 and visibility is left
         * unchanged.
         */
        private Runnable textAnimation = new Runnable() {

            @Override
            public void run() {
                if (isTextStop) {
                    return;
                }
                long current = getCurrentPosition();
                if (current != -1) {
                    if (current >= textBegin && current <= textEnd) {
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }
                }
                view.postDelayed(this, 100);
            }
        };

        public long getCurrentPosition() {
            if (animation != null) {
                return animation.getCurrentPosition();
            }
            return -1;
        }

        /**
         * Re-enables the text button on every call; for captions it also marks the view and the
         * text layout as editing or done.
         */
        public void setTextEditCompleted(boolean isTextEditCompleted) {
            Log.d("SHOWTEXT", "setTextEditCompleted");
            setTextEditEnable();
            if (isTextOnly) {
                ((TextOnlyEditOverlay)view).setEditCompleted(isTextEditCompleted);
                text.setEditCompleted(isTextEditCompleted);
            }
        }

        /**
         * Besides reporting, removes a caption whose text is empty.
         */
        public boolean isTextOnlyEmpty() {
            if (isTextOnly&&TextUtils.isEmpty(getText())) {
                removeDynamicImage();
                return true;
            }
            return false;
        }
    }
}
