/*
 * Sends twenty events through a Tracker and the client info through TrackService, then waits for
 * the StandInServer to hold both. setUp empties QupaiTrackAgent's static events list by
 * reflection, points the HTTP layer at the server through the ServerSettings property, and grants
 * READ_PHONE_STATE with a device id and ANDROID_ID set for the client info to read. The events are
 * printed to System.out as well, so the test swaps in a discarding stream and restores the real
 * one in finally.
 */
package com.duanqu.qupai.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // the trackers' event buffer is static: other tests' screens leave their events in it
        ((List<?>) ReflectionHelpers.getStaticField(QupaiTrackAgent.class, "events")).clear();
        server = StandInServer.start();
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSettings.PROPERTY);
        server.stop();
    }

    @Test
    public void trackedEventsAndTheClientInfoReachTheServer() throws Exception {
        PrintStream out = System.out;
        // A stream over a byte array swallows the printed events; the finally block restores the
        // original even if a send throws.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            Tracker tracker = new Tracker();
            // Events 0 to 18 go without params; with event19 the server must end up with 20.
            for (int i = 0; i < 19; i++) {
                tracker.sendEvent("event" + i, context);
            }
            // the pages put numbers into an event's params through raw maps
            Map params = new HashMap();
            params.put("duration", 1700L);
            tracker.sendEvent("event19", params, context);
            // the events are also written to System.out, which stays open
            System.out.print("");
            // checkError flushes and reports whether any write failed, so this fails if the sends
            // closed or broke the stream.
            assertFalse(System.out.checkError());
        } finally {
            System.setOut(out);
        }
        // The client info goes up apart from the events; the wait below needs exactly one of it.
        TrackService.getInstance().loadReordCreateInfo(context);

        Await.until(() -> server.getEvents().size() == 20 && server.getClientInfos().size() == 1);
        // The last event, at index 19, must be event19, and the Long 1700 must arrive as a bare
        // JSON number, not a quoted string.
        assertTrue(server.getEvents().get(19).contains("\"name\":\"event19\""));
        assertTrue(server.getEvents().get(19).contains("\"duration\":1700"));
        assertTrue(server.getClientInfos().get(0).contains("\"platform\":\"Android\""));
    }
}
