package com.duanqu.qupai.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    private StandInServer server;
    private final LiveService service = LiveService.getInstance();
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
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
    public void aCreatedStreamPlaysAndTakesThePush() throws Exception {
        service.createLive("token", "stream1", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        String push = result[0];
        String pull = result[1];
        assertEquals(server.getBaseUrl() + "/live/push/stream1", push);

        result[0] = null;
        service.getLivePlay("token", "stream1", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        assertEquals(pull, result[0]);

        // the device's AAC encoder: it passes the samples on
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // as the host's QupaiService loads it
        System.loadLibrary("qupai-media-jni");
        LiveRecorderManager manager = new LiveRecorderManager();
        manager.init(push, "flv");
        manager.addAudioStream().init(44100, 64000);
        manager.start();
        Await.until(() -> server.getPushedBytes("stream1") > 0);
        manager.stop();
        manager.release();
    }

    @Test
    public void playingAStreamThatWasNeverCreatedReportsTheServersError() throws Exception {
        service.getLivePlay("token", "nostream", server.getBaseUrl());
        Await.until(() -> result[0] != null);
        assertEquals("error 404", result[0]);
        assertTrue(result[1].contains("nostream"));
    }
}
