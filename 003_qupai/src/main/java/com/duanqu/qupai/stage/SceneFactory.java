/*
 * Builds the render scene for a Project: a timed stack of actor groups, shader passes and layers
 * that a Scene carries, with size, duration and time base taken from SceneOptions. getScene sets
 * the time base and calls fromProject. fromProject lays the primary track's clips end to end with
 * fromClipList. It then wraps that root, in a fixed order, with a colour filter, DIY overlays, an
 * MV template and a watermark, each enabled by a flag bit. Assets, parameters and images are
 * resolved through the Client. _TempMatrix is shared scratch state reused by fromClipList and
 * addDIYOverlay; getTransform copies its values out each time, so reuse across actors is harmless.
 */
package com.duanqu.qupai.stage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.duanqu.qupai.stage.resource.Watermark;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.GeometryProvider;
import com.duanqu.qupai.stage.scene.ImageView;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.RGBAPlanarVideo;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TimeRemapper;
import com.duanqu.qupai.stage.scene.VideoView;
import com.duanqu.qupai.utils.MathUtil;

import java.util.List;

public final class SceneFactory {

    private static final String TAG = "SceneFactory";

    /**
     * Output settings shared by every builder step; width and height are the canvas size in pixels
     * that actors are scaled to fill.
     */
    public static class SceneOptions {

        /**
         * Upper bound in seconds on the scene duration; getScene takes the smaller of this and the
         * project duration.
         */
        public double durationLimit = 8.0;

        public int    frameRate     = 30;

        /**
         * Set frame count limit, if frameCount == 0, use frame rate mode.
         */
        public int    frameCount    = 0;

        /**
         * Bit set: 1 DIY overlays, 2 MV, 4 colour filter, 8 watermark, each also masked by the
         * project's generator mask in fromProject, and 0x20 kernel-frame mode, which is read
         * directly without that mask.
         */
        public int    flags;

        public int    width         = 480;

        public int    height        = 480;

        /**
         * Set the video format as a string, the default value is "rgba".
         */
        public String pixelFormat   = "rgba";

    }

    public static interface Client {

        public String resolveAsset(AssetID id);

        public String getParameter(String key, String type);

        public String getImage(String key, String bundle);

        public Context getContext();

        public MVTemplate readShaderMV(String path);
        
        public void getPictureSize(String path, Watermark wm);

        public DynamicImage readDIYAnimation(String uri);

        public GeometryProvider loadTrackingGeometry(DynamicImage image, DIYOverlayDescriptor overlay,
                                                     Project project, int projectWidth, int projectHeight);

    }

    public static int MV_VERSION_CODE = 1;

    /**
     * Supplies asset paths, templates, picture sizes, DIY animations and tracking geometry; this
     * factory is also handed to MVSceneBuilder so it can reach the same client.
     */
    private final Client _Client;

    public SceneFactory(Client client) {

        _Client = client;
    }

    public Client getClient() { return _Client; }

    /**
     * Each lookup step returns the input group unchanged when its result is null, so a missing or
     * unreadable MV leaves the scene as it was.
     */
    private ActorGroup addMV(ActorGroup g, Project project, SceneOptions options) {

        AssetID mv_id = project.getVideoMV();

        if(mv_id == null) return g;

        String resolved = _Client.resolveAsset(mv_id);

        if(resolved == null) return g;

        MVTemplate mv = _Client.readShaderMV(resolved);

        if(mv == null) return g;

        return new MVSceneBuilder(mv, this).wrap(g, options);
    }

    private ActorGroup addColorFilter(ActorGroup g, Project project, SceneOptions options) {

        AssetID filter_eff = project.getColorEffect();

        if(filter_eff == null) return g;

        String resolved = _Client.resolveAsset(filter_eff);

        if(resolved == null) return g;

        MVTemplate conf = _Client.readShaderMV(resolved);

        if(conf == null) return g;

        MVSceneBuilder scene_builder = new MVSceneBuilder(conf, this);

        // Only difference from addMV: the builder is told to resolve private shaders for this
        // template.
        scene_builder.setResolvePrivateShader(true);

        return scene_builder.wrap(g, options);
    }

    private final Matrix _TempMatrix = new Matrix();

