/*
 * Checks where a face-following sticker is placed by FaceToolSets, how camera faces become key
 * points, and the per-frame geometry that SceneFactoryClientImpl builds from a saved face
 * template. The sticker helper gives a 100x50 sticker at angle a. The faceSet helper gives a
 * sample with one 480x480-frame face whose six key points are shifted right by dx, or no face at
 * all when dx is negative. All tests share a single FaceToolSets and a TemporaryFolder for the
 * template file.
 */
package com.duanqu.qupai.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.android.FaceDetectBinding;
import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Where a sticker that follows a face is put: eyes at (100,100) and (200,100), mouth at (150,200)
 * give a face centred at (150,100), half as wide as the eyes are apart (50), 100 high, upright.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceGeometryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FaceToolSets tools = new FaceToolSets();

    private static DynamicImage sticker(float a) {
        DynamicImage img = new DynamicImage();
        img.w = 100;
        img.h = 50;
        img.fx = 1;     // one face half-width to the right
        img.fy = 0.5f;  // half a face height up
        img.fw = 2;     // two face half-widths wide
        img.a = a;
        return img;
    }

    private static FaceSet faceSet(long timeNano, float dx) {
        FaceSet set = new FaceSet();
        set.timeNano = timeNano;
        // A negative dx marks a sample without a face: the set keeps its time, and no face array
        // is assigned.
        if (dx < 0) return set;
        Face face = new Face();
        float[] points = {100 + dx, 100, 200 + dx, 100, 150 + dx, 200};
        // The six values go in as x,y pairs in this order: left eye, right eye, mouth.
        System.arraycopy(points, 0, face.keyPoint, 0, 6);
        face.width = 480;
        face.height = 480;
        set.faces = new Face[]{face};
        return set;
    }

    @Test
    public void stickerSitsOnTheFaceAndFollowsItBetweenSamples() {
        float[] keyPoint = faceSet(0, 0).faces[0].keyPoint;
        // Centre (150+50, 100-50) = (200,50). Width is fw 2 times the 50 half-width = 100, and
        // height keeps the 100:50 ratio = 50. An angle of 90 gives a rotation of -π/2.
        PositionInfo info = tools.getDongTuPositionInfo(sticker(90), keyPoint);
        assertEquals(200f, info.cx, 1e-3f);
        assertEquals(50f, info.cy, 1e-3f);
        assertEquals(100f, info.width, 1e-3f);
        assertEquals(50f, info.height, 1e-3f);
        assertEquals(-Math.PI / 2, info.rotation, 1e-5);

        // the face moves 40 to the right within a second: a quarter in, the sticker has moved 10
        FaceTemplate template = new FaceTemplate();
        template.faceset.add(faceSet(0, 0));
        template.faceset.add(faceSet(1000000000L, 40));
        assertEquals(200f, tools.getBigFace(sticker(0), template, 0).cx, 1e-3f);
        // 250 ms is a quarter of the second between the two samples, so the 40 shift is taken as
        // 10: cx goes from 200 to 210.
        PositionInfo quarter = tools.getBigFace(sticker(0), template, 250000000L);
        assertEquals(210f, quarter.cx, 1e-3f);
        assertEquals(480f, quarter.videoWidth, 0f);
    }

    @Test
    public void cameraFacesKeepTheirPointsInVideoCoordinatesAndTheirIds() {
        Camera.Face camera = new Camera.Face();
        camera.id = 7;
        camera.leftEye = new Point(10, 10);
        camera.rightEye = new Point(20, 10);
        camera.mouth = new Point(15, 20);
        Matrix display = new Matrix();
        display.setScale(10, 10);

        // The display matrix scales by 10, so the camera's eye at (10,10) lands at (100,100),
        // which is faceSet(0,0)'s point, and id 7 is carried over.
        Face face = new FaceDetectBinding(null).transform(display, new Camera.Face[]{camera})[0];
        assertArrayEquals(faceSet(0, 0).faces[0].keyPoint, face.keyPoint, 1e-3f);
        assertEquals(7, face.id);
    }

    @Test
    public void trackedStickerGeometryIsInOutputPixelsAndHidesWhileTheFaceIsGone() throws Exception {
        Clip clip = new Clip();
        clip.src = tmp.newFile("clip.mp4").getPath();
        clip.setDurationNano(2000000000L);
        FaceTemplate template = new FaceTemplate();
        template.faceset.add(faceSet(0, 0));
        template.faceset.add(faceSet(500000000L, -1));
        template.faceset.add(faceSet(1000000000L, 0));
        // The template is written next to the clip, at its src plus FACE_PLUS_PLUS_SUFFIX, and the
        // loader reaches the clip through the project's primary track.
        tools.writeFaceTemplate(clip.src + FaceToolSets.FACE_PLUS_PLUS_SUFFIX, template);
        Project project = new Project();
        project.getPrimaryTrack().addClip(clip);
        DIYOverlayDescriptor overlay = new DIYOverlayDescriptor("sticker", null, null, 0, 0, 2000, 0, 0, false, false);

        AnimatedGeometryProvider geom = (AnimatedGeometryProvider) new SceneFactoryClientImpl(
                RuntimeEnvironment.getApplication(), new JSONSupportImpl())
                .loadTrackingGeometry(sticker(0), overlay, project, 960, 960);

        // the frame without a face is hidden, and so are the moments the face leaves and returns
        assertEquals(5, geom.frameCount);
        float[] times = new float[5];
        ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer().get(times);
        assertArrayEquals(new float[]{0f, 0f, 0.5f, 1f, 1f}, times, 1e-6f);
        FloatBuffer data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] shown = new float[36];
        // The first nine floats of the shown frame start with the centre (400,100), which is
        // (200,50) doubled for the 960 output.
        data.get(shown);
        // the 480-pixel face is drawn on a 960-pixel output: everything doubles
        assertArrayEquals(new float[]{400f, 100f, -100f, -50f, 0f, 0f, 0f, 1f, 0f},
                java.util.Arrays.copyOf(shown, 9), 1e-3f);
        float[] hidden = new float[36 * 3];
        data.get(hidden);
        // All 108 floats of the three hidden frames are zero.
        assertArrayEquals(new float[36 * 3], hidden, 0f);
        float[] back = new float[36];
        data.get(back);
        assertArrayEquals(shown, back, 0f);
    }
}
