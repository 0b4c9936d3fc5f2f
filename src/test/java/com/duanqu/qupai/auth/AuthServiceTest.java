/*
 * Tests AuthService against a StandInServer whose URL goes in the ServerSettings system property.
 * A refused auth must reach the listener's onAuthError and be stored under the keys that
 * AppGlobalSetting and LiveRecorderManager read. AuthBinding must refuse to go on when no result
 * was stored.
 */
package com.duanqu.qupai.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.View;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.live.LiveRecorderManager;
import com.duanqu.qupai.stubs.server.StandInServer;
import com.duanqu.qupai.utils.AppGlobalSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Set before any call so the service's requests go to this server; tearDown clears it and
        // stops the server after every test.
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSettings.PROPERTY);
        server.stop();
    }

    @Test
    public void theRefusalIsReportedAndStoredWhereTheLiveCheckReadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Slot 0 holds the code and slot 1 the message; Await.until waits for slot 0 to be filled.
        final Object[] error = new Object[2];
        AuthService.getInstance().setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthComplte(int authCode, String accessToken) {
                throw new AssertionError("the auth server never accepts");
            }

            @Override
            public void onAuthError(int errorCode, String message) {
                error[0] = errorCode;
                error[1] = message;
            }
        });

        AuthService.getInstance().startAuth(context, "app-key", "app-secret", "space");
        Await.until(() -> error[0] != null);

        assertEquals(1, server.getAuthRequestCount());
        assertEquals(StandInServer.AUTH_REFUSED_CODE, error[0]);
        assertEquals(StandInServer.AUTH_REFUSED_MESSAGE, error[1]);
        AppGlobalSetting setting = new AppGlobalSetting(context);
        // The defaults -100 and null differ from the refusal, so a value never stored fails the
        // check.
        assertEquals(StandInServer.AUTH_REFUSED_CODE, setting.getIntGlobalItem("qupai.minisdk.auth.error.code", -100));
        assertEquals(StandInServer.AUTH_REFUSED_MESSAGE, setting.getStringGlobalItem("qupai.minisdk.auth.error.message", null));
        // LiveRecorderManager reads the same stored code through its own key constant.
        assertEquals(StandInServer.AUTH_REFUSED_CODE, new LiveRecorderManager().getIntGlobalItem(
                context, LiveRecorderManager.QUPAI_MINISDK_AUTH_ERROR_CODE, -100));
    }

    @Test
    public void theRecorderPageRefusesToGoOnWhenAuthNeverAnswered() {
        Context context = RuntimeEnvironment.getApplication();
        // No auth ran in this test, so nothing is stored and showAuthResult is expected to throw.
        assertThrows(RuntimeException.class,
                () -> new AuthBinding(new View(context)).showAuthResult(context));
    }
}
