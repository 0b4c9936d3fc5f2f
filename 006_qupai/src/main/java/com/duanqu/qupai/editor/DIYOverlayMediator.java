/*
 * Manages animated and text overlays drawn over a video editor's preview, keeping each overlay's
 * view, its time-range bar on the timeline and the project's saved overlay list in step. The outer
 * class listens to player progress and timeline seeks. On each time change it walks the
 * controllers map to show, hide, start or pause every overlay. Each inner controller builds its
 * overlay view from a DynamicImage config scaled from a 640-unit space to the timeline width, adds
 * an edit bar and handles gestures, text editing and face tracking. Overlays are written back to
 * the project client as descriptors, and a 3-second delayed runnable ends the current overlay's
 * edit mode unless the text dialog is open.
 */
package com.duanqu.qupai.editor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Diy动画处理类
 *
 */
public class DIYOverlayMediator extends EditParticipant {

    private VideoEditFragment2 root;
    private FrameLayout dynamicLayout;
    private FrameLayout video;
    /**
     * Play/pause toggle for the preview; its activated state is set while overlays are playing and
     * cleared when paused.
     */
    ImageView preview;
    private TimelineBar _Tbar;

    /**
     * True while the preview is not playing. The progress callback returns early when it is set,
     * so player progress does not move the timeline or the overlays.
     */
    private boolean pause = true;
    /**
     * Counter handed out as the view id of each new overlay and incremented each time; that id is
     * also the overlay's key in controllers.
     */
    private int order;
    private ProjectClient _Client;
    private ProjectPlayerControl _Player;
    /**
     * Overlay most recently added or selected. Edit-aware refreshes leave it alone while it is
     * still being edited, and the 3-second timer completes its edit.
     */
    DynamicImageController currentEdit;

    private TrackLineView track;
    private DIYOverlayChooserMediator2 diyChosserMediator;

    private FaceDetectClient _FDClient;

    /**
     * Overlays keyed by their view id and sorted in ascending id order, so iteration follows the
     * order in which they were created.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, DynamicImageController> controllers = new TreeMap<Integer, DynamicImageController>(new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            return lhs - rhs;
        }
    });
    /**
     * Set once the project's saved overlays have been loaded. It stops them loading twice and
     * stops writing the overlay list back before anything was loaded.
     */
    private boolean isResoreDiyAnimation;
    /**
     * Current playback position in seconds; multiplied by 1000 wherever overlays need
     * milliseconds.
     */
    private float currentPosition;
    FontManager fontManager;

    final EditorTracker _Tracker;

