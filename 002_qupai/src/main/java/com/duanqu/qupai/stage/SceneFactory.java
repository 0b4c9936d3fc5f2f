/*
 * Turns an editing project into a scene graph of actors and hands it to a SceneWriter, which
 * stores it as a file. writeScene and writeYUVScene set the frame timing, then fromProject builds
 * the base group of clip videos and wraps it in turn with a colour filter, DIY overlays, an MV
 * template and a watermark, as the option and project flags allow. Assets, templates, animations
 * and the writer all come from the Client the factory is built with. One scratch Matrix is shared
 * by the builder methods, so its contents only hold between setting it and copying it out with
 * getTransform inside a single call.
 */
package com.duanqu.qupai.stage;

import android.content.Context;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.face.FaceComposite;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.stage.resource.MVSceneBuilder;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.resource.WaterMark;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ImageView;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.RGBAPlanarVideo;
import com.duanqu.qupai.stage.scene.RGBToYCbCr;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TimeRemapper;
import com.duanqu.qupai.stage.scene.VideoView;

import java.io.File;
import java.util.List;


public final class SceneFactory {

    private final static String TAG = "SceneFactory";

    /**
     * Output settings: an 8 second cap, 30 fps and 480×480 pixels unless changed; a frameCount of
     * 0 selects frame-rate timing in writeScene.
     */
    public static class SceneOptions {

        public double durationLimit = 8.0;

        public int frameRate = 30;

        public int frameCount = 0;

        public int flags;

        public int width  = 480;

        public int height = 480;

    }

    /**
     * Supplies everything the factory reads from outside: asset paths, template and animation
     * data, images, the Android context and the writer for a project.
     */
    public interface Client {

        String resolveAsset(String url);

        String getParameter(String name, String def);

        MVTemplate readShaderMV(String url);

        DynamicImage readDIYAnimation(String url);

        String getImage(String name, String uri);

        Context getContext();

        SceneWriter getWriter(Project project, String fileName);
     }

    public static int MV_VERSION_CODE = 1;

    private final Client _Client;

    public SceneFactory(Client client) {

        _Client = client;
    }

    public Client getClient() { return _Client; }

    /**
     * Returns g unchanged when the project has no MV, the asset does not resolve or the template
     * cannot be read; otherwise the template builder wraps g.
     */
    private ActorGroup addMV(SceneWriter writer, ActorGroup g, Project project, SceneOptions options) {
        String mv_uri = project.getVideoMV();
        if(mv_uri == null)
            return g;
        String resolved = _Client.resolveAsset(mv_uri);
        if (resolved == null)
            return g;

        MVTemplate mv = _Client.readShaderMV(resolved);
        if (mv == null)
            return g;

        return new MVSceneBuilder(mv, this).wrap(writer, g, options);
    }

    /**
     * Same null checks as addMV, but the builder may also resolve private shaders for the
     * colour-effect template.
     */
    private ActorGroup addColorFilter(SceneWriter writer, ActorGroup g, Project project, SceneOptions options) {

        String filter_eff = project.getColorEffect();

            if(filter_eff==null)
                return g;

            String resolved = _Client.resolveAsset(filter_eff);

            if(resolved==null)
                return g;

            MVTemplate conf = _Client.readShaderMV(resolved);

            if(conf==null)
                return g;

            final MVSceneBuilder scene_builder = new MVSceneBuilder(conf, this);

            scene_builder.setResolvePrivateShader(true);

            return scene_builder.wrap(writer, g, options);

    }

    private final Matrix _TempMatrix = new Matrix();

