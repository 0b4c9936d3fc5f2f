/*
 * Tests the recording face-detection path end to end. A FaceDetectClient bound in-process to
 * FaceDetectService is fed the completed clips of a project through ClipManager. The main looper
 * is idled so that detection runs and writes a result file beside the clip. The client's face
 * queries, and those of a TrackDetector3 built on it, then answer for that clip. The project lives
 * in a temporary workspace whose client only creates projects. The empty clip file yields no face,
 * so every query reports none until the client is cleared and destroyed.
 */
package com.duanqu.qupai.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.editor.TrackDetector3;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.project.ProjectUtil;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.ClipManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The recorder's face job: the client bound to FaceDetectService detects each recorded clip, and
 * the stickers that follow faces ask it where the face is.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void detectsRecordedClipsAndTrackedStickersFindNoFace() throws Exception {
        // the engine, as QupaiServiceImpl loads it when the host first asks for the service
        System.loadLibrary("qupai-media-jni");
        Application app = RuntimeEnvironment.getApplication();
        // Lets the client's bind to FaceDetectService connect in-process.
        BoundServices.bind(app, FaceDetectService.class);
        FaceDetectClient client = new FaceDetectClient();
        client.onCreate(app);
        // Runs the posted bind callbacks, so the client is connected before tasks are added.
        shadowOf(Looper.getMainLooper()).idle();

        final File workspace = tmp.newFolder("workspace");
        // Workspace client that only creates projects in the temp folder. Reads return null and
        // writes do nothing, so the project exists only in memory.
        ProjectConnection connection = new ProjectConnection(new WorkspaceClient() {
            public Project createProject() { return ProjectUtil.newProject(workspace); }
            public Project readProject(File file) { return null; }
            public void writeProject(Project project, File file) { }
            public void removeProject(Uri uri) { }
            public boolean attachProject(ProjectInfo proj) { return false; }
            public boolean isConnected() { return true; }
            public void release() { }
        });
        connection.createNewProject();
        Clip clip = new Clip();
        clip.src = tmp.newFile("clip.mp4").getPath();
        // Two seconds expressed in nanoseconds; the client later reports this as its total
        // duration.
        clip.setDurationNano(2000000000L);
        // Only a clip marked COMPLETED is expected to be picked up as a detection task.
        clip.setState(Clip.State.COMPLETED);
        connection.addClip(clip);

        // Queues detection for the connection's clips; the work runs on the main looper.
        client.addRemainingFaceDetectTasks(new ClipManager(connection));
        // finish() is false while the queued clip is still waiting, and true once the looper has
        // run it.
        assertFalse(client.finish());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.finish());
        // The detection result is written next to the clip, using the clip path plus
        // FACE_PLUS_PLUS_SUFFIX.
        assertTrue(new File(clip.src + FaceToolSets.FACE_PLUS_PLUS_SUFFIX).exists());
        assertEquals(2000000000L, client.getDurationNano());

        assertFalse(client.haveFace());
        // Asks for a face at 500000000 ns, which is 0.5 s into the 2 s clip.
        assertFalse(client.haveFace(500000000L));
        TrackDetector3 detector = new TrackDetector3(client, 480, 1080);
        assertFalse(detector.detectFace(new DynamicImage(), 500000000L));
        // With no face found, the detector leaves faceId at -1 and image_center_x at 0.
        assertEquals(-1, detector.faceId);
        assertEquals(0f, detector.image_center_x, 0f);

        client.clearFacesWrapperList();
        // Clearing the face list also resets the summed duration to 0.
        assertEquals(0L, client.getDurationNano());
        client.onDestroy(app);
    }
}