    /**
     * Clips are placed back to back: each inPoint is the running start_time, so clips of 2 s and 3
     * s occupy 0–2 and 2–5 seconds.
     */
    public ActorGroup fromClipList(Track track, SceneOptions options) {

        ActorGroup g = new ActorGroup();
        RectF video_rect = new RectF();

        double start_time = 0.0;

        for(final Clip clip : track.getClipIterable()) {

            final Actor actor;

            if(clip.isImage()) {
                ImageView i = new ImageView();
                i.src = clip.src;
                actor = i;
            }
            else {
                VideoView v = new VideoView();
                v.src = clip.src;
                actor = v;
            }

            // 设置actor的原始大小
            actor.setSize(clip.width, clip.height);

            actor.inPoint = start_time;

            // A clip with no positive duration never ends and does not advance start_time, so a
            // following clip would start at the same time.
            if (clip.getDurationNano() > 0) {
                start_time += clip.getDurationMilli() / 1000.0;
                actor.outPoint = start_time;
            } else {
                actor.outPoint = Double.POSITIVE_INFINITY;
            }

            // 获取Matrix, 应用到Actor
            clip.getDisplayMatrix(_TempMatrix);

            // 求视频适配到预览容器中的缩放因子
            video_rect.set(0, 0, clip.width, clip.height);
            _TempMatrix.mapRect(video_rect);

            // Scales the displayed (possibly rotated) frame to fill the canvas, non-uniformly if
            // aspect ratios differ: a 640x480 clip with identity matrix on a 480x480 canvas gives
            // 0.75 and 1.0; rotated 90° it maps to 480x640 and gives 1.0 and 0.75.
            float scale_x = options.width / video_rect.width();
            float scale_y = options.height / video_rect.height();

            _TempMatrix.postScale(scale_x, scale_y);
            actor.transform = getTransform(_TempMatrix);

            // Clips with a skin beautifier are replaced by a blur-and-blend group of canvas size
            // that keeps the clip's in and out points.
            Actor a = clip.skinBeautifier == null ? actor :
                        wrap(actor, clip.skinBeautifier, options);

            g.addChild(a);
        }

        // common size
        g.setSize(options.width, options.height);

        return g;
    }

    /**
     * Puts root and the project's overlays in one canvas-sized group; overlays are added as
     * children after root, in list order, and any overlay that fails to load or lay out is skipped
     * without stopping the rest.
     */
    public ActorGroup addDIYOverlays(Actor root, Project project, SceneOptions options) {

        ActorGroup g = new ActorGroup();

        g.setSize(options.width, options.height);
        g.addChild(root);

        List<DIYOverlayDescriptor> diy_overlay_list = project.getDIYOverlays();

        int count = diy_overlay_list.size();
        for(int i = 0 ; i < count ; ++i) {
            addDIYOverlay(i, g, diy_overlay_list.get(i), project, options);
        }
        return g;
    }

    /**
     * Builds the animated overlay video for one DIY item: source is the content.mkv under the item
     * uri, sized to the animation's w by h, active from inPoint to outPoint in seconds.
     */
    private Actor layoutDIYOverlay(String uri, DynamicImage img, float inPoint, float outPoint, boolean mirror,
                                   SceneOptions options) {

        RGBAPlanarVideo view = new RGBAPlanarVideo();

        view.src         = uri + "/content.mkv";

        view.setSize(img.w, img.h);

        view.inPoint     = inPoint;
        view.outPoint    = outPoint;
        TimeRemapper clock;

        List<FrameTime> group_list = img.timeArry;

        // In kernel-frame mode the overlay shows one still frame for its whole span; if the kernel
        // timestamp can't be found, frame time 0 is used.
        if(isKernelFrameMode(options)) {
            float kernel_frame_timestamp;
            try {
                kernel_frame_timestamp = ClipArtOp.getKernelFrameTimestamp(img);
            }
            catch (IllegalArgumentException e) {
                kernel_frame_timestamp = 0;
            }
            clock = createTimeRemapperFixed(inPoint, outPoint, kernel_frame_timestamp);
        }
        else {
            clock = createTimeRemapper(group_list, inPoint, outPoint, img.du);
        }

        view.timeRemapper = clock;

        // Mirroring flips x around the vertical centre line: x maps to img.w - x, so the image
        // stays in the same box.
        if(mirror) {
            Matrix m = new Matrix();
            m.setScale(-1f, 1f, img.w / 2f, 0f);

            view.transform = getTransform(m);
        }
        return view;
    }

    /**
     * One key covering the overlay span from 0 to its length, with source begin and end both equal
     * to timestamp, so the same source frame is shown throughout.
     */
    private TimeRemapper createTimeRemapperFixed(float in_point, float out_point, float timestamp) {

        TimeRemapper clock = new TimeRemapper();

        clock.addKey(0.0, out_point - in_point, timestamp, timestamp, true);

        return clock;
    }