    /**
     * Lays clips end to end on one timeline: a 2000 ms clip then a 1500 ms clip give in/out points
     * of 0–2 s and 2–3.5 s.
     */
    public ActorGroup fromClipList(Track     track,
                              SceneOptions options) {

        double start_time = 0;

        ActorGroup g = new ActorGroup();

        for (Clip clip : track.getClipIterable()) {

            VideoView v = new VideoView();

            v.setSize(clip.width, clip.height);

            v.src = clip.videoFile;

            v.inPoint = start_time;
            start_time += clip.getDurationMilli()/1000.0;
            v.outPoint = start_time;

            // The display matrix is scaled from clip pixels to output pixels, for example by
            // 480/720 for a 720-wide clip in a 480 output.
            clip.getDisplayMatrix(_TempMatrix);

            _TempMatrix.postScale((float) options.width  / clip.width,
                                  (float) options.height / clip.height);

            v.transform = getTransform(_TempMatrix);
            // A clip with a skin beautifier is added wrapped by it instead of as a bare video
            // view.
            Actor a = (null == clip.skinBeautifier) ? v : clip.skinBeautifier.wrap(v);
            g.addChild(a);
        }

        g.setSize(options.width, options.height);

        return g;
    }

    /**
     * The incoming root becomes the first child, so the overlays are drawn above the clip video;
     * the index i names each overlay's text image.
     */
    public ActorGroup addDIYOverlays(SceneWriter writer, Actor root, Project project, SceneOptions options) {

        final ActorGroup g = new ActorGroup();

        g.setSize(options.width, options.height);

        g.addChild(root);

        final List<DIYOverlayDescriptor> diy_overlay_list = project.getDIYOverlays();

        for (int i = 0, count = diy_overlay_list.size(); i < count; ++i) {
            addDIYOverlay(writer, i, g, diy_overlay_list.get(i), project, options);
        }

        return g;
    }

    /**
     * Splits the overlay's time span among the animation's frame groups and builds a remapper from
     * output time to source time. Example: a 5 s span, img.du 3 and groups with maxTime 1, 0, 1
     * give [1, -1, 1]; the fixed parts sum to 2, the open group gets the remaining 3, and the keys
     * cover 0–1, 1–4 and 4–5 s.
     */
    private Actor layoutDIYOverlay(String uri, DynamicImage img,
                                   float in_point, float out_point, boolean mirror) {
        float dur_extra = out_point - in_point;
        // A span shorter than the animation's own duration is short mode, where groups with
        // minTime 0 get no time.
        boolean short_mode = dur_extra < img.du;

        final List<FrameTime> group_list = img.timeArry;
        final float[] dur_group_list = new float[group_list.size()];

        for (int i = 0, count = dur_group_list.length; i < count; ++i) {
            final FrameTime g = group_list.get(i);
            // Skipped groups keep 0 and are later left out of the remapper.
            if (short_mode && g.minTime == 0)
                continue;
            if (g.maxTime == 0)
                dur_group_list[i] = -1;
            else
                dur_group_list[i] = g.maxTime;
        }

        float dur_duration = 0;
        for (float f : dur_group_list)
            if (f > 0)
                dur_duration += f;
       dur_extra -= dur_duration;
        // When fixed groups already need more than the span, the open groups stay at -1 and also
        // get no key.
        if (dur_extra < 0) {
            Log.e(TAG, "invalid extended duration: " + dur_extra);
        } else {
            // groups without a fixed duration take up the remaining time
            for (int i = 0, count = dur_group_list.length; i < count; ++i) {
                if (dur_group_list[i] < 0) {
                    dur_group_list[i] = dur_extra;
                }
            }
        }

        final RGBAPlanarVideo view = new RGBAPlanarVideo();
        view.src = uri + "/content.mkv";
        view.setSize(img.w, img.h);
        view.inPoint = in_point;
        view.outPoint = out_point;
        final TimeRemapper remapper = new TimeRemapper();
        view.timeRemapper = remapper;
        if (mirror) {
            final Matrix m = new Matrix();
            // Mirroring flips x about the image's vertical centre line.
            m.setScale(-1, 1, img.w / 2.f, 0);
            view.transform = getTransform(m);
        }

        double out_time = 0;
        for (int i = 0, count = dur_group_list.length; i < count; ++i) {
            final float dur_frame = dur_group_list[i];
            if (dur_frame <= 0)
                continue;
            final FrameTime g = group_list.get(i);
            // A group is shrunk only when its source range is longer than its slot and its shrink
            // flag is set.
            final boolean is_shrink = (g.endTime - g.beginTime > dur_frame) && g.shrink != 0;
            remapper.addKey(out_time, out_time + dur_frame, g.beginTime, g.endTime, is_shrink);
            out_time += dur_frame;
        }

        return view;
    }

