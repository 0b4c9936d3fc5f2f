/*
 * Checks the QupaiService entry points that a host app uses. The first test lets HostActivity run
 * its licence check against a local StandInServer and open the recorder, then confirms that the
 * session's duration limit reached the recorder. The second drives copyVideoFile through two
 * refusals and a success, showing that the rendered files are moved only after deleteDraft.
 */
package com.duanqu.qupai.sdk.android;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.example.HostActivity;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.recorder.VideoRecordFragment;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QupaiServiceTest {

    /**
     * Records callback outcomes in call order, so one string comparison checks the whole sequence.
     */
    private final List<String> _Answers = new ArrayList<>();

    private final SaveFileCallback _Callback = new SaveFileCallback() {
        @Override
        public void onSuccess() {
            _Answers.add("success");
        }

        @Override
        public void onFailure(int code, String message) {
            _Answers.add("failure " + code);
        }
    };

    /**
     * Creates the parent directories and writes a single byte, so the file exists and is not
     * empty.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void showRecordPageOpensTheRecorderWithTheSessionSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A default CameraInfo is enough for the recorder to find camera 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BoundServices.bind(app, MediaServer.class, FaceDetectService.class);
        StandInServer server = StandInServer.start();
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        try {
            // the host sets a 2 to 12 second session and opens the recorder after the licence check
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            ShadowActivity.IntentForResult started = null;
            // The start comes only after the licence check, so the loop idles the looper up to 500
            // times with 20 ms real sleeps (about 10 s) until the host has started an activity.
            for (int i = 0; i < 500 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(host).getNextStartedActivityForResult();
                if (started == null) Thread.sleep(20);
            }
            assertEquals(HostActivity.REQUEST_RECORD, started.requestCode);

            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = video.getFragmentManager().findFragmentById(R.id.view_root);
            assertTrue(page instanceof VideoRecordFragment);
            RecorderSession session = ReflectionHelpers.getField(page, "_Mediator");
            // The 12 second maximum arrives in milliseconds: 12 × 1000 = 12000.
            assertEquals(12000, session.getClipManager().getMaxDuration());
        } finally {
            server.stop();
            System.clearProperty(ServerSettings.PROPERTY);
        }
    }

    @Test
    public void copyVideoFileMovesTheRenderedFilesAfterDeleteDraft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, MediaServer.class);
        QupaiService service = QupaiManager.getQupaiService(app);
        File dir = app.getCacheDir();
        File draft = write(new File(dir, "draft/project.json"));
        File video = write(new File(dir, "render/export.mp4"));
        File thumbnail = write(new File(dir, "render/export-1.png"));
        EditorResult result = new EditorResult();
        result.setExportPath(video.getPath());
        result.setExportThumbnail(new String[] { thumbnail.getPath() });
        // The result carries the rendered video and thumbnail paths, and the intent's data points
        // at the draft's project file.
        Intent data = new Intent().putExtra(EditorResult.RESULT_KEY, result.get()).setData(Uri.fromFile(draft));
        File target_video = new File(dir, "out.mp4");
        File target_thumbnail = new File(dir, "out.png");

        service.copyVideoFile(null, target_video.getPath(), target_thumbnail.getPath(), _Callback);
        // refused before deleteDraft, with the rendered files left where they are for a retry
        service.copyVideoFile(data, target_video.getPath(), target_thumbnail.getPath(), _Callback);
        assertTrue(video.isFile() && thumbnail.isFile());
        // Only after this does the same copy call succeed.
        service.deleteDraft(app, data);
        service.copyVideoFile(data, target_video.getPath(), target_thumbnail.getPath(), _Callback);

        // In order: null data fails with code 2, the copy before deleteDraft fails with code 1,
        // and the copy after it succeeds.
        assertEquals("[failure 2, failure 1, success]", _Answers.toString());
        assertTrue(target_video.isFile() && target_thumbnail.isFile());
        // The copy moved the rendered files rather than duplicating them, and deleteDraft removed
        // the draft.
        assertFalse(video.exists() || thumbnail.exists() || draft.exists());
    }
}