    /**
     * Lays the animation's frame groups one after another over the overlay span. A group with
     * maxTime gets that many seconds, and a group with maxTime 0 takes the time left over.
     * Example: span 5, maxTime [1, 0, 1] gives fixed 2, leftover 3 and slots 0–1, 1–4 and 4–5.
     */
    private TimeRemapper createTimeRemapper(List<FrameTime> group_list, float inPoint, float outPoint, float default_dur) {

        TimeRemapper remapper = new TimeRemapper();

        float duration   = (outPoint - inPoint);
        // A span shorter than the animation's default duration counts as short; in that mode,
        // groups whose minTime is 0 are left at 0 and dropped.
        boolean short_mode = duration < default_dur;

        float[] duration_list = new float[group_list.size()];

        int count = duration_list.length;
        for(int i = 0 ; i < count ; ++i) {
            FrameTime g = group_list.get(i);

            if(short_mode && g.minTime == 0) continue;

            // -1 marks a group that takes the leftover time once the fixed total is known.
            if(g.maxTime == 0) {
                duration_list[i] = -1;
            }
            else {
                duration_list[i] = g.maxTime;
            }
        }

        float fixed_duration = 0;
        for(float dur : duration_list) {
            if(dur > 0) fixed_duration += dur;
        }
        // If the fixed groups already exceed the span, the -1 markers stay negative and those
        // groups are not emitted.
        float ext_duration = (duration) - fixed_duration;
        if(ext_duration < 0) {
            Log.e(TAG, "invalid extended duration: " + ext_duration);
        }
        else {
            count = duration_list.length;
            for(int i = 0 ; i < count ; ++i) {
                // Each marked group receives the full leftover amount.
                if(duration_list[i] < 0) duration_list[i] = ext_duration;
            }
        }

        double start_time = 0.0;
        count = duration_list.length;
        for(int i = 0 ; i < count ; ++i) {

            float requested_duration = duration_list[i];
            if(requested_duration <= 0) continue;

            FrameTime g = group_list.get(i);

            // A source range longer than its slot is stretched only when the group's shrink flag
            // is set; the key maps slot [start, start+duration] to source [beginTime, endTime].
            boolean stretch = (g.endTime - g.beginTime) > requested_duration;

            stretch = stretch && (g.shrink != 0);

            remapper.addKey(
                    start_time, start_time + requested_duration, g.beginTime, g.endTime, stretch);

            start_time += requested_duration;
        }
        return remapper;
    }

