/*
 * Tests FacesDetectionClient bound in-process to FacesDetectionServer. Two empty clips of 2000 ms
 * and 3000 ms are reported as stopped recordings. The client places them one after the other, so
 * the project's video runs 5000 ms. Detection has already finished by the first Finish() call, and
 * it leaves a .face file beside the clip. Times asked of GetFaces count from the start of the
 * whole video.
 */
package com.duanqu.qupai.faceplusplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.project.Clip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Video face detection through the client bound to FacesDetectionServer: each stopped recording
 * is placed after the ones before it and detected.
 */
@RunWith(RobolectricTestRunner.class)
public class FacesDetectionClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates an empty file for the clip, with its duration in milliseconds.
     */
    private Clip clip(String name, long durationMilli) throws Exception {
        Clip clip = new Clip();
        clip.src = tmp.newFile(name).getPath();
        clip.setDurationMilli(durationMilli);
        return clip;
    }

    @Test
    public void detectsEachStoppedRecordingInTimelineOrder() throws Exception {
        // the engine, as QupaiServiceImpl loads it when the host first asks for the service
        System.loadLibrary("qupai-media-jni");
        Application app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, FacesDetectionServer.class);
        FacesDetectionClient client = new FacesDetectionClient();
        client.onCreate(app);
        // Runs the bind callbacks, so recordings can be handed over.
        shadowOf(Looper.getMainLooper()).idle();

        Clip first = clip("a.mp4", 2000);
        Clip second = clip("b.mp4", 3000);
        client.onRecordStop(0, first);
        // Both calls pass 0 as the first argument, yet the second clip is still placed after the
        // first: 2000 + 3000 = 5000 ms.
        client.onRecordStop(0, second);

        // Finish() is true with no further idling, so both detections ran during onRecordStop.
        assertTrue(client.Finish());
        assertTrue(new File(second.src + ".face").exists());
        assertEquals(5000, client.FDProject().VideoDurations());
        assertFalse(client.HaveFaces());
        // 3.5 s into the video is 1.5 s into the second clip, where no face was found
        assertTrue(client.GetFaces(3500).facesleaf.isEmpty());
        // Releases the client's bind to the server.
        client.onDestroy(app);
    }
}
