/*
 * Drives the recorder page end to end under Robolectric. Each test authenticates against a local
 * StandInServer, fakes a back camera, a real-time microphone and the countdown sound, and opens
 * VideoActivity through QupaiService. It then waits until the camera session exists. Recording is
 * driven by touch events on the buttons, while frame() pushes preview frames through the surface
 * texture into the encoder by reflection. The tests check the clip count, clip files and clip
 * state, and which page or activity comes next. The helpers mix real sleeps with main-looper
 * idling because the camera, render and audio work run on real threads.
 */
package com.duanqu.qupai.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.auth.AuthService;
import com.duanqu.qupai.auth.QupaiAuthListener;
import com.duanqu.qupai.bean.EventSubmit;
import com.duanqu.qupai.camera.MediaCodecRecorder;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.Await;
import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.editor.VideoEditFragment2;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.stubs.server.StandInServer;
import com.duanqu.qupai.tracking.QupaiTrackAgent;
import com.duanqu.qupai.ui.render.RenderProgressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The recorder page as the SDK opens it: VideoActivity started with a session client factory,
 * after the auth check (whose stand-in refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private StandInServer server;
    private ActivityController<VideoActivity> controller;
    /**
     * The recorder fragment's mediator, set by start(); every helper reaches the camera, the
     * encoder and the clips through it.
     */
    private RecorderSession session;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        // Either auth outcome counts down, so the wait ends whether the server accepts or refuses.
        final CountDownLatch auth = new CountDownLatch(1);
        AuthService.getInstance().setQupaiAuthListener(new QupaiAuthListener() {
            @Override public void onAuthComplte(int code, String token) { auth.countDown(); }
            @Override public void onAuthError(int code, String message) { auth.countDown(); }
        });
        AuthService.getInstance().startAuth(app, "key", "secret", "space");
        // A plain await would block the main looper, so the loop idles the looper between 20 ms
        // waits and lets any work the auth posts there run until the latch opens.
        while (auth.getCount() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            auth.await(20, TimeUnit.MILLISECONDS);
        }

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the recorder has exactly one camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // A microphone gives its samples in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Sleeps size / 88 ms before reporting the buffer full; for example, an 8800-byte
                // read takes 100 ms, so audio arrives at a steady pace instead of instantly. An
                // interrupt ends the read with 0 bytes.
                try { Thread.sleep(size / 88); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        // The countdown sound plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BoundServices.bind(app, MediaServer.class, FaceDetectService.class);
    }

    @After
    public void tearDown() {
        // controller is still null if a test failed before start() built the activity; otherwise
        // the activity goes through pause, stop and destroy before the server is stopped.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        System.clearProperty(ServerSettings.PROPERTY);
    }

    /** The host app asks the SDK for the recorder page, the user waits for the preview. */
    private void start(float min_sec, float max_sec, UISettings ui) throws InterruptedException {
        QupaiService service = QupaiManager.getQupaiService(RuntimeEnvironment.getApplication());
        // Durations are given in seconds, and every test uses a 480x480 video size.
        service.initRecord(new VideoSessionCreateInfo.Builder().build(), new ProjectOptions.Builder()
                .setVideoSize(480, 480).setDurationRange(min_sec, max_sec).get(), ui);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        service.showRecordPage(host, 1, true);
        // The SDK only asks the host to start the page for a result, so the recorder activity is
        // built from the intent captured on the host's shadow.
        controller = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        // The mediator is read from the fragment placed in view_root.
        session = ((VideoRecordFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.view_root))._Mediator;
        // the camera opens on its own thread: wait in real time, running the main looper meanwhile
        for (long end = System.currentTimeMillis() + 20000;
             !session.getCamera().hasSession() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(session.getCamera().hasSession());
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private static void touch(View v, int action) {
        // The buttons only care about the action; time and coordinates are all zero.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * What the camera and the GPU do for one preview frame: the frame reaches the preview texture,
     * and while the encoder's input surface is drawn on, the drawing enters the encoder as one
     * key frame. Returns when the render thread has handled it.
     */
    private void frame() throws InterruptedException {
        final SurfaceTexture st = ReflectionHelpers.getField(session.getCamera(), "_SurfaceTexture");
        // Before the camera has a surface texture there is nothing to deliver, so the frame is
        // skipped.
        if (st == null) return;
        // All three steps below are posted to this handler, so they run in order on the render
        // thread.
        final Handler render = ReflectionHelpers.getField(st, "mOnFrameAvailableHandler");
        final MediaCodecRecorder recorder = ReflectionHelpers.getField(session, "mMediaCodecRecorder");
        final CountDownLatch done = new CountDownLatch(1);
        render.post(() -> {
            Object surface = ReflectionHelpers.getField(recorder, "mSurfaceController");
            // While the encoder's input surface is not being drawn on, no encoder input is fed, as
            // for a frame that is only previewed.
            if (!(Boolean) ReflectionHelpers.getField(surface, "_Visible")) return;
            MediaCodec encoder = ReflectionHelpers.getField(recorder, "mEncoder");
            int ix = encoder.dequeueInputBuffer(0);
            encoder.getInputBuffer(ix).put(new byte[256]);
            // Queues 256 zero bytes at presentation time 0, flagged as a key frame, so the encoder
            // has input for the clip file that assertRecorded expects to be non-empty.
            encoder.queueInputBuffer(ix, 0, 256, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        });
        // Calls the static hook that a native camera frame would call, which delivers the
        // texture's frame-available callback through the same handler, after the encoder step
        // already posted.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
        // Posted last, so the latch opens only after both earlier steps have run; the wait is
        // capped at 5 s.
        render.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    private void frames(long millis) throws InterruptedException {
        // Each pass costs one frame plus 30 ms, so 300 ms yields at most about ten frames.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            frame();
            Thread.sleep(30);
        }
    }

    /** Runs action on the main thread while frames keep coming: stopping waits for a frame. */
    private void withFrames(Runnable action) throws InterruptedException {
        final AtomicBoolean running = new AtomicBoolean(true);
        // A separate thread acts as the camera, so the action can block the calling thread while
        // frames keep arriving.
        Thread camera = new Thread(() -> {
            try {
                while (running.get()) { frame(); Thread.sleep(20); }
            } catch (InterruptedException e) {
                // done
            }
        });
        camera.start();
        try {
            action.run();
        } finally {
            // Stops the loop and joins the thread, so no frame() is still running once this method
            // returns.
            running.set(false);
            camera.join();
        }
        // Runs whatever the stop posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void record(long millis) throws InterruptedException {
        final View capture = view(R.id.btn_capture);
        // ACTION_DOWN starts recording at once, as the assert right after it expects.
        touch(capture, MotionEvent.ACTION_DOWN);
        assertTrue(session.isRecording());
        frames(millis);
        // The button is released while frames are still flowing, so the recorder can finish the
        // clip.
        withFrames(() -> touch(capture, MotionEvent.ACTION_UP));
        assertFalse(session.isRecording());
        ClipManager cm = session.getClipManager();
        // Checks the newest clip, which is the one this press recorded.
        assertRecorded(cm.getClip(cm.getClipCount() - 1));
    }

    /** The clip's file is written and finished. */
    private void assertRecorded(Clip clip) {
        assertTrue(new File(clip.src).length() > 0);
        assertTrue(clip.getDurationMilli() > 0);
        assertEquals(Clip.State.COMPLETED, clip.getState());
    }

    @Test
    public void recordsClipsDeletesTheLastAfterItsConfirmTapAndGoesOnToTheEditor() throws Exception {
        start(0.2f, 8, new UISettings());
        // The refused auth leaves an alert whose message is the server's refusal text.
        assertEquals(StandInServer.AUTH_REFUSED_MESSAGE,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the gallery button opens the import beside the drafts
        view(R.id.btn_gallery).performClick();
        assertEquals(DraftsActivity.class.getName(), shadowOf(controller.get())
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the record press is tracked as record_start; beauty is off, then turned on by its button
        List<EventSubmit> events = ReflectionHelpers.getStaticField(QupaiTrackAgent.class, "events");
        // The tracking list is static and shared, so it is cleared to count only the events from
        // this test.
        events.clear();
        record(300);
        assertTrue(events.stream().anyMatch(e -> "record_start".equals(e.getName())));
        view(R.id.beautyBtn).performClick();
        record(300);
        ClipManager cm = session.getClipManager();
        assertEquals(2, cm.getClipCount());
        // Only the clip recorded after the beauty button was pressed carries a skin beautifier.
        assertNull(cm.getClip(0).skinBeautifier);
        assertNotNull(cm.getClip(1).skinBeautifier);
        assertTrue(new File(cm.getClip(0).src).exists());
        // each recorded clip went on to face detection, which leaves its result beside the clip
        final File faces = new File(cm.getClip(0).src + FaceToolSets.FACE_PLUS_PLUS_SUFFIX);
        // Detection finishes off the main thread, so the test polls until the result file appears.
        Await.until(faces::exists);

        View delete = view(R.id.btn_delete_last_clip);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The first tap only arms the button (it becomes activated) and keeps both clips; the
        // second tap deletes the last clip.
        delete.performClick();
        assertTrue(delete.isActivated());
        assertEquals(2, cm.getClipCount());
        delete.performClick();
        assertEquals(1, cm.getClipCount());
        // the deleted clip's face range went with it
        assertEquals(cm.getClip(0).getDurationNano(), controller.get().getFaceClient().getDurationNano());

        // next: the thumbnails are rendered, then the editor opens on the project
        view(R.id.nextBtn).performClick();
        ShadowActivity.IntentForResult render = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(RenderProgressActivity.class.getName(), render.intent.getComponent().getClassName());
        // The return from rendering is replayed in lifecycle order: the page pauses and stops,
        // receives RESULT_OK, then restarts and resumes.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(render.intent, Activity.RESULT_OK, new Intent());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After an OK render result, the editor fragment takes the place of the recorder.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.view_root) instanceof VideoEditFragment2);
    }

    @Test
    public void selfTimerCountsDownThenRecords() throws Exception {
        // After start, the looper clock is moved forward by the gap between the two clocks. For
        // example, a nanoTime of 5000 ms and an uptime of 100 ms gives an idle of 4900 ms, so
        // timer deadlines read from either clock agree.
        start(2, 8, new UISettings());
        // The timer counts on the uptime clock (System.nanoTime), which the looper's clock follows.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(System.nanoTime() / 1000000 - SystemClock.uptimeMillis()));
        View timer = view(R.id.btn_self_timer);
        timer.performClick();
        assertEquals(View.VISIBLE, view(R.id.tip_self_timer_countdown).getVisibility());

        TextView count = (TextView) view(R.id.text_self_timer_countdown);
        Set<String> shown = new HashSet<>();
        // The loop runs at most 60 steps of 250 ms, in real and looper time together (about 15 s),
        // and ends as soon as recording starts; each countdown text seen while visible is
        // collected.
        for (int i = 0; i < 60 && !session.isRecording(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (count.getVisibility() == View.VISIBLE) shown.add(count.getText().toString());
        }
        assertTrue(session.isRecording());
        assertFalse(shown.isEmpty());
        // The timer button stays activated during the timed recording; tapping it again below
        // stops the recording.
        assertTrue(timer.isActivated());

        frames(300);
        withFrames(timer::performClick);
        assertEquals(1, session.getClipManager().getClipCount());
        assertRecorded(session.getClipManager().getClip(0));
    }

    @Test
    public void durationLimitStopsRecordingAndGoesOnToRender() throws Exception {
        // Without an editor, reaching the limit leads straight to the render page, as the last
        // assert checks.
        UISettings without_editor = new UISettings() {
            @Override public boolean hasEditor() { return false; }
        };
        start(0.2f, 0.6f, without_editor);
        touch(view(R.id.btn_capture), MotionEvent.ACTION_DOWN);
        withFrames(() -> {
            // The loop runs at most 300 steps of 20 ms (about 6 s) and ends once the 0.6 s maximum
            // stops the recording.
            for (int i = 0; i < 300 && session.isRecording(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        assertFalse(session.isRecording());
        ClipManager cm = session.getClipManager();
        assertEquals(1, cm.getClipCount());
        assertRecorded(cm.getClip(0));
        // The capture button is disabled once the maximum duration is used up.
        assertFalse(view(R.id.btn_capture).isEnabled());
        Intent render = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(RenderProgressActivity.class.getName(), render.getComponent().getClassName());
    }

    @Test
    public void pausingWhileRecordingKeepsTheClip() throws Exception {
        start(2, 8, new UISettings());
        touch(view(R.id.btn_capture), MotionEvent.ACTION_DOWN);
        frames(200);
        // Pausing the activity while frames still arrive is what stops the recording here.
        withFrames(() -> controller.pause());
        assertEquals(1, session.getClipManager().getClipCount());
        assertRecorded(session.getClipManager().getClip(0));
    }
}
