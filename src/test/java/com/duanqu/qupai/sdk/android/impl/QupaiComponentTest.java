package com.duanqu.qupai.sdk.android.impl;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.duanqu.qupai.sdk.android.QupaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QupaiComponentTest {

    @Test
    public void startRegistersTheServiceAndStopRemovesIt() throws Exception {
        AppContext host = new AppContext(RuntimeEnvironment.getApplication());
        QupaiComponent component = new QupaiComponent();

        component.start(host, new PluginContext());
        assertTrue(AlibabaSDK.getService(QupaiService.class) instanceof QupaiServiceImpl);

        component.stop(host, new PluginContext());
        assertNull(AlibabaSDK.getService(QupaiService.class));
    }
}
