/*
 * Round-trips a project through JSON. The first test builds a project in a temporary folder with
 * two primary clips, a dubbing track, a text overlay, a music video asset and editor UI state. It
 * writes the project with ProjectUtil.writeProject, reads it back with readProject, and checks
 * that each part survived. The second test shows that unparsable content reads as null rather than
 * throwing.
 */
package com.duanqu.qupai.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.json.JSONSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectJsonTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so project and clip files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final JSONSupport json = new JSONSupportImpl();

    /** A clip whose file exists, as loading asks. */
    private Clip clip(String name, long ms) throws Exception {
        Clip c = new Clip();
        // newFile creates an empty file, so src names a path that exists when the project is
        // loaded.
        c.src = tmp.newFile(name).getPath();
        c.setDurationMilli(ms);
        return c;
    }

    /**
     * Flattens a matrix into its nine values, so the loaded matrix, a different object, can be
     * compared element by element within a float tolerance.
     */
    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    @Test
    public void savedProjectLoadsBackWithItsClipsTracksTextAndUIMode() throws Exception {
        Project p = ProjectUtil.newProject(tmp.getRoot());
        p.setCanvasSize(480, 480);
        p.setThumbnailFile(new File(p.getProjectDir(), "thumbnail.jpg"));
        Clip first = clip("a.mov", 2000);
        Matrix rotate = new Matrix();
        rotate.setRotate(90);
        first.setDisplayMatrix(rotate);
        p.getPrimaryTrack().addClip(first);
        p.getPrimaryTrack().addClip(clip("b.mov", 1500));
        Track dubbing = p.findOrCreateTrack(Project.TRACK_ID_DUBBING);
        dubbing.setVolume(0.25f);
        dubbing.addClip(clip("dub.m4a", 1000));
        Matrix scale = new Matrix();
        scale.setScale(2, 3);
        DIYOverlayDescriptor text = new DIYOverlayDescriptor("qupai-assets://?type=6&id=3", scale,
                "hello", 0xFF00FF00, 100, 900, 7, 0, true, false);
        text.textStrokeColor = 0xFF000000;
        p.getDIYOverlays().add(text);
        p.setVideoMV(new AssetID(5, 11));
        p.getUIConfig().setUIMode(UIMode.EDITOR);
        p.getUIConfig().setActiveEditorPage(UIEditorPage.CAPTION);
        // Sets the timestamp that the loaded project must report unchanged.
        p.updateModifiedTime();
        // The project file lives inside the project directory, so the directory is created before
        // writing.
        p.getProjectDir().mkdirs();
        ProjectUtil.writeProject(p, p.getProjectFile(), json);

        Project q = ProjectUtil.readProject(p.getProjectFile(), json);

        assertEquals(480, q.getCanvasWidth());
        assertEquals(p.getTimestamp(), q.getTimestamp());
        assertEquals(p.getThumbnailFile(), q.getThumbnailFile());
        Track primary = q.getPrimaryTrack();
        assertEquals(2, primary.getClipCount());
        assertEquals(first.src, primary.getClip(0).src);
        assertEquals(2000, primary.getClip(0).getDurationMilli());
        assertArrayEquals(values(rotate), values(primary.getClip(0).getDisplayMatrix()), 1e-6f);
        assertEquals(1500, primary.getClip(1).getDurationMilli());
        // A track's duration is the sum of its clips: 2000 + 1500 = 3500 ms.
        assertEquals(3500, q.getPrimaryTrack().getDurationMilli());
        assertEquals(0.25f, q.getTrackByID(Project.TRACK_ID_DUBBING).getVolume(), 0);
        assertEquals(1000, q.getTrackByID(Project.TRACK_ID_DUBBING).getDurationMilli());
        DIYOverlayDescriptor back = q.getDIYOverlays().get(0);
        assertEquals("hello", back.text);
        assertEquals(0xFF00FF00, back.textColor);
        assertEquals(0xFF000000, back.textStrokeColor);
        assertEquals(7, back.fontId);
        // Only the span is checked: the overlay was built with 100 and 900, and 900 - 100 = 800
        // must survive the round trip.
        assertEquals(800, back.end - back.start);
        assertArrayEquals(values(scale), values(back.transform), 1e-6f);
        assertEquals(new AssetID(5, 11), q.getVideoMV());
        assertEquals(UIMode.EDITOR, q.getUIConfig().getUIMode());
        assertEquals(UIEditorPage.CAPTION, q.getUIConfig().getActiveEditorPage());
    }

    @Test
    public void aFileThatIsNoProjectReadsAsNone() throws Exception {
        File file = tmp.newFile("project.json");
        // The file exists but holds a JSON object cut off partway, so parsing fails.
        java.nio.file.Files.write(file.toPath(), "{ not json".getBytes("UTF-8"));
        assertNull(ProjectUtil.readProject(file, json));
    }
}