    /**
     * Builds one overlay group holding the animated video (when the animation has frames) and an
     * optional rendered text image, and appends it to g. Returns early when the animation is
     * missing or its transform has NaN or infinite entries.
     */
    private void addDIYOverlay(int id, ActorGroup g, DIYOverlayDescriptor item, Project project, SceneOptions options) {

        String uri = item.uri;
        DynamicImage img = _Client.readDIYAnimation(uri);

        if(img == null) {
            Log.e(TAG, "requested resource not found: " + uri);
            return;
        }

        boolean has_background_video = img.frameArry != null;

        ActorGroup g_overlay = new ActorGroup();

        // Tracked overlays render their content into a layer of the animation's size and draw it
        // with geometry from the client, so the group transform itself stays identity.
        if(item.isTrack) {
            ShaderLayer layer = g_overlay.capture((int)img.w, (int)img.h );

            ShaderPass pass = g_overlay.addPass();

            pass.geometry = _Client.loadTrackingGeometry(img, item, project, options.width, options.height);

            addVertexShader(pass, "AnimatedBlit.vsh");

            addFragmentShader(pass, "Blit.fsh");
            pass.addTexture("sTexture", g_overlay, layer);
            pass.blendMode = MaterialBlendMode.ASSOCIATED_ALPHA;

            _TempMatrix.reset();
        }
        else {

            // With background video the item transform works in unit coordinates, so it is first
            // divided by the animation size and then scaled to the canvas. Without video it maps a
            // unit square straight to canvas pixels.
            _TempMatrix.set(item.transform);
            if(has_background_video) {
                _TempMatrix.preScale(1.f / img.w, 1.f / img.h);
            }
            _TempMatrix.postScale(options.width, options.height);
        }

        g_overlay.transform = getTransform(_TempMatrix);

        // A zero animation width or height makes the pre-scale infinite, which this check catches.
        if(!validateTransform(g_overlay.transform)) {
            Log.e(TAG, "ignoring an item with invalid transform: " + uri);
            return;
        }

        // Lengths of the transformed x and y axes in Android Matrix value order, so they give the
        // overlay scale even when it is rotated.
        float scale_x = (float)Math.hypot(g_overlay.transform[0], g_overlay.transform[3]);
        float scale_y = (float)Math.hypot(g_overlay.transform[4], g_overlay.transform[1]);

        // Item start and end are milliseconds; actors use seconds.
        float in_point = item.start / 1000.f;
        float out_point = item.end / 1000.f;

        if(has_background_video) {
            g_overlay.addChild(layoutDIYOverlay(uri, img, in_point, out_point, item.mirror, options));
        }

        String text = item.text;
        if(! TextUtils.isEmpty(text)) {
            ImageView text_image = new ImageView();

            // Outside kernel-frame mode the text appears tBegin seconds after the overlay starts
            // and ends (du - tEnd) seconds before it ends, following the animation's text window.
            if(isKernelFrameMode(options)) {
                text_image.inPoint = in_point;
                text_image.outPoint = out_point;
            }
            else {
                text_image.inPoint = in_point + img.tBegin;
                text_image.outPoint = out_point - (img.du - img.tEnd);
            }

            if(has_background_video) {
                text_image.setSize(img.tWidth, img.tHeight);
                getTextBoxTransform(img, item.mirror, _TempMatrix);
            }
            else {
                text_image.setSize(1, 1);
                _TempMatrix.reset();
            }
            text_image.transform = getTransform(_TempMatrix);

            int image_w, image_h;

            // The bitmap is rendered at its final on-screen pixel size. Example: a 100x40 text box
            // at text scale 1 in an overlay scaled 2 is 200x80.
            if(has_background_video) {
                float text_scale = (float)Math.hypot(text_image.transform[0], text_image.transform[3]);

                image_w = Math.round(img.tWidth * text_scale * scale_x);
                image_h = Math.round(img.tHeight * text_scale * scale_y);
            }
            else {
                // Without background video the text actor is a 1x1 unit stretched by the overlay
                // transform, so the overlay scale itself is the pixel size.
                image_w = Math.round(scale_x);
                image_h = Math.round(scale_y);
            }

            // A size that rounds to zero pixels drops only the text; the video child stays.
            if(image_w == 0 || image_h == 0) {
                Log.e(TAG, "invalid text image size, text overlay ignored");
            }
            else {
                text_image.src = SpriteUtil.encodeTextBox(item, img.tFont, image_w, image_h);
                g_overlay.addChild(text_image);
            }
        }
        g.addChild(g_overlay);
    }

    /**
     * 添加水印
     * @param root  source acotrgroup
     * @param project
     * @param options
     * @return the new actorgroup
     */
    public ActorGroup addWatermark(ActorGroup root, Project project, SceneOptions options) {

        String path = project.getWaterMarkPath();

        if(path == null) return root;

        Watermark watermark = new Watermark();

        _Client.getPictureSize(path, watermark);

        int top;

        // Position code 2 places the mark at the bottom; any other value places it at the top. It
        // is always right-aligned with a 14-pixel margin, so a 100x40 mark on 480x480 at code 2
        // sits at left 366, top 426.
        if(project.getWaterMarkPosition() == 2) {
            top = options.height - 14 - watermark.getPictureHeight();
        }
        else {
            top = 14;
        }

        int left = options.width - 14 - watermark.getPictureWidth();

        Matrix m = new Matrix();

        m.setTranslate(left,top);

        float[] transform = new float[9];

        m.getValues(transform);

        ActorGroup g = new ActorGroup();

        g.width = root.width;
        g.height = root.height;

        g.addChild(root);

        ImageView image = new ImageView();

        image.src = path;
        image.width = watermark.getPictureWidth();
        image.height = watermark.getPictureHeight();
        image.transform = transform;

        g.addChild(image);

        return g;
    }

    /**
     * Each enabled step wraps the previous root, so the colour filter applies to clips only, MV
     * sits above the overlays, and the watermark is outermost and untouched by the rest.
     */
    private Actor fromProject(Project project, SceneOptions options) {

        ActorGroup root = fromClipList(project.getPrimaryTrack(), options);

        int flags = options.flags & project.getGeneratorMask();

        if((flags & 4) > 0) {

            root = addColorFilter(root, project, options);
        }

        if ((flags & 1)  > 0) {

            root = addDIYOverlays(root, project, options);
        }

        if ((flags & 2) > 0) {

            root = addMV(root, project, options);
        }

        if ((flags & 8) > 0) {

            root = addWatermark(root, project, options);
        }

        return root;
    }