    /**
     * Builds one overlay group, its animation video and its text image, and adds it to g; a
     * missing animation or a non-finite transform leaves g untouched.
     */
    private void addDIYOverlay(SceneWriter writer, int id, ActorGroup g,
                               DIYOverlayDescriptor item, Project project, SceneOptions options) {
        final String uri = item.uri;

        final DynamicImage img = _Client.readDIYAnimation(uri);

        if (img == null) {
            Log.e(TAG, "requested resource not found: " + uri);
            return;
        }
        final boolean has_background_video = img.frameArry != null;
        final ActorGroup g_overlay = new ActorGroup();

        // Tracked items are drawn through a shader pass whose geometry FaceComposite derives from
        // the face id and drag transform, and the group's own transform stays identity.
        if (item.isTrack) {
            final ShaderLayer layer = g_overlay.capture((int) img.w, (int) img.h);
            final ShaderPass pass = g_overlay.addPass();
            pass.geometry = (new FaceComposite().GetGeometry(img, item.faceId, item.dragTransform, project));
            pass.addVertexShader("AnimatedBlit.vsh");
            pass.addFragmentShader("Blit.fsh");
            pass.addTexture("sTexture", g_overlay, layer);
            pass.blendMode = MaterialBlendMode.ASSOCIATED_ALPHA;
            _TempMatrix.reset();
        }
        else {
            _TempMatrix.set(item.transform);
            if (has_background_video) {
                // With a background video, item.transform works where the animation spans 1×1; the
                // pre-scale converts animation pixels into that space, and the post-scale turns it
                // into output pixels.
                _TempMatrix.preScale(1/img.w, 1/img.h);
            }
            _TempMatrix.postScale(options.width, options.height);
        }
        g_overlay.transform = getTransform(_TempMatrix);

        if (!validateTransform(g_overlay.transform)) {
            Log.e(TAG, "ignoring an item with invalid transform: " + uri);
            return;
        }

        // Column lengths of the 3×3 values give the overlay's x and y scale even under rotation.
        final float scale_x = (float) Math.hypot(g_overlay.transform[0], g_overlay.transform[3]);
        final float scale_y = (float) Math.hypot(g_overlay.transform[4], g_overlay.transform[1]);

        // Descriptor start and end are milliseconds; the scene uses seconds.
        final float in_point = item.start / 1000.f;
        final float out_point = item.end / 1000.f;

        if (has_background_video)
            g_overlay.addChild(layoutDIYOverlay(uri, img, in_point, out_point, item.mirror));

        final String text = item.text;
        if (!TextUtils.isEmpty(text)) {
            ImageView text_image = new ImageView();
            // The text appears tBegin seconds after the overlay starts and ends with it.
            text_image.inPoint = in_point + img.tBegin;
            text_image.outPoint = out_point;
            if(has_background_video) {
                text_image.setSize(img.tWidth, img.tHeight);
                getTextBoxTransform(img, item.mirror, _TempMatrix);
            }
            else {
                // Without an animation the text image is a unit square, so its pixel size is
                // simply the overlay scale.
                text_image.setSize(1, 1);
                _TempMatrix.reset();
            }
            text_image.transform = getTransform(_TempMatrix);

            final int image_w, image_h;
            if(has_background_video) {
                // The text-box transform only translates and rotates, so this factor normally
                // comes out as 1.
                final float scale = (float) Math.hypot(text_image.transform[0], text_image.transform[3]);

                image_w = Math.round(img.tWidth * scale * scale_x);
                image_h = Math.round(img.tHeight * scale * scale_y);
            }
            else {
                image_w = Math.round(scale_x);
                image_h = Math.round(scale_y);
            }
            // A size that rounds to 0 in either direction writes no text image.
            if (image_w == 0 || image_h == 0) {
                Log.e(TAG, "invalid text image size, text overlay ignored");
            }
            else {
                text_image.src = writer.writeText(String.format("DIYOverlayText%d", id), item, img.tFont, image_w, image_h);
                g_overlay.addChild(text_image);
            }
        }

        g.addChild(g_overlay);
    }

