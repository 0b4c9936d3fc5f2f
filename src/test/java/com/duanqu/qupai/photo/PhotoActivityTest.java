/*
 * Drives PhotoActivity under Robolectric as a host app opens it. openPhotoPage binds the SDK's
 * services, fakes a back camera and a front camera without flash modes, starts a 480-by-480 record
 * session and launches the activity from a PhotoActivity.Request intent. It then fires
 * surfaceCreated so the preview starts; close fires surfaceDestroyed and tears the activity down.
 * Each test clicks views and advances the main looper. page() shows which fragment fills
 * view_root, and reload() reads the saved project back through a fresh ProjectConnection.
 * Await.until polls for states that one looper step does not reach.
 */
package com.duanqu.qupai.photo;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.Await;
import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.PhotoActivity;
import com.duanqu.qupai.editor.PhotoEditFragment;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;
import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.duanqu.qupai.ui.render.RenderProgressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo page as a host app starts it: the camera preview, the shutter, the self-timer
 * and flash, then the photo editor and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    private Application app;
    private ActivityController<PhotoActivity> controller;
    private PhotoActivity activity;
    /**
     * The fake holder of photo_surface, kept so that close can tell the same callbacks the surface
     * is gone.
     */
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void openPhotoPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, MediaServer.class, FaceDetectService.class);
        // a back camera (flash and auto-focus, as the host gives them) and a front one without flash;
        // the count-down's sound plays
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            // Each camera is registered under its facing constant as its id, so opening
            // CAMERA_FACING_FRONT opens the front camera.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Camera front = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Called with no arguments, this leaves the front camera with no flash modes. The flash
        // tests rely on that.
        shadowOf(front.getParameters()).setSupportedFlashModes();
        // Released so that the activity can open the camera itself.
        front.release();
        // Every media source reports a 1000 ms duration and no preparation delay, so the
        // count-down sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the stand-in camera's pictures are empty, which a decoder refuses
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // The record session must exist before the request intent is built and the activity reads
        // it.
        QupaiManager.getQupaiService(app).initRecord(new VideoSessionCreateInfo.Builder()
                        .setMovieExportOptions(new MovieExportOptions.Builder().build()).build(),
                new ProjectOptions.Builder().setVideoSize(480, 480).setDurationRange(2, 8).get(),
                new UISettings());
        Intent intent = new PhotoActivity.Request(new QupaiServiceImpl.SessionClientFactoryImpl(), null)
                .toIntent(app);
        // setup() runs create, start and resume; idle() then commits the first fragment.
        controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        activity = controller.get();
        idle();
        assertTrue(page() instanceof PhotoFragment);

        // the preview starts with the surface and focuses on its centre
        holder = shadowOf((SurfaceView) activity.findViewById(R.id.photo_surface)).getFakeSurfaceHolder();
        // The fake holder never calls its callbacks on its own, so the test fires surfaceCreated,
        // which starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        final View focus = activity.findViewById(R.id.photo_focus_area);
        // The focus area shows once the preview has started and focused on the centre.
        Await.until(() -> focus.getVisibility() == View.VISIBLE);
    }

    /**
     * Stops the camera preview, as the surface going away does, and the editor's player.
     */
    @After
    public void close() throws Exception {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // The activity is taken down in lifecycle order after the surface is gone.
        controller.pause().stop().destroy();
    }

    @Test
    public void captureGoesToEditorWhereAStickerIsSavedAndTheResultReturns() throws Exception {
        // The shutter saves the photo into the project and swaps view_root to the editor.
        activity.findViewById(R.id.photo_btn_capture).performClick();
        Await.until(() -> page() instanceof PhotoEditFragment);
        File photo = activity.getClipManager().getProject().getPhotoFile();
        assertTrue(photo.isFile());
        // reload() reads the project from storage, proving that the capture was saved as a photo
        // project.
        assertEquals(Project.TYPE_PHOTO, reload().getType());

        View root = activity.findViewById(R.id.view_root);
        root.findViewById(R.id.tab_effect_diy_animation).performClick();
        idle();
        RecyclerView stickers = (RecyclerView) root.findViewById(R.id.effect_list_diyanimation_overlay);
        // Clicks the first entry in the DIY animation sticker list.
        stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        root.findViewById(R.id.btn_save).performClick();
        // Save writes the chosen sticker into the project; the first sticker's id is 8001.
        List<DIYOverlayDescriptor> overlays = reload().getDIYOverlays();
        assertEquals(1, overlays.size());
        assertEquals(8001, overlays.get(0).id);

        // next renders the photo; the rendered result goes back to the app
        root.findViewById(R.id.btn_next).performClick();
        // getNextStartedActivity consumes the intent, so a later call sees only newer starts.
        Intent render = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenderProgressActivity.class.getName(), render.getComponent().getClassName());
        Intent result = new Intent().putExtra("done", true);
        // The render result is passed straight on as the activity's own result, so the host gets
        // the "done" extra back with RESULT_OK.
        shadowOf(activity).receiveResult(render, Activity.RESULT_OK, result);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("done", false));
    }

    @Test
    public void countDownCapturesAfterItsCount() throws Exception {
        View timer = activity.findViewById(R.id.photo_btn_self_timer);
        TextView count = (TextView) activity.findViewById(R.id.photo_text_self_timer_countdown);
        timer.performClick();
        assertTrue(timer.isActivated());
        // a first use waits 3 s with its tip, then counts 5, 4, 3, 2, 1 a second each
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7900));
        // Trace: the tip ends at 3000 ms, then 5, 4, 3, 2 and 1 appear at 3000, 4000, 5000, 6000
        // and 7000 ms. At 7900 the 1 still shows and nothing has been captured.
        assertEquals("1", count.getText().toString());
        assertTrue(page() instanceof PhotoFragment);
        // This passes the 8000 ms mark, where the timer switches off and the capture starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(timer.isActivated());
        Await.until(() -> page() instanceof PhotoEditFragment);
    }

    @Test
    public void countDownStopsOnSecondClick() throws Exception {
        View timer = activity.findViewById(R.id.photo_btn_self_timer);
        timer.performClick();
        // At 4000 ms the count is running, so the second click stops it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
        timer.performClick();
        assertFalse(timer.isActivated());
        // Runs well past the 8000 ms at which the capture would have fired. The real sleep and the
        // extra idle let any work outside the looper finish before the page is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10000));
        Thread.sleep(200);
        idle();
        assertTrue(page() instanceof PhotoFragment);
        // Stopping hides the countdown text altogether (GONE, not just empty).
        assertEquals(View.GONE, activity.findViewById(R.id.photo_text_self_timer_countdown).getVisibility());
    }

    @Test
    public void flashCyclesOffOnAutoOff() throws Exception {
        ImageView flash = (ImageView) activity.findViewById(R.id.photo_btn_flash);
        // The back camera starts with flash off.
        assertEquals(R.drawable.btn_qupai_photo_flashlight_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        int[] cycle = {R.drawable.btn_qupai_photo_flashlight_on, R.drawable.btn_qupai_photo_flashlight_auto,
                R.drawable.btn_qupai_photo_flashlight_off};
        for (final int shown : cycle) {
            flash.performClick();
            // The icon changes only after the new mode is applied, so each click is waited on. The
            // third click brings the flash back to off.
            Await.until(() -> shadowOf(flash.getDrawable()).getCreatedFromResId() == shown);
        }
    }

    @Test
    public void beautySkinGoesWithThePhoto() throws Exception {
        activity.findViewById(R.id.photo_beautyBtn).performClick();
        // The beauty button opens the skin panel holding the degree seek bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_skinProcess).getVisibility());
        SeekBar degree = (SeekBar) activity.findViewById(R.id.skinSeekBar);
        degree.setProgress(50);
        // setProgress does not call onStopTrackingTouch, which is where the chosen degree is
        // applied, so the test calls it as a finger release would.
        shadowOf(degree).getOnSeekBarChangeListener().onStopTrackingTouch(degree);
        activity.findViewById(R.id.photo_btn_capture).performClick();
        Await.until(() -> page() instanceof PhotoEditFragment);
        // The clip's skin settings must be BeautySkinTool's level and radius for degree 50.
        SkinBeatifier skin = reload().getPrimaryTrack().getClip(0).skinBeautifier;
        assertEquals(BeautySkinTool.getBeautyLevel(50), skin.level);
        assertEquals(BeautySkinTool.getBeautyRadius(50), skin.radius);
    }

    @Test
    public void frontCameraTurnsBeautyOnAndHasNoFlash() throws Exception {
        View beauty = activity.findViewById(R.id.photo_beautyBtn);
        ImageView flash = (ImageView) activity.findViewById(R.id.photo_btn_flash);
        assertFalse(beauty.isActivated());
        activity.findViewById(R.id.photo_btn_switch_camera).performClick();
        // Switching to the front camera turns beauty on by itself.
        assertTrue(beauty.isActivated());
        Await.until(() -> shadowOf(flash.getDrawable()).getCreatedFromResId()
                == R.drawable.btn_qupai_photo_flashlight_forbidden);
        activity.findViewById(R.id.photo_btn_switch_camera).performClick();
        // Switching back turns beauty off and restores the back camera's off icon.
        assertFalse(beauty.isActivated());
        Await.until(() -> shadowOf(flash.getDrawable()).getCreatedFromResId()
                == R.drawable.btn_qupai_photo_flashlight_off);
    }

    @Test
    public void galleryPhotoOpensInTheEditorAndBackThenAsksBeforeQuitting() throws Exception {
        activity.findViewById(R.id.photo_btn_gallery).performClick();
        Intent drafts = shadowOf(activity).getNextStartedActivity();
        // The gallery button opens DraftsActivity, asking for photo projects.
        assertEquals(DraftsActivity.class.getName(), drafts.getComponent().getClassName());
        assertEquals(Project.TYPE_PHOTO, drafts.getIntExtra("project_type", -1));
        // the drafts screen hands back a photo project, as its gallery import saves one
        ProjectConnection pc = new ProjectConnection(client().createWorkspace(app));
        // The project is built in the same workspace the activity uses, so the project URI it
        // returns resolves there.
        pc.createNewProject(Project.TYPE_PHOTO);
        // An empty .jpg file is enough to serve as the project's photo.
        File photo = pc.newFile("", ".jpg");
        new FileOutputStream(photo).close();
        pc.getProject().setPhotoFile(photo);
        pc.saveProject(UIMode.EDITOR);
        // The drafts screen returns the project as the intent's data URI.
        shadowOf(activity).receiveResult(drafts, Activity.RESULT_OK, new Intent().setData(pc.getProjectUri()));
        idle();
        assertTrue(page() instanceof PhotoEditFragment);
        // The editor opens that same photo file.
        assertEquals(photo, activity.getClipManager().getProject().getPhotoFile());

        // back goes to the photo page, which offers the drafts again; back there asks first
        activity.onBackPressed();
        // Back from an imported photo leads to the photo page, which starts DraftsActivity again.
        idle();
        assertTrue(page() instanceof PhotoFragment);
        assertEquals(DraftsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        idle();
        // A second back does not finish the activity; it shows a confirm dialog fragment instead.
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof AlertDialogFragment));
    }

    @Test
    public void backFromEditorDropsTheFreshPhotoAndReturnsToCapture() throws Exception {
        activity.findViewById(R.id.photo_btn_capture).performClick();
        Await.until(() -> page() instanceof PhotoEditFragment);
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof PhotoFragment);
        // Back from the editor clears the photo just taken from the project.
        assertNull(activity.getClipManager().getProject().getPhotoFile());
    }

    /**
     * Returns the fragment currently filling view_root, which shows whether the capture page or
     * the editor is showing.
     */
    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.view_root);
    }

    /**
     * Opens a separate connection on the activity's project URI, so it reads what was saved to
     * storage and not the activity's in-memory copy.
     */
    private Project reload() {
        ProjectConnection pc = new ProjectConnection(client().createWorkspace(app));
        pc.setProjectUri(activity.getClipManager().getProjectUri());
        return pc.getProject();
    }

    /**
     * Builds a new session client from the same factory the activity's request uses, so both share
     * one workspace.
     */
    private VideoSessionClient client() {
        return new QupaiServiceImpl.SessionClientFactoryImpl().createSessionClient(app, null);
    }

    private static void idle() {
        // Advances the main looper by 300 ms of virtual time, running whatever falls due in that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