    /**
     * Time base depends on the mode: with frameCount, duration is in milliseconds and timeStep is
     * the ceiling of duration over frameCount. Otherwise duration is in frames at frameRate with
     * step 1.
     */
    public Scene getScene(Project project, SceneOptions options) {
        Scene scene = new Scene();
        scene.width = options.width;
        scene.height = options.height;

        double duration = project.getDurationSecond();

        if (options.frameCount > 0) {
            scene.duration = (long)(Math.min(options.durationLimit, duration) * 1000);

            scene.timeScale = 1000;
            // Example: a 5 s project under the 8 s limit with 30 frames gives duration 5000 and
            // timeStep (5000+29)/30 = 167.
            scene.timeStep  = (int)((scene.duration + options.frameCount - 1) / options.frameCount);

            // A zero-length project still gets a one-unit scene so duration and step stay
            // positive.
            if (scene.duration == 0) {
                scene.timeScale = 1;
                scene.timeStep = 1;
                scene.duration = 1;
            }
        } else {
            // Example: 5 s at 30 fps gives duration 150 frames with timeScale 30.
            scene.duration = (long)(Math.min(options.durationLimit, duration) * options.frameRate);

            scene.timeScale = options.frameRate;
            scene.timeStep = 1;
        }

        scene.format = options.pixelFormat;

        scene.root = fromProject(project, options);

        return scene;
    }

    public static float[] getTransform(Matrix m) {

        float[] transform = new float[9];

        m.getValues(transform);

        return transform;
    }

    /**
     * Centres the text box on the origin, rotates it by tAngle degrees, then moves its centre to
     * (left, tTop); mirroring reflects the left position inside the animation width and negates
     * the angle.
     */
    public static void getTextBoxTransform(DynamicImage image, boolean mirror, Matrix out) {
        float left = mirror ? getResovledTleft(image) : image.tLeft;
        float rotate = mirror ? -image.tAngle : image.tAngle;

        out.setTranslate(-image.tWidth / 2f, - image.tHeight / 2f);
        out.postRotate(rotate);
        out.postTranslate(left, image.tTop);
    }

    private static boolean validateTransform(float[] values) {

        for(float i : values) {
            if(Float.isInfinite(i) || Float.isNaN(i)) return false;
        }
        return true;
    }

    public static float getResovledTleft(DynamicImage image) {
        return image.w - image.tLeft;
    }

    /**
     * Skin beautify group: the actor is drawn at canvas size, blurred through two Gaussian layers
     * and blended with the unblurred capture. In and out points are copied so the group is active
     * exactly when the clip is.
     */
    private static Actor wrap(Actor a, SkinBeatifier c, SceneOptions options) {

        int capture_w = options.width, capture_h = options.height;

        ActorGroup g = new ActorGroup();
        g.setSize(capture_w, capture_h);

        g.inPoint = a.inPoint;
        g.outPoint = a.outPoint;

        g.addChild(a);

        ShaderLayer capture = g.addLayer("capture", capture_w, capture_h);
        ShaderLayer gaussian0 = g.addLayer("gaussian0", capture_w, capture_h);
        ShaderLayer gaussian1 = g.addLayer("gaussian1", capture_w, capture_h);

        // The second pass reads the first pass's output; with direction (1,1) then (-1,1) the two
        // 1D blurs run along the two diagonals.
        addGaussianPass(g, gaussian0, capture, c.sigma, c.radius, 1, 1);
        addGaussianPass(g, gaussian1, gaussian0, c.sigma, c.radius, -1, 1);

        addBlendPass(g, c, capture, gaussian1);

        return g;
    }

    /**
     * Final pass combines the sharp capture with the blurred layer, using the beautifier's red and
     * blue values as shader definitions. A palette image is chosen by level.
     */
    private static void addBlendPass(ActorGroup g,
                                     SkinBeatifier c,
                                     ShaderLayer capture,
                                     ShaderLayer gaussian) {

        ShaderPass pass = g.addPass();

        addVertexShader(pass, "Blit.vsh");
        addFragmentShader(pass, "SkinBeautify.fsh");

        pass.addDefinition("VERT_TRANSFORM", 1);
        pass.addDefinition("SKIN_RED", c.skinRed);
        pass.addDefinition("SKIN_BLUE", c.skinBlue);

        pass.addTexture("sTexture", g, capture);
        pass.addTexture("sGaussianTexture", g, gaussian);
        pass.addTexture("sColorPalette", "assets://Qupai/SkinBeautifier/beauty_" + c.level + ".png");
    }

