package com.duanqu.qupai.ui.render;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.duanqu.qupai.BoundServices;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderProgressActivityTest {

    @Test
    public void rendersARecordedProjectToAVideoAndThumbnails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoundServices.bind(app, MediaServer.class);
        QupaiManager.getQupaiService(app).initRecord(new VideoSessionCreateInfo.Builder().build(),
                ProjectOptions.builder().get(), new UISettings());

        // a project as the recorder leaves it: one recorded clip, saved
        QupaiServiceImpl.SessionClientFactoryImpl factory = new QupaiServiceImpl.SessionClientFactoryImpl();
        VideoSessionClient client = factory.createSessionClient(app, null);
        ProjectConnection conn = new ProjectConnection(client.createWorkspace(app));
        conn.createNewProject();
        Clip clip = new Clip();
        File recorded = conn.newFile("primary", ".mp4");
        assertTrue(recorded.createNewFile());
        clip.src = recorded.getAbsolutePath();
        clip.setDurationNano(TimeUnit.SECONDS.toNanos(3));
        conn.addClip(clip);
        conn.saveProject(UIMode.EDITOR);

        RenderRequest request = new RenderProgressActivity.Request(new VideoActivity.Request(factory, null))
                .setProject(conn.getProjectUri()).setRenderMode(0);
        Activity activity = Robolectric.buildActivity(RenderProgressActivity.class, request.toIntent(app))
                .setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("100%", ((TextView) activity.findViewById(R.id.renderText)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        EditorResult result = new EditorResult(shadow.getResultIntent());
        assertTrue(new File(result.getPath()).length() > 0);
        assertTrue(new File(result.getThumbnail()[0]).length() > 0);
        assertEquals(TimeUnit.SECONDS.toNanos(3), result.getDuration());
    }
}
