/*
 * Opens the SDK's recorder from a host activity and prints what it returns. onCreate gives the
 * service a record session, registers a licence listener and then starts the licence check. Either
 * answer from that check opens the record page under REQUEST_RECORD. The recorder's answer comes
 * back through onActivityResult, which prints either the video path and first thumbnail or the
 * result code of a cancel.
 */
package com.duanqu.qupai.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.auth.AuthService;
import com.duanqu.qupai.auth.QupaiAuthListener;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.result.EditorResult;

/**
 * The host app of the start: it sets up a recording session, asks for the SDK's licence and then
 * opens the recorder, and prints what comes back.
 */
public class HostActivity extends Activity {

    /**
     * Request code passed to showRecordPage; onActivityResult ignores any result that does not
     * carry it back.
     */
    public static final int REQUEST_RECORD = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final QupaiService service = QupaiManager.getQupaiService(this);
        // The session is set up before the licence check starts, so it is already in place when
        // either listener method opens the record page.
        service.initRecord(new VideoSessionCreateInfo.Builder()
                        .setMovieExportOptions(new MovieExportOptions.Builder().setVideoBitrate(2000000).build())
                        .build(),
                new ProjectOptions.Builder().setVideoSize(480, 480).setDurationRange(2, 12).get(),
                new UISettings());

        AuthService.getInstance().setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthComplte(int code, String token) {
                service.showRecordPage(HostActivity.this, REQUEST_RECORD, true);
            }

            @Override
            public void onAuthError(int code, String message) {
                System.out.println("app: licence answer " + code + ": " + message);
                // An error answer is printed, and then the record page opens just as it does on
                // success.
                service.showRecordPage(HostActivity.this, REQUEST_RECORD, true);
            }
        });
        AuthService.getInstance().startAuth(this, "app-key", "app-secret", "app-space");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_RECORD) return;
        if (resultCode == RESULT_OK) {
            EditorResult result = new EditorResult(data);
            // Indexes the first thumbnail, so a successful result must carry at least one.
            System.out.println("app: got the video " + result.getPath() + " and thumbnail "
                    + result.getThumbnail()[0]);
        } else {
            System.out.println("app: recording cancelled (result " + resultCode + ")");
        }
    }
}