    /**
     * Wires up the tracker, the timeline, the preview button and the overlay chooser. It registers
     * the progress callback last, after _Player has been assigned.
     */
    public DIYOverlayMediator(VideoEditFragment2 fragment, View rootView, ProjectClient client, ProjectPlayerControl player, EditorTracker tracker, EditorComponent comp, FontManager font) {

        root = fragment;
        _Tracker = tracker;
        _Tracker.onCreateView(rootView, this);
        _Tbar = new TimelineBar(_Tracker);

        dynamicLayout = (FrameLayout) rootView.findViewById(R.id.dynamic);
        video = (FrameLayout) rootView.findViewById(R.id.dynamic_image);
        preview = (ImageView) rootView.findViewById(R.id.preview);
        track = (TrackLineView) rootView.findViewById(R.id.track_line);
        _Tbar.onCreateView(rootView.findViewById(R.id.timelinebar));
        // A timeline seek stops the player at that time and leaves the preview paused, then
        // refreshes overlays with the edit-aware variant, so the overlay being edited keeps its
        // edit state.
        _Tbar.setSeekListener(new TimelineBar.SeekToNextPosition() {
            @Override
            public void seekToNextPosition(float time) {
                currentPosition = time;
                _Player.stopAt(time);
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

        // When the chooser finishes with an edit bar, the 3-second completion timer restarts,
        // except in guide mode.
        diyChosserMediator = new DIYOverlayChooserMediator2(rootView.findViewById(R.id.effect_list_diy_animation), rootView.findViewById(R.id.tab_group_effect_chooser), _OnDIYItemClickListener, new TimelineBar.CompletedEditBarDelay() {
            @Override
            public void completedEditBar() {
                if (_Tracker.isGuide) return;
                resetEditCompleted();
            }
        }, _Tracker, comp);

        _Client = client;
        _Player = player;
        fontManager = font;

        _Player.setOnProgressCallback(progressListener);

    }

    public void setDIYOverlayChooseController(DIYOverlayChooserMediator2 chooser) {
        this.diyChosserMediator = chooser;
    }

    public void setFacesDetection(FaceDetectClient st) {
        this._FDClient = st;
    }

    /**
     * Records the position even while paused, so a later refresh uses the latest time. Only during
     * playback does it advance the timeline and overlays. Example: time_nano 2,500,000,000 gives
     * 2.5 s and setProgress(2500).
     */
    private final ProjectPlayer.OnProgressCallback progressListener = new ProjectPlayer.OnProgressCallback() {
        @Override
        public void onProgress(ProjectPlayer stage, long time_nano) {
            currentPosition = TimeUnitUtil.nanosToSeconds(time_nano);
            if (pause) return;
            _Tbar.setProgress((long) (currentPosition * 1000));
            playDynamicImage();
        }
    };


    public VideoEditFragment2 getFragment() {
        return root;
    }

    public DIYOverlayChooserMediator2 getDIYOverlayMediator() {
        return diyChosserMediator;
    }

    public TimelineBar getTimelineBar() {
        return _Tbar;
    }

    /**
     * Converts the current position from seconds to milliseconds for the edit-aware refresh.
     */
    private void playDynamicImageOnEdit() {
        playDynamicImageOnEdit((long) (currentPosition * 1000));
    }

    /**
     * Refreshes every overlay for the given millisecond time. The current edit is refreshed only
     * if its edit is already complete, so an open edit session keeps its state. Every other
     * overlay is forced out of edit mode before its visibility is evaluated.
     */
    private void playDynamicImageOnEdit(long time) {
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            if (c == currentEdit) {
                if (c.isEditCompleted()) c.onVisiable(time);
                continue;
            }
            if (!c.isEditCompleted()) c.editTimeCompleted();
            c.onVisiable(time);
        }

    }


    private void playDynamicImage() {
        playDynamicImage((long) (currentPosition * 1000));
    }

    /**
     * Unlike the edit-aware variant, this forces every overlay out of edit mode, including
     * currentEdit, and then shows or hides each one for the given millisecond time.
     */
    private void playDynamicImage(long time) {
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            if (!c.isEditCompleted()) c.editTimeCompleted();
            c.onVisiable(time);

        }
    }

    /**
     * Sets the preview flag on every overlay's animation player; overlays without one ignore it.
     */
    private void isPreviewDIYAnimation(boolean preview) {
        Collection<DynamicImageController> values = controllers.values();
        for (DynamicImageController c : values) {
            c.setAnimationPreview(preview);
        }
    }

    /**
     * Walks the container's child views rather than the map, reading each child's controller from
     * the tag that setData sets. Showing resumes the overlays. Hiding pauses them and also
     * replaces the project's overlay list with a snapshot in child-view order.
     */
    private void changeAllDynamicImage(boolean visible) {
        ArrayList<DIYOverlayDescriptor> diyOverlays = new ArrayList<>();
        int count = video.getChildCount();
        for (int i = 0; i < count; i++) {
            DynamicImageController c = (DynamicImageController) video.getChildAt(i).getTag();
            c.onCheckedChange(visible);
            if (!visible) {
                Log.d("TRANSFORM", "save transform : " + c.getTransform().toString());
                diyOverlays.add(generateDynamicImageDescriptor(c));
            }
        }
        if (!visible) _Client.setDIYOverlays(diyOverlays);
    }

    /**
     * Turns an overlay's current state into a descriptor. The stored path drops the last segment
     * of the content URI, so ".../pkg/content.mkv" becomes ".../pkg", and the restore constructor
     * appends "/content.mkv" again. The URI must contain a '/', otherwise substring throws.
     */
    private DIYOverlayDescriptor generateDynamicImageDescriptor(DynamicImageController c) {
        String path = c.getContentUri();
        Log.d("TRANSFORM", "startAnimation : " + c.getStartTime() + " end : " + c.getEndTime());
        DIYOverlayDescriptor dod = new DIYOverlayDescriptor(path.substring(0, path.lastIndexOf("/")),
                c.getTransform(), c.getText().toString(), c.getTextColor(),
                c.getTextFontId(), c.getStartTime(),
                c.getEndTime(),
                c.getOverlayId(),
                c.getMirror());
        // These fields are not constructor arguments, so they are copied onto the descriptor
        // afterwards.
        dod.textStrokeColor = c.getTextStrokeColor();
        dod.textWidth = c.getContentWidth();
        dod.textHeight = c.getContentHeight();
        dod.id = c.getId();
        dod.mirror = c.getMirror();
        dod.isTrack = c.isTracked();
        dod.timeStamp = c.getAddTime();
        dod.dotteMatrix = c.getDotteMatrix();
        dod.facetransform = c.getFaceTransform();
        dod.showDotteWhenArrivedMin = c.getShowDotteWhenArrivedMin();

        return dod;
    }

    /**
     * Activation first loads saved overlays once, then seeks the player to the timeline's progress
     * and shows overlays for that time before resuming them. Deactivation saves only when overlays
     * were loaded, stops the preview, pauses the overlays and restarts the player for normal
     * playback.
     */
    @Override
    public void setActive(boolean value) {

        if (value) {
            Log.d("DiyAnimation", "size:" + controllers.size());
            pause = true;
            _Tracker.trackOverlayEditorActivate();

            dynamicLayout.setVisibility(View.VISIBLE);
            preview.setActivated(false);
            preview.setVisibility(View.VISIBLE);
            _Tbar.setEnabled(true, 0);
            _Tbar.checkedChangeVisable(true);
            if (!isResoreDiyAnimation) {
                initDIYAnimation();
            }
            // Timeline progress is in milliseconds and the player takes seconds; for example 1500
            // becomes 1.5.
            float current = _Tbar.getProgress();
            _Player.stopAt(current / 1000);
            currentPosition = current / 1000;
            playDynamicImage();
            startDIYOverlay();
            _Tbar.setProgressVisible(true);
            changeAllDynamicImage(true);
            if (!_Tracker.isGuide) postEditCallBack();
            diyChosserMediator.showMorePasterGuide();
            diyChosserMediator.refreshCategory();
        } else {
            pause = true;
            diyChosserMediator.dismissTip();
            preview.setActivated(true);
            preview.setVisibility(View.GONE);
            _Tbar.setEnabled(false, 2);
            // Saving only after a load keeps a session that never loaded overlays from overwriting
            // the project's list with an empty one.
            if (isResoreDiyAnimation) {
                changeAllDynamicImage(false);
            }
            stop();
            pauseDIYOverlay();
            _Player.start();
            dynamicLayout.setVisibility(View.GONE);
            removeEditCallBack();
            _Tbar.checkedChangeVisable(false);
        }
    }

    @Override
    public void scrollTo(long uid) {

    }

    /**
     * A tap outside the overlays ends an in-progress edit, unless the text dialog is open. With
     * the dialog open it also returns before the timer is restarted.
     */
    @Override
    public void onClick(View v) {
        if (_Tracker.isGuide) return;
        _Tracker.dismissTip();
        if (currentEdit!=null&&!currentEdit.isEditCompleted()&&!isShowTextDialog) {
            currentEdit.editTimeCompleted();
        }
        if(isShowTextDialog) return;
        resetEditCompleted();

    }

    /**
     * Removing before posting keeps at most one pending completion, so each interaction pushes the
     * 3-second deadline forward.
     */
    private void resetEditCompleted() {
        removeEditCallBack();
        postEditCallBack();

    }

    /**
     * Needs the fragment's view to post to; it does nothing once that view is gone.
     */
    private void postEditCallBack() {
        if (root.getView() == null) return;
        root.getView().postDelayed(completedEditImage, 3000);
    }

    private void removeEditCallBack() {
        if (root.getView() == null) return;
        root.getView().removeCallbacks(completedEditImage);
    }

    /**
     * Fires 3 seconds after the last interaction and ends the current overlay's edit mode. It does
     * nothing in guide mode or while the text dialog is open.
     */
    private final Runnable completedEditImage = new Runnable() {

        @Override
        public void run() {
            if (_Tracker.isGuide) return;
            if (!isShowTextDialog) {
                if (currentEdit != null && !currentEdit.isEditCompleted()) currentEdit.editTimeCompleted();
            }
        }
    };

    /**
     * Any in-progress edit is completed before the preview toggles, so the edited range is fixed
     * before playback.
     */
    public void startPreview(View v) {

        if (currentEdit != null && !currentEdit.isEditCompleted()) {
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
     * Clearing pause lets the progress callback drive the timeline and overlays.
     */
    public void start() {
        _Player.start();
        isPreviewDIYAnimation(true);
        pause = false;
        _Tbar.start();
        preview.setActivated(true);
    }

    /**
     * pause is set first so that progress callbacks still arriving are ignored.
     */
    public void stop() {
        pause = true;
        _Player.stop();
        isPreviewDIYAnimation(false);
        _Tbar.stop();
        preview.setActivated(false);
    }

    public void onTouch(MotionEvent ev) {
        _Tracker.trackTouch(ev);
    }

    @Override
    public void onStart() {
        postEditCallBack();
        fontManager.init(root.getActivity());
    }

    /**
     * Refreshes overlays only when playback was running and no guide or text dialog is active.
     */
    @Override
    public void onResume() {
        if (!_Tracker.isGuide && !isShowTextDialog && !pause) playDynamicImage();
    }

    /**
     * Sets the loaded flag, then rebuilds a controller for each saved descriptor, skipping any
     * whose config cannot be read. Each controller constructor adds its own view and timeline bar,
     * so only the map entry is added here.
     */
    private void initDIYAnimation() {

        isResoreDiyAnimation = true;
        SceneFactory.Client scene_client = _Client.getSceneFactory().getClient();

        for (DIYOverlayDescriptor dod : _Client.getDIYOverlays()) {
            DynamicImage conf = scene_client.readDIYAnimation(dod.uri);
            Log.d("TRANSFORM", "resore transform : " + dod.transform.toString());
            if (conf == null) continue;
            DynamicImageController controller = new DynamicImageController(track, _FDClient, conf, dod);
            controller.setIdAndTime(dod.id, dod.timeStamp);
            controllers.put(controller.getView().getId(), controller);
        }

    }

    /**
     * Called from an overlay's edit bar. It uses seek rather than stopAt and the edit-aware
     * refresh, so the overlay being edited stays in edit mode.
     */
    public void onSeekToNextPosition(float time) {
        currentPosition = time;
        _Player.seek(time);
        playDynamicImageOnEdit();
    }

    /**
     * Clears currentEdit whichever view is removed, then persists the remaining overlays and
     * re-enables the timeline.
     */
    public void removeDIYOverlay(View view) {
        video.removeView(view);
        controllers.remove(view.getId());
        currentEdit = null;

        updateDIYOverlay();
        _Tbar.setEnabled(true, 3);
        _Tbar.setProgressVisible(true);
    }

    private void pauseDIYOverlay() {

        for (DynamicImageController c : controllers.values()) {
            c.pauseAnimation();
        }

    }

    private void startDIYOverlay() {
        for (DynamicImageController c : controllers.values()) {
            c.startAnimation();
        }
    }

    @Override
    public void onPause() {
        pauseDIYOverlay();
        diyChosserMediator.dismissTip();
    }

    @Override
    public void onStop() {
        removeEditCallBack();

    }

    public void onDestroy() {
        _Tracker.dismissTip();
    }


    /**
     * An unfinished current edit is discarded: it is completed and then removed. If the asset's
     * config cannot be read, nothing is added. Otherwise the new controller has already placed its
     * view and bar during construction and becomes the current edit.
     */
    public void onItemClick(AssetInfo asset) {
        if (currentEdit != null && !currentEdit.isEditCompleted()) {
            currentEdit.editTimeCompleted();
            currentEdit.removeDynamicImage();
        }
        SceneFactory.Client scene_client = _Client.getSceneFactory().getClient();
        DynamicImage data = scene_client.readDIYAnimation(asset.getContentURIString());
        Log.d("DIYOVERLAY", asset.getContentURIString() + " data : " + (data == null));
        if (data == null) return;

        DynamicImageController controller = new DynamicImageController(track, _FDClient, data, asset.getID(), asset.getContent().getMediaURIString());

        controller.setIdAndTime(asset.getID(), System.currentTimeMillis());
        controllers.put(controller.getView().getId(), controller);
        currentEdit = controller;
    }

    /**
     * Completes any open edit first so its bar times are final. With no overlays it writes an
     * empty list, but only if overlays were loaded. Otherwise it saves one descriptor per
     * container child, in child order.
     */
    public void updateDIYOverlay() {
        if (currentEdit != null && !currentEdit.isEditCompleted()) {
            currentEdit.editTimeCompleted();
        }

        ArrayList<DIYOverlayDescriptor> diyOverlays = new ArrayList<>();
        if (controllers.size() == 0) {
            if (isResoreDiyAnimation) _Client.setDIYOverlays(diyOverlays);
            return;
        }
        int count = video.getChildCount();
        for (int i = 0; i < count; i++) {
            DynamicImageController c = (DynamicImageController) video.getChildAt(i).getTag();

            diyOverlays.add(generateDynamicImageDescriptor(c));
        }
        _Client.setDIYOverlays(diyOverlays);
    }

    /**
     * dialog
     */
    TextDialog dialog;
    /**
     * True from the moment the text dialog is shown until it is dismissed; it suppresses the
     * completion timer, outside-tap completion and the resume refresh.
     */
    private boolean isShowTextDialog;
    /**
     * Request code under which the dialog targets the editor fragment.
     */
    private static final int TEXT_EDIT_DIALOG = 1;

    /**
     * Shows the text dialog for the current overlay. Dismissal removes an empty text-only overlay
     * as a side effect of isTextOnlyEmpty, otherwise it marks text editing done. In the first
     * guide step, a text-only overlay starts the timeline guide 500 ms later.
     */
    public void showInputTextDialog(Bundle bundle) {
        isShowTextDialog = true;
        dialog = TextDialog.newInstance();
        dialog.setFontManager(fontManager);
        dialog.setTargetFragment(root, TEXT_EDIT_DIALOG);
        dialog.setmOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowTextDialog = false;
                if (currentEdit != null && !currentEdit.isTextOnlyEmpty()) {
                    currentEdit.setTextEditCompleted(true);
                    if (currentEdit.isTextOnly() && _Tracker.isGuide && _Tracker.guideStep == 0 && root.getView() != null) {
                        root.getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (root != null) _Tracker.startGuideTimeLine();
                            }
                        }, 500);
                    }
                }
                diyChosserMediator.setResourcesListener();
                diyChosserMediator.setDIYOverlayResources();
            }

        });
        // Non-empty text applies text, colors and typeface. Empty text removes a text-only
        // overlay. On an animated overlay it still clears the text, after which getText falls back
        // to the config's pText.
        dialog.setOnStateChangeListener(new TextDialog.OnStateChangeListener() {

            @Override
            public void onSendButtonClick(String text, int textColor, int textStrokeColor, Typeface typeface) {
                if (currentEdit != null) {

                    currentEdit.setVisibility(View.VISIBLE);
                    if(!TextUtils.isEmpty(text)){
                        currentEdit.setText(text);
                        currentEdit.setTextColor(textColor);
                        currentEdit.setTextStrokeColor(textStrokeColor);
                        currentEdit.setTypeface(typeface);
                    }else if(currentEdit.isTextOnly()){
                        currentEdit.removeDynamicImage();
                    }else{
                        currentEdit.setText(text);
                        currentEdit.setTextColor(textColor);
                        currentEdit.setTextStrokeColor(textStrokeColor);
                        currentEdit.setTypeface(typeface);
                    }
                }
                dismissActionDialog();
            }

            // Same rule as the send button, but the typeface is not applied.
            @Override
            public void onDismiss(String text, int textColor, int textStrokeColor) {
                if (currentEdit != null) {
                    currentEdit.setVisibility(View.VISIBLE);
                    if(!TextUtils.isEmpty(text)||!currentEdit.isTextOnly()){
                        currentEdit.setText(text);
                        currentEdit.setTextColor(textColor);
                        currentEdit.setTextStrokeColor(textStrokeColor);
                    }else {
                        currentEdit.removeDynamicImage();
                    }
                }
            }

            // Cancelling removes the current overlay entirely, whether it was just added or was
            // being re-edited.
            @Override
            public void onCancel() {
                if (currentEdit != null) currentEdit.removeDynamicImage();
                dismissActionDialog();
            }
        });

        dialog.setArguments(bundle);
        dialog.show(root.getFragmentManager(), "dialog");
        // Stops the completion timer so time spent in the dialog does not end the edit.
        removeEditCallBack();
        _Tracker.setCancelTabGuide();
    }

    public void dismissActionDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    // 点击素材控件
    private HAdapterView.OnItemClickListener _OnDIYItemClickListener = new HAdapterView.OnItemClickListener() {
        // Stops the preview, then either opens the unlock dialog for a locked asset or adds an
        // unlocked asset that has a content URI. An existing dialog tagged "showdialog" is removed
        // in the same transaction before the new one is shown.
        @Override
        public void onItemClick(HAdapterView<?> parent, View view, int position, long id) {
            AssetItemViewMediator mediator = (AssetItemViewMediator) view.getTag();
            AssetInfo asset = mediator.getValue();

            _Tracker.onClick(view, asset);
            if (asset != null) {
                stop();
                if (asset.isLocked()) {
                    DIYShowDialog diydialog = DIYShowDialog.newInstance(asset.getID(), asset.getContent().getMediaURIString());
                    FragmentManager fm = root.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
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
                        DIYOverlayMediator.this.onItemClick(asset);
                    }
                }


            }
        }
    };


    /**
     * One overlay on the video: its edit view with cancel, transform, text and mirror buttons, its
     * timeline edit bar, an optional animation player and text layout, and its millisecond time
     * window.
     */
    class DynamicImageController {

        private String uri;
        private AbstractEditOverlay view;
        private View cancel;
        private View trans;
        private View textEdit;
        private View mirror;
        private final TrackLineView trackLine;

        private DynamicImage data;
        private AnimPlayerView animation;
        private TextDynamicLayout text;
        private DynamicEditBar bar;
        /**
         * startTime and endTime are the overlay's range on the timeline in ms. textBegin and
         * textEnd are the window, relative to the animation's own position, in which the text is
         * shown.
         */
        private long startTime, endTime, textBegin, textEnd;
        private int tipTop, tipleft;
        /**
         * id_2 holds the id passed to setIdAndTime; addTime is the time of adding in epoch
         * milliseconds.
         */
        private long overlayId, id_2;
        private long addTime;
        private boolean isTextOnly;
        private boolean isMirror;
        private FaceDetectClient _FDClient;
        private boolean isTrack;
        private boolean isOutofTrack;
        Detector faceDetector;


        /**
         * Builds no view; a controller made this way has none until setData is called.
         */
        public DynamicImageController(TrackLineView track, FaceDetectClient fdClient) {
            this._FDClient = fdClient;
             trackLine = track;
        }

        /**
         * New overlay: no saved matrices, text or times, and resore false, so setData creates a
         * fresh edit bar and enters edit mode.
         */
        public DynamicImageController(TrackLineView track, FaceDetectClient fdClient, DynamicImage data, long overlayId, String path) {
            this._FDClient = fdClient;
            trackLine = track;
            setData(data, overlayId, path, null, null, null, 0, 0, 0, 0, 0, 0, 0, false);

        }

        /**
         * Restores an overlay from a descriptor. Mirror and track flags are set before setData
         * because setData applies the mirror at its end.
         */
        public DynamicImageController(TrackLineView track, FaceDetectClient fdClient, DynamicImage data, DIYOverlayDescriptor dod) {
            this._FDClient = fdClient;
            trackLine = track;
            isMirror = dod.mirror;
            isTrack = dod.isTrack;
            setData(data, dod.overlayId, dod.uri + "/content.mkv", dod.dotteMatrix, dod.transform, dod.text, dod.textColor, dod.textStrokeColor, dod.start, dod.end, dod.textWidth, dod.textHeight, dod.showDotteWhenArrivedMin, true);
        }


        /**
         * Builds the overlay view and all its bindings, adds it to the container and the timeline,
         * and for a restore reapplies the saved transform, text, colors, size and time range.
         */
        public void setData(DynamicImage data, long overlayId, String path, Matrix dotte, Matrix transform, String lastText, int textColor, int textStrokeColor, long startTime, long endTime, int textWidth, int textHeight, float dotteMin, boolean resore) {

            // Text-only overlays are type 0 configs named "text_sample"; they use a different
            // layout and have no animation player.
            isTextOnly = data.type == 0 && TextUtils.equals(data.n, "text_sample");
            /**dynamicImage*/
            if (isTextOnly) {
                view = (TextOnlyEditOverlay) FontUtil.applyFontByInflate(_Tbar.getView().getContext(), R.layout.qupai_text_edit_overlay, null, false);
            } else {
                view = (EditImageWithPlay) FontUtil.applyFontByInflate(_Tbar.getView().getContext(), R.layout.qupai_edit_overlay, null, false);
            }
            this.overlayId = overlayId;
            cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
            trans = view.findViewById(R.id.btn_edit_overlay_transform);
            textEdit = view.findViewById(R.id.btn_edit_overlay_text);
            mirror = view.findViewById(R.id.btn_edit_overlay_mirror);
            // Mirroring is offered only for overlays that are not text-only.
            mirror.setVisibility(isTextOnly() ? View.GONE : View.VISIBLE);
            view.new RotationScaleBinding(trans);
            cancel.setOnClickListener(_CancelOnClickListener);
            mirror.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _Tracker.onClick(v);
                    resetEditCompleted();
                    if (animation != null) animation.setMirror(!isMirror);
                    if (text != null) text.setMirror(!isMirror);
                    isMirror = !isMirror;

                }
            });
            // The text-edit button exists only for type 0 configs, the only type that builds a
            // text layout.
            textEdit.setVisibility(data.type == 0 ? View.VISIBLE : View.GONE);

            this.data = data;
            uri = path;
            view.setTag(this);
            // Config sizes live in a 640-unit space scaled to the timeline width. Example: width
            // 1080 and data.w 320 give dw = 540.
            int width = _Tbar.getWidth();
            int dw = (int) (data.w / 640.0F * width);
            int dh = (int) (data.h / 640.0F * width);
            view.getContentView().setRotation(data.a);

            if (data.type == 0) {

                // A font recorded for this overlay id wins. Otherwise the config's font name is
                // loaded, with "SentyTEA" mapped to "SentyTEA-Regular".
                Typeface typeface = fontManager.getTypeface(view.getContext(), overlayId);

                if (typeface == null) {
                    String font = TextUtils.equals("SentyTEA", data.tFont) ? "SentyTEA-Regular" : data.tFont;
                    typeface = TypefaceCache.load(_Tbar.getView().getContext(), font);
                }

                TextView v;
                if (isTextOnly) {
                    v = (TextView) view.getContentView();
                } else {
                    v = (TextView) view.findViewById(R.id.content_text);
                }
                // Stroke width is scaled like the sizes; a zero width forces the stroke color to
                // 0.
                float strokeWidth = data.strokeWidth / 640.0F * width;
                int dStrokeColor = (strokeWidth == 0 ? 0 : data.getTextStrokeColor());
                // The layout gets both default and current colors. On restore the current ones
                // come from the saved descriptor, otherwise they equal the defaults.
                text = new TextDynamicLayout(v, typeface
                        , data.getTextColor()
                        , resore ? textColor : data.getTextColor()
                        , dStrokeColor
                        , resore ? textStrokeColor : dStrokeColor
                        , strokeWidth
                        , data.tAngle, data.tSize, isTextOnly);
                text.setVisibility(View.VISIBLE);
                // With no saved text, an animated overlay shows the config's pText and a text-only
                // one stays empty. If the font conversion throws IOException, the unconverted text
                // is set instead.
                if (TextUtils.isEmpty(lastText)) {
                    if (!isTextOnly) {
                        try {
                            setTextOnDIYOverlay(data.pText);
                        } catch (IOException e) {
                            text.setText(data.pText);
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {

                        setTextOnDIYOverlay(lastText);
                    } catch (IOException e) {
                        text.setText(lastText);
                        e.printStackTrace();
                    }
                }

                // The config gives the text box center (tl, tt) and size; these become insets
                // inside the content. Example at width 640: dw = dh = 400, tw = 200, th = 100, tl
                // = 200, tt = 300 give left 100, top 250, right 100, bottom 50.
                if (!isTextOnly) {
                    float tw = data.tWidth / 640.0F * width;
                    float th = data.tHeight / 640.0F * width;
                    float tl = data.tLeft / 640.0F * width;
                    float tt = data.tTop / 640.0F * width;

                    int left = (int) (tl - tw / 2);
                    int top = (int) (tt - th / 2);
                    int right = (int) (dw - (tl + tw / 2));
                    int bottom = (int) (dh - (tt + th / 2));

                    text.setmWidth((int) tw);
                    text.setmHeight((int) th);
                    text.setmTop(top);
                    text.setmLeft(left);
                    text.setmRight(right);
                    text.setmBottom(bottom);
                }
            } else if (data.type == 1) {
                // Face overlays record the config's anchor point, scaled, as the face center.
                view.setFaceCenterX(data.x / 640.0F * width);
                view.setFaceCenterY(data.y / 640.0F * width);
            } else if (data.type == 2) {

            }

            AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();

            // Margins center the content on the config's (x, y). Example at width 640: x = 320 and
            // dw = 200 give leftMargin 220.
            int leftMargin = (int) (data.x / 640.0F * width - dw / 2);
            int topmargin = (int) (data.y / 640.0F * width - dh / 2);

            // The tip sits just below the content, and horizontally in the middle after its left
            // padding.
            tipTop = dh + topmargin + view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_top);
            tipleft = (width - view.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_left)) / 2;

            if (!isTextOnly) {
                ((EditImageWithPlay) view).setContent_width(dw);
                ((EditImageWithPlay) view).setContent_height(dh);
                // The dotted-frame threshold is lowered to the smaller content side when that side
                // is below it.
                float showDotteWidth = view.getShowDotteWhenArrivedMin();
                int min = Math.min(dw, dh);
                if(min<showDotteWidth) view.setShowDotteWhenArrivedMin(min);
                if (resore && data.type == 0) {
                    text.resore(dw, dh);
                }
            } else {
                // A restored text-only overlay is marked finished and resized. A zero saved size
                // falls back to the config's size.
                if (resore) {
                    setTextEditCompleted(true);
                    textWidth = textWidth == 0 ? dw : textWidth;
                    textHeight = textHeight == 0 ? dh : textHeight;
                    ((TextOnlyEditOverlay) view).setContent_width(textWidth);
                    ((TextOnlyEditOverlay) view).setContent_height(textHeight);
                    text.resore(textWidth, textHeight);
                }
            }

            lp.leftMargin = leftMargin;
            lp.topMargin = topmargin;
            // The view is reset before any saved transform is applied; the dotted-frame matrix and
            // minimum are restored together with it.
            view.reset();
            if (transform != null) {
                view.setTransform(transform);
                view.setDotteMatrixAndMin(dotte, dotteMin);
            }


            // Assigns the next order value as the view id; initDIYAnimation and onItemClick use it
            // as the map key.
            view.setId(order++);


            video.addView(view);
            // The touch listener feeds every event to this overlay's gesture detector and consumes
            // it.
            final GestureDetector gesture = new GestureDetector(_Tbar.getView().getContext(), gestureListener);

            view.setOnTouchListener(new View.OnTouchListener() {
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

            // The button is disabled on click to block a second dialog, and setTextEditCompleted
            // enables it again.
            textEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("SHOWTEXT", "show text dialog : " + v.isEnabled());
                    v.setEnabled(false);
                    _Tracker.onClick(v);
                    if(_Tracker.isGuide) _Tracker.hideGuideMask();
                    showInputText();
                }
            });


            // Text window from the config in seconds converted to ms; initAnimationTime below
            // replaces it.
            textBegin = (long) (data.tBegin * 1000);
            textEnd = (long) (data.tEnd * 1000);
            // A restore positions the bar from the saved times and shows the overlay for the
            // current progress. A new overlay gets a default-length bar and enters edit mode.
            if (resore) {
                initAnimationTime(startTime, endTime);
                resoreTimeline();
                onVisiable(_Tbar.getProgress());
            } else {
                addEditbar2Timeline();

            }
            // A new text-only overlay opens the text dialog at once. Animated overlays convert
            // each config frame block from seconds to ms, play the bar's range and take their
            // clock from the mediator's currentPosition.
            if (isTextOnly) {
                if (!resore) showInputText();
            } else {
                animation = (AnimPlayerView) view.getContentView().findViewById(R.id.content_animation);
                List<AnimationBlock> blocks = new ArrayList<>();
                for (FrameTime time : data.timeArry) {
                    AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000), (long) (time.endTime * 1000), (long) (time.minTime * 1000), (long) (time.maxTime * 1000), time.shrink);
                    blocks.add(block);
                }
                Log.d("DURATION", "init duration : " + (long) (data.du * 1000) + " startAnimation : " + bar.getStartTime() + " end : " + bar.getEndTime());
                animation.setAnimationBlocks(blocks);
                animation.setDefaltDuration((long) (data.du * 1000));
                animation.setPlayTime(bar.getStartTime(), bar.getEndTime());
                animation.setAnimationPath(path);
                animation.setPreview(false);

                animation.setOnVideoPlayListener(new AnimationPlayer.VideoPlay() {

                    @Override
                    public long getTime() {
                        return (long) (currentPosition * 1000);
                    }
                });
            }
            // Starts the 100 ms text-visibility poll; it returns at once for text-only overlays or
            // when there is no text layout.
            startTextAnimation();
            if (_Tracker.isGuide) {
                if(!isTextOnly) _Tracker.startGuideTimeLine();

            } else {

                resetEditCompleted();

            }
            // The mirror is applied only now, because the player and text layout exist only after
            // the steps above.
            if (animation != null) animation.setMirror(isMirror);
            if (text != null) text.setMirror(isMirror);
            // Face overlays try to lock onto a face at the current timeline position straight
            // away.
            if (data.type == 1) trackFace(_Tbar.getProgress());

        }

        /**
         * Returns 0 when there is no text layout or no font is recorded for this overlay id.
         */
        public long getTextFontId() {
            if (text != null) {
                Long fontId = fontManager.getFontId(overlayId);
                if (fontId == null) return 0;
                return fontId;
            }
            return 0;
        }

        /**
         * Empty input leaves the text unchanged. Font type 3 passes the string through s2t and
         * type 2 through t2s; other types set it as given.
         */
        private void setTextOnDIYOverlay(String str) throws IOException {
            if (TextUtils.isEmpty(str)) return;
            int fonttype = fontManager.getFontType(overlayId);
            if (fonttype == 3) {
                str = JChineseConvertor.getInstance(view.getContext()).s2t(str);
            } else if (fonttype == 2) {
                str = JChineseConvertor.getInstance(view.getContext()).t2s(str);
            }
            text.setText(str);
        }

        public void setIdAndTime(long id, long time) {
            this.id_2 = id;
            this.addTime = time;
        }

        public boolean getMirror() {

            return isMirror;
        }

        public boolean isTracked() {
            return isTrack;
        }

        public long getId() {
            return id_2;
        }

        public long getAddTime() {
            return addTime;
        }

        private Face getFaceByTimestamp(long timestamp) {
            // Timeline positions are in ms, but the face client is queried in nanoseconds.
            return _FDClient.getBigFace(TimeUnit.MILLISECONDS.toNanos(timestamp));
        }

        /**
         * Returns true only when a face exists at that time and the detector says it needs
         * tracking. The detector is created once, from the first face's width, and reused. With no
         * face, the overlay is hidden only if it is in tracking mode. Without a face client it
         * returns false.
         */
        public boolean trackFace(long timestamp) {
            if (_FDClient == null) return false;
            Face face = getFaceByTimestamp(timestamp);
            if (face != null) {
                setVisibility(View.VISIBLE);
                if (faceDetector == null) {
                    faceDetector = new TrackDetector2(face.width, _Tbar.getWidth());

                }
                faceDetector.detectFace(data, face.keyPoint);
                if (!faceDetector.isFaceNeedTrack()) return false;
                trackLine.setFace(faceDetector);
                view.trackFace2(faceDetector);
                return true;
            } else {
                if (isTrack) setVisibility(View.GONE);
                return false;
            }
        }

        private boolean hasFace(long timestamp) {
            Face f = getFaceByTimestamp(timestamp);
            return f != null;
        }

        /**
         * Samples nine times over 500 ms from start, at 500*i/8 ms with integer division (0, 62,
         * 125 … 500), and returns true at the first face found.
         */
        private boolean trackFaceIfNeed(long start) {

            for (int i = 0; i < 9; i++) {
                if (hasFace(start + 500 * i / 8)) return true;
            }
            return false;
        }

        /**
         * Rescales a coordinate from the given width to the timeline width. Example: 100 at width
         * 500 with timeline width 1000 gives 200.
         */
        private float transformPoint(float value, int width) {
            return value * _Tbar.getWidth() / width;
        }


        public long getOverlayId() {
            return overlayId;
        }



        public boolean isTextOnly() {
            return isTextOnly;
        }


        public void setText(String s) {
            if (text == null) return;
            text.setText(s);

        }

        public void setTextColor(int color) {
            if (text == null) return;
            text.setTextColor(color);
        }

        public void setTextStrokeColor(int color) {
            if (text == null) return;
            text.setTextStrokeColor(color);
        }

        public void setTypeface(Typeface typeface) {
            if (text != null) text.setTypeface(typeface);
        }

        public void setTextEditEnable() {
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

        public boolean contentContains(float x, float y) {
            return view.contentContains(x, y);

        }

        /**
         * Delegates to the edit bar, which setData always creates, so it must not be called before
         * setData.
         */
        public boolean isEditCompleted() {
            return bar.isEditCompleted();
        }

        public void setActivated(boolean activated) {
            view.setActivated(activated);

        }

        /**
         * Text-only overlays report "" when empty. Animated ones fall back to the config's pText,
         * so a saved descriptor never holds empty text for them.
         */
        public CharSequence getText() {

            if (text == null) return "";
            if (isTextOnly) {
                if (TextUtils.isEmpty(text.getText())) return "";
                return text.getText();
            }
            if (TextUtils.isEmpty(text.getText())) {
                return data.pText;
            } else {
                return text.getText();
            }


        }

        public int getTextColor() {
            if (text == null) return 0;
            return text.getTextColor();
        }

        public int getTextStrokeColor() {
            if (text == null) return 0;
            return text.getTextStrokeColor();
        }

        public float getTextStrokeWidth() {
            if (text == null) return 0;
            return text.getTextStrokeWidth();
        }

        public int getContentWidth() {
            return view.getContentWidth();
        }

        public int getContentHeight() {
            return view.getContentHeight();
        }

        public float getTextSize() {
            if (text == null) return 0;
            return text.getTextSize();
        }

        /**
         * Returns a fresh matrix filled from the view on each call, so callers can keep it.
         */
        public Matrix getTransform() {
            Matrix m = new Matrix();
            view.getTransform(m);
            return m;
        }

        public Matrix getDotteMatrix() {

            return view.getDotteMatrix();
        }
        public Matrix getFaceTransform(){
            return view.getFaceTransform(isTrack);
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

        /**
         * Packs the current text, colors, defaults, config, animation path, overlay id and mirror
         * into the dialog arguments. It hides the overlay and marks text editing unfinished while
         * the dialog is open.
         */
        private void showInputText() {
            if (text == null) return;
            if(_Tracker.isGuide) _Tracker.dismissTip();
            Bundle bundle = new Bundle();
            bundle.putString("hint", getText().toString());
            bundle.putInt("color", text.getTextColor());
            bundle.putInt("strokecolor" , text.getTextStrokeColor());
            bundle.putInt("d_color" , text.getDefaultColor());
            bundle.putInt("d_strokecolor" , text.getDefaulStrokeColor());
            bundle.putSerializable("config", data);
            String path = animation == null ? null : animation.getAnimationPath();
            bundle.putString("uri", path);
            bundle.putLong("overlayId", overlayId);
            bundle.putBoolean("mirror", isMirror);
            setTextEditCompleted(false);
            setVisibility(View.GONE);
            showInputTextDialog(bundle);
        }

        /**
         * The text button is re-enabled whatever the flag; the completed state is applied only to
         * text-only overlays.
         */
        public void setTextEditCompleted(boolean editCompleted) {
            Log.d("SHOWTEXT", "setTextEditCompleted");
            setTextEditEnable();

            if (isTextOnly) {
                ((TextOnlyEditOverlay) view).setEditCompleted(editCompleted);
                text.setEditCompleted(editCompleted);
            }
        }

        /**
         * Not a pure query: an empty text-only overlay is removed before true is returned.
         */
        public boolean isTextOnlyEmpty() {
            if (isTextOnly) {
                if (TextUtils.isEmpty(getText())) {
                    removeDynamicImage();
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        /**
         * Per-overlay gesture handling. onDown decides whether a gesture drags this overlay; taps
         * select or finish edits and double taps open the text dialog.
         */
        private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
            float mPosX, mPosY;
            boolean shouldDrag = true;

            boolean shouldDrag() {
                return shouldDrag;
            }

            public void allowDrag(boolean shouldDrag) {
                this.shouldDrag = shouldDrag;
            }

            /**
             * Opens the text dialog for this overlay; showInputText returns without effect when
             * there is no text layout.
             */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("MOVE", "onDoubleTap");

                _Tracker.onDoubleTap(view);
                showInputText();

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.d("MOVE", "onDoubleTapEvent");
                return super.onDoubleTapEvent(e);
            }

            /**
             * Not dragging: searches children from the topmost down for the first visible overlay
             * under the tap. It finishes any other open edit, makes that overlay current and, if
             * it was finished, stops the preview and reopens editing; a tap on nothing finishes
             * the current edit. Dragging: an editing overlay passes editing to another one hit,
             * and a finished one reopens. Every tap restarts the timer.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("MOVE", "onSingleTapConfirmed");
                Log.d("MOVE", "onSingleTapUp");
                if (!shouldDrag) {
                    boolean outside = true;
                    int count = video.getChildCount();
                    for (int i = (count - 1); i >= 0; i--) {
                        DynamicImageController c = (DynamicImageController) video.getChildAt(i).getTag();
                        if (c.isVisible() && c.contentContains(e.getX(), e.getY())) {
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

                    if (outside && (currentEdit != null && !currentEdit.isEditCompleted())) {
                        currentEdit.editTimeCompleted();
                    }
                } else {
                    if (!isEditCompleted()) {
                        for (DynamicImageController c : controllers.values()) {
                            if (c.isVisible() && c.contentContains(e.getX(), e.getY())) {
                                if (c == DynamicImageController.this) continue;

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

            public void onShowPress(MotionEvent e) {
                Log.d("MOVE", "onShowPress");
            }

            /**
             * Moves the content by the change since the last point. mPosX and mPosY are zeroed in
             * onDown, so the first scroll of a gesture starts from e1. Any scroll restarts the
             * completion timer.
             */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (shouldDrag()) {
                    if (mPosX == 0 || mPosY == 0) {
                        mPosX = e1.getX();
                        mPosY = e1.getY();
                    }
                    float x = e2.getX();
                    float y = e2.getY();
                    view.moveContent(x - mPosX, y - mPosY);
                    mPosX = x;
                    mPosY = y;
                }
                Log.d("MOVE", "onScroll shouldDrag : " + shouldDrag + " x : " + mPosX + " y : " + mPosY + " dx : " + distanceX + " dy : " + distanceY);
                resetEditCompleted();

                return false;
            }

            /**
             * Returns the id of the first face, in the frame at the current progress, whose
             * tracking region contains the view center, or -1 when there is no such face or no
             * face data.
             */
            private int findFaceIdWhenImageMoved() {

                FaceSet faceFrame = _FDClient.getFaceSet(TimeUnit.MILLISECONDS.toNanos(_Tbar.getProgress()));
                if (faceFrame == null || faceFrame.faces == null || faceFrame.faces.length == 0)
                    return -1;
                float[] center = view.getCenter();

                for (Face f : faceFrame.faces) {
                    if (faceDetector == null)
                        faceDetector = new TrackDetector2(f.width, _Tbar.getWidth());
                    faceDetector.detectFace(data, f.keyPoint);
                    if (!faceDetector.isOutofTrack(center[0], center[1])) {
                        return f.id;
                    }
                }

                return -1;
            }


            public void onLongPress(MotionEvent e) {

                Log.d("MOVE", "onLongPress");
                resetEditCompleted();
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                Log.d("MOVE", "onFling");
                return false;
            }

            /**
             * Dragging is allowed only while this overlay is being edited and the touch lands
             * inside its content. The last-point fields are reset for onScroll.
             */
            public boolean onDown(MotionEvent e) {
                Log.d("MOVE", "onDown (" + e.getX() + " : " + e.getY() + ")");
                if (!isEditCompleted() && view.contentContains(e.getX(), e.getY())) {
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
        private final View.OnClickListener _CancelOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Tracker.onClick(v);
                removeDynamicImage();
            }
        };

        /**
         * Pauses playback, removes the view, map entry and saved descriptor through the mediator,
         * then removes the timeline bar.
         */
        public void removeDynamicImage() {
            pauseAnimation();
            if (_Tracker.isGuide) _Tracker.hideGuideMask();
            removeDIYOverlay(view);
            _Tbar.removeEditbar(bar);
        }

        public View getView() {
            return view;

        }

        public int getTipTop() {
            return tipTop;
        }

        /**
         * Sums the blocks' maximum times, but any block with maxTime 0 makes the total 0. Example:
         * [1.0, 2.0] gives 3.0 and [1.0, 0] gives 0.
         */
        private float getMaxTime() {
            float max = 0;
            for (FrameTime time : data.timeArry) {
                if (time.maxTime == 0) return 0;
                max += time.maxTime;
            }
            return max;
        }

        private float getMinTime() {
            float min = 0;
            for (FrameTime time : data.timeArry) {
                min += time.minTime;
            }
            return min;
        }

        /**
         * Creates a new bar with start -1 and the config's durations in seconds. Its guide
         * listener ends guide mode once the bar's guide completes. The bar's range is copied into
         * the overlay before editing starts.
         */
        private void addEditbar2Timeline() {
            bar = _Tbar.newEditbar(-1, getMaxTime(), getMinTime(), data.du, data.pExtend, false, AnimationDurationListener);
            bar.setSeekListener(new TimelineBar.SeekToNextPosition() {
                @Override
                public void seekToNextPosition(float time) {
                    DIYOverlayMediator.this.onSeekToNextPosition(time);
                }
            });
            bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {
                @Override
                public void completedEditBar() {
                    if (_Tracker.isGuide) return;
                    resetEditCompleted();
                }
            });
            bar.setGuideListwener(new TimelineBar.GuideTimeline() {

                @Override
                public void guideCompleted() {
                    _Tbar.setEditbarGuide(false);
                    if (_Tracker.isGuide) {
                        _Tracker.onEditBarCompleted();
                        _Tracker.isGuide = false;
                    }

                }

                @Override
                public void guideStart() {
                    _Tbar.setEditbarGuide(true);
                }
            });

            long start = bar.getStartTime();
            long end = bar.getEndTime();
            initAnimationTime(start, end);
            editTimeStart();
        }

        /**
         * Called when the bar's range changes, in ms. For face overlays, tracking is redone only
         * if the start moved; the check runs before initAnimationTime overwrites startTime.
         */
        private final TimelineBar.InitAnimationDuration AnimationDurationListener = new TimelineBar.InitAnimationDuration() {
            @Override
            public void initAnimationDuration(long start, long end) {
                Log.d("DURATION", "startAnimation : " + start + " end : " + end);
                if (animation != null) animation.setPlayTime(start, end);
                if (start != startTime && data.type == 1) {
                    trackFace(start);
                }
                initAnimationTime(start, end);
            }
        };

        /**
         * Rebuilds a bar for saved times. Its position is startTime scaled by timeline width over
         * timeline duration, and its length is the saved range in seconds. Restored overlays start
         * finished: activated and not draggable.
         */
        public void resoreTimeline() {

            float start = (float) startTime * _Tbar.getWidth() / _Tbar.getDuration();
            bar = _Tbar.newEditbar(start, getMaxTime(), getMinTime(), (endTime - startTime) / 1000.0f, data.pExtend, true, AnimationDurationListener);


            bar.setSeekListener(new TimelineBar.SeekToNextPosition() {
                @Override
                public void seekToNextPosition(float time) {
                    DIYOverlayMediator.this.onSeekToNextPosition(time);
                }
            });
            bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {
                @Override
                public void completedEditBar() {
                    if (_Tracker.isGuide) return;
                    resetEditCompleted();
                }
            });
            _Tbar.setEnabled(true, 4);
            setActivated(true);
            gestureListener.allowDrag(false);
        }

        /**
         * Enters edit mode. The tracking decision is taken from the bar's start, the buttons and
         * dotted frame are enabled, the view is brought to the front, and the main timeline is
         * locked while the bar is edited.
         */
        public void editTimeStart() {

            bar.editStart();
            long start = bar.getStartTime();
            isTrack = trackFaceIfNeed(start);
            setActivated(false);
            cancel.setEnabled(true);
            trans.setEnabled(true);
            textEdit.setEnabled(true);
            mirror.setEnabled(true);
            view.setDottedFrameActivied(true);
            ViewUtil.bringToFront(view);

            _Tbar.setEnabled(false, 5);
            gestureListener.allowDrag(true);

        }

        /**
         * Leaves edit mode. For face overlays, tracking stays off if the overlay was flagged out
         * of track. The timeline jumps to the overlay's start and the bar's range becomes the
         * overlay time before the bar is marked complete.
         */
        public void editTimeCompleted() {
            _Tbar.setEnabled(true, 6);
            final long start = bar.getStartTime();
            final long end = bar.getEndTime();
            if (data.type == 1) {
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
         * Text-only overlays show text over the whole range. An animated overlay at least 100 ms
         * shy of its default duration keeps the config's lead-in and lead-out and stretches the
         * middle; shorter ranges show text throughout. Example: duration 3000, tBegin 0.5 s, tEnd
         * 2.5 s, range 5000 gives text 500–4500; range 2000 gives 0–2000.
         */
        public void initAnimationTime(long start, long end) {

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
            if (animation != null) animation.setPreview(preview);
        }

        public void stopAniamtiom() {
            if (animation != null) animation.stop();
            stopTextAnimation();
        }

        public void pauseAnimation() {
            if (animation != null) animation.pause();
            stopTextAnimation();
        }

        public void startAnimation() {
            if (animation != null) animation.start();
            startTextAnimation();
        }

        /**
         * Showing resumes animation, and an unfinished edit shows its bar while the main timeline
         * is locked with its progress hidden. Hiding pauses animation and hides the bar of an
         * unfinished edit.
         */
        public void onCheckedChange(boolean visible) {

            if (visible) {
                startAnimation();
                if (!bar.isEditCompleted()) {
                    bar.setVisibility(View.VISIBLE);
                    _Tbar.setEnabled(false, 7);
                    _Tbar.setProgressVisible(false);
                }

            } else {
                pauseAnimation();
                if (!bar.isEditCompleted()) bar.setVisibility(View.GONE);

            }

        }

        public boolean isVisible() {

            return (view.getVisibility() == View.VISIBLE);
        }

        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        public void setEnabled(boolean enabled) {
            view.setEnabled(enabled);
        }


        /**
         * The range check is inclusive at both ends. A tracked face overlay inside the range stays
         * visible only while trackFace succeeds for that time; outside the range the overlay is
         * hidden and paused.
         */
        public void onVisiable(long time) {
            if (time >= startTime && time <= endTime) {
                setVisibility(View.VISIBLE);
                if (data.type == 1 && isTrack) {
                    if (trackFace(time)) {
                        setVisibility(View.VISIBLE);
                    } else {
                        setVisibility(View.GONE);
                    }
                } else {
                    setVisibility(View.VISIBLE);
                }
                startAnimation();
            } else {
                setVisibility(View.GONE);
                pauseAnimation();
            }

        }

        /**
         * The isTextStop guard keeps a second poll from starting while one is already running.
         */
        public void startTextAnimation() {
            if (text == null || isTextOnly || !isTextStop) return;
            isTextStop = false;
            view.removeCallbacks(textAnimation);
            view.post(textAnimation);
        }

        public void stopTextAnimation() {
            if (isTextOnly) return;
            isTextStop = true;
            view.removeCallbacks(textAnimation);
        }

        /**
         * Starts true so that the first startTextAnimation call posts the poll.
         */
        private boolean isTextStop = true;

        /**
         * Every 100 ms, shows the text only while the animation position is inside the text
         * window; with no player position (-1) the visibility is left as it is.
         */
        private Runnable textAnimation = new Runnable() {

            @Override
            public void run() {
                if (isTextStop) return;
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

        /**
         * Position of the animation player, or -1 for overlays without one.
         */
        public long getCurrentPosition() {
            if (animation != null) return animation.getCurrentPosition();
            return -1;
        }
    }


}
