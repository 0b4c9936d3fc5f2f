package com.duanqu.qupai.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.bean.QupaiUploadTask;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns a shared service, so setUp sets this test's listener on it before each
     * test.
     */
    private final UploadService service = UploadService.getInstance();
    private final Listener listener = new Listener();
    private StandInServer server;
    private File video;
    private File thumbnail;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        service.setQupaiUploadListener(listener);
        // Two full parts plus 1000 bytes, so the video needs three parts and the last one is
        // short.
        video = file("video.mp4", StandInServer.PART_SIZE * 2 + 1000);
        thumbnail = file("thumbnail.jpg", 3000);
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSettings.PROPERTY);
        server.stop();
    }

    @Test
    public void theVideoGoesUpInPartsWithProgressThenCompletion() throws Exception {
        QupaiUploadTask task = service.createTask(context, "uuid-1", video, thumbnail,
                "token", "quid", 0, "tags", "description");
        assertEquals("uuid-1", service.checkUploadListTask(context).get(0).getUuid());

        service.startUpload(task);
        // Blocks until the listener sets done, which both the completion and the error callbacks
        // do.
        Await.until(() -> listener.done);

        assertNull(listener.error);
        assertEquals("uuid-1", listener.uuid);
        // On success the response message carries the upload id that the server's stored copies
        // are looked up by.
        String uploadId = listener.message;
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.getUploadedFile(uploadId));
        assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), server.getUploadedThumbnail(uploadId));
        // one report a part before the last, each further on, then 100 of 100
        assertEquals(4, listener.progress.size());
        // Compares entries 1 with 0 and 2 with 1, so the first three reports must rise strictly;
        // entry 3 is checked separately as 100.
        for (int i = 1; i < 3; i++) {
            assertTrue(listener.progress.get(i) > listener.progress.get(i - 1));
        }
        assertEquals(100L, (long) listener.progress.get(3));
        // After a success the task leaves the stored list and is no longer marked as uploading.
        assertTrue(service.checkUploadListTask(context).isEmpty());
        assertTrue(!service.isUploadingTask(task));
    }

    @Test
    public void aRefusedPartReportsTheErrorAndKeepsTheTaskToResume() throws Exception {
        QupaiUploadTask task = service.createTask(context, "uuid-2", video, thumbnail,
                "token", "quid", 0, "tags", "description");
        // the video changes after its MD5 was taken: the server refuses the whole
        Files.write(video.toPath(), new byte[(int) video.length()]);

        service.startUpload(task);
        Await.until(() -> listener.done);

        assertEquals("uuid-2", listener.uuid);
        assertEquals(400, (int) listener.error);
        assertTrue(!service.isUploadingTask(task));
        // A failed task stays stored with the upload id it was given, so it can resume;
        // clearUploadTask then empties the list.
        List<QupaiUploadTask> kept = service.checkUploadListTask(context);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).getUploadId() != null);
        assertTrue(service.clearUploadTask(context));
        assertTrue(service.checkUploadListTask(context).isEmpty());

        // a thumbnail gone before the upload starts: the meta request can't be made
        task = service.createTask(context, "uuid-3", video, thumbnail, "token", "quid", 0, "tags", "description");
        assertTrue(thumbnail.delete());
        // done must be reset before each new start, or Await would return at once on the previous
        // result.
        listener.done = false;
        service.startUpload(task);
        Await.until(() -> listener.done);
        assertEquals("uuid-3", listener.uuid);
        assertEquals(100001, (int) listener.error);
        assertTrue(!service.isUploadingTask(task));

        // an answer that is JSON but names no upload and no range is no completion
        service.createTask(context, "uuid-4", video, thumbnail, "token", "quid", 0, "tags", "description");
        listener.done = false;
        // error is reset so the check below sees only the code from this call.
        listener.error = null;
        // Calls the completion handler directly with no server round trip; a 200 status alone
        // doesn't make it a success.
        service.onUploadComplte("uuid-4", 200, "{\"code\":1,\"message\":\"busy\"}");
        Await.until(() -> listener.done);
        assertEquals("uuid-4", listener.uuid);
        assertEquals(100001, (int) listener.error);
        // Unlike a success, this task is still in the stored list.
        assertTrue(service.checkUploadListTask(context).stream().anyMatch(t -> t.getUuid().equals("uuid-4")));
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the file contents repeat from run to run.
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Callbacks may arrive on another thread than the waiting test; done is volatile and is
     * written last, so the other fields are visible once done is seen.
     */
    private static class Listener implements QupaiUploadListener {
        final List<Long> progress = new ArrayList<>();
        String uuid;
        String message;
        Integer error;
        volatile boolean done;

        @Override
        public void onUploadProgress(String uuid, long uploadedBytes, long totalBytes) {
            // Keeps whole percentages through integer division; for example, 1000 of 3000 bytes
            // gives 100000 / 3000 = 33.
            progress.add(uploadedBytes * 100 / totalBytes);
        }

        @Override
        public void onUploadComplte(String uuid, int responseCode, String responseMessage) {
            this.uuid = uuid;
            message = responseMessage;
            done = true;
        }

        @Override
        public void onUploadError(String uuid, int errorCode, String message) {
            this.uuid = uuid;
            error = errorCode;
            done = true;
        }
    }
}