    /**
     * One separable convolution pass that renders into out from in; x and y select the sampling
     * direction, and offsets are turned from texels into texture coordinates by dividing by the
     * input size.
     */
    public static void addGaussianPass(ActorGroup g, ShaderLayer out, ShaderLayer in,
                                       float sigma, int radius, int x, int y) {

        ShaderPass pass = g.addPass();

        pass.layer = out.name;

        pass.addTexture("sTexture", g, in);

        addVertexShader(pass, "Convolve1D.vsh");
        addVertexShader(pass, "Convolve1DMain.vsh");
        addFragmentShader(pass, "Convolve1D.fsh");
        addFragmentShader(pass, "Convolve1DMain.fsh");

        // compute gaussian matrix
        float[] weights = getGaussian(sigma, radius);
        float[] offsets = new float[weights.length];

        optimizeSymmetricGaussian(weights, offsets);

        String offset;

        for(int i = 0 ; i < weights.length ; ++i) {

            pass.addDefinition("CONVOLVE_1D_CO" + i, weights[i]);
            // Offset string is "dx,dy"; for example, offset 1.4 on a 480-wide input with x = 1
            // gives dx = 1.4/480.
            offset = ((offsets[i] / in.width) * x) + "," + ((offsets[i] / in.height) * y);
            pass.addDefinition("CONVOLVE_1D_OFF" + i, offset);
        }
        pass.addDefinition("CONVOLVE_1D_VARYING_COUNT", weights.length);
    }

    /**
     * Returns radius+1 one-sided weights normalised so the centre plus twice each side weight sums
     * to 1, as the kernel is mirrored around the centre.
     */
    private static float[] getGaussian(float sigma, int radius) {

        float[] w = new float[radius + 1];
        for(int i = 0; i < w.length; i++) {
            w[i] = (float)MathUtil.gaussian(sigma, i);
        }

        float weight_sum = w[0];

        for(int i = 1; i < w.length; i++) {
            weight_sum += 2 * w[i];
        }

        for(int i = 0; i < w.length; i++) {
            w[i] /= weight_sum;
        }

        return w;
    }

    // Merges neighbouring weight pairs so each pair can be sampled with one linear-filtered tap.
    private static void optimizeSymmetricGaussian(float[] weights, float[] offsets) {

        int base;

        // With an odd count, the centre keeps offset 0 and pairs start at 1. With an even count,
        // the centre is halved and paired with weight 1, so both halves of the kernel share it.
        if(weights.length % 2 == 0) {
            base = 0;
            weights[0] /= 2;
        }
        else {
            offsets[0] = 0;
            base = 1;
        }

        for(int i = base ; i < weights.length ; i += 2) {

            float weight_l = weights[i];
            float weight_r = weights[i + 1];

            float weight_sum = weight_l + weight_r;

            weights[i] = weight_sum;
            weights[i + 1] = weight_sum;

            // The tap lies between the two texels in proportion to their weights. Example: weights
            // 0.2 and 0.1 at indices 1 and 2 give weight 0.3 at offset 1 + 0.1/0.3 ≈ 1.33, and its
            // mirror is -1.33.
            offsets[i] = i + (weight_r / weight_sum);
            offsets[i + 1] = - offsets[i];
        }
    }

    private static final String SHADER_SOURCE_PREFIX = "assets://Qupai/GLESv2/Shader/";

    /**
     * Bare shader names get the built-in asset prefix, while strings containing "://" are used as
     * given.
     */
    private static void addFragmentShader(ShaderPass pass, String vs) {
        if(vs.indexOf("://") < 0) vs = SHADER_SOURCE_PREFIX + vs;

        pass.addFragmentShader(vs);
    }

    private static void addVertexShader(ShaderPass pass, String vs) {
        if(vs.indexOf("://") < 0) vs = SHADER_SOURCE_PREFIX + vs;

        pass.addVertexShader(vs);
    }

    /**
     * Bit 0x20 of the options, independent of the project's generator mask.
     */
    private static boolean isKernelFrameMode(SceneOptions options) {
        return (options.flags & 0x20) > 0;
    }
}