    /**
     * Same as the other addDIYOverlay except tracked items are not treated differently:
     * item.transform is always used.
     */
    private void addDIYOverlay(SceneWriter writer, int id, ActorGroup g,
                               DIYOverlayDescriptor item, SceneOptions options) {
        final String uri = item.uri;

        final DynamicImage img = _Client.readDIYAnimation(uri);

        if (img == null) {
            Log.e(TAG, "requested resource not found: " + uri);
            return;
        }

        final ActorGroup g_overlay = new ActorGroup();

        final boolean has_background_video = img.frameArry != null;

        _TempMatrix.set(item.transform);
        if (has_background_video) {
            _TempMatrix.preScale(1/img.w, 1/img.h);
        }
        _TempMatrix.postScale(options.width, options.height);
        g_overlay.transform = getTransform(_TempMatrix);

        if (!validateTransform(g_overlay.transform)) {
            Log.e(TAG, "ignoring an item with invalid transform: " + uri);
            return;
        }

        final float scale_x = (float) Math.hypot(g_overlay.transform[0], g_overlay.transform[3]);
        final float scale_y = (float) Math.hypot(g_overlay.transform[4], g_overlay.transform[1]);

        final float in_point = item.start / 1000.f;
        final float out_point = item.end / 1000.f;

        if (has_background_video)
            g_overlay.addChild(layoutDIYOverlay(uri, img, in_point, out_point, item.mirror));

        final String text = item.text;
        if (!TextUtils.isEmpty(text)) {
            ImageView text_image = new ImageView();
            text_image.inPoint = in_point + img.tBegin;
            text_image.outPoint = out_point;
            if(has_background_video) {
                text_image.setSize(img.tWidth, img.tHeight);
                getTextBoxTransform(img, item.mirror, _TempMatrix);
            }
            else {
                text_image.setSize(1, 1);
                _TempMatrix.reset();
            }
            text_image.transform = getTransform(_TempMatrix);

            final int image_w, image_h;
            if(has_background_video) {
                final float scale = (float) Math.hypot(text_image.transform[0], text_image.transform[3]);

                image_w = Math.round(img.tWidth * scale * scale_x);
                image_h = Math.round(img.tHeight * scale * scale_y);
            }
            else {
                image_w = Math.round(scale_x);
                image_h = Math.round(scale_y);
            }
            if (image_w == 0 || image_h == 0) {
                Log.e(TAG, "invalid text image size, text overlay ignored");
            }
            else {
                text_image.src = writer.writeText(String.format("DIYOverlayText%d", id), item, img.tFont, image_w, image_h);
                g_overlay.addChild(text_image);
            }
        }

        g.addChild(g_overlay);
    }

    /**
     * Mirrors the text box's left edge across the image width, e.g. width 200 and tLeft 50 give
     * 150.
     */
    public static float getResovledTleft(DynamicImage image) {
        return image.w - image.tLeft;
    }

    /**
     * Without a watermark path the root is returned unchanged.
     */
    public ActorGroup addWaterMark(ActorGroup root, Project project) {
        String img = project.getWaterMarkPath();
        if(img == null){
            return root;
        }
        final WaterMark mark = new WaterMark(img, project.getWaterMarkPosition(), _Client.getContext());

        return mark.wrap(root);
    }

