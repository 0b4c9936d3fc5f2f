/*
 * Runs RenderProgressActivity on the project from setup (one empty 3 s clip in a 360x640 session)
 * and checks its result intent, then builds the scene JSON for a project with an MV and a caption
 * through ProjectClient directly. Setup does not save the project, so each test decides what is on
 * disk. The render test saves conn again after each change and relaunches with the same request,
 * so one project is rendered three times.
 */
package com.duanqu.qupai.ui.render;

import android.app.Activity;
import android.app.Application;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.stage.MVSceneBuilder;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.asset.TextBoxSprite;
import com.duanqu.qupai.stage.resource.SpriteUriCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderProgressActivityTest {

    private Application app;
    /**
     * Kept because the render request wraps a VideoActivity.Request built from this same factory.
     */
    private QupaiServiceImpl.SessionClientFactoryImpl factory;
    private VideoSessionClient client;
    private ProjectConnection conn;
    private File recorded;

    /** A project as the recorder leaves it: one recorded clip of 3 s, in a 360x640 session. */
    @Before
    public void recordedProject() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, MediaServer.class);
        QupaiManager.getQupaiService(app).initRecord(new VideoSessionCreateInfo.Builder().build(),
                ProjectOptions.builder().setVideoSize(360, 640).get(), new UISettings());

        factory = new QupaiServiceImpl.SessionClientFactoryImpl();
        client = factory.createSessionClient(app, null);
        conn = new ProjectConnection(client.createWorkspace(app));
        conn.createNewProject();
        Clip clip = new Clip();
        recorded = conn.newFile("primary", ".mp4");
        // createNewFile returns true only if the file did not exist before, so the clip points at
        // a fresh, empty file.
        assertTrue(recorded.createNewFile());
        clip.src = recorded.getAbsolutePath();
        // The render result's duration is asserted equal to these 3,000,000,000 ns.
        clip.setDurationNano(TimeUnit.SECONDS.toNanos(3));
        conn.addClip(clip);
    }

    @Test
    public void rendersARecordedProjectToAVideoAndThumbnails() throws Exception {
        // The activity reads the project through its URI, so it must be saved before the launch.
        conn.saveProject(UIMode.EDITOR);

        RenderRequest request = new RenderProgressActivity.Request(new VideoActivity.Request(factory, null))
                .setProject(conn.getProjectUri()).setRenderMode(0);
        Activity activity = Robolectric.buildActivity(RenderProgressActivity.class, request.toIntent(app))
                .setup().get();
        // A single idle is relied on for the whole render: by the time it returns, the text and
        // the result read below are final.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("100%", ((TextView) activity.findViewById(R.id.renderText)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        EditorResult result = new EditorResult(shadow.getResultIntent());
        assertTrue(new File(result.getPath()).length() > 0);
        assertTrue(new File(result.getThumbnail()[0]).length() > 0);
        assertEquals(TimeUnit.SECONDS.toNanos(3), result.getDuration());
        // the thumbnail is a PNG of the project's own width and height (its header's 16th byte on)
        try (DataInputStream png = new DataInputStream(new FileInputStream(result.getThumbnail()[0]))) {
            // A PNG starts with an 8-byte signature, a 4-byte chunk length and the 4-byte IHDR
            // type, then width and height as big-endian ints, which is the order DataInputStream
            // reads.
            png.skipBytes(16);
            assertEquals(360, png.readInt());
            assertEquals(640, png.readInt());
        }
        // the host reads the result in whole seconds, and whether an MV was used
        com.duanqu.qupai.sdk.result.EditorResult host =
                new com.duanqu.qupai.sdk.result.EditorResult(shadow.getResultIntent());
        // 3,000,000,000 ns reads as 3 whole seconds on the host side.
        assertEquals(3, host.getDuration());
        assertFalse(host.isWithMV());

        // The same request intent is reused, since the project URI does not change between
        // renders.
        conn.getProject().setVideoMV(new AssetID(PackageAssetRepository.TYPE_MV, 2));
        conn.getProject().getUIConfig().setVideoRenderMode(UIEditorPage.MV);
        conn.saveProject(UIMode.EDITOR);
        activity = Robolectric.buildActivity(RenderProgressActivity.class, request.toIntent(app)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(new com.duanqu.qupai.sdk.result.EditorResult(shadowOf(activity).getResultIntent()).isWithMV());

        // with a caption, the thumbnails without it are rendered too
        conn.getProject().setDIYOverlays(caption("Hello"));
        conn.saveProject(UIMode.EDITOR);
        activity = Robolectric.buildActivity(RenderProgressActivity.class, request.toIntent(app)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] without = new EditorResult(shadowOf(activity).getResultIntent()).get()
                .getStringArray(EditorResult.XTRA_THUMBNAIL_WITHOUT_ANIMATION);
        assertTrue(new File(without[0]).length() > 0);
    }

    /** A caption in a box of half the width and a quarter of the height, for its first 3 s. */
    private static ArrayList<DIYOverlayDescriptor> caption(String text) {
        Matrix box = new Matrix();
        // The 0.5 horizontal scale is what the scene test checks as half the scene width.
        box.setScale(0.5f, 0.25f);
        ArrayList<DIYOverlayDescriptor> captions = new ArrayList<>();
        captions.add(new DIYOverlayDescriptor("assets://Qupai/paster/text_sample", box, text,
                0xffffffff, 0, 3000, -1, 0, true, false));
        return captions;
    }

    @Test
    public void theMovieSceneHoldsTheClipTheMVAndTheCaption() throws Exception {
        // the shipped black-and-white MV, chosen on the MV page, and a caption
        conn.getProject().setVideoMV(new AssetID(PackageAssetRepository.TYPE_MV, 2));
        conn.getProject().getUIConfig().setVideoRenderMode(UIEditorPage.MV);
        conn.getProject().setDIYOverlays(caption("Hello"));

        // the project client as the render screen's component makes it, with the movie's scene
        // options as RenderSession sets them
        AssetRepository repo = client.getAssetRepository();
        ProjectClient pc = new ProjectClient(conn, repo,
                new SceneFactoryClientImpl(app, repo, client.getJSONSupport()),
                new SoundProjectFactoryClient(repo), client.getJSONSupport());
        // The duration limit and frame rate come from the session's project options, so the scene
        // matches the 360x640 session set up above.
        pc.setDurationLimit(client.getProjectOptions().durationMax);
        pc.setVideoFramerate(client.getProjectOptions().videoFrameRate);
        SceneFactory.SceneOptions options = pc.newSceneOptions();
        options.flags = 15;
        // getSceneJSON returns text; it is parsed and its "root" object read.
        JSONObject root = new JSONObject(pc.getSceneJSON(options)).getJSONObject("root");

        // the MV's filter over the clip and the caption beneath it
        assertEquals(MVSceneBuilder.SHADER_BASE_URL + "Grayscale.fsh",
                root.getJSONArray("vPass").getJSONObject(0).getJSONArray("vFragmentShader").getString(0));
        // The first child of root holds the layers: the recorded clip at index 0 and the caption
        // at index 1.
        JSONArray layers = root.getJSONArray("vChild").getJSONObject(0).getJSONArray("vChild");
        assertEquals(recorded.getAbsolutePath(),
                layers.getJSONObject(0).getJSONArray("vChild").getJSONObject(0).getString("src"));
        // The caption layer's src is a sprite URI, which SpriteUriCodec.decode turns back into a
        // TextBoxSprite.
        TextBoxSprite caption = (TextBoxSprite) SpriteUriCodec.decode(Uri.parse(
                layers.getJSONObject(1).getJSONArray("vChild").getJSONObject(0).getString("src")));
        assertEquals("Hello", caption.text);
        // Integer half of the scene width, from the caption box's 0.5 horizontal scale.
        assertEquals(options.width / 2, caption.width);
    }
}
