/*
 * Runs HostActivity under Robolectric on a faked device, with the SDK's services bound in-process
 * and its server started locally. It then follows the host through its own flow. The activity's
 * onCreate starts the licence check; the test idles the main looper until the host asks for the
 * recorder. It then builds VideoActivity from that same intent and prints the page, buttons,
 * timeline and dialog. Finally it closes the recorder and hands the recorder's result back to the
 * host, whose onActivityResult prints it. The server address reaches the SDK through a system
 * property that is set before the activity starts and cleared in finally.
 */
package com.duanqu.qupai.example;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.face.faceplusplus.FaceDetectService;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host app's HostActivity on a device with a camera, its servers on this
 * machine. Prints each screen that opens and what the app gets back. Named so that the test run
 * leaves it out; run it with mvn -B test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // the device: a camera, an id, the SDK's services; the servers on this machine
        Application app = RuntimeEnvironment.getApplication();
        // Registers camera 0, so the recorder finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Gives the device the same id through both Settings.Secure and the telephony service, so
        // both places the SDK may read it agree.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-example");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("start-example");
        // Makes the media and face-detect services bindable in the same process, so binding needs
        // no real service host.
        BoundServices.bind(app, MediaServer.class, FaceDetectService.class);
        StandInServer server = StandInServer.start();
        // The SDK reads its server address from this property, so it must be set before
        // HostActivity is created.
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        try {
            System.out.println("screen: " + HostActivity.class.getSimpleName());
            // setup() runs onCreate, which starts the licence check; the record page opens only
            // from a listener callback.
            ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();

            // the app opens the recorder once the licence has answered
            ShadowActivity.IntentForResult started = null;
            // Idles the main looper so that posted licence callbacks can run, polling up to 500
            // times with a 20 ms sleep (about 10 s). If no activity is started in that time,
            // started stays null and the next statement throws a NullPointerException.
            for (int i = 0; i < 500 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(host.get()).getNextStartedActivityForResult();
                if (started == null) Thread.sleep(20);
            }
            // Builds the recorder from exactly the intent the host started, so it sees the host's
            // request extras.
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = video.getFragmentManager().findFragmentById(R.id.view_root);
            System.out.println("screen: " + VideoActivity.class.getSimpleName() + " with "
                    + page.getClass().getSimpleName() + ": buttons "
                    + ((Button) video.findViewById(R.id.btn_capture)).getText() + ", "
                    + ((Button) video.findViewById(R.id.nextBtn)).getText() + ", "
                    + ((Button) video.findViewById(R.id.closeBtn)).getText() + "; timeline "
                    + ((TextView) video.findViewById(R.id.timeline_time)).getText());
            // Prints the message of the last alert dialog the recorder showed during setup.
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            // the user closes the recorder; the app gets its result
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // The dialog is dismissed before the close button is clicked, so the click reaches the
            // recorder page.
            video.findViewById(R.id.closeBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity closed = shadowOf(video);
            // receiveResult matches started.intent to the host's earlier request and calls
            // HostActivity.onActivityResult with REQUEST_RECORD and the recorder's code and data.
            shadowOf(host.get()).receiveResult(started.intent, closed.getResultCode(), closed.getResultIntent());
        } finally {
            server.stop();
            // Clearing the property keeps the local server address out of later tests in the same
            // JVM.
            System.clearProperty(ServerSettings.PROPERTY);
        }
    }
}
