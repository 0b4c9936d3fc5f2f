/*
 * Drives the video editor from start to end under Robolectric. Setup saves a fresh project in
 * editor mode that holds one empty clip file. Each test then opens VideoActivity on that project's
 * URI, clicks tabs and list items through the helpers, and saves. Results are read back from disk
 * through a new ProjectConnection, so only what the editor actually wrote counts. The helpers
 * share the activity field, which openEditor overwrites each time it runs. Every controller it
 * opens is kept so teardown can close it, and idle advances the main looper after each click so
 * that posted work runs before the next step.
 */
package com.duanqu.qupai.editor;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.Await;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.editor.dubbing.DubbingFragment;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.stubs.server.StandInServer;
import com.duanqu.qupai.ui.render.RenderProgressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as VideoActivity shows it for a recorded project, with the music that the SDK adds
 * and the sticker packs of the asset server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {

    private Application app;
    private QupaiService service;
    private VideoSessionClient client;
    private Uri project;
    private VideoActivity activity;
    /**
     * Every controller that openEditor builds, in opening order; closeEditors walks this list, so
     * an editor opened twice in one test is also torn down.
     */
    private final List<ActivityController<VideoActivity>> opened = new ArrayList<>();

    @Before
    public void recordedProject() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, MediaServer.class, FaceDetectService.class);
        service = QupaiManager.getQupaiService(app);
        service.initRecord(new VideoSessionCreateInfo.Builder()
                        .setMovieExportOptions(new MovieExportOptions.Builder().build()).build(),
                new ProjectOptions.Builder().setVideoSize(480, 480).setDurationRange(2, 8).get(),
                new UISettings());
        client = new QupaiServiceImpl.SessionClientFactoryImpl().createSessionClient(app, null);

        // one recorded clip, its thumbnails made: the project as the recorder hands it on
        ProjectConnection pc = new ProjectConnection(client.createWorkspace(app));
        pc.createNewProject();
        File video = pc.newFile("primary", ".mov");
        // The file is created empty; the clip takes only its path, and its length comes from
        // setDurationMilli below, not from the file.
        new FileOutputStream(video).close();
        Clip clip = new Clip();
        clip.src = video.getAbsolutePath();
        clip.setDurationMilli(3000);
        pc.addClip(clip);
        // The flag is set before saveProject, so it is part of what every later openEditor and
        // reload reads.
        pc.getProject().setGeneratePreview(false);
        pc.saveProject(UIMode.EDITOR);
        // The URI is the one link between setup, openEditor and reload; all three work on this
        // single saved project.
        project = pc.getProjectUri();
    }

    /**
     * Stops the players, whose frames come from the stand-in's render threads.
     */
    @After
    public void closeEditors() {
        for (ActivityController<VideoActivity> controller : opened) {
            // Walks each controller back through its lifecycle in order (pause, then stop, then
            // destroy), including editors that were reopened within the same test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Makes one choice on each effect tab, saves, and checks the reloaded project. The asserted
     * asset IDs equal the list positions clicked: MV position 2 gives MV 2, filter position 1
     * gives filter 1, and music position 2 gives sound 2.
     */
    @Test
    public void choicesGoToTheSavedDraft() {
        View root = openEditor();

        choose(root, R.id.tab_effect_mv, R.id.effect_list_mv, 2);
        choose(root, R.id.tab_effect_filter, R.id.effect_list_filter, 1);
        choose(root, R.id.tab_effect_audio_mix, R.id.effect_list_audio_mix, 2);
        // the user slides the mix towards the music: with an MV, the weight is the MV's
        SeekBar weight = (SeekBar) root.findViewById(R.id.sb_audio_mix_weight);
        // The change is reported as coming from the user (fromUser true). Progress 25 is saved as
        // a volume override of 0.75 for the chosen MV, that is 1 - 25/100.
        shadowOf(weight).getOnSeekBarChangeListener().onProgressChanged(weight, 25, true);
        // a sticker of the first pack, then a caption in the first font with its text
        choose(root, R.id.tab_effect_diy_animation, R.id.effect_list_diyanimation_overlay, 0);
        choose(root, R.id.tab_effect_caption, R.id.effect_list_caption, 0);
        // Picking a caption opens a TextDialog under the tag "dialog". The text is typed into it
        // and sent before saving, so the second overlay holds "Hello".
        TextDialog dialog = (TextDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.content_text)).setText("Hello");
        dialog.getView().findViewById(R.id.btn_text_send).performClick();
        // Lets the send from the dialog finish before save is pressed.
        idle();
        root.findViewById(R.id.btn_save).performClick();

        Project draft = reload();
        assertEquals(new AssetID(PackageAssetRepository.TYPE_MV, 2), draft.getVideoMV());
        assertEquals(new AssetID(PackageAssetRepository.TYPE_FILTER, 1), draft.getColorEffect());
        assertEquals(new AssetID(PackageAssetRepository.TYPE_SOUND, 2), draft.getAudioMix());
        List<DIYOverlayDescriptor> overlays = draft.getDIYOverlays();
        // Two overlays, kept in the order they were added: the sticker first, with id 8001, and
        // the text-only caption second.
        assertEquals(2, overlays.size());
        assertEquals(8001, overlays.get(0).id);
        assertTrue(overlays.get(1).isTextOnly);
        assertEquals("Hello", overlays.get(1).text);
        // The override map is keyed by the MV's AssetID, so it is looked up with the draft's own
        // getVideoMV.
        assertEquals(0.75f, draft.getAudioVolumeOverride().get(draft.getVideoMV()), 1e-6f);

        // next asks for the render of this project
        root.findViewById(R.id.btn_next).performClick();
        // Only the started intent's target is checked; the render screen itself is not launched by
        // the shadow.
        Intent render = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenderProgressActivity.class.getName(), render.getComponent().getClassName());

        // the draft reopens with its overlays, which the next save keeps
        root = openEditor();
        root.findViewById(R.id.tab_effect_diy_animation).performClick();
        idle();
        root.findViewById(R.id.btn_save).performClick();
        overlays = reload().getDIYOverlays();
        assertEquals(2, overlays.size());
        assertEquals("Hello", overlays.get(1).text);
    }

    @Test
    public void aTabTipStartsTheDayThatCountsItsShows() {
        // The tip content and type are seeded before openEditor, so a tip is pending when the
        // editor starts.
        SharedPreferences prefs = app.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, 0);
        prefs.edit().putString(VideoEditFragment2.EDIT_VIDEO_TIP_CONTENT, "New captions")
                .putString(VideoEditFragment2.EDIT_VIDEO_TIP_TYPE, "5").apply();
        openEditor();
        // Advances two more seconds of main-looper time beyond openEditor's own 300 ms, so work
        // posted with a delay of up to that length runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the tip shows, counted in the day window that it starts
        assertTrue(prefs.getLong(VideoEditFragment2.EDIT_VIDEO_TIP_TIME, -1) > 0);
        // Both values start from their defaults (-1 for the time, 0 for the count). A stored
        // positive time and a count of 1 show that the one showing began the window and was
        // counted.
        assertEquals(1, prefs.getInt(VideoEditFragment2.EDIT_VIDEO_TIP_LIMIT, 0));
    }

    @Test
    public void noneItemsClearFilterAndMV() {
        View root = openEditor();
        choose(root, R.id.tab_effect_filter, R.id.effect_list_filter, 1);
        choose(root, R.id.tab_effect_filter, R.id.effect_list_filter, 0);
        choose(root, R.id.tab_effect_mv, R.id.effect_list_mv, 2);
        choose(root, R.id.tab_effect_mv, R.id.effect_list_mv, 0);
        root.findViewById(R.id.btn_save).performClick();

        Project draft = reload();
        assertNull(draft.getColorEffect());
        assertNull(draft.getVideoMV());
    }

    @Test
    public void dubbingRecordsAVoiceTrack() throws Exception {
        View root = openEditor();
        root.findViewById(R.id.tab_effect_audio_mix).performClick();
        idle();
        // Opens DubbingFragment in place of the editor page inside view_root.
        root.findViewById(R.id.layout_dubbing).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.view_root) instanceof DubbingFragment);
        // the voice is recorded while the button is held; next keeps it
        View capture = activity.findViewById(R.id.btn_capture);
        // obtain takes downTime, eventTime, action, x, y and metaState: here a press at (1,1) at
        // time 0.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The sleep is in real time as well as looper time, so work that is not on the main looper
        // gets 200 ms to run while the button is held.
        Thread.sleep(200);
        idle();
        // The release is stamped 200 ms after the press, which matches the sleep above.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        activity.findViewById(R.id.btn_next).performClick();
        idle();

        // The recorded voice is read back as the track with ID "dubbing", holding one clip whose
        // file exists.
        Track voice = reload().getTrackByID("dubbing");
        assertEquals(1, voice.getClipCount());
        assertTrue(new File(voice.getClip(0).src).isFile());
    }

    @Test
    public void musicListShowsAddedMusic() throws Exception {
        File track = new File(app.getFilesDir(), "song.mp3");
        new FileOutputStream(track).close();
        // Music is added before the editor opens, so the list built at opening includes it; the
        // test expects it as the last item.
        service.addMusic(41, "Added song", track.getAbsolutePath());

        View root = openEditor();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.effect_list_audio_mix);
        root.findViewById(R.id.tab_effect_audio_mix).performClick();
        idle();
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolled into view first, because findViewHolderForAdapterPosition returns null for a
        // position that has no laid-out view holder.
        list.scrollToPosition(last);
        idle();
        View item = list.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("Added song", ((TextView) item.findViewById(R.id.effect_chooser_item_text)).getText().toString());
    }

    @Test
    public void stickerPackDownloadsAndUnlocks() throws Exception {
        StandInServer server = StandInServer.start();
        // The editor reads the server address from this system property. The finally block clears
        // it and stops the server, so later tests never see it.
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        try {
            View root = openEditor();
            root.findViewById(R.id.tab_effect_diy_animation).performClick();
            idle();
            RecyclerView groups = (RecyclerView) root.findViewById(R.id.group);
            // Opening group position 2 is checked later as the repository's DIY group at index 1.
            groups.findViewHolderForAdapterPosition(2).itemView.performClick();
            idle();
            // the pack is not here yet: its sticker asks for the download
            RecyclerView stickers = (RecyclerView) root.findViewById(R.id.effect_list_diyanimation_overlay);
            stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
            idle();
            DownloadAndUnlockPasterDialog dialog = (DownloadAndUnlockPasterDialog)
                    activity.getFragmentManager().findFragmentByTag("dialog");
            // and is not chosen
            assertFalse(stickers.findViewHolderForAdapterPosition(0).itemView.isActivated());
            dialog.getView().findViewById(R.id.ensure).performClick();

            final DIYOverlayCategory pack = (DIYOverlayCategory) client.getAssetRepository()
                    .getGroupList(AssetRepository.Kind.DIY).get(1);
            // Polls the pack's isLocal field until it becomes 1, then idles so the editor picks up
            // the change.
            Await.until(() -> pack.isLocal == 1);
            idle();
            stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
            idle();
            // After the download, the same click on the same sticker puts exactly one view under
            // dynamic_image.
            assertEquals(1, ((ViewGroup) root.findViewById(R.id.dynamic_image)).getChildCount());
        } finally {
            System.clearProperty(ServerSettings.PROPERTY);
            server.stop();
        }
    }

    private View openEditor() {
        // Builds the launch intent for the saved project. setup() runs the activity through
        // create, start and resume. The assert that follows makes sure each test begins on the
        // VideoEditFragment2 page.
        Intent intent = new VideoActivity.Request(new QupaiServiceImpl.SessionClientFactoryImpl(), null)
                .setProjectUri(project).toIntent(app);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        opened.add(controller);
        activity = controller.get();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.view_root) instanceof VideoEditFragment2);
        return activity.findViewById(R.id.view_root);
    }

    private static void idle() {
        // In paused looper mode, posted tasks run only when the clock is advanced; 300 ms covers
        // the short delays that follow a click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Clicks the tab, then the item at the given position. The item must already have a view
     * holder, because nothing scrolls to it first.
     */
    private static void choose(View root, int tab, int list, int position) {
        root.findViewById(tab).performClick();
        idle();
        RecyclerView view = (RecyclerView) root.findViewById(list);
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private Project reload() {
        // A new connection on a fresh workspace reads the saved file, so state held only in the
        // editor's memory does not pass the asserts.
        ProjectConnection pc = new ProjectConnection(client.createWorkspace(app));
        pc.setProjectUri(project);
        return pc.getProject();
    }
}
