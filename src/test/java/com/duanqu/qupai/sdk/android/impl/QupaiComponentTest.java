/*
 * Checks the component's lifecycle against the AlibabaSDK service registry: start publishes a
 * QupaiServiceImpl under QupaiService, and stop withdraws it so the lookup gives null. Between the
 * two, settings passed to the registered service through initRecord are read back through a
 * separately built SessionClientFactoryImpl, so the factory and the service share the same session
 * state.
 */
package com.duanqu.qupai.sdk.android.impl;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.QupaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QupaiComponentTest {

    @Test
    public void startRegistersTheServiceAndStopRemovesIt() throws Exception {
        AppContext host = new AppContext(RuntimeEnvironment.getApplication());
        QupaiComponent component = new QupaiComponent();

        component.start(host, new PluginContext());
        QupaiService registered = AlibabaSDK.getService(QupaiService.class);
        assertTrue(registered instanceof QupaiServiceImpl);
        // settings given to the registered service reach the session that the recorder pages read
        registered.initRecord(new VideoSessionCreateInfo.Builder().build(),
                ProjectOptions.builder().setDurationRange(3, 7).get(), new UISettings());
        // The range 3 to 7 gives durationMax 7, which is compared with a delta of 0 and so must
        // match exactly.
        assertEquals(7, new QupaiServiceImpl.SessionClientFactoryImpl()
                .createSessionClient(RuntimeEnvironment.getApplication(), null).getProjectOptions().durationMax, 0);

        // Stop takes the same AppContext as start, and the check after it needs the registration
        // removed, not merely left idle.
        component.stop(host, new PluginContext());
        assertNull(AlibabaSDK.getService(QupaiService.class));
    }
}
