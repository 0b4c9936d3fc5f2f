/*
 * Runs the overlay-editing mode of the video editor. It places animated stickers and text-only
 * captions over the video preview, gives each one a start/end range on a TimelineBar, and keeps
 * them in step with the ProjectPlayerControl's playback. Picking an asset in the chooser list
 * creates a DynamicImageController, which inflates its edit view, adds it to the video frame,
 * registers an edit bar on the timeline and, for face-type configs, follows faces reported by the
 * FaceDetectClient. Controllers live in a TreeMap keyed by view id, and every progress callback or
 * timeline seek lets each one decide whether it shows at that time. The first setActive(true)
 * restores the overlays saved in the ProjectClient; setActive(false) pauses them and writes them
 * back as DIYOverlayDescriptor objects. A delayed runnable closes the open edit after idle time,
 * and a TextDialog edits captions while that runnable is held off.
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.TimeUnitUtil;
import com.duanqu.qupai.media.android.ProjectPlayer;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.player.play.AnimPlayerView;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.player.play.AnimationPlayer;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.JChineseConvertor;
import com.duanqu.qupai.utils.ViewUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;
import com.duanqu.qupai.widget.android.widget.HAdapterView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class DIYOverlayMediator extends EditParticipant{
    /**
     * Builds the views and listeners in the order they depend on each other: the TimelineBar needs
     * the tracker, the chooser mediator needs the item listener, and the progress callback is
     * registered last. The anonymous listeners read _Player, _Client and the other fields only
     * when they fire, so assigning those fields after the listeners are created still works.
     */
    public DIYOverlayMediator(VideoEditFragment2 root, View view,
                              ProjectClient client,
                              ProjectPlayerControl player,
                              EditorTracker tracker, EditorComponent comp,
                              FontManager fontManager
    ) {
        this.root=root;
        this._Tracker=tracker;
        this._Tracker.onCreateView(view,this);
        _Tbar = new TimelineBar(_Tracker);
        dynamicLayout = (FrameLayout) view.findViewById(R.id.dynamic);
        video = (FrameLayout) view.findViewById(R.id.dynamic_image);
        preview= (ImageView)view.findViewById(R.id.preview);
        _Tbar.onCreateView(view.findViewById(R.id.timelinebar));
        // Dragging the main timeline cursor pauses preview. progress is in milliseconds and stopAt
        // takes seconds, so 2500 stops the player at 2.5 s. Overlays are then redrawn in edit
        // mode, which keeps the overlay being edited open.
        _Tbar.setSeekListener(new TimelineBar.SeekToNextPosition() {
            @Override
            public void seekToNextPosition(float progress) {
                currentPosition = progress;
                _Player.stopAt(progress / 1000.F);
                preview.setActivated(false);
                pause = true;
                playDynamicImageOnEdit();
            }
        });
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Tracker.onClick(v);
                _Tracker.trackPreviewClick();
                startPreview(v);
            }
        });
        // Each list item carries its AssetItemViewMediator as its view tag. Any preview that is
        // playing is stopped before the click is handled.
        final HAdapterView.OnItemClickListener _OnDIYItemClickListener = new HAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(HAdapterView<?> parent, View view,
                                    int position, long id) {
                final AssetItemViewMediator mediator = (AssetItemViewMediator) view
                        .getTag();
                final AssetInfo asset = mediator.getValue();
                _Tracker.onClick(view,asset);
                if (asset != null) {
                    stop();
                    // A locked asset opens a DIYShowDialog instead of adding an overlay. Any
                    // dialog already shown under the "showdialog" tag is removed in the same
                    // transaction, so only one is visible at a time.
                    if (asset.isLocked()) {
                        final FragmentManager fm = root.getFragmentManager();
                        DIYShowDialog diydialog=DIYShowDialog.newInstance(asset.getID(),asset.getContent().getMediaURIString());
                        FragmentTransaction ft = fm.beginTransaction();
                        Fragment prev = fm.findFragmentByTag("showdialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        if(!diydialog.isAdded()){
                            ft.addToBackStack(null);
                            diydialog.setTargetFragment(root,0);
                            diydialog.show(ft, "showdialog");
                        }
                    } else {
                        // An unlocked asset without a content URI is ignored, because onItemClick
                        // needs a config path.
                        if(asset.getContentURIString()!=null){
                            DIYOverlayMediator.this.onItemClick(asset);
                        }
                    }
                }
            }
        };
        // Closing an edit from the chooser restarts the idle countdown, except while the guide
        // runs, which drives edit completion itself.
        diyChosserMediator =new DIYOverlayChooserMediator2(
                view.findViewById(R.id.effect_list_diy_animation),
            view.findViewById(R.id.tab_group_effect_chooser),
                _OnDIYItemClickListener, new TimelineBar.CompletedEditBarDelay() {
            @Override
            public void completedEditBar() {
                if(_Tracker.isGuide){
                    return;
                }
                resetEditCompleted();
            }
        },_Tracker,comp
        );
        _Client = client;
        _Player = player;
        this.fontManager=fontManager;
        textColorAndStrokeManager=new TextColorAndStrokeManager(root.getActivity());
        textColorAndStrokeManager.init();
        // From here on, every player progress callback updates currentPosition, even while paused.
        _Player.setOnProgressCallback(progressListener);
    }
    /**
     * Optional face detector shared with every controller. While it is null, trackFace returns
     * false, so face overlays are not tracked.
     */
    private FaceDetectClient _FDClient;
    public void setFacesDetection(FaceDetectClient fc){
        this._FDClient = fc;
    }

    private TimelineBar _Tbar;
    private VideoEditFragment2 root;
    private ProjectPlayerControl   _Player;
    private DIYOverlayChooserMediator2 diyChosserMediator;
    private FrameLayout dynamicLayout;
    private FrameLayout video;
    ImageView preview;
    /**
     * Source of view ids. Each new controller view takes the next value, so ids rise in creation
     * order and iteration over controllers runs from the oldest overlay to the newest.
     */
    private int order;
    final EditorTracker _Tracker;

    /**
     * True while preview playback is off. In that state the progress callback only records the
     * position and does not move the bar or redraw overlays.
     */
    private boolean pause=true;

    private ProjectClient _Client;

    /**
     * Maps view id to controller, ascending. The view id is also the key used by removeDIYOverlay,
     * so both must stay equal for an entry to be found again.
     */
    private TreeMap<Integer,DynamicImageController> controllers=new TreeMap<Integer, DynamicImageController>(new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            return lhs-rhs;
        }
    });
    /**
     * Overlay selected for editing, or null. Starting another edit closes this one first, so at
     * most one edit bar is normally open.
     */
    DynamicImageController currentEdit;
    /**
     * Playback position in milliseconds. It is written by the progress callback, timeline seeks
     * and setActive, and read by the animation time supplier.
     */
    private float currentPosition;
    private final ProjectPlayer.OnProgressCallback progressListener = new ProjectPlayer.OnProgressCallback() {
        @Override
        public void onProgress(ProjectPlayer stage, long time_nano) {
            // Nanoseconds are converted to milliseconds, so 1_500_000_000 becomes 1500.
            currentPosition = (float)TimeUnitUtil.nanosToMilliseconds(time_nano);
            if(!pause){
                _Tbar.setProgress((long) currentPosition);
                playDynamicImage();
            }
        }
    };
    public VideoEditFragment2 getFragment(){
        return root;
    }

    public DIYOverlayChooserMediator2 getDIYOverlayMediator(){
        return diyChosserMediator;
    }

    public TimelineBar getTimelineBar(){
        return _Tbar;
    }
    private void playDynamicImageOnEdit(){
        playDynamicImageOnEdit(currentPosition);
    }
    /**
     * Used while the user edits. Every other controller with an open edit bar is completed, but
     * currentEdit is left open, and each controller then shows or hides itself for pos.
     */
    private void playDynamicImageOnEdit(float pos){
        Collection<DynamicImageController> values = controllers.values();
        Iterator<DynamicImageController> iterator = values.iterator();
        while (iterator.hasNext()){
            DynamicImageController c = iterator.next();
            if(c == currentEdit){
                c.onVisiable(pos);
            }else{
                if(!c.isEditCompleted()){
                    c.editTimeCompleted();
                }
                c.onVisiable(pos);
            }
        }
    }

    private void playDynamicImage(){
        playDynamicImage(currentPosition);
    }

    /**
     * Used during playback. Here even currentEdit is completed, so no edit bar stays open while
     * the video runs.
     */
    private void playDynamicImage(float pos){
        Log.d("FACETEST","playDynamicImage time "+pos);
        pos=pos/60.0f*60;
        Log.i("FACETEST","playDynamicImage after time "+pos);
        Collection<DynamicImageController> values = controllers.values();
        Iterator<DynamicImageController> iterator = values.iterator();
        while(iterator.hasNext()){
            DynamicImageController c = iterator.next();
            if(!c.isEditCompleted()){
                c.editTimeCompleted();
            }
            c.onVisiable(pos);
        }
    }

    /**
     * Switches every animation view between preview playback and edit display. Text-only
     * controllers have no animation view and skip it inside setAnimationPreview.
     */
    private void isPreviewDIYAnimation(boolean pre){
        Collection<DynamicImageController> values = controllers.values();
        Iterator<DynamicImageController> iterator = values.iterator();
        while (iterator.hasNext()){
            DynamicImageController c = iterator.next();
            c.setAnimationPreview(pre);
        }
    }

    /**
     * Walks the children of video, not the map, so saved descriptors follow child (stacking)
     * order, which ViewUtil.bringToFront changes. Every child's tag must be its
     * DynamicImageController, as set in setData. Showing resumes the animations and re-shows open
     * edit bars. Hiding pauses them and replaces the client's whole overlay list with the current
     * state.
     */
    private void changeAllDynamicImage(boolean visuable){
        ArrayList<DIYOverlayDescriptor> diyOverlays=new ArrayList<>();
        final int count = video.getChildCount();
        for(int i=0;i<count;i++){
            View view = video.getChildAt(i);
            DynamicImageController c = (DynamicImageController) view.getTag();
            c.onCheckedChange(visuable);
            if(!visuable){
                Log.d("TRANSFORM","save transform : "+c.getTransform().toString());
                diyOverlays.add(generateDynamicImageDescriptor(c));
            }
        }
        if(!visuable){
            _Client.setDIYOverlays(diyOverlays);
        }
    }

    /**
     * Packs one controller into a descriptor, including its transforms, text style, time range,
     * mirror flag, tracking flag and add time, so initDIYAnimation can rebuild it.
     */
    private DIYOverlayDescriptor generateDynamicImageDescriptor(DynamicImageController c){
        String path=c.getContentUri();
        // Keeps only the folder of the content URI. For example, ".../abc/content.mkv" becomes
        // ".../abc", and the restore constructor appends "/content.mkv" again.
        if(!TextUtils.isEmpty(path)){
            path=path.substring(0,path.lastIndexOf("/"));
        }
        DIYOverlayDescriptor dod;
        Log.d("TRANSFORM","startAnimation : "+c.getStartTime()+" end : "+c.getEndTime());
        dod = new DIYOverlayDescriptor(path, c.getTransform(),c.getText().toString()
                ,c.getTextColor(), c.getStartTime(), c.getEndTime(), c.getTextFontId(), c.getTrackId(),c.isTextOnly(),c.getMirror());
        dod.textStrokeColor=c.getTextStrokeColor();
        dod.textWidth=c.getContentWidth();
        dod.textHeight=c.getContentHeight();
        dod.id=c.getId();
        dod.mirror=c.getMirror();
        dod.isTrack=c.isTracked();
        dod.timeStamp=c.getAddTime();
        dod.dotteMatrix=c.getDotteMatrix();
        dod.dragTransform=c.getFaceTransform();
        dod.transformFromFinger=c.getFingerTransform();
        dod.showDotteWhenArrivedMin=c.getShowDotteWhenArrivedMin();
        return dod;
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            Log.d("DiyAnimation","size:"+controllers.size());
            pause=true;
            _Tracker.trackOverlayEditorActivate();
            dynamicLayout.setVisibility(View.VISIBLE);
            preview.setActivated(false);
            preview.setVisibility(View.VISIBLE);
            _Tbar.setEnabled(true, 0);
            _Tbar.checkedChangeVisable(true);
            // Saved overlays are loaded from the client only on the first activation. Later
            // activations reuse the controllers already in memory.
            if(!isResoreDiyAnimation){
                initDIYAnimation();
            }
            // Resynchronises the player and the overlays with the bar's cursor. A bar at 4200 ms
            // stops the player at 4.2 s, and overlays are drawn for 4200.
            float current = _Tbar.getProgress();
            _Player.stopAt(current/1000.F);
            currentPosition=current;
            playDynamicImage();
            startDIYOverlay();
            _Tbar.setProgressVisible(true);

            changeAllDynamicImage(true);
            // The idle countdown is skipped in the guide, which completes edits through its own
            // steps.
            if(!_Tracker.isGuide){
                postEditCallBack();
            }
            diyChosserMediator.showMorePasterGuide();
            diyChosserMediator.refreshCategory();

        } else {
            pause=true;
            diyChosserMediator.dismissTip();
            preview.setActivated(true);
            preview.setVisibility(View.GONE);
            _Tbar.setEnabled(false,2);
            // Overlays are saved only after they have been restored. Otherwise the empty video
            // frame would overwrite a saved list that was never loaded into the editor.
            if(isResoreDiyAnimation){
                changeAllDynamicImage(false);
            }
            stop();
            pauseDIYOverlay();
            // Playback is stopped first to reset the preview state, then the player starts again
            // for the mode being switched to.
            _Player.start();
            dynamicLayout.setVisibility(View.GONE);
            removeEditCallBack();
            _Tbar.checkedChangeVisable(false);
        }
    }

    @Override
    public void scrollTo(long previewTime) {
    }

    /**
     * A click outside the overlays closes the open edit and restarts the idle countdown. Nothing
     * changes while the guide runs or the text dialog is up.
     */
    @Override
    public void onClick(View v) {
        if(_Tracker.isGuide){
            return;
        }
        _Tracker.dismissTip();
        if(currentEdit!=null && !currentEdit.isEditCompleted() && !isShowTextDialog){

            currentEdit.editTimeCompleted();

        }
        if(isShowTextDialog){
            return;
        }
        resetEditCompleted();
    }

    private void resetEditCompleted(){
        // While the text dialog is open, no countdown is queued, so the caption's edit cannot
        // close under the dialog.
        if(isShowTextDialog){
            return;
        }
        // Removing before posting leaves exactly one pending callback, so each call pushes the
        // deadline 3 s further.
        removeEditCallBack();
        postEditCallBack();
    }

    // Finishes the current edit automatically after a short idle time.
    private void postEditCallBack(){
        // Fragment.getView() is null when the fragment has no view, so nothing can be posted or
        // removed then.
        if(root.getView()==null){
            return;
        }
        root.getView().postDelayed(completedEditImage, 3000);
    }

    private void removeEditCallBack(){
        if(root.getView()==null){
            return;
        }
        root.getView().removeCallbacks(completedEditImage);
    }

    private final Runnable completedEditImage=new Runnable() {
        @Override
        public void run() {
            // Conditions are checked again when the callback fires, since the guide, the dialog or
            // the selection may have changed during the 3000 ms.
            if(_Tracker.isGuide){
                return;
            }
            if(!isShowTextDialog && currentEdit!=null && !currentEdit.isEditCompleted()){
                currentEdit.editTimeCompleted();
            }
        }
    };
    /**
     * Toggles preview playback. The open edit is committed first, so playback uses the bar's final
     * times.
     */
    public void startPreview(View view) {
        if(currentEdit!=null&&!currentEdit.isEditCompleted()){
            currentEdit.editTimeCompleted();
        }
        if (pause) {
            start();
        } else {
            stop();
            _Tbar.setProgressVisible(true);
        }

    }

    /**
     * Starts the player before clearing pause, so progress callbacks begin redrawing overlays as
     * soon as the flag drops.
     */
    public void start(){
        _Player.start();
        isPreviewDIYAnimation(true);
        pause=false;
        _Tbar.start();
        preview.setActivated(true);
    }

    /**
     * Sets pause first, so progress callbacks that arrive while stopping no longer move the bar or
     * redraw overlays.
     */
    public void stop() {
        pause=true;
        _Player.stop();
        isPreviewDIYAnimation(false);
        _Tbar.stop();
        preview.setActivated(false);
    }

    public void onTouch(MotionEvent motionEvent){
        _Tracker.trackTouch(motionEvent);
    }

    @Override
    public void onStart() {
        postEditCallBack();
        refreshOverlay();
    }

    // Drops overlays whose content file is gone and refreshes the typeface of the others.
    private void refreshOverlay(){
        // Reloads font data first, so refreshTypeface checks against the current set of installed
        // fonts.
        fontManager.init();
        List<DynamicImageController> dels=new ArrayList<>();
        for(DynamicImageController c : controllers.values()){
            String uri = c.getContentUri();
            Uri parsed_uri = Uri.parse(uri);
            String path = parsed_uri.getHost() + parsed_uri.getPath();
            // Only file URIs are checked on disk. Other schemes, such as assets, keep their
            // overlay and only refresh the typeface.
            if("file".equals(parsed_uri.getScheme())){
                File overlay=new File(path);
                if(!overlay.exists()){
                    dels.add(c);
                }else{
                    c.refreshTypeface();
                }
            }else{
                c.refreshTypeface();
            }
        }

        // Removal happens after the loop because removeDynamicImage takes entries out of
        // controllers, which would break iteration over its values().
        for(DynamicImageController c : dels){
            c.removeDynamicImage();
        }
    }

    @Override
    public void onResume() {
        // Redraws overlays on resume only during preview playback outside the guide and the text
        // dialog.
        if(!_Tracker.isGuide && !isShowTextDialog && !pause){
            playDynamicImage();
        }
    }
    private boolean isResoreDiyAnimation;
    /**
     * Rebuilds a controller for each saved descriptor. Each controller adds its own view and
     * timeline bar in its constructor and starts with its edit closed.
     */
    private void initDIYAnimation() {

        isResoreDiyAnimation=true;

        SceneFactory.Client   scene_client = _Client.getSceneFactory().getClient();

        for (DIYOverlayDescriptor dod :_Client.getDIYOverlays() ) {
            String configPath;
            // Text-only descriptors use the built-in text sample config. Others read the config
            // from the saved folder URI.
            if(dod.isTextOnly){
                configPath= "assets://Qupai/paster/text_sample";
            }else{
                configPath=dod.uri;
            }
            final DynamicImage conf = scene_client.readDIYAnimation(configPath);
            Log.d("TRANSFORM","resore transform : "+dod.transform.toString());
            // Descriptors whose config cannot be read are skipped, so they drop out of the list
            // the next time overlays are saved.
            if(conf==null){
                continue;
            }
            DynamicImageController controller =new DynamicImageController(_FDClient,conf, dod);
            // Keeps the original add time instead of the restore time, so it stays the same across
            // save and restore.
            controller.setIdAndTime(dod.timeStamp);
            controllers.put(controller.getView().getId(),controller);
        }
    }

    /**
     * Seek handler for edit bars. It seeks the player without stopping it and redraws in edit
     * mode, so the overlay being edited stays open.
     */
    public void onSeekToNextPosition(float progress) {
        currentPosition = progress;
        _Player.seek(progress / 1000.F);
        playDynamicImageOnEdit();
    }

    /**
     * Removes the view, and the map entry keyed by its id, and clears currentEdit when it matches.
     * The remaining overlays are then saved, and the main timeline is re-enabled with its cursor
     * shown.
     */
    public void removeDIYOverlay(View child) {
        video.removeView(child);
        DynamicImageController c = controllers.remove(child.getId());
        if(c==currentEdit){
            currentEdit=null;
        }
        updateDIYOverlay();
        _Tbar.setEnabled(true,3);
        _Tbar.setProgressVisible(true);
    }

    private void pauseDIYOverlay() {
        for(DynamicImageController c : controllers.values()){
            c.pauseAnimation();
        }
    }

    private void startDIYOverlay() {
        for(DynamicImageController c : controllers.values()){
            c.startAnimation();
        }
    }
    /**
     * Pausing stops the text polling runnables as well as the animations.
     */
    @Override
    public void onPause() {
        pauseDIYOverlay();
        diyChosserMediator.dismissTip();
    }

    /**
     * Drops the pending idle callback so it cannot fire while the screen is stopped.
     */
    @Override
    public void onStop() {
        removeEditCallBack();
    }

    public void onDestroy() {
        _Tracker.dismissTip();
    }
    /**
     * Adds an overlay for an asset. An edit that is still open is closed and then removed, so
     * picking several assets in a row replaces the overlay instead of stacking them.
     */
    public void onItemClick(AssetInfo asset) {

        if(currentEdit!=null&&!currentEdit.isEditCompleted()){
            currentEdit.editTimeCompleted();
            currentEdit.removeDynamicImage();
        }
        final long id = asset.getID();
        String configPath;
        // Group 200 is handled as text-only: it loads the built-in text sample config and passes
        // true as isTextOnly. The asset is cast to VideoEditBean to read its font type.
        if(asset.getGroupID()==200){
            configPath="assets://Qupai/paster/text_sample";
        }else{
            configPath=asset.getContentURIString();
        }
        final SceneFactory.Client   scene_client = _Client.getSceneFactory().getClient();
        final DynamicImage data = scene_client.readDIYAnimation(configPath);
        Log.d("DIYOVERLAY",asset.getContentURIString()+" data : "+(data==null));
        // When the config cannot be read, nothing is added and the previous open edit stays
        // removed.
        if(data==null) return ;
        DynamicImageController controller =new DynamicImageController(_FDClient, data,id, ((VideoEditBean)asset).fonttype,asset.getContent().getMediaURIString(),asset.getGroupID()==200);
        // Stamps the add time in milliseconds since the epoch. A restored overlay keeps its saved
        // stamp instead.
        controller.setIdAndTime(System.currentTimeMillis());
        controllers.put(controller.getView().getId(),controller);
        // The new overlay becomes the edit target. Its constructor has already opened its edit
        // bar.
        currentEdit=controller;

    }

    /**
     * Closes the open edit so its bar times are final, then saves every overlay in child order.
     */
    public void updateDIYOverlay(){
        if(currentEdit!=null&&!currentEdit.isEditCompleted()){
            currentEdit.editTimeCompleted();
        }
        ArrayList<DIYOverlayDescriptor> diyOverlays=new ArrayList<>();
        // With no controllers left, an empty list is written only after a restore, so a saved list
        // that was never loaded is not cleared.
        if(controllers.size()==0){
            if(isResoreDiyAnimation){
                _Client.setDIYOverlays(diyOverlays);
            }
            return ;
        }
        final int count = video.getChildCount();
        for(int i=0;i<count;i++){
            View view = video.getChildAt(i);
            DynamicImageController c = (DynamicImageController) view.getTag();
            diyOverlays.add(generateDynamicImageDescriptor(c));
        }
        _Client.setDIYOverlays(diyOverlays);
    }
    TextDialog dialog;
    private boolean isShowTextDialog;
    /**
     * Request code under which TextDialog reports back to the root fragment.
     */
    private static final int TEXT_EDIT_DIALOG=1;
    /**
     * Opens the caption editor for currentEdit. The flag is set first so that onClick,
     * resetEditCompleted and the idle runnable leave the edit open while the dialog shows.
     */
    public void showInputTextDialog(Bundle bundle) {
        isShowTextDialog=true;
        dialog = TextDialog.newInstance();
        dialog.setTextColorAndStrokeManager(textColorAndStrokeManager);
        dialog.setTargetFragment(root, TEXT_EDIT_DIALOG);
        dialog.setmOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowTextDialog = false;

                // isTextOnlyEmpty also removes a text-only overlay that was left empty, which sets
                // currentEdit to null.
                if (currentEdit != null && !currentEdit.isTextOnlyEmpty()) {
                    // After 500 ms the text-only view is marked as finished editing. currentEdit
                    // is checked again because it may have been removed by then.
                    currentEdit.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(currentEdit!=null){
                                currentEdit.setTextEditCompleted(true);
                            }
                        }
                    }, 500);
                    // The guide's timeline step begins after the first caption is entered, once
                    // the dialog has gone.
                    if (currentEdit.isTextOnly() && _Tracker.isGuide && _Tracker.guideStep == 0 && root.getView()!=null) {
                        root.getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(root!=null)
                                _Tracker.startGuideTimeLine();
                            }
                        }, 500);
                    }
                    }
                diyChosserMediator.setResourcesListener();
                diyChosserMediator.setDIYOverlayResources();
            }
        });

        dialog.setOnStateChangeListener(new TextDialog.OnStateChangeListener() {
            @Override
            public void onSendButtonClick(String text, int textColor, int textStroke, Typeface typeface) {
                if (currentEdit != null) {
                    currentEdit.setVisibility(View.VISIBLE);
                    if(TextUtils.isEmpty(text)&&currentEdit.isTextOnly()){
                        currentEdit.removeDynamicImage();
                    }else {
                        currentEdit.setText(text);
                        currentEdit.setTextColor(textColor);
                        currentEdit.setTextStrokeColor(textStroke);
                        currentEdit.setTypeface(typeface);
                    }
                }
            }

            @Override
            public void onDismiss(String text, int textColor, int textStroke, Typeface typeface) {
                if (currentEdit != null) {
                    currentEdit.setVisibility(View.VISIBLE);
                    if(TextUtils.isEmpty(text)&&currentEdit.isTextOnly()){
                        currentEdit.removeDynamicImage();
                    }else {
                        currentEdit.setText(text);
                        currentEdit.setTextColor(textColor);
                        currentEdit.setTextStrokeColor(textStroke);
                        currentEdit.setTypeface(typeface);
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
        if(dialog!=null)
            dialog.dismiss();
    }

    TextColorAndStrokeManager textColorAndStrokeManager;
    FontManager fontManager;

    /**
     * One overlay on the video. It owns the inflated edit view, its edit bar on the timeline, an
     * optional animation view and text layout, and its time range in milliseconds. The view's tag
     * points back here, which is how the mediator finds controllers from the view tree.
     */
    class DynamicImageController{
        /**
         * New overlay from a chosen asset: fontId -1 asks setData to look up the font, there is no
         * saved transform, and isResore is false, so a new edit bar is created and opened.
         */
        public DynamicImageController(FaceDetectClient detector,DynamicImage conf, long id, int ft, String contentUri,boolean isTextOnly) {
            _FDClient = detector;
            setData(conf, id, -1, contentUri, null, null, null, 0, ft, 0, 0, 0, 0, 0, 0.0f,isTextOnly,false);
        }
        /**
         * Rebuilds a saved overlay. Its mirror and tracking flags are set before setData so that
         * they apply when the views are built.
         */
        public DynamicImageController(FaceDetectClient detector,final DynamicImage data, DIYOverlayDescriptor dod) {
            _FDClient = detector;
            this.isMirror=dod.mirror;
            this.isTrack=dod.isTrack;
            // A descriptor not flagged text-only is still treated as text-only when its uri
            // contains "text_sample".
            if(!dod.isTextOnly && !TextUtils.isEmpty(dod.uri)) {
                dod.isTextOnly = dod.uri.contains("text_sample");
            }
            Matrix resoreTransform;
            // A saved finger transform takes priority. Without it, the plain transform is used and
            // the saved dotte matrix is dropped.
            if(dod.transformFromFinger==null){
                resoreTransform = dod.transform;
                dod.dotteMatrix=null;
            }else{
                resoreTransform = dod.transformFromFinger;
            }
            // The content file name is appended to the saved folder, reversing the stripping in
            // generateDynamicImageDescriptor.
            setData(data, dod.id, dod.fontId,dod.uri+"/content.mkv", dod.dotteMatrix, resoreTransform,
                    dod.text, dod.textColor, 1, dod.textStrokeColor, dod.start, dod.end, dod.textWidth, dod.textHeight, dod.showDotteWhenArrivedMin, dod.isTextOnly,true);
        }
        /**
         * Builds the view for one overlay. It inflates the layout, wires the buttons, scales the
         * config from its 640-wide stage to the timeline width, sets up text and animation, then
         * adds the view to the video frame and to the timeline. Every step that sizes the view or
         * sets its transform runs before addView.
         */
        public void setData(final DynamicImage data,long id,long fontId, String uri, Matrix dotteMatrix, Matrix transform,
                            String text,int color,int fontType,int textStrokeColor,long start,long end,
                            int textWidth,int textHeight,float showMinDotteWidth,boolean isTextOnly,boolean isResore){
            this.isTextOnly=isTextOnly;
            if(isTextOnly){
                view =  (TextOnlyEditOverlay) FontUtil.applyFontByInflate
                        (_Tbar.getView().getContext(),R.layout.qupai_text_edit_overlay,null,false);
            }else {
                view = (EditImageWithPlay) FontUtil.applyFontByInflate
                        (_Tbar.getView().getContext(),R.layout.qupai_edit_overlay,null,false);
            }
            this.id=id;
            this.fontId=fontId;
            cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
            trans = view.findViewById(R.id.btn_edit_overlay_transform);
            textEdit = view.findViewById(R.id.btn_edit_overlay_text);
            mirror = view.findViewById(R.id.btn_edit_overlay_mirror);
            mirror.setVisibility(isTextOnly?View.GONE:View.VISIBLE);
            // Connects the transform button to the view's rotate-and-scale handling.
            view.new RotationScaleBinding(trans);

            this.cancel.setOnClickListener(_CancelOnClickListener);
            // Mirroring flips the animation and the text together and restarts the idle countdown.
            this.mirror.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _Tracker.onClick(v);
                    resetEditCompleted();
                    if (animation != null) {
                        animation.setMirror(!isMirror);
                    }
                    if(DynamicImageController.this.text!=null){
                        DynamicImageController.this.text.setMirror(!isMirror);
                    }
                    isMirror=!isMirror;
                }
            });

            // The text edit button is shown only for type 0 configs, which are the only ones that
            // get a text layout.
            this.textEdit.setVisibility(data.type==0?View.VISIBLE:View.GONE);

            this.data =data;
            this.uri=uri;
            view.setTag(this);
            // The timeline bar's width is taken as the stage width, so the overlay scales with the
            // preview.
            int width =_Tbar.getWidth();

            // Config sizes are given on a 640 wide stage.
            int dw = (int) ((float)data.w / 640.0f * (float)width);
            // For example, data.w 320 and data.h 160 on a 1080-pixel bar give dw 540 and dh 270.
            int dh = (int) ((float)data.h / 640.0f * (float)width);
            view.getContentView().setRotation(data.a);
            if(data.type==0){
                // -1 means no font is known. The font saved for this asset id is tried first.
                // Text-only overlays then fall back to their own id as font id, which is also
                // saved, and other overlays fall back to the config's font.
                if(this.fontId==-1){
                    this.fontId=fontManager.getFontIdValue(id);
                    if(this.fontId<0){
                        if(isTextOnly()){
                            this.fontId=id;
                            fontManager.saveFontString(id,id,fontType);
                        }else{
                            this.fontId=data.fontId;
                        }
                    }
                }
                Typeface typeface = fontManager.getTypefaceByFont(this.fontId);
                // When no typeface loads, the default typeface is used and fontId becomes 1.
                if(typeface==null){
                    typeface=Typeface.DEFAULT;
                    this.fontId= 1;
                }
                TextView v;
                if(isTextOnly){
                    v= (TextView) view.getContentView();
                }else {
                    v = (TextView) view.findViewById(R.id.content_text);
                }
                // The stroke width scales like the other sizes. A zero width makes the default
                // stroke color 0.
                float textStrokeWidth = data.strokeWidth / 640.0f * width;
                int defaultTextStrokeColor = textStrokeWidth == 0 ? 0 : data.getTextStrokeColor();
                // A new overlay takes the last colors cached for this asset id, or the config
                // defaults. A restored overlay keeps its saved colors.
                if(!isResore){
                    Integer cacheStrokeColor = textColorAndStrokeManager.getTextColor(id);
                    color=cacheStrokeColor!=null?cacheStrokeColor:data.getTextColor();
                    Integer cacheStroke = textColorAndStrokeManager.getStrokeColor(id);
                    textStrokeColor=cacheStroke!=null?cacheStroke:defaultTextStrokeColor;
                }
                this.text=new TextDynamicLayout(v,typeface,data.getTextColor(),color,defaultTextStrokeColor,textStrokeColor,
                        textStrokeWidth,data.tAngle,data.tSize,isTextOnly);
                this.text.setVisibility(View.VISIBLE);
                // When no text is given, text-only overlays stay blank and sticker overlays get
                // the config's preset text. Conversion failures fall back to the unconverted
                // string.
                if(TextUtils.isEmpty(text)){
                    if(!isTextOnly){
                        try {
                            setTextOnDIYOverlay(data.pText);
                        } catch (IOException e) {
                            this.text.setText(data.pText);
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        setTextOnDIYOverlay(text);
                    } catch (IOException e) {
                        this.text.setText(text);
                        e.printStackTrace();
                    }
                }
                // Places the text box inside the sticker from its centre and size. Example at
                // width 640 with dw 640 and dh 320: tw 200, th 100, tl 320 and tt 160 give left
                // 220, top 110, right 220 and bottom 110.
                if(!isTextOnly){
                    float tw = (float) data.tWidth / 640.0f*width;
                    float th = (float) data.tHeight / 640.0f*width;

                    float tl = (float)data.tLeft / 640.0f * width;
                    float tt = (float)data.tTop / 640.0f * width ;
                    int mLeft = (int) (tl - tw / 2);
                    int mTop = (int) (tt - th / 2);
                    int mRight = (int) (dw - (tl + tw / 2));
                    int mBottom = (int) (dh - (tt + th / 2));
                    this.text.setmWidth((int) tw);
                    this.text.setmHeight((int) th);
                    this.text.setmTop(mTop);
                    this.text.setmLeft(mLeft);
                    this.text.setmRight(mRight);
                    this.text.setmBottom(mBottom);
                }

            }else if(data.type==1){
                // Face configs record where the face anchor sits, scaled like the other positions.
                view.setFaceCenterX((float)data.x / 640.0f*width);
                view.setFaceCenterY((float)data.y / 640.0f*width);
            }else if(data.type==2){

            }

            AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();
            // Centres the content on the config point. For example, x 320 with dw 200 at width 640
            // gives a left margin of 220.
            int leftMargin = (int) ((float) data.x / 640.0f * width - dw / 2);
            int topmargin = (int) ((float)data.y / 640.0f * width - dh / 2);

            // The tip sits just below the content and horizontally centred, inset by the padding
            // dimensions.
            tipTop=topmargin+dh+view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_top);
            tipleft=(width-view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_left))/2;

            if(!isTextOnly){
                ((EditImageWithPlay) view).setContent_width(dw);
                ((EditImageWithPlay) view).setContent_height(dh);
                float showDotteWidth = view.getShowDotteWhenArrivedMin();
                int min = Math.min(dw, dh);
                // Content smaller than the view's dotte threshold lowers that threshold to the
                // smaller side, so the dotted frame still shows.
                if(min<showDotteWidth){
                    view.setShowDotteWhenArrivedMin(min);
                }
                if(isResore && data.type==0){
                    this.text.resore(dw,dh);
                }

            }else{
                if(isResore){
                    setTextEditCompleted(true);

                    // A zero saved text size falls back to the config size.
                    textWidth=textWidth==0?dw:textWidth;
                    textHeight=textHeight==0?dh:textHeight;
                    ((TextOnlyEditOverlay) view).setContent_width(textWidth);
                    ((TextOnlyEditOverlay) view).setContent_height(textHeight);
                    this.text.resore(textWidth,textHeight);
                }
            }

            lp.leftMargin = leftMargin;
            lp.topMargin = topmargin;
            // The view is reset before a saved transform is applied, so a restored overlay gets
            // exactly its saved matrix and dotte state.
            view.reset();
            if(transform!=null) {
                view.setTransform(transform);
                view.setDotteMatrixAndMin(dotteMatrix,showMinDotteWidth);
            }
            // Assigns the next id before addView. removeDIYOverlay later uses this id to find the
            // map entry.
            view.setId((int) order++);
            video.addView(view);


            final GestureDetector gesture = new GestureDetector(_Tbar.getView().getContext(), gestureListener);
            // Every touch goes to the gesture detector and is consumed, so it never reaches the
            // views below.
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

            this.textEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Log.d("SHOWTEXT","show text dialog : "+v.isEnabled());
                        // The button is disabled on tap so that repeated taps cannot open several
                        // dialogs. setTextEditCompleted enables it again.
                        v.setEnabled(false);
                        _Tracker.onClick(v);
                        if (_Tracker.isGuide) {
                            _Tracker.hideGuideMask();
                        }
                        showInputText();
                }
            });
            // Config text times are in seconds. 0.5 becomes 500 ms until initAnimationTime
            // recomputes them.
            this.textBegin = (long) (data.tBegin * 1000);
            this.textEnd = (long) (data.tEnd * 1000);
            // A restored overlay gets its saved time range, a bar at its saved position and
            // immediate visibility for the cursor. A new overlay gets a fresh bar that opens for
            // editing.
            if(isResore){
                initAnimationTime(start,end);
                resoreTimeline();
                onVisiable(_Tbar.getProgress());
            }else{
                addEditbar2Timeline();
            }
            if(isTextOnly){
                if(!isResore){
                    showInputText();
                }
            }else{
                animation = (AnimPlayerView) view.getContentView().findViewById(R.id.content_animation);
                FrameTime[] frameTimes = data.timeArry;
                List<AnimationBlock> blocks=new ArrayList<>();
                // Converts each config frame span from seconds to milliseconds, so 1.25 becomes
                // 1250.
                for (FrameTime ft:frameTimes) {
                    AnimationBlock b = new AnimationBlock((long) (ft.beginTime * 1000),
                            (long) (ft.endTime * 1000), (long) (ft.minTime * 1000),
                            (long) (ft.maxTime * 1000),ft.shrink);
                    blocks.add(b);
                }
                Log.d("DURATION", "init duration : " + (long) (data.du * 1000f) + " startAnimation : " + bar.getStartTime() + " end : " + bar.getEndTime());
                animation.setAnimationBlocks(blocks);
                animation.setDefaltDuration((long) (data.du*1000f));
                animation.setPlayTime(bar.getStartTime(), bar.getEndTime());
                animation.setAnimationPath(uri);
                animation.setPreview(false);
                animation.setOnVideoPlayListener(new AnimationPlayer.VideoPlay() {
                    // The animation reads the mediator's current playback position as its clock.
                    @Override
                    public long getTime() {
                        return (long) currentPosition;
                    }
                });
            }
            startTextAnimation();
            // In the guide, the timeline step starts right away for stickers; text-only overlays
            // start it after the dialog. Outside the guide, the idle countdown begins.
            if(_Tracker.isGuide){
                if(!isTextOnly){
                    _Tracker.startGuideTimeLine();
                }
            }else {
                resetEditCompleted();
            }
            if(animation!=null){
                animation.setMirror(isMirror);
            }
            if(this.text!=null){
                this.text.setMirror(isMirror);
            }
            // Face overlays try to attach to a face at the cursor position immediately.
            if(this.data.type==1){
                trackFace(_Tbar.getProgress());
            }

        }
        // Converts between simplified and traditional Chinese depending on the font type.
        private void setTextOnDIYOverlay(String str) throws IOException {

            // Empty strings return without touching the text view. IOException from the converter
            // propagates, so callers set the raw text instead.
            if(TextUtils.isEmpty(str)){
                return ;
            }
            int fonttype=fontManager.getFontType(id);
            if(fonttype==3){
                str = JChineseConvertor.getInstance(view.getContext()).s2t(str);
            }else if(fonttype==2){
                str = JChineseConvertor.getInstance(view.getContext()).t2s(str);
            }
            text.setText(str);
        }
        public void setIdAndTime(long time){
            this.addTime=time;
        }
        public boolean getMirror(){
            return isMirror;
        }
        public boolean isTracked(){
            return isTrack;
        }
        public int getTrackId(){
            return trackId;
        }
        public long getId(){
            return id;
        }
        public long getAddTime(){
            return addTime;
        }
        /**
         * Looks for the face at a time in milliseconds and moves the view onto it. A known trackId
         * makes the detector follow that face. The first successful match stores the detector's
         * face id, so later frames follow the same face.
         */
        public boolean trackFace(long timestamp){
            if(_FDClient==null){
                return false;
            }
            TrackDetector3 detector;
            if(trackId!=-1){
                detector =new TrackDetector3(_FDClient,480 ,_Tbar.getWidth(),trackId);
            }else {
                detector =new TrackDetector3(_FDClient,480 ,_Tbar.getWidth());
            }

            if(detector.detectFace(data,TimeUnit.MILLISECONDS.toNanos(timestamp))){
                if(detector.faceId!=-1){
                    trackId=detector.faceId;
                }
                setVisibility(View.VISIBLE);
                view.trackFace2(detector);
                return true;
            }else {
                // After a miss, the overlay hides only when it is tracked and its edit is closed,
                // so it stays visible while the user positions it.
                if(isTrack&&isEditCompleted()){
                    setVisibility(View.GONE);
                }
                return false;
            }
        }
        private boolean hasFace(long timestamp){
            return _FDClient.haveFace(TimeUnit.MILLISECONDS.toNanos(timestamp));
        }
        // Samples the first 500 ms after start for a detected face.
        private boolean trackFaceIfNeed(long start){
            // Checks nine instants, start + 500*i/8 for i from 0 to 8 with integer division: 0,
            // 62, 125, 187, 250, 312, 375, 437 and 500 ms after start.
            for(int i=0;i<9;i++){
                if(hasFace(start+500*i/8)){
                    return true;
                }
            }
            return false;
        }
        public boolean isTextOnly(){
            return isTextOnly;
        }
        public void setText(String s) {
            if(text==null){
                return ;
            }
            text.setText(s);
        }
        public void setTextColor(int color){
            if(text==null){
                return ;
            }
            text.setTextColor(color);
        }
        public void setTextStrokeColor(int textStrokeColor){
            if(text==null){
                return ;
            }
            text.setTextStrokeColor(textStrokeColor);
        }
        public void setTypeface(Typeface typeface){

            // After the typeface changes, the font id follows the font saved for this asset id
            // when one exists.
            if(text!=null){
                text.setTypeface(typeface);
                long fd = fontManager.getFontIdValue(id);
                if(fd!=-1){
                    fontId=fd;
                }
            }
        }
        public void refreshTypeface(){
            // When the current font no longer exists, it falls back to the asset id for text-only
            // overlays or to the config font, then reapplies the typeface.
            if(text!=null&&!fontManager.isFontExit(fontId)){
                if(isTextOnly()){
                    fontId=id;
                }else {
                    fontId=data.fontId;
                }
                text.setTypeface(fontManager.getTypefaceByFont(fontId));
            }
        }
        public void setTextEditEnable(){
            textEdit.setEnabled(true);
        }

        public void resore(){
            view.resore();
            trans.setVisibility(View.VISIBLE);
            textEdit.setVisibility(View.VISIBLE);
        }

        public String getContentUri() {
            return uri;
        }

        public boolean contentContains(float x, float y) {
            return view.contentContains(x, y);
        }

        /**
         * Delegates to the edit bar, which exists once setData has finished.
         */
        public boolean isEditCompleted() {
            return bar.isEditCompleted();
        }

        public void setActivated(boolean activated) {
            view.setActivated(activated);
        }

        private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener{
            boolean shouldDrag = true;
            float mPosX;
            float mPosY;

            boolean shouldDrag(){
                return shouldDrag;
            }
            public void allowDrag(boolean drag){
                shouldDrag=drag;
            }
            @Override
            public boolean onDown(MotionEvent event) {
                Log.d("MOVE","onDown ("+event.getX()+" : "+event.getY()+")");
                if(!isEditCompleted() && view.contentContains(event.getX(),event.getY())){
                    shouldDrag=true;
                }else{
                    shouldDrag=false;
                }
                mPosX=0;
                mPosY=0;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d("MOVE","onShowPress");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                Log.d("MOVE","onFling");
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("MOVE","onSingleTapConfirmed");
                Log.d("MOVE","onSingleTapUp");
                // Not dragging: the topmost visible overlay under the tap, found by walking
                // children from last to first, becomes the edit target. It reopens only when its
                // edit was closed. A tap on empty space closes the open edit.
                if(!shouldDrag){
                    boolean outside=true;
                    int count = video.getChildCount();
                    for(int i=count-1;i>=0;i--){
                        final DynamicImageController c = (DynamicImageController) video.getChildAt(i).getTag();
                        if(c.isVisible() && c.contentContains(e.getX(),e.getY())){
                            outside=false;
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
                    if(outside && currentEdit!=null&& !currentEdit.isEditCompleted()){
                        currentEdit.editTimeCompleted();
                    }
                }else if(!isEditCompleted()) {
                    Collection<DynamicImageController> values = controllers.values();
                    Iterator<DynamicImageController> iterator = values.iterator();
                    while (iterator.hasNext()){
                        DynamicImageController c = iterator.next();
                        if(c.isVisible()&&c.contentContains(e.getX(),e.getY()) && c!=DynamicImageController.this){
                            DynamicImageController.this.editTimeCompleted();
                            currentEdit=c;
                            if(c.isEditCompleted()){
                                stop();
                                c.editTimeStart();
                            }
                            break;
                        }
                    }
                }else{
                    stop();
                    DynamicImageController.this.editTimeStart();
                }
                resetEditCompleted();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("MOVE","onDoubleTap");
                // Double tap opens the text dialog only for an overlay being dragged, that is, one
                // open for editing.
                if (shouldDrag()) {
                    _Tracker.onDoubleTap(view);
                    showInputText();
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.d("MOVE","onDoubleTapEvent");
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if(shouldDrag()){
                    // Zero marks that no scroll point is known yet, so the gesture's down point
                    // seeds it.
                    if(mPosX==0||mPosY==0){
                        mPosX=e1.getX();
                        mPosY=e1.getY();
                    }
                    final float x = e2.getX();
                    final float y = e2.getY();

                    // Moves by the change since the previous event. A finger going from x 100 to
                    // 112 shifts the content by 12.
                    view.moveContent(x - mPosX, y - mPosY);
                    int id = findFaceIdWhenImageMoved();
                    // Records whether the overlay left every face. editTimeCompleted uses this to
                    // turn tracking off.
                    if(id<0){
                        isOutofTrack =true;
                    }else{
                        isOutofTrack=false;
                    }

                    mPosX=x;
                    mPosY=y;
                }
                Log.d("MOVE","onScroll shouldDrag : "+shouldDrag+" x : "+mPosX+" y : "+mPosY+" dx : "+dx+" dy : "+dy);
                resetEditCompleted();
                return false;
            }

            // Returns the id of the face the moved overlay lies on, or -1.
            private int findFaceIdWhenImageMoved(){
                // Takes the faces at the cursor time. One TrackDetector2 is created lazily from
                // the first face's width and reused for each later face and call. The first face
                // whose tracked area contains the view centre gives the id.
                FaceSet fs = _FDClient.getFrontFaceSet(TimeUnit.MILLISECONDS.toNanos(_Tbar.getProgress()));
                if(fs==null || fs.faces==null || fs.faces.length==0){
                    return -1;
                }
                float[] center = view.getCenter();
                for(Face f : fs.faces){
                    if(faceDetector==null){
                        faceDetector =new TrackDetector2(f.width,_Tbar.getWidth());
                    }
                    faceDetector.detectFace(data, f.keyPoint);

                    if(!faceDetector.isOutofTrack(center[0],center[1])){
                        return f.id;
                    }
                }
                return -1;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only restarts the idle countdown.
                Log.d("MOVE","onLongPress");
                resetEditCompleted();
            }
        }
        private final MyOnGestureListener gestureListener =new MyOnGestureListener();

        /**
         * Pausing first stops the text polling runnable. removeDIYOverlay then saves the remaining
         * overlays, and the bar is taken off the timeline last.
         */
        public void removeDynamicImage(){
            pauseAnimation();
            if(_Tracker.isGuide){
                _Tracker.hideGuideMask();
            }
            removeDIYOverlay(view);
            _Tbar.removeEditbar(bar);
        }
        private final View.OnClickListener _CancelOnClickListener =new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Tracker.onClick(v);
                removeDynamicImage();
            }
        };

        private DynamicImage data;
        /**
         * Overlay range on the timeline, in milliseconds.
         */
        private long endTime;
        private long startTime;
        /**
         * Text window in milliseconds, measured on the animation's own position and compared by
         * the text polling runnable.
         */
        private long textBegin;
        private long textEnd;
        private String uri;
        private View cancel;
        private View trans;
        private View textEdit;
        private View mirror;
        private AnimPlayerView animation;
        private TextDynamicLayout text;
        private AbstractEditOverlay view;
        private DynamicEditBar bar;
        private long id;
        private long fontId;
        private long addTime;
        /**
         * Id of the followed face, or -1 before any face has been matched.
         */
        private int trackId=-1;

        /**
         * Vertical position for a tip under this overlay, set in setData.
         */
        private int tipTop;
        private int tipleft;
        public int getTipTop(){
            return tipTop;
        }

        private boolean isTextOnly;

        private boolean isMirror;
        private boolean isTrack;
        /**
         * Set while dragging when the centre lies on no face.
         */
        private boolean isOutofTrack;
        /**
         * Created lazily by the gesture listener and reused for later moves.
         */
        Detector faceDetector;

        /**
         * Sums each frame's maxTime, but any zero maxTime makes the result 0. For example, spans
         * of 1.0 and 2.0 give 3.0, while 1.0 and 0 give 0.
         */
        private float getMaxTime(){
            float all=0.0f;
            for(FrameTime time : data.timeArry){
                if(time.maxTime==0){
                    all=0;
                    break;
                }else{
                    all+=time.maxTime;
                }
            }
            return all;
        }
        /**
         * Sums the frames' minTime values, in seconds like the config.
         */
        private float getMinTime(){
            float all=0.0f;
            for(FrameTime time : data.timeArry){
                all+=time.minTime;
            }
            return all;
        }
        /**
         * Creates a bar for a new overlay, passing -1 where resoreTimeline passes a pixel start.
         * The times the bar picks are read back, and editing opens at once.
         */
        private void addEditbar2Timeline(){
            bar=_Tbar.newEditbar(-1, getMaxTime(), getMinTime(), data.du, data.pExtend,false, AnimationDurationListener);
            bar.setSeekListener(new TimelineBar.SeekToNextPosition() {
                @Override
                public void seekToNextPosition(float progress) {
                    onSeekToNextPosition(progress);
                }
            });

            bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {
                @Override
                public void completedEditBar() {
                    if(_Tracker.isGuide){
                        return;
                    }
                    resetEditCompleted();
                }
            });

            bar.setGuideListwener(new TimelineBar.GuideTimeline() {
                @Override
                public void guideCompleted() {
                    // When the guide finishes on this bar, the tracker is told once and guide mode
                    // ends.
                    _Tbar.setEditbarGuide(false);
                    if(_Tracker.isGuide){
                        _Tracker.onEditBarCompleted();
                        _Tracker.isGuide =false;
                    }
                }
                @Override
                public void guideStart() {
                    _Tbar.setEditbarGuide(true);
                }
            });
            long start=bar.getStartTime();
            long end=bar.getEndTime();
            initAnimationTime(start, end);
            editTimeStart();
        }

        /**
         * Called when the bar's range changes. The animation's play range and the text window are
         * updated. A face overlay whose start moved searches for a face at the new start.
         */
        private final TimelineBar.InitAnimationDuration AnimationDurationListener =new TimelineBar.InitAnimationDuration() {
            @Override
            public void initAnimationDuration(long startTime, long endTime) {
                    Log.d("DURATION", "startAnimation : " + startTime + " end : " + endTime);
                    if (animation != null) {
                        animation.setPlayTime(startTime, endTime);
                    }
                    if(startTime!=DynamicImageController.this.startTime && DynamicImageController.this.data.type==1){
                        trackFace(startTime);
                    }
                    DynamicImageController.this.initAnimationTime(startTime, endTime);
            }
        };
        public void resoreTimeline(){
            // Converts the saved start into a bar offset. For example, 2000 of a 10000 duration on
            // a 600-pixel bar gives 120.
            float start=(float)startTime*_Tbar.getWidth()/_Tbar.getDuration();
            bar=_Tbar.newEditbar(start,getMaxTime(), getMinTime(), (endTime-startTime)/1000f, data.pExtend, true, AnimationDurationListener);
            bar.setSeekListener(new TimelineBar.SeekToNextPosition() {
                @Override
                public void seekToNextPosition(float progress) {
                    onSeekToNextPosition(progress);
                }
            });
            bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {
                @Override
                public void completedEditBar() {
                    if(!_Tracker.isGuide){
                        return;
                    }
                    resetEditCompleted();
                }
            });
            // A restored bar starts closed: the main timeline is enabled, the view is activated
            // and dragging is off.
            _Tbar.setEnabled(true,4);
            setActivated(true);
            gestureListener.allowDrag(false);
        }

        /**
         * Opens editing. The bar enters edit mode, face overlays decide tracking from the first
         * 500 ms, the buttons and dotted frame are enabled, and the view is raised to the top. The
         * main timeline is disabled while the bar is edited.
         */
        public void editTimeStart(){
            bar.editStart();
            long start=bar.getStartTime();
            if(data.type==1){
                isTrack = trackFaceIfNeed(start);
            }
            setActivated(false);
            cancel.setEnabled(true);
            trans.setEnabled(true);
            textEdit.setEnabled(true);
            mirror.setEnabled(true);
            view.setDottedFrameActivied(true);
            ViewUtil.bringToFront(view);
            _Tbar.setEnabled(false,5);
            gestureListener.allowDrag(true);
        }

        /**
         * Closes editing. Tracking holds only if the drag ended on a face and one appears near the
         * start. The cursor jumps to the start, and the bar's final range becomes the animation
         * and text times.
         */
        public void editTimeCompleted(){
            _Tbar.setEnabled(true,6);
            long start = bar.getStartTime();
            long end = bar.getEndTime();
            if(data.type==1){
                isTrack = !isOutofTrack && trackFaceIfNeed(start);

            }
            _Tbar.setProgress(start);
            initAnimationTime(start, end);
            setActivated(true);
            cancel.setEnabled(false);
            trans.setEnabled(false);
            textEdit.setEnabled(false);
            mirror.setEnabled(false);
            view.setDottedFrameActivied(false);
            gestureListener.allowDrag(false);
            bar.editCompleted();
        }

        /**
         * Places the text window inside the range. Text-only overlays, and ranges more than 100 ms
         * shorter than the config duration, show text over the whole range. Longer ranges keep the
         * config's lead-in and tail. For example, du 3 s, tBegin 0.5 and tEnd 2.5 with a 5000 ms
         * range give textBegin 500 and textEnd 500 + (5000 - 500 - 500) = 4500.
         */
        public void initAnimationTime(long start, long end) {
            this.startTime = start;
            this.endTime = end;
            long playTime =  endTime-startTime;
            long defaultDuration = (long)(data.du*1000);
            if (isTextOnly) {
                this.textBegin = 0;
                this.textEnd = playTime;
            } else if (playTime >= defaultDuration - 100) {
                long textBegin1 = (long) (data.tBegin * 1000);
                long textEnd1 = (long) (defaultDuration - data.tEnd * 1000);
                this.textBegin = (long) (data.tBegin * 1000);
                this.textEnd = this.textBegin + (playTime - textBegin1 -textEnd1);
            } else {
                this.textBegin = 0;
                this.textEnd = playTime;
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
            if (this.animation != null)
                this.animation.setPreview(preview);
        }

        public void stopAniamtiom(){
            if(animation != null){
                animation.stop();
            }
            stopTextAnimation();
        }

        public void pauseAnimation(){
            if(animation != null){
                animation.pause();
            }
            stopTextAnimation();
        }

        public void startAnimation(){
            if(animation != null){
                animation.start();
            }
            startTextAnimation();
        }
        /**
         * Showing resumes the animation and re-shows a bar left open. That open bar disables the
         * main timeline and hides its cursor. Hiding pauses and hides only a bar still open.
         */
        public void onCheckedChange(boolean yes){
            if(yes){
                startAnimation();
                if(!bar.isEditCompleted()){
                    bar.setVisibility(View.VISIBLE);
                    _Tbar.setEnabled(false,7);
                    _Tbar.setProgressVisible(false);
                }
            }else{
                pauseAnimation();
                if(!bar.isEditCompleted()){
                    bar.setVisibility(View.GONE);
                }
            }
        }
        public boolean isVisible(){
            return view.getVisibility()==View.VISIBLE;
        }
        public void setVisibility(int visibility){
            view.setVisibility(visibility);
        }

        public void setEnabled(boolean enabled){
            view.setEnabled(enabled);
        }

        // Shows the overlay while the position lies in its time range, with a 10 ms tolerance.
        public void onVisiable(float progress){
            // For example, with a range of 1000 to 3000, the overlay hides at 989 and shows at
            // 990.
            if(progress<startTime-10||progress>endTime+10){
                setVisibility(View.GONE);
                pauseAnimation();
                return ;
            }
            setVisibility(View.VISIBLE);
            // Tracked face overlays also hide when no face is found at this time.
            if (data.type == 1 && isTrack) {
                if(trackFace((long)progress)){
                    setVisibility(View.VISIBLE);
                }else{
                    setVisibility(View.GONE);
                }
            }else{
                setVisibility(View.VISIBLE);
            }
            startAnimation();
        }

        public void startTextAnimation(){
            // Text-only overlays have no animation clock, so they never poll. The isTextStop check
            // keeps a second start from posting another runnable, and removeCallbacks clears any
            // leftover post.
            if(text!=null&&!isTextOnly){
                if(isTextStop){
                    isTextStop =false;
                    view.removeCallbacks(textAnimation);
                    view.post(textAnimation);
                }
            }
        }
        public void stopTextAnimation(){
            // Text-only overlays never start polling, so there is nothing to stop.
            if(isTextOnly){
                return ;
            }
            isTextStop =true;
            view.removeCallbacks(textAnimation);
        }
        /**
         * -1 when there is no animation view, which makes the text runnable leave the text
         * visibility unchanged.
         */
        public long getCurrentPosition(){
            if(animation!=null){
                return animation.getCurrentPosition();
            }
            return -1;
        }

        private boolean isTextStop =true;
        // Polls the animation position and shows the text only inside its time window.
        private Runnable textAnimation=new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling itself once stopTextAnimation sets the flag.
                if(isTextStop){
                    return ;
                }
                long position =getCurrentPosition();
                if(position!=-1){
                    if (position < getTextBegin() || position > getTextEnd()) {
                        text.setVisibility(View.GONE);
                    } else {
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Runs again every 100 ms until it is stopped.
                view.postDelayed(this, 100);
            }
        };

        public View getView() {
            return view;
        }

        /**
         * Empty text reads as "" for text-only overlays. Sticker overlays fall back to the
         * config's preset text, which is what gets saved and shown as the dialog hint.
         */
        public CharSequence getText() {
            if(text==null){
                return "";
            }
            if(isTextOnly){
                if(TextUtils.isEmpty(text.getText())){
                    return "";
                }else{
                    return text.getText();
                }
            }else{
                if(TextUtils.isEmpty(text.getText())){
                    return data.pText;
                }else{
                    return text.getText();
                }
            }
        }

        public long getTextFontId() {
            return fontId;
        }

        public int getTextColor() {
            if(text==null){
                return 0;
            }
            return text.getTextColor();
        }

        public int getTextStrokeColor(){
            if(text==null){
                return 0;
            }
            return text.getTextStrokeColor();
        }
        public float getTextStrokeWidth(){
            if(text==null){
                return 0.00f;
            }
            return text.getTextStrokeWidth();
        }
        public int getContentWidth(){
            return view.getContentWidth();
        }
        public int getContentHeight(){
            return view.getContentHeight();
        }
        public float getTextSize() {
            if(text==null) {
                return 0.00f;
            }
            return text.getTextSize();
        }

        /**
         * Returns a new Matrix filled by the view each call, so callers can keep it without it
         * changing later.
         */
        public Matrix getTransform() {
            Matrix matrix=new Matrix();
            view.getTransform(matrix);
            return matrix;
        }
        public Matrix getDotteMatrix(){
            return view.getDotteMatrix();
        }
        public Matrix getFaceTransform(){
            return view.getFaceTransform();
        }
        /**
         * Fills a new Matrix each call, like getTransform.
         */
        public Matrix getFingerTransform(){
            Matrix matrix=new Matrix();
            view.getDragTransformFromFinger(matrix);
            return matrix;
        }
        public float getShowDotteWhenArrivedMin(){
            return view.getShowDotteWhenArrivedMin();
        }

        public void moveContent2Bottom(){
            view.moveToBottom();
        }
        public void moveContent2Top(){
            view.moveToTop();
        }
        private void showInputText() {
            // Only overlays with a text layout can be edited. The view is hidden while the dialog
            // is open, and the dialog's send and dismiss handlers show it again.
            if(text==null){
                return ;
            }
            if(_Tracker.isGuide){
                _Tracker.dismissTip();
            }
            // The bundle carries the current and default colors, the config, the animation path,
            // the id, the mirror flag and the font, so the dialog can preview this overlay.
            Bundle bundle=new Bundle();
            bundle.putString("hint", getText().toString());
            bundle.putInt("color", text.getTextColor());
            bundle.putInt("strokecolor",text.getTextStrokeColor());
            bundle.putInt("d_color",text.getDefaultColor());
            bundle.putInt("d_strokecolor",text.getDefaulStrokeColor());
            bundle.putSerializable("config", data);
            String uri=animation==null?null:animation.getAnimationPath();
            bundle.putString("uri", uri);
            bundle.putLong("overlayId",id);
            bundle.putBoolean("mirror",isMirror);
            bundle.putBoolean("isTextOnly",isTextOnly);
            bundle.putLong("fontId",fontId);
            setTextEditCompleted(false);
            setVisibility(View.GONE);
            DIYOverlayMediator.this.showInputTextDialog(bundle);
        }
        public void setTextEditCompleted(boolean editCompleted){
            Log.d("SHOWTEXT","setTextEditCompleted");
            // Always enables the text edit button again. Only text-only views track the finished
            // state of their text edit.
            setTextEditEnable();
            if(isTextOnly){
                ((TextOnlyEditOverlay) view).setEditCompleted(editCompleted);
                text.setEditCompleted(editCompleted);
            }
        }

        // Removes an empty text-only overlay and reports whether it did so.
        public boolean isTextOnlyEmpty(){
            // Returning true also means the overlay is already gone, so the dismiss handler skips
            // its follow-up steps.
            if(isTextOnly && TextUtils.isEmpty(getText())){
                removeDynamicImage();
                return true;
            }
            return false;
        }
    }

    /**
     * Operations a guided walkthrough provides for this editor: timeline step start, tip and mask
     * dismissal, edit bar completion and a completion check.
     */
    public interface DIYOverlayGuide {
        public void startGuideTimeLine();
        public void dismissTip();
        public void hideGuideMask();
        public void onEditBarCompleted();
        public boolean isGuideCompleted();
    }
}