    /**
     * Only bits set in both the options and the project's mask run: 4 colour filter, 1 DIY
     * overlays, 2 MV, 8 watermark. Each step wraps the result of the previous one, so this order
     * sets the nesting.
     */
    private Actor fromProject(SceneWriter writer, Project project, SceneOptions options) {
        ActorGroup root = fromClipList(project.getPrimaryTrack(), options);

        final int flags = options.flags & project.getGeneratorMask();

        if ((flags & 4) > 0) {
            root =  addColorFilter(writer, root, project, options);
        }

        if ((flags & 1) > 0) {
          root =  addDIYOverlays(writer, root, project, options);
        }

        if ((flags & 2) > 0) {
            root =  addMV(writer, root, project, options);
        }

        if ((flags & 8) > 0) {
            root = addWaterMark(root, project);
        }

        return root;
    }

    /**
     * With frameCount set, time is in milliseconds: a 6 s project under the 8 s cap with 100
     * frames gives duration 6000 and step (6000+99)/100 = 60. Otherwise a 6 s project at 30 fps
     * gives duration 180 with step 1.
     */
    public File writeScene(Project project, String name, SceneOptions options) {

        final Scene scene = new Scene();
        scene.width  = options.width;
        scene.height = options.height;

        double duration_sec = project.getDurationSecond();

        if (options.frameCount > 0) {
            scene.duration  = (long) (Math.min(options.durationLimit, duration_sec) * 1000);
            scene.timeScale = 1000;
            scene.timeStep  = (int) ((scene.duration + options.frameCount - 1) / options.frameCount);
        }
        else {
            scene.duration  = (long) (Math.min(options.durationLimit, duration_sec) * options.frameRate);
            scene.timeScale = options.frameRate;
            scene.timeStep  = 1;
        }

        scene.format = "rgba";

        final SceneWriter writer = _Client.getWriter(project, name);

        scene.root = fromProject(writer, project, options);

        return writer.writeScene(scene);
    }

    /**
     * Always uses frame-rate timing, ignoring frameCount, and wraps the RGBA graph in a converter
     * so the writer gets NV12 output.
     */
    public File writeYUVScene(Project project, String name, SceneOptions options) {

        Scene scene = new Scene();
        scene.width  = options.width;
        scene.height = options.height;

        double duration_sec = project.getDurationSecond();

        scene.duration  = (long) (Math.min(options.durationLimit, duration_sec) * options.frameRate);
        scene.timeScale = options.frameRate;
        scene.timeStep  = 1;

        scene.format = "nv12";

        final SceneWriter writer = _Client.getWriter(project, name);

        Actor root = fromProject(writer, project, options);

        final RGBToYCbCr yuv_root = new RGBToYCbCr();
        yuv_root.addChild(root);
        yuv_root.contentWidth  = options.width;
        yuv_root.contentHeight = options.height;
        yuv_root.setSize(options.width,options.height);

        scene.root = yuv_root;

        return writer.writeScene(scene);
    }

    /**
     * Copies the nine matrix values in Android's row-major order.
     */
    public static float[] getTransform(Matrix m) {
        final float[] transform = new float[9];
        m.getValues(transform);
        return transform;
    }

    /**
     * Centres the text box on the origin, rotates it, then moves its centre to (left, tTop);
     * mirroring uses the reflected left edge and the opposite angle.
     */
    public static void getTextBoxTransform(DynamicImage image, boolean mirror, Matrix out) {
        float left, angle;
        if (mirror) {
            left = getResovledTleft(image);
            angle = -image.tAngle;
        }
        else {
            left = image.tLeft;
            angle = image.tAngle;
        }

        out.setTranslate(-image.tWidth / 2f, -image.tHeight / 2f);
        out.postRotate(angle);
        out.postTranslate(left, image.tTop);
    }

    /**
     * Rejects NaN or infinite values, such as those produced when an animation width or height is
     * 0.
     */
    private static boolean validateTransform(float[] values) {
        for (float f : values) {
            if (Float.isInfinite(f) || Float.isNaN(f))
                return false;
        }
        return true;
    }
}
