/*
 * Tests LiveService against a local server. A stream is created, which yields its push and pull
 * URLs; asking to play that stream gives back the same pull URL. A LiveRecorderManager set to push
 * to it then refuses to start for lack of a licence. The listeners write into one shared result
 * array, and each test waits until result[0] is filled. Playing a stream that was never created
 * returns the server's 404 and its message.
 */
package com.duanqu.qupai.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    private StandInServer server;
    /**
     * LiveService is shared across tests, so setUp registers fresh listeners each time.
     */
    private final LiveService service = LiveService.getInstance();
    /**
     * Slot 0 holds a URL or "error <code>"; slot 1 holds the pull URL or the error message.
     * Await.until watches only slot 0.
     */
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, stopped in tearDown.
        server = StandInServer.start();
        service.setCreateLiveListener(new CreateLiveListener() {
            @Override
            public void onCreateLiveError(int errorcode, String error) {
                result[0] = "error " + errorcode;
            }

            @Override
            public void onCreateLiveSuccess(String pushUrl, String pullUrl) {
                result[0] = pushUrl;
                result[1] = pullUrl;
            }
        });
        service.setLiveplayListener(new LiveplayListener() {
            @Override
            public void onGetLivePlaySuccess(String url) {
                result[0] = url;
            }

            @Override
            public void onGetLivePlayError(int error, String msg) {
                result[0] = "error " + error;
                result[1] = msg;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCreatedStreamPlaysButThePushWaitsForTheLicence() throws Exception {
        service.createLive("token", "stream1", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        String push = result[0];
        String pull = result[1];
        // The push URL is the base URL plus /live/push/ and the stream name.
        assertEquals(server.getBaseUrl() + "/live/push/stream1", push);

        // Clearing slot 0 makes the next wait block until the play answer arrives, not the create
        // answer.
        result[0] = null;
        service.getLivePlay("token", "stream1", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        // Playing the created stream returns the same pull URL that createLive reported.
        assertEquals(pull, result[0]);

        // Pushing starts behind the licence check, which the auth stand-in always refuses.
        System.loadLibrary("qupai-media-jni"); // as the SDK's QupaiServiceImpl loads it
        LiveRecorderManager manager = new LiveRecorderManager();
        // The push target is the created stream's URL, sent in the flv container.
        manager.init(push, "flv");
        try {
            manager.start(RuntimeEnvironment.getApplication());
            fail("a push started without a licence");
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage().startsWith("Authentication failure"));
        }
        // The refused start never reached the server, so nothing was pushed to stream1.
        assertEquals(0, server.getPushedBytes("stream1"));
    }

    @Test
    public void playingAStreamThatWasNeverCreatedReportsTheServersError() throws Exception {
        service.getLivePlay("token", "nostream", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        // The server's 404 code reaches onGetLivePlayError, and its message names the missing
        // stream.
        assertEquals("error 404", result[0]);
        assertTrue(result[1].contains("nostream"));
    }
}
